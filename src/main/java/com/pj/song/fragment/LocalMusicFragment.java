/*
 * Shows the local-music screen as a three-page ViewPager of downloaded songs, songs still
 * downloading and recordings, with a tab group and a sliding indicator line kept in step with the
 * pager. onCreateView caches the display and tab colours, binds the views, then builds one
 * NewFPKHViewUtils helper per page in intPager. The helpers in nus are shared state: onResume,
 * refresh, canFinish and onDestroy all go through them by fixed index. The counts shown on the
 * tabs are read from the DBRecode, DBDownSong and DBSong tables for the logged-in member on every
 * resume.
 */
package com.pj.song.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pj.song.R;
import com.pj.song.activity.DispachActivity;
import com.pj.song.activity.PlayDetailActivity;
import com.pj.song.adapter.WorkFragmentStatisticsAdapter;
import com.pj.song.db.DBDownSong;
import com.pj.song.db.DBRecode;
import com.pj.song.db.DBSong;
import com.pj.song.listener.NewFPKHOnPageChangeListener;
import com.pj.song.pojo.LoginUser;
import com.pj.song.utils.NewFPKHViewUtils;
import com.pj.song.view.ClickChangeGrayImageView;
import com.pj.song.view.MRadioGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地音乐主页面，其中又包括“已下载”，“下载中”，“录音”三个子内容（ViewPager实现）
 */
public class LocalMusicFragment extends Fragment implements View.OnClickListener {

	ViewPager vp;
	ClickChangeGrayImageView lefthButton;
	MRadioGroup mg;
	TextView txt_downingcount, txt_hasdownedcount, txt_luyincount;
	View lay_line;
	ImageView img_line;
	Bitmap bt;
	/**
	 * One helper per pager page, by index: 0 is downloaded songs, 1 is downloading, 2 is
	 * recordings; null until intPager runs.
	 */
	NewFPKHViewUtils[] nus;
	Display display;
	int defaultTextColor, textCheckedColor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_local_music, null);
		// Must be set before findView and intPager, which both size the indicator from the display
		// width.
		display = getActivity().getWindowManager().getDefaultDisplay();
		defaultTextColor = getResources().getColor(R.color.tab_music_text_def);
		textCheckedColor = getResources().getColor(R.color.tab_music_text_c);
		findView(v);
		intPager();
		return v;
	}

	private void findView(View v) {
		lefthButton = (ClickChangeGrayImageView) v.findViewById(R.id.btn_back);
		lefthButton.setVisibility(View.VISIBLE);
		lefthButton.setImageResource(R.drawable.icon_menu);
		lefthButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((DispachActivity) getActivity()).getSlidingMenu().toggle();
			}
		});

		txt_luyincount = (TextView) v.findViewById(R.id.txt_luyincount);
		txt_downingcount = (TextView) v.findViewById(R.id.txt_downingcount);
		txt_hasdownedcount = (TextView) v.findViewById(R.id.txt_hasdownedcount);

		vp = (ViewPager) v.findViewById(R.id.vPager);
		lay_line = v.findViewById(R.id.lay_line);
		img_line = (ImageView) v.findViewById(R.id.img_line);
		// The indicator spans one tab, a third of the screen, so a 1080 px wide display gives a
		// 360 px line.
		img_line.getLayoutParams().width = display.getWidth() / 3;

		mg = (MRadioGroup) v.findViewById(R.id.mg);
		mg.setClickState(true);
		mg.setTextCheckedColor(defaultTextColor, textCheckedColor);

		TextView txt = (TextView) v.findViewById(R.id.txt_head_title);
		txt.setText("\u93b4\u6220\u6b91");

		// Tab index maps straight to pager page index, so the tab order in the layout must match
		// the order views are added in intPager.
		mg.setOnItemClickListener(new MRadioGroup.OnItemClickListener() {
			@Override
			public void OnClick(View v, int index) {
				vp.setCurrentItem(index, true);
			}
		});


		ClickChangeGrayImageView rightBtn = (ClickChangeGrayImageView) v
				.findViewById(R.id.btn_image_head_right);
		rightBtn.setImageResource(R.drawable.icon_tj);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(this);
	}

	void intPager() {
		List<View> views = new ArrayList<View>();
		nus = new NewFPKHViewUtils[] {
				new NewFPKHViewUtils(getActivity()),
				new NewFPKHViewUtils(getActivity()),
				new NewFPKHViewUtils(getActivity())};
		// Page order here fixes the meaning of the nus indices used elsewhere; the count TextViews
		// are handed to the helpers so they can update them.
		views.add(nus[0].getLocalListView(txt_hasdownedcount));
		// Only the downloaded page is initialised eagerly here.
		nus[0].intView();
		// The downloading page also gets the downloaded counter, so finished downloads can be
		// reflected there.
		views.add(nus[1].getDowningView(txt_downingcount, txt_hasdownedcount));
		views.add(nus[2].getRecodeListView(txt_luyincount));
		WorkFragmentStatisticsAdapter pageAdapter = new WorkFragmentStatisticsAdapter(
				views, null, true);
		vp.setAdapter(pageAdapter);
		// The listener gets the start offset 0 and the one-third step width to move the indicator,
		// plus the helpers and the sliding menu.
		vp.setOnPageChangeListener(new NewFPKHOnPageChangeListener(mg, lay_line, 0,
				display.getWidth() / 3, nus, ((DispachActivity) getActivity())
						.getSlidingMenu()));
	}

	/**
	 * Returns false only when the recordings adapter exists and reports isShowing; every other
	 * case, including no helpers yet, allows finishing.
	 */
	public boolean canFinish() {
		if (nus == null || nus.length <= 1) {
			return true;
		}
		if (nus[2].getRecodeAdapter() == null) {
			return true;
		}
		if (nus[2].getRecodeAdapter().isShowing()) {
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_image_head_right:
			startActivity(new Intent(getActivity(), PlayDetailActivity.class));
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Counts are scoped to the logged-in member id and re-read on each resume, so tab badges
		// catch changes made on other screens.
		String userId = LoginUser.getLoginUser(getActivity()).getMemberId();
		int recodeCount = DBRecode.getCount(getActivity(), userId);
		int downCount = DBDownSong.getCount(getActivity(), userId);
		int songCount = DBSong.getCount(getActivity(), userId);
		// Relies on intPager having filled nus during onCreateView; the downloading list is
		// reloaded only once its helper reports being initialised.
		if (nus[1].isInited()) {
			nus[1].getPullToRefreshListView().getRefreshListener()
					.onRefresh(nus[1].getPullToRefreshListView());
		}
		txt_hasdownedcount.setText(songCount + "");
		txt_downingcount.setText(downCount + "");
		txt_luyincount.setText(recodeCount + "");
	}

	/**
	 * Forces a reload of every initialised page by calling its pull-to-refresh listener directly,
	 * as if the user had pulled.
	 */
	public void refresh() {
		if (nus == null || nus.length == 0) {
			return;
		}
		if (nus[0].isInited()) {
			nus[0].getPullToRefreshListView().getRefreshListener()
					.onRefresh(nus[0].getPullToRefreshListView());
		}
		if (nus[1].isInited()) {
			nus[1].getPullToRefreshListView().getRefreshListener()
					.onRefresh(nus[1].getPullToRefreshListView());
		}
		if (nus[2].isInited()) {
			nus[2].getPullToRefreshListView().getRefreshListener()
					.onRefresh(nus[2].getPullToRefreshListView());
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases each page helper when the fragment itself is destroyed.
		if (nus != null) {
			for (int i = 0; i < nus.length; i++) {
				nus[i].destory();
			}
		}
	}



}
