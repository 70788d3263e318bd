/*
 * Main screen: a SlidingMenu activity with MainFragment in the center, a left behind menu and
 * InfoFragment as the right secondary menu. On create it also starts the head-image download,
 * shows a one-time guide image tracked in the hb_data preferences, and checks for a newer version
 * by parsing tags out of the server reply. finish is overridden so the activity only ends on a
 * second call within three seconds or when isFinish is set. Both exit paths stop MusicService and
 * song downloads through PApplication.
 */
package com.pj.song.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.pj.song.R;
import com.pj.song.fragment.InfoFragment;
import com.pj.song.fragment.MainFragment;
import com.pj.song.http.HttpAutoUtils;
import com.pj.song.pojo.HttpState;
import com.pj.song.pojo.LoginUser;
import com.pj.song.service.MusicService;
import com.pj.song.utils.DeviceUtils;

public class DispachActivity extends SlidingFragmentActivity {

	SlidingMenu slidingMenu;

	/**
	 * When true, finish skips the local-fragment check and the double-press confirmation and exits
	 * at once.
	 */
	public boolean isFinish ;
	protected InfoFragment mFrag;

	MainFragment mainFragment;
	

	/**
	 * Extra set to true by checkLoginStateAndToLogin on the Intent that opens LoginActivity.
	 */
	public final static String KEY="dispachactivity_key";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setBehindContentView(R.layout.menu_frame);
		((PApplication) getApplication()).addActivity(this);
		((PApplication)getApplication()).downHeadImg(this);
		dev=DeviceUtils.getDeviceId(this);
		slidingMenu = getSlidingMenu();
		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		// The behind offset is 60% of the display width; for example, a 1080 px wide display gives
		// 648.
		int w=(int) (getWindowManager().getDefaultDisplay().getWidth()*0.6);
		
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setBehindOffset(w);
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		getSlidingMenu().setMode(SlidingMenu.LEFT);
		getSlidingMenu().setTouchModeAbove(  
				SlidingMenu.TOUCHMODE_FULLSCREEN);  
		
		setContentView(R.layout.content_frame);
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.content_frame,
						mainFragment=new MainFragment()).commit();
		
		final View imgYindao=findViewById(R.id.img_yindao);
		SharedPreferences sdf = getSharedPreferences("hb_data", MODE_PRIVATE);
		// Defaults to true on a fresh install; the flag is written false right away, so the guide
		// shows on first launch only, even if it is never tapped.
		boolean isFirstLoad = sdf.getBoolean("isFirstLoad", true);
		if(isFirstLoad)
		{
			imgYindao.setVisibility(View.VISIBLE);
			sdf.edit().putBoolean("isFirstLoad", false).commit();
			imgYindao.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Slides the guide left by one full display width over 300 ms.
					TranslateAnimation tsa=new TranslateAnimation(0f, -getWindowManager().getDefaultDisplay().getWidth(), 0, 0);
					tsa.setDuration(300);
					tsa.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							// The view is hidden and its listener cleared in a Runnable posted to
							// the main looper, after the animation callback returns.
							new Handler().post(new Runnable() {
								
								@Override
								public void run() {
									imgYindao.setVisibility(View.GONE);
									imgYindao.setOnClickListener(null);
								}
							});
						}
					});
					v.startAnimation(tsa);
				}
			});
		}
		else
		{
			imgYindao.setVisibility(View.GONE);
		}
		
		
		
		getSlidingMenu().setSecondaryMenu(R.layout.menu_frame_two);  
		getSlidingMenu().setSecondaryShadowDrawable(R.drawable.shadowright);
		// The fragment is kept in mFrag so updateHead and getMenuFragment can reach it.
		getSupportFragmentManager()  
		.beginTransaction()  
		.replace(R.id.menu_frame_two,  
				mFrag=new InfoFragment())  
				.commit(); 
		checkUpdate();
	}
	
	String dev;
	
	/**
	 * Fetches version info with a GET and parses it by substring: the text between <Chat> and
	 * </Chat> is the remote version, and the text between <Url> and </Url> is the download link.
	 * Any exception, such as a reply without these tags, is caught and only printed, so no dialog
	 * appears.
	 */
	private void checkUpdate()
	{
		new HttpAutoUtils(this)
				.connectionByGet(
						"",
						new HttpAutoUtils.OnHttpResponseListener() {

							@SuppressLint("NewApi")
							@Override
							public void onResponse(String response, HttpState hs) {
								try {
									// 6 and 5 are the lengths of "<Chat>" and "<Url>", skipping
									// past the opening tags.
									String s = response.substring(response
											.indexOf("<Chat>") + 6);
									final String version = s.substring(0,
											s.indexOf("</Chat>"));
									String downUrl = s.substring(s.indexOf("<Url>") + 5);
									downUrl = downUrl.substring(0, downUrl.indexOf("</Url>"));
									final String dUrl = downUrl;
									PackageManager manager = DispachActivity.this.getPackageManager();
									PackageInfo info = manager
											.getPackageInfo(
													DispachActivity.this.getPackageName(),
													0);
									String versionName = info.versionName;
									// Versions compare as floats: remote 1.3 against installed 1.2
									// shows the dialog. A versionName with two dots, such as
									// 1.2.1, makes parseFloat throw, which lands in the catch.
									if (Float.parseFloat(version) > Float
											.parseFloat(versionName)) {

										AlertDialog.Builder builder = new AlertDialog.Builder(DispachActivity.this);
										builder.setTitle("\u93c7\u5b58\u67ca\u93bb\u612e\u305a!");
										builder.setMessage("");
										builder.setNegativeButton("",
												new DialogInterface.OnClickListener() {
													
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												});
										builder.setPositiveButton("",
												new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(dUrl));  //Uri.parse 解析内容, 如网页, 则直接跳往浏览器打开 
												startActivity(i);
											}
										});
										builder.show();
									}
								} catch (Exception e) {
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

	public MainFragment getMainFragment() {
		return this.mainFragment;
	}

	public InfoFragment getMenuFragment() {
		return mFrag;
	}
	public void updateHead(Bitmap map)
	{
		if(mFrag!=null)
		{
			mFrag.updateHead(map);
		}
	}
	
	
	long currectDownTime=-1;
	/**
	 * Checks run in order: isFinish exits at once; otherwise, if the local music fragment says it
	 * cannot finish, the call is ignored; otherwise the double-press timing below decides.
	 */
	@Override
	public void finish() {
		if(isFinish)
		{
			super.finish();
			stopService(new Intent(this, MusicService.class));
			((PApplication)getApplication()).stopDownSong();
			return ;
		}
		if(mainFragment!=null&&mainFragment.getLocalMusicFragment()!=null&&!mainFragment.getLocalMusicFragment().canFinish())
		{
			return ;
		}
		
		// The first call, or one more than 3000 ms after the last recorded one, records the time
		// and shows a toast. For example, calls at t=0 and t=2500 ms exit, while t=0 and t=3500 ms
		// only restart the window.
		if(currectDownTime==-1||System.currentTimeMillis()-currectDownTime>3000)
		{
			currectDownTime=System.currentTimeMillis();
			Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
		}
		else
		{
			// A gap of exactly 3000 ms fails both this test and the one above, so that call does
			// nothing.
			if(System.currentTimeMillis()-currectDownTime<3000)
			{
				super.finish();
				((PApplication)getApplication()).stopDownSong();
				stopService(new Intent(this, MusicService.class));
				return ;
			}
		}
	}
	
	/**
	 * Calls onDestroy on the local music fragment directly, only when both it and mainFragment
	 * exist.
	 */
	public void stopRecodeSong()
	{
		if(mainFragment!=null&&mainFragment.getLocalMusicFragment()!=null)
		{
			mainFragment.getLocalMusicFragment().onDestroy();
		}
	}
	
	/**
	 * Returns true when LoginUser reports a login. Otherwise it opens LoginActivity with KEY set,
	 * sliding in from the bottom, and returns false so the caller can stop.
	 */
	public static boolean checkLoginStateAndToLogin(Activity ac)
	{
		if(!LoginUser.isLogined(ac))
		{
			Intent itnent=new Intent(ac,LoginActivity.class);
			itnent.putExtra(KEY, true);
			ac.startActivity(itnent);
			ac.overridePendingTransition(R.anim.page_ani__bottom_in, R.anim.page_ani_nothing);
			return false;
		}
		return true;
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		((PApplication)getApplication()).removeActivity(this);
		
        PlayDetailActivity.clearEncodeCacheFile(getApplicationContext());//清除缓存数据
		
		
	}
}
