/*
 * Hosts the bottom three-tab bar and swaps the content frame between a home page, a search page
 * and the local-music page. Each tab's fragment is created and added on its first click, then only
 * shown or hidden afterwards, so all created fragments stay alive in the activity's fragment
 * manager. Every switch first hides the others in the same transaction so just one is visible. The
 * local-music tab is gated on login and on remaining VIP days.
 */
package com.pj.song.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.pj.song.R;
import com.pj.song.activity.DispachActivity;
import com.pj.song.pojo.LoginUser;

/**
 * 此fragment为滑动菜单的三个主菜单并且是界面菜单
 */
public class MainFragment extends Fragment implements View.OnClickListener {

	FrameLayout frame;
	ImageView tabMusic, tabInfo, tabMain;
	SearchDetailFragment searchDetailFragment;
	LocalMusicFragment infoFragment;
	MusicFragment musicFragment;
	TempMainFragment mainFragment;
	/**
	 * The activity's support fragment manager, not a child manager, so the tab fragments are added
	 * to the activity.
	 */
	public FragmentManager fm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.main, null);
		findView(v);
		// fm must be assigned before addFragment, which begins a transaction on it.
		fm = getActivity().getSupportFragmentManager();
		mainFragment = new TempMainFragment();
		addFragment(mainFragment);
		return v;
	}

	/**
	 * Hide-then-show runs in a single transaction, so there is no frame where two tabs are
	 * visible.
	 */
	private void showFragment(Fragment f) {
		FragmentTransaction ft = fm.beginTransaction();
		hideFragment(ft);
		ft.show(f);
		ft.commit();
	}

	/**
	 * Sets the chosen tab's checked icon and the other two to normal; unknown ids leave all icons
	 * unchanged.
	 */
	private void changeClickState(int tabId) {
		switch (tabId) {
		case R.id.tab_main:
			tabMain.setImageResource(R.drawable.icon_tab_main_c);
			tabMusic.setImageResource(R.drawable.icon_tab_music_n);
			tabInfo.setImageResource(R.drawable.icon_tab_info_n);
			break;
		case R.id.tab_music:
			tabMain.setImageResource(R.drawable.icon_tab_main_n);
			tabMusic.setImageResource(R.drawable.icon_tab_music_c);
			tabInfo.setImageResource(R.drawable.icon_tab_info_n);
			break;
		case R.id.tab_info:
			tabMain.setImageResource(R.drawable.icon_tab_main_n);
			tabMusic.setImageResource(R.drawable.icon_tab_music_n);
			tabInfo.setImageResource(R.drawable.icon_tab_info_c);
			break;
		}
	}

	/**
	 * Returns null until the info tab has been opened successfully at least once.
	 */
	public LocalMusicFragment getLocalMusicFragment() {
		return infoFragment;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_main:
			if (mainFragment == null) {
				mainFragment = new TempMainFragment();
				addFragment(mainFragment);
			} else {
				showFragment(mainFragment);
			}
			break;
		case R.id.tab_music:
			if (searchDetailFragment == null) {
				searchDetailFragment = new SearchDetailFragment();
				addFragment(searchDetailFragment);
			} else {
				showFragment(searchDetailFragment);
			}
			break;
		case R.id.tab_info:
			// If login is missing, or remaining days are zero or less, the method returns early,
			// so no fragment switches and the tab icons keep their previous state.
			if (DispachActivity.checkLoginStateAndToLogin(getActivity())) {
				int reday = LoginUser.getLoginUser(getActivity())
						.getRemainDay();
				if (reday <= 0) {
					Toast.makeText(getActivity(), "\u93ae\u3127\u6b91vip\u93c8\u71bc\u6aba\u5bb8\u8336\u7e43\u951b\u5c7c\u7b09\u9473\u6212\u5a07\u9422\u3128\ue1da\u59af\u2033\u6f61\u9354\u71bb\u5158", Toast.LENGTH_SHORT).show();
					return;
				}
				if (infoFragment == null) {
					infoFragment = new LocalMusicFragment();
					addFragment(infoFragment);
				} else {
					showFragment(infoFragment);
				}
			} else {
				return;
			}
			break;
		}
		// Reached only after a tab actually switched, keeping icons in step with the visible
		// fragment.
		changeClickState(v.getId());
	}

	/**
	 * The new fragment goes into R.id.frame; the hide step runs first, so fragments added earlier
	 * get hidden.
	 */
	private void addFragment(Fragment f) {
		FragmentTransaction ft = fm.beginTransaction();
		hideFragment(ft);
		ft.add(R.id.frame, f);
		ft.show(f);
		ft.commit();
	}

	private void hideFragment(FragmentTransaction ft) {
		if (searchDetailFragment != null) {
			ft.hide(searchDetailFragment);
		}
		if (infoFragment != null) {
			ft.hide(infoFragment);
		}
		if (searchDetailFragment != null) {
			ft.hide(searchDetailFragment);
		}
		if (mainFragment != null) {
			ft.hide(mainFragment);
		}
	}

	void findView(View v) {
		frame = (FrameLayout) v.findViewById(R.id.frame);
		tabMusic = (ImageView) v.findViewById(R.id.tab_music);
		tabInfo = (ImageView) v.findViewById(R.id.tab_info);
		tabMain = (ImageView) v.findViewById(R.id.tab_main);
		tabMusic.setOnClickListener(this);
		tabInfo.setOnClickListener(this);
		tabMain.setOnClickListener(this);
		// Each tab takes a third of the display width, so the three fill one row exactly.
		int w = getActivity().getWindowManager().getDefaultDisplay().getWidth() / 3;
		tabMusic.getLayoutParams().width = w;
		tabInfo.getLayoutParams().width = w;
		tabMain.getLayoutParams().width = w;
	}

}
