/*
 * Shows the home screen: a pull-to-refresh list whose header is a swipeable banner pager with
 * page-indicator dots, plus header buttons for the sliding menu, login or main screen, and a
 * detail screen. The list helper calls back into refreshHead to fetch the banner list as JSON,
 * which rebuilds the page views, dots and Banner list in matching order. The pager calls initPage
 * when a page needs its image, which shows a cached file or starts a download whose progress and
 * result update that page's loading views. onCreateView must run findView before intPager, because
 * intPager attaches its header to the list that findView obtains.
 */
package com.pj.song.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pj.song.R;
import com.pj.song.activity.DispachActivity;
import com.pj.song.activity.LoginActivity;
import com.pj.song.activity.PlayDetailActivity;
import com.pj.song.activity.SignActivity;
import com.pj.song.activity.WebActivity;
import com.pj.song.adapter.WorkFragmentStatisticsAdapter;
import com.pj.song.http.HttpAutoUtils;
import com.pj.song.http.PDownUtils;
import com.pj.song.listener.PagerInitListener;
import com.pj.song.pojo.Banner;
import com.pj.song.pojo.HttpState;
import com.pj.song.pojo.LoginUser;
import com.pj.song.utils.DownFileUtil;
import com.pj.song.utils.MD5Util;
import com.pj.song.utils.NewViewRecommodUtils;
import com.pj.song.view.CViewPager;
import com.pj.song.view.ClickChangeGrayImageView;
import com.brivenor.lib.pullrefresh.PullToRefreshListView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TempMainFragment extends Fragment implements View.OnClickListener,PagerInitListener{
	public static final String TAG="TempMainFragment";
	PullToRefreshListView listView;
	CViewPager vPager;
	/**
	 * Page views for the banner pager; index i here always matches index i in banners, since
	 * refreshHead fills both lists in the same loop.
	 */
	List<View> pagerViews=new ArrayList<View>();
	WorkFragmentStatisticsAdapter pageAdapter;
	NewViewRecommodUtils nu;
	ClickChangeGrayImageView lefthButton;
	LinearLayout lay_foot_nva;
	ImageView imgTo;
	Bitmap bt;
	List<Banner> banners=new ArrayList<Banner>();
	/**
	 * Downloads started by initPage; refreshHead stops and drops them all before it builds new
	 * pages.
	 */
	List<DownFileUtil> dfus=new ArrayList<DownFileUtil>();
	/**
	 * Formats the download percentage with two decimals, e.g. 25.0 becomes "25.00".
	 */
	DecimalFormat df=new DecimalFormat("#0.00");;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.fragment_main, null);
		findView(v);
		intPager();
		return v;
	}
	
	
	private void findView(View v){
		lefthButton=(ClickChangeGrayImageView) v.findViewById(R.id.btn_back);
		lefthButton.setVisibility(View.VISIBLE);
		imgTo=(ImageView) v.findViewById(R.id.img_to);
		imgTo.setVisibility(View.GONE);
		if(LoginUser.isLogined(getActivity())){
			imgTo.setImageResource(R.drawable.icon_tomain);
		}else{
			imgTo.setImageResource(R.drawable.icon_tologin);
		}
		imgTo.setOnClickListener(this);
		lefthButton.setImageResource(R.drawable.icon_menu);
		lefthButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((DispachActivity)getActivity()).getSlidingMenu().toggle();
			}
		});
		
		((TextView)v.findViewById(R.id.txt_head_title)).setText("\u68e3\u682d\u3009");
		listView=(PullToRefreshListView)v.findViewById(R.id.list);
		nu=new NewViewRecommodUtils(getActivity());
		// Hands this fragment to the helper as the PagerInitListener, so the helper can trigger
		// refreshHead on the list.
		nu.getMusicListView(this,listView,0);
		
		ClickChangeGrayImageView rightBtn=(ClickChangeGrayImageView) v.findViewById(R.id.btn_image_head_right);
		rightBtn.setImageResource(R.drawable.icon_tj);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(this);
	}
	
	/**
	 * Greys every dot, then whites the selected one; the null check skips the highlight when page
	 * has no matching dot, e.g. page 0 when the list is empty.
	 */
	private void changePageNav(int page){
		for(int i=0;i<lay_foot_nva.getChildCount();i++){
			lay_foot_nva.getChildAt(i).setBackgroundResource(R.drawable.point_gray);
		}
		View current=lay_foot_nva.getChildAt(page);
		if(current!=null){
			current.setBackgroundResource(R.drawable.point_white);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-runs the helper's view setup every time the fragment resumes, not only on creation.
		nu.intView();
	}
	
	void intPager(){
		View view = View.inflate(getActivity(), R.layout.viewpager, null);
		vPager=(CViewPager)view.findViewById(R.id.vPager);
		pageAdapter=new WorkFragmentStatisticsAdapter(pagerViews,this,false);
		vPager.setAdapter(pageAdapter);
		vPager.setData(listView);
		((DispachActivity)getActivity()).getSlidingMenu().addIgnoredView(vPager);
		int screenW=getActivity().getWindowManager().getDefaultDisplay().getWidth();
		// Sizes the header at width/2.3 tall; on a 1080-pixel-wide display that is (int)469.56, or
		// 469.
		view.setLayoutParams(new AbsListView.LayoutParams(screenW,(int)(screenW/2.3))); 
		listView.getRefreshableView().addHeaderView(view);
		lay_foot_nva=(LinearLayout)view.findViewById(R.id.lay_foot_nva);
		vPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int page) {
				changePageNav(page);
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}
	
	/**
	 * Adds one grey dot per banner, with a right margin on every dot but the last, so 3 pages give
	 * 2 gaps and no trailing space.
	 */
	private void initFootNav(int pagCount){
		lay_foot_nva.removeAllViews();
		for(int i=0;i<pagCount;i++){
			ImageView image=new ImageView(getActivity());
			image.setBackgroundResource(R.drawable.point_gray);
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			if(i!=pagCount-1){
				lp.rightMargin=(int) getResources().getDimension(R.dimen.padding_m);
			}
			image.setLayoutParams(lp);
			lay_foot_nva.addView(image);
		}
	}
	
	/**
	 * Swaps the header icon to the logged-in image; the null check covers calls that arrive before
	 * findView has run.
	 */
	public void loginedCall(){
		if(imgTo!=null){
			imgTo.setImageResource(R.drawable.icon_tomain);
		}
	}
	
	@Override
	public void refreshHead() {
		HttpAutoUtils hu=new HttpAutoUtils(getActivity());
		hu.connectionByGet("http://banner-service.example:8081/WebService.asmx/GetBanner", new HttpAutoUtils.OnHttpResponseListener() {
			@Override
			public void onResponse(String response, HttpState hs) {
				try {
					// The response must be an object whose "BannerList" field holds a JSON array
					// as a string; parsing happens before any state is cleared, so a parse failure
					// leaves the old banners in place.
					JSONArray jar=new JSONArray(new JSONObject(response ).getString("BannerList"));
					banners.clear();
					initFootNav(jar.length());
					changePageNav(0);
					pagerViews.clear();
					// Stops the old downloads so that their callbacks no longer update views
					// belonging to the discarded pages.
					for(DownFileUtil df:dfus){
						df.stopDownLoad();
					}
					dfus.clear();
					for(int i=0;i<jar.length();i++){
						Holder holder=new Holder();
						View content=View.inflate(getActivity(), R.layout.song_page_item, null);
						holder.lay_loading=content.findViewById(R.id.lay_loading);
						holder.content=(ImageView)content.findViewById(R.id.img_content);
						holder.loadTxt=(TextView)content.findViewById(R.id.txt_load);
						holder.page=i;
						holder.content.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Reads the Holder from the tag of the clicked image's parent, so
								// img_content must be a direct child of the inflated item root
								// that carries the tag.
								Holder holder=(Holder) ((ViewGroup)v.getParent()).getTag();
								Banner banner=banners.get(holder.page);
								// Type "0" opens the link inside WebActivity, "1" passes it to the
								// system VIEW intent, and "3" opens SignActivity whatever the URL;
								// any other type, or a blank URL for "0" or "1", does nothing.
								if(banner.Type.equals("0")){
									if(banner.Url==null||banner.Url.trim().length()==0){
										return;
									}
									Intent intent=new Intent(getActivity(),WebActivity.class);
									intent.putExtra("title", banner.Title);
									intent.putExtra("url", banner.Url);
									startActivity(intent);
								}else if(banner.Type.equals("1")){
									if(banner.Url==null||banner.Url.trim().length()==0){
										return;
									}
									 Intent intent = new Intent();        
									 intent.setAction("android.intent.action.VIEW");    
									 Uri content_url = Uri.parse(banner.Url);   
									 intent.setData(content_url);  
									 startActivity(intent);
								}else if(banner.Type.equals("3")){
									startActivity(new Intent(getActivity(),SignActivity.class));
								}
							}
						});
						content.setTag(holder);
						pagerViews.add(content);
						// Added after its view, so banners.get(i) always pairs with
						// pagerViews.get(i).
						banners.add(Banner.getBannerFromJson((JSONObject)jar.opt(i)));
					}
					// Tells the adapter that the page list has changed, after all views and
					// banners have been added.
					pageAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}

			@Override
			public void onRequestStart() {

			}

			@Override
			public void complete(int respCode) {
				
			}
		});
	}
	
	private class Holder{
		ImageView content;
		TextView loadTxt;
		String downPath;
		View lay_loading;
		int page;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.img_to:
			if(LoginUser.isLogined(getActivity())){
				startActivity(new Intent(getActivity(),DispachActivity.class));
			}else{
				Intent intent=new Intent(getActivity(), LoginActivity.class);
				intent.putExtra("from", "TempMainFragment");
				// Opens login for a result with request code 100 and marks the source as this
				// fragment.
				startActivityForResult(intent,100);
				getActivity().overridePendingTransition(R.anim.page_ani__bottom_in,R.anim.page_ani_nothing);
			}
			break;
		case R.id.btn_image_head_right:
			startActivity(new Intent(getActivity(),PlayDetailActivity.class));
			break;
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void initPage(int page) {
		// Resolves the banner and view by the same index, so page must be less than the size of
		// both lists.
		String downUrl=banners.get(page).ImgUrl;
		final View item=pagerViews.get(page);
		Holder holder=(Holder) item.getTag();
		// The image view's tag acts as a load flag: true while a download is running or after it
		// succeeds, false after a failure, and null when the image came from cache, so only
		// running or finished downloads cause an early return.
		Boolean loadTag=(Boolean)holder.content.getTag();
		if(loadTag!=null&&loadTag){
			return; 
		}
		holder.content.setVisibility(View.GONE);
		LoginActivity.loginButtonLogingStateChange(holder.loadTxt, "\u9354\u72ba\u6d47\u6fb6\u8fab\u89e6\u951b\u5c80\u5063\u9351\u5a5a\u5678\u7487\ufffd", "\u9354\u72ba\u6d47\u6d93\ufffd");
		holder.lay_loading.setVisibility(View.VISIBLE);
		  // Names the cache file after the MD5 of the image URL, so the same URL maps to the same
		  // file across refreshes and is downloaded only once.
		  final String downPath=PDownUtils.getDownPath(getActivity())+"/.banners/"+MD5Util.getMD5(downUrl)+"_temp";
		  holder.downPath=downPath;
	    	File file=new File(downPath);
	    	if(file.exists()){
	    		holder.content.setVisibility(View.VISIBLE);
	    		holder.lay_loading.setVisibility(View.GONE);
	    		holder.content.setBackgroundDrawable(Drawable.createFromPath(downPath));
	    	}else{
	    		// Set before the download starts, so a second initPage call for this page during
	    		// the download returns early and does not start a duplicate.
	    		holder.content.setTag(true);
	    		DownFileUtil downFileUtils=new DownFileUtil(getActivity());
	    		dfus.add(downFileUtils);
	    		downFileUtils.setTag(holder);
	    		downFileUtils.downFile(banners.get(page).ImgUrl,downPath);
	    		downFileUtils.setOnDownListener(new DownFileUtil.OnDownListener() {

					@Override
					public void result(DownFileUtil downFileUtil,int result) {
						// Takes the Holder from the download's tag rather than the enclosing one,
						// so each callback updates the page that started it.
						Holder holder=(Holder)downFileUtil.getTag();
		    	   	 	LoginActivity.loginingComplete(holder.loadTxt);
		    	   	 	if(result==DownFileUtil.FAILT){
		    	   	 		// Clearing the flag to false and making the loading area clickable
		    	   	 		// lets a tap call initPage again to retry.
		    	   	 		holder.content.setTag(false);
		    	   	 		holder.loadTxt.setText("\u9354\u72ba\u6d47\u6fb6\u8fab\u89e6\u951b\u5c80\u5063\u9351\u5a5a\u5678\u7487\ufffd");
		    	   	 		holder.lay_loading.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View view) {
									 initPage(holder.page);
								}
							});
		    	   	 	}else{
		    	   	 		holder.content.setVisibility(View.VISIBLE);
			    	   	 	holder.lay_loading.setVisibility(View.GONE);
			    	   	 	holder.content.setBackgroundDrawable(Drawable.createFromPath(holder.downPath));
		    	   	 	}
					}
					
					@Override
					public void progress(DownFileUtil downFileUtil,int total,int nowLength) {
						Holder holder=(Holder)downFileUtil.getTag();
						// Percent is nowLength*100/total, e.g. 512 of 2048 bytes gives "25.00%".
						holder.loadTxt.setText("\u5bb8\u63d2\u59de\u675e\ufffd" + df.format((nowLength*100.0)/total)+"%");
					}
							
					@Override
					public void fileSize(int size) {
					}
				});
	    	}
	}


	@Override
	public void destoryPage(int page) {
		
	}
}
