/*
 * Base class for the app's screens. onCreate hides the title bar, registers the activity with
 * PApplication and opens the song_data preferences, and onDestroy unregisters it, so subclasses
 * must call both super methods. Helpers wire a back button, set the head title, cache the
 * right-hand text button, show a non-cancelable progress dialog and show toasts. Views are looked
 * up by id, so the header helpers only work after the subclass calls setContentView.
 */
package com.pj.song.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.pj.song.R;

/**
 * 基础活动类
 * **/
public class BaseActivity extends Activity {
	
	public static final String TAG = "";
	
	public static final String DATA="song_data";
	
	public static final int PAGESIZE=20;
	public static final int FLAG_JC=0;
	public static final int FLAG_GB=1;
	
	protected ProgressDialog pdialog;
	
	SharedPreferences spf;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any content is set; subclasses call setContentView after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		((PApplication)getApplication()).addActivity(this);
		spf = getSharedPreferences(DATA, Context.MODE_PRIVATE);
	}
	
	
	/**
	 * 初始化头部
	 * */
	public void initHead()
	{
		View backBtn = findViewById(R.id.btn_back);
		// Layouts without a btn_back view skip the listener instead of throwing.
		if(backBtn!=null)
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	
	public SharedPreferences getSharedPreferences()
	{
		return getSharedPreferences(DATA, Context.MODE_PRIVATE);
	}
	
	public View getHeadTitleView()
	{
		return findViewById(R.id.txt_head_title);
	}
	
	public void toast(String  txt)
	{
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
	}
	
	public void setHeadTitle(String title)
	{
		View v = getHeadTitleView();
		// Does nothing when the layout has no title view or the title is null; a found view is
		// cast to TextView.
		if(v!=null&&title!=null)
		{
			((TextView)v).setText(title);
		}
	}
	
	TextView txt_head_right;
	public TextView getRightTextButton()
	{
		// The lookup is cached after it first succeeds; while it returns null, each call looks the
		// view up again.
		if(txt_head_right!=null)
		{
			return txt_head_right;
		}
		txt_head_right = (TextView)findViewById(R.id.txt_head_right);
		return txt_head_right;
	}
	protected void showProgressDlg()
	{
		// Each call replaces pdialog, so disProgressDlg dismisses only the latest dialog.
		pdialog = ProgressDialog.show(this, "", "");
		pdialog.setCancelable(false); 
		pdialog.setCanceledOnTouchOutside(false); 
	}
	
	protected void disProgressDlg()
	{
		if(pdialog!=null)
		{
			pdialog.dismiss();
		}
	}
	
	public PApplication getPApplication()
	{
		return (PApplication)getApplication();
	}
	
	public void showDilaogToastWaring( String msg )  
	{  
		toast(msg);  
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		((PApplication)getApplication()).removeActivity(this);
	}
}
