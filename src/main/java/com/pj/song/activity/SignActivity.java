/*
 * Shows a four-page swipeable gallery of thumbnails with a dot indicator, where tapping a
 * thumbnail opens a dialog showing the matching detail image. onCreate inflates four identical
 * page views, highlights the footer dot for the selected page, and hands the views to a pager
 * adapter. The adapter's callback sets up each page's image holder on first use, fills in its
 * thumbnails, and clears them again in destoryPage. The detail dialog and its image view are built
 * on the first tap and reused for every later tap.
 */
package com.pj.song.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pj.song.R;
import com.pj.song.adapter.WorkFragmentStatisticsAdapter;
import com.pj.song.listener.PagerInitListener;
import com.pj.song.view.ClickChangeGrayImageView1;
import com.pj.song.view.HackyViewPager;

import java.util.ArrayList;
import java.util.List;

public class SignActivity extends BaseActivity {
	
	HackyViewPager pager;
	
	/**
	 * The four pages, indexed by page number; initPage and destoryPage both look views up here, so
	 * the list is filled before the adapter is set.
	 */
	List<View> pageViews=new ArrayList<View>();
	
	/**
	 * Thumbnail drawables per page, in rows of 4, 6, 6 and 4; a row's length decides how many of
	 * that page's six image views get a background.
	 */
	int[][] pageImages={
			{R.drawable.page1_1,R.drawable.page1_2,
			R.drawable.page1_3,R.drawable.page1_4},
			{R.drawable.page2_1,R.drawable.page2_2,
				R.drawable.page2_3,R.drawable.page2_4,R.drawable.page2_5,
				R.drawable.page2_6},
				{R.drawable.page3_1,R.drawable.page3_2,
					R.drawable.page3_3,R.drawable.page3_4,R.drawable.page3_5,
					R.drawable.page3_6},
					{R.drawable.page4_1,R.drawable.page4_2,
						R.drawable.page4_3,R.drawable.page4_4}
	};
	
	/**
	 * Detail drawables with the same shape as pageImages, so a thumbnail's {page, index} tag picks
	 * its matching detail image.
	 */
	int[][] pageDetailImages={
			{R.drawable.page_d_1_1,R.drawable.page_d_1_2,
			R.drawable.page_d_1_3,R.drawable.page_d_1_4},
			{R.drawable.page_d_2_1,R.drawable.page_d_2_2,
					R.drawable.page_d_2_3,R.drawable.page_d_2_4,
					R.drawable.page_d_2_5,R.drawable.page_d_2_6},
			{R.drawable.page_d_3_1,R.drawable.page_d_3_2,
						R.drawable.page_d_3_3,R.drawable.page_d_3_4,
						R.drawable.page_d_3_5,R.drawable.page_d_3_6},
			{R.drawable.page_d_4_1,R.drawable.page_d_4_2,
							R.drawable.page_d_4_3,R.drawable.page_d_4_4},
	};
	
	/**
	 * Stored in a page view's tag so the six image views are looked up and wired only once per
	 * page.
	 */
	class ImageHolder{
		int page;
		ClickChangeGrayImageView1[] ccgivs;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign);
		initHead();
		pager=(HackyViewPager)findViewById(R.id.page);
		final LinearLayout lay_footer=(LinearLayout) findViewById(R.id.lay_footer);
		for(int i=0;i<4;i++){
			pageViews.add(View.inflate(this, R.layout.activity_page_detail, null));
		}
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Resets all four dots and then marks the selected one; this needs the footer to
				// have at least four children.
				for(int i=0;i<4;i++)
					lay_footer.getChildAt(i).setBackgroundResource(R.drawable.shap_sign_pagepoint);
				lay_footer.getChildAt(position).setBackgroundResource(R.drawable.shap_sign_pagepoint_c);
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
				
			}
		});
		pager.setAdapter(new WorkFragmentStatisticsAdapter(pageViews,  new PagerInitListener() {
			
			@Override
			public void refreshHead() {
				
				
			}
			
			@Override
			public void initPage(int page) {
				
				View view=pageViews.get(page);
				ImageHolder holder;
				// A null tag means this page has not been set up yet; on later calls the holder is
				// reused and only the backgrounds are reapplied.
				if(view.getTag()==null){
					holder=new ImageHolder();
					holder.page=page;
					holder.ccgivs=new ClickChangeGrayImageView1[6];
					holder.ccgivs[0]=(ClickChangeGrayImageView1) view.findViewById(R.id.img_1);
					holder.ccgivs[1]=(ClickChangeGrayImageView1) view.findViewById(R.id.img_2);
					holder.ccgivs[2]=(ClickChangeGrayImageView1) view.findViewById(R.id.img_3);
					holder.ccgivs[3]=(ClickChangeGrayImageView1) view.findViewById(R.id.img_4);
					holder.ccgivs[4]=(ClickChangeGrayImageView1) view.findViewById(R.id.img_5);
					holder.ccgivs[5]=(ClickChangeGrayImageView1) view.findViewById(R.id.img_6);
					
					for(int i=0;i<6;i++){
						// tag holds {page, index} to look up the detail image on click
						holder.ccgivs[i].setTag(new int[]{page,i});
						holder.ccgivs[i].setOnClickListener(new ClickChangeGrayImageView1.OnClickListener() {
							
							@Override
							public void OnClick(View view) {
								
								int[] xy=(int[])view.getTag();
								int drawId=pageDetailImages[xy[0]][xy[1]];
								// The first tap builds the dialog: a padded layout holding the
								// detail image and a back image that dismisses it. Later taps
								// reuse it and only swap the image.
								if(builder==null){
									builder=new Dialog(SignActivity.this, R.style.loading_dialog);
									RelativeLayout lay=new RelativeLayout(SignActivity.this);
									 showSignImage =new ImageView(SignActivity.this);
									int padding=(int) getResources().getDimension(R.dimen.padding_xxxl);
									lay.setPadding(0, padding, 0, padding);
									   lay.addView(showSignImage );
									   ImageView iv=new ImageView(SignActivity.this);
									   iv.setImageResource(R.drawable.sign_back);
									   iv.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											builder.dismiss();
										}
									});
									   int paddingSmall=(int) getResources().getDimension(R.dimen.padding_ll);
									iv.setPadding(paddingSmall, paddingSmall, paddingSmall, paddingSmall);
									   lay.addView(iv);
									// The no-title feature is requested before any content is
									// added, which is the order Dialog requires for window
									// features.
									builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
									builder.addContentView(lay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
									
								}
								// The detail drawable is set as a background, not as the image
								// source, and replaces the one from the previous tap.
								showSignImage.setBackgroundResource(drawId);
								builder.show();
							}
						});
					}
					view.setTag(holder);
				}else{
					holder=(ImageHolder)view.getTag();
					
				}
				// For example, page 1 has six entries, so all six views get a thumbnail, while
				// page 0 has four, so only img_1 to img_4 are set.
				for(int i=0;i<pageImages[page].length;i++){
					holder.ccgivs[i].setBackgroundResource(pageImages[page][i]);
				}
				
			}
			
			@Override
			public void destoryPage(int page) {
				View view=pageViews.get(page);
				ImageHolder holder=(ImageHolder)view.getTag();
				// Clearing all six backgrounds drops this page's drawables. The holder stays in
				// the tag, so a later initPage only reapplies them.
				for(int i=0;i<holder.ccgivs.length;i++){
					holder.ccgivs[i].setBackgroundDrawable(null);
				}
				
			}
		}, false));
		
	}
	
	/**
	 * Shared by every thumbnail click and by the back image's dismiss; it stays null until the
	 * first tap.
	 */
	Dialog builder;
	ImageView showSignImage;
}
