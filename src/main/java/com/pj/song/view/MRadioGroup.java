/*
 * A layout that finds every MRadioButton nested anywhere inside it and keeps them as one
 * single-choice group. Each measure pass collects the buttons depth-first into children, tags each
 * with its position, and installs listeners. In click mode a tap recolours the text and reports
 * through both listeners. Otherwise checking one button unchecks the others and keeps checked and
 * default text colours in step. The radio listener gets the button and its position.
 */
package com.pj.song.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

public class MRadioGroup extends LinearLayout{

	OnRadioCheckedListener onl;
	List<MRadioButton> children=new ArrayList<MRadioButton>();
	private int textCheckedColor=Color.BLACK;
	private int defaultTextColor=Color.WHITE;
	private boolean islickState;
	private OnItemClickListener oic;

	public MRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public List<MRadioButton> getRadioChildren(){
		return children;
	}

	public void setTextCheckedColor(int textDefaultColor,int textCheckedColor){
		this.textCheckedColor=textCheckedColor;
		this.defaultTextColor=textDefaultColor;
	}
	public int getTextCheckedColor(){
		return textCheckedColor;
	}
	public int getTextDefaultColor(){
		return defaultTextColor;
	}

	public void setOnRadioCheckedListener(OnRadioCheckedListener onl){
		this.onl=onl;
	}

	/**
	 * Returns the cached list when it is non-empty; otherwise it rebuilds it from the view tree,
	 * which can still give an empty list.
	 */
	public  List<MRadioButton> getChildren(){
		if (children!=null&&children.size()>0) {
			return children;
		}
		if (children==null) {
			children=new ArrayList<MRadioButton>();
		}
		children.clear();
		getMRadioButton(MRadioGroup.this);
		return children;
	}
	
	public void setClickState(boolean islickState){
		this.islickState=islickState;
	}
	
	public void setOnItemClickListener(OnItemClickListener oic){
		this.oic=oic;
	}
	
	/**
	 * Runs on every measure, so tags and listeners are rebuilt each time and replace earlier ones;
	 * the click state must be set before layout to take effect.
	 */
	public void getAllChildren(){
		if (children==null) {
			children=new ArrayList<MRadioButton>();
		}
		children.clear();
		getMRadioButton(MRadioGroup.this);
		int i=0;
		for (final MRadioButton mb : children) {
			// Positions follow depth-first order across nested groups, starting at 0.
			mb.setTag(i++);
			if (islickState) {
				mb.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						MRadioButton mb = (MRadioButton) v;
						if (onl!=null) {
							// The radio listener is notified before the texts are recoloured, and
							// the item listener after.
							onl.onChecked(mb, (Integer) v.getTag());
						}
						for (MRadioButton mb1 : children) {
							mb1.setTextColor(defaultTextColor);
						}
						mb.setTextColor(textCheckedColor);
						
						if (oic!=null) {
							oic.OnClick(v, (Integer) v.getTag());
						}
					}
				});
			}else{
				mb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Clears the check and colour of every button, then re-checks the chosen
						// one, so only it stays checked and coloured.
						if (isChecked) {
							if (onl!=null) {
								onl.onChecked((MRadioButton) buttonView,(Integer) buttonView.getTag());
							}
							for (MRadioButton mb : children) {
								mb.setChecked(false);
								mb.setTextColor(defaultTextColor);
							}
							// 设置选中
							buttonView.setChecked(true);
							((RadioButton)buttonView).setTextColor(textCheckedColor);
						}
						else{
							((RadioButton)buttonView).setTextColor(defaultTextColor);
						}
					}
				});
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Collection happens after the superclass measures, when all children have been inflated.
		getAllChildren();
	}

	/**
	 * the recursive method to find MRadioButton in the children 
	 * @param v
	 */
	public void getMRadioButton(View v){
		// Nested ViewGroups are searched recursively. A button reached directly as a child is
		// added in the first branch; the else branch covers a call made on a single view.
		if (v instanceof ViewGroup) {
			final ViewGroup vg=(ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				View v1 = vg.getChildAt(i);
				if (!(v1 instanceof ViewGroup)) {
					if (v1 instanceof MRadioButton) {
						children.add((MRadioButton) v1);
					}
				}else{
					getMRadioButton(v1);
				}
			}
		}else{
			if (v instanceof MRadioButton) {
				children.add((MRadioButton) v);
			}
		}
	}

	public interface OnRadioCheckedListener{
		void onChecked(MRadioButton rb,int position);
	}

	public interface OnItemClickListener{
		void OnClick(View v,int position);
	}
}
