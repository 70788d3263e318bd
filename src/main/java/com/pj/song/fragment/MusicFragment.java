/*
 * Shows a pull-to-refresh music list with a search entry and a header button that opens the
 * play-detail screen. The list is filled by a NewFPKHViewUtils helper that receives this fragment
 * as its PagerInitListener and page number 1. The left header button toggles the activity's
 * sliding menu, so the host activity must be a DispachActivity.
 */
package com.pj.song.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pj.song.R;
import com.pj.song.activity.DispachActivity;
import com.pj.song.activity.PlayDetailActivity;
import com.pj.song.activity.SearchDetailActivity;
import com.pj.song.adapter.WorkFragmentStatisticsAdapter;
import com.pj.song.listener.PagerInitListener;
import com.pj.song.utils.DownFileUtil;
import com.pj.song.utils.NewFPKHViewUtils;
import com.pj.song.view.ClickChangeGrayImageView;
import com.brivenor.lib.pullrefresh.PullToRefreshListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 音乐列表页面，带搜索入口和右上角播放详情按钮
 */
public class MusicFragment extends Fragment implements View.OnClickListener,
		PagerInitListener {
	PullToRefreshListView listView;

	List<View> pagerViews = new ArrayList<>();
	WorkFragmentStatisticsAdapter pageAdapter;

	List<DownFileUtil> dfus = new ArrayList<DownFileUtil>();
	DecimalFormat df = new DecimalFormat("#0.00");
	Bitmap bt;
	ClickChangeGrayImageView lefthButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_music, null);
		findView(v);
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
		TextView txt = (TextView) v.findViewById(R.id.txt_head_title);
		txt.setText("\u95bd\ue76d\u5373");

		listView = (PullToRefreshListView) v.findViewById(R.id.list);
		// The helper gets this fragment as its page-init callback and page 1, and intView starts
		// it loading.
		NewFPKHViewUtils nu = new NewFPKHViewUtils(getActivity());
		nu.getMusicListView(this, listView, 1);
		nu.intView();
		
		v.findViewById(R.id.lay_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// flag 1 is passed to SearchDetailActivity so it can tell which screen opened it.
				Intent intent = new Intent(getActivity(),SearchDetailActivity.class);
				intent.putExtra("flag", 1);
				startActivity(intent);
			}
		});
		ClickChangeGrayImageView rightBtn = (ClickChangeGrayImageView) v
				.findViewById(R.id.btn_image_head_right);
		// Clicks go to this fragment's onClick, which opens PlayDetailActivity.
		rightBtn.setImageResource(R.drawable.icon_tj);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(this);
	}

	/**
	 * Callback from PagerInitListener; this single-list page has no header to update, so it does
	 * nothing.
	 */
	@Override
	public void refreshHead() {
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
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * This screen has only one list, so page init and destroy callbacks from the helper need no
	 * action.
	 */
	@Override
	public void initPage(int page) {
	}

	@Override
	public void destoryPage(int page) {
	}
}
