/*
 * Shows the account screen: avatar, remaining VIP days, badge dots for new items, and entries for
 * profile, recharge, notices, message board, about, clearing downloads and logging out. Every
 * entry first checks that a user is logged in, and sends the user to LoginActivity when nobody is.
 * The avatar is redrawn whenever the application reports that a head image has loaded, through a
 * listener that is added in onCreateView and removed in onDestroy. onResume refreshes the
 * remaining-days text each time the screen comes back.
 */
package com.pj.song.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pj.song.R;
import com.pj.song.activity.DispachActivity;
import com.pj.song.activity.LoginActivity;
import com.pj.song.activity.MsgBoardActivity;
import com.pj.song.activity.NoticeActivity;
import com.pj.song.activity.PApplication;
import com.pj.song.activity.PersonMsgActivity;
import com.pj.song.activity.SongOfNoticeActivity;
import com.pj.song.activity.VipRechargeActivity;
import com.pj.song.activity.WebActivity;
import com.pj.song.activity.WelcomeActivity;
import com.pj.song.db.DBSong;
import com.pj.song.http.PDownUtils;
import com.pj.song.pojo.LoginUser;
import com.pj.song.utils.CommonUtils;
import com.pj.song.utils.FileUtils;

import java.io.File;
import java.util.Random;

public class InfoFragment extends Fragment implements OnClickListener {
	/**
	 * Static, so other code can reach the avatar view without this fragment; each onCreateView
	 * replaces it with the newly inflated view.
	 */
	public static ImageView imgHead;
	TextView tqTv;
	long tag = new Random().nextLong();
	PApplication.OnHeadLoadListener headLoadListener;
	
	/**
	 * Badge dots that are shown when their shared-preference flags are set; the getters below let
	 * other code show or hide them.
	 */
	View mPointMsg;
	View mPointNotice;
	View mPointSongNotice;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_info, null);
		imgHead=(ImageView) v.findViewById(R.id.img_head);
		Resources res=getResources();
		int headSize=(int) res.getDimension(R.dimen.info_head_size);
		// The avatar is sized to 80% of the info_head_size dimension; for a 100 px dimension, both
		// width and height become 80.
		imgHead.getLayoutParams().width=(int) (headSize*0.8);
		imgHead.getLayoutParams().height=(int) (headSize*0.8);
		// 分别注册点击事件
		v.findViewById(R.id.lay_info).setOnClickListener(this);
		v.findViewById(R.id.lay_chongzhi).setOnClickListener(this);
		v.findViewById(R.id.lay_message_board).setOnClickListener(this);
		v.findViewById(R.id.lay_notice).setOnClickListener(this);
		v.findViewById(R.id.btn_exit).setOnClickListener(this);
		v.findViewById(R.id.lay_message_abort).setOnClickListener(this);
		v.findViewById(R.id.lay_clear).setOnClickListener(this);
		v.findViewById(R.id.lay_songofnotice).setOnClickListener(this);
		
		// tqTv has to be found before updateRemainDay runs, because that method writes into it.
		tqTv = (TextView) v.findViewById(R.id.txt_vipday);
		updateRemainDay();
		updateHead(null);
		mPointNotice=v.findViewById(R.id.point_notice);
		mPointSongNotice=v.findViewById(R.id.point_songofnotice);
		mPointMsg=v.findViewById(R.id.point_msg);
		
		SharedPreferences preferences=CommonUtils.getCommonSharedPreferences(getActivity());
		// Each flag defaults to false, so a missing preference leaves its dot in the layout's
		// default state.
		if(preferences.getBoolean(WelcomeActivity.DATA_KEY_MSG_NEWEXSIT, false)){
			mPointMsg.setVisibility(View.VISIBLE);
		}
		if(preferences.getBoolean(WelcomeActivity.DATA_KEY_NOTICE_NEWEXSIT, false)){
			mPointNotice.setVisibility(View.VISIBLE);
		}
		if(preferences.getBoolean(WelcomeActivity.DATA_KEY_SONGOFNOTICE_NEWEXSIT, false)){
			mPointSongNotice.setVisibility(View.VISIBLE);
		}
		
		// Registered on the application so a finished head download redraws the avatar; onDestroy
		// removes it so the application stops calling into this fragment.
		headLoadListener=new PApplication.OnHeadLoadListener(){ 

			@Override
			public void onLoadComplete() {
				updateHead(null);
			}
			
		};
		((PApplication)getActivity().getApplication()).addOnHeadLoadListener(headLoadListener);
		return v;
	}

	public View getPointMsg() {
		return mPointMsg;
	}

	public View getPointSongNotice() {
		return mPointSongNotice;
	}

	public View getPointNotice() {
		return mPointNotice;
	}

	public void updateRemainDay() {
		tqTv.setText("\u9417\u89c4\u6f48\u9353\ufffd"+LoginUser.getLoginUser(getActivity()).getRemainDay()+"\u6fb6\ufffd");
	}

	/**
	 * Passing null falls back to the head bitmap stored for the logged-in user.
	 */
	public void updateHead(Bitmap headBitmap) {
		if(headBitmap!=null){
			imgHead.setImageBitmap(headBitmap);
		}else{
			if(headBitmap==null){
				headBitmap=LoginUser.getUserHeadImageBitmap(getActivity());
			}
			imgHead.setImageBitmap(headBitmap);
		}
	}

	@Override
	public void onClick(View v) {
		// While no one is logged in, every button opens LoginActivity, with DispachActivity.KEY
		// set to true, instead of its own screen.
		if (!LoginUser.isLogined(getActivity())) {
			// TODO 进入登录
			Intent itnent = new Intent(getActivity(), LoginActivity.class);
			itnent.putExtra(DispachActivity.KEY, true);
			startActivity(itnent);
		} else {

			Intent intent = null;
			switch (v.getId()) {
			case R.id.lay_info:
				intent = new Intent(getActivity(), PersonMsgActivity.class);
				getActivity().startActivity(intent);
				break;
			case R.id.lay_chongzhi:
				intent = new Intent(getActivity(), VipRechargeActivity.class);
				getActivity().startActivity(intent);
				break;
			case R.id.lay_notice:
				intent = new Intent(getActivity(), NoticeActivity.class);
				getActivity().startActivity(intent);
				break;
			case R.id.lay_songofnotice:
				intent = new Intent(getActivity(), SongOfNoticeActivity.class);
				getActivity().startActivity(intent);
				break;
			case R.id.lay_message_board:
				intent=new Intent(getActivity(),MsgBoardActivity.class);
				getActivity().startActivity(intent);
				break;
			case R.id.lay_message_abort:
				intent=new Intent(getActivity(),WebActivity.class);
				intent.putExtra("title", "\u934f\u5145\u7c2c");
				intent.putExtra("url", "http://www.musicapp.example/about.html");
				startActivity(intent);
				break;
			case R.id.lay_clear:
				// Deletes each entry under the download folder except a folder named userHead (in
				// any letter case) and any entry whose name contains "banners".
				String path = PDownUtils.getDownPath(getActivity());
				File[] files = new File(path).listFiles();
				for (File file : files) {
					if (file.isDirectory()&&file.getName().equalsIgnoreCase("userHead")) {
						// 保留用户头像目录
					}else{
						if(file.getName().indexOf("banners")==-1){
							FileUtils.delete(file);
						}
					}
				}
				// Database rows for the member are cleared after the files, and the application's
				// local music data is refreshed so it no longer lists the removed songs.
				DBSong
						.clear(getActivity(), LoginUser.getLoginUser(getActivity()).getMemberId());
				((PApplication) getActivity().getApplication())
						.refreshLocalMusicData();

				// The recording folder is deleted as a whole.
				path = PDownUtils.getRecodePath(getActivity());
				FileUtils.delete(new File(path));
				Toast.makeText(getActivity(), "\u5a13\u5474\u6ace\u93b4\u612c\u59db", Toast.LENGTH_SHORT).show();
				break;
			case R.id.btn_exit:
				// Logs out and closes all tracked activities, then stops any song download before
				// opening the login screen.
				LoginUser.loginOut(getActivity());
				((PApplication) getActivity().getApplication()).clearAllActivity();
				// TODO 进入登录
				Intent itnent = new Intent(getActivity(), LoginActivity.class);
				((PApplication) getActivity().getApplication()).stopDownSong();
				startActivity(itnent);
				break;

			}

		}
	}

	@Override
	public void onResume() {
		
		// Re-reads the remaining days on every resume, so a recharge made on another screen shows
		// up when the user comes back.
		tqTv.setText("\u9417\u89c4\u6f48\u9353\ufffd"+LoginUser.getLoginUser(getActivity()).getRemainDay()+"\u6fb6\ufffd");
		super.onResume();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing the listener here pairs with its registration in onCreateView.
		if(headLoadListener!=null){
			((PApplication)getActivity().getApplication()).removeHeadLoadListener(headLoadListener);
		}
	}
	
}
