/*
 * Builds a search screen. It shows a pull-to-refresh list with a header view and a SearchAdapter,
 * a menu button that toggles the host activity's sliding menu, and a search area that opens
 * SearchDetailActivity. The hidden header text on the right, when clicked, opens a side panel
 * holding a grid of text buttons built entirely in code. onCreateView works out dip_1 and
 * gjTextSize before anything else, because the grid, cell and divider builders read these fields
 * later.
 */
package com.pj.song.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.pj.song.R;
import com.pj.song.activity.DispachActivity;
import com.pj.song.activity.SearchDetailActivity;
import com.pj.song.adapter.SearchAdapter;
import com.pj.song.utils.SizeUtils;
import com.pj.song.view.ClickChangeGrayImageView;
import com.pj.song.view.SideslippingView;
import com.brivenor.lib.pullrefresh.PullToRefreshListView;

public class CopyOfSearchFragment extends Fragment implements OnClickListener {
	PullToRefreshListView listView;
	/**
	 * One dp converted to pixels; used as the thickness of every divider line in the grid.
	 */
	private int dip_1;
	View head;
	TextView txt_head_right;
	/**
	 * Created on the first click of the right header text and reused for every later toggle.
	 */
	SideslippingView slidingView;
	/**
	 * The text_size_s dimension converted from pixels to dp, then passed to setTextSize for each
	 * grid cell.
	 */
	private int gjTextSize;
	ClickChangeGrayImageView lefthButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		dip_1 = SizeUtils.dip2px(getActivity(), 1);
		View v = inflater.inflate(R.layout.fragment_search, null);
		gjTextSize = SizeUtils.px2dip(getActivity(), getResources()
				.getDimension(R.dimen.text_size_s));
		findView(v);
		initData();
		return v;
	}

	private void findView(View view) {
		// The click handler casts the host to DispachActivity, so this fragment must be attached
		// to that activity.
		lefthButton = (ClickChangeGrayImageView) view.findViewById(R.id.btn_back);
		lefthButton.setVisibility(View.VISIBLE);
		lefthButton.setImageResource(R.drawable.icon_menu);
		lefthButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((DispachActivity)getActivity()).getSlidingMenu().toggle();
			}
		});
		listView = (PullToRefreshListView) view.findViewById(R.id.list);
		((TextView) view.findViewById(R.id.txt_head_title)).setText("\u93c1\u6b10\u6f57");
		txt_head_right = (TextView) view
				.findViewById(R.id.txt_head_right);
		// Hidden from the start, yet it still gets this fragment as its click listener.
		txt_head_right.setVisibility(View.GONE);
		head = view.findViewById(R.id.head);
		txt_head_right.setText("\u95ab\u590b\u5ae8\u9365\u85c9\ue18d");
		txt_head_right.setOnClickListener(this);

		view.findViewById(R.id.lay_search).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								SearchDetailActivity.class);
						startActivity(intent);
					}
				});

	}

	private void initData() {
		View head = View.inflate(getActivity(), R.layout.search_list_head,
				null);
		// The header is added before setAdapter because older ListView versions refuse
		// addHeaderView once an adapter is set.
		listView.getRefreshableView().addHeaderView(head);
		listView.getRefreshableView().setAdapter(
				new SearchAdapter(getActivity(), 1));

	}

	/**
	 * Lays the labels out four to a row, with a horizontal line above each row and a vertical line
	 * after each label. For the 13 labels here, i equals 0, 4, 8 and 12 each start a row, which
	 * gives rows of 4, 4, 4 and 1.
	 */
	private View getGJView() {
		LinearLayout gjsLay = new LinearLayout(getActivity());
		gjsLay.setOrientation(LinearLayout.VERTICAL);
		String[] gjs = new String[] { "\u7f07\u5ea1\u6d57", "\u947b\u535e\u6d57", "\u93b0\u5fd3\u3047\u9352\ufffd",
				"\u5a09\u66de\u6d57", "\u6dc7\u52eb\u6d57", "\u5bf0\u5cf0\u6d57", "\u7f07\u5ea1\u6d57",
				"\u93b0\u5fd3\u3047\u9352\ufffd", "\u9356\u5822\u58ae\u9352\ufffd", "\u9470\u4f79\u5bfe",
				"\u5a09\u677f\u6d57", "\u93c8\u6fcb\u77de", "\u5bb8\u6751\u7180\u93c2\ue21a\u6f76" };
		LinearLayout ll = null;

		for (int i = 0; i < gjs.length; i++) {

			// Every fourth index opens a new row, so ll always points at the row being filled when
			// the else branch runs.
			if (i % 4 == 0) {
				gjsLay.addView(getHLine());
				ll = new LinearLayout(getActivity());
				LinearLayout.LayoutParams lp = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				ll.setLayoutParams(lp);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				TextView tv = getItem(gjs[i]);

				ll.addView(tv);
				ll.addView(getSLine());
				gjsLay.addView(ll);
			} else {
				ll.addView(getItem(gjs[i]));
				ll.addView(getSLine());
			}

		}
		// Pads the last row with blank cells so its cells keep the same width as the full rows: 13
		// % 4 is 1, so sy is 3 and three blanks are added.
		int sy = 4 - gjs.length % 4;
		for (int i = 0; i < sy; i++) {
			ll.addView(getItem(" "));
		}

		return gjsLay;
	}

	private TextView getItem(String content) {
		// A Button with width 0 and weight 1, so the cells in one row share the row width equally.
		Button tv = new Button(getActivity());
		tv.setClickable(true);
		tv.setBackgroundResource(R.drawable.item_w_selector);
		tv.setGravity(Gravity.CENTER);
		tv.setText(content);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
				LayoutParams.WRAP_CONTENT);
		lp.weight = 1;

		tv.setTextSize(gjTextSize);
		tv.setLayoutParams(lp);
		return tv;
	}

	/**
	 * Vertical divider, dip_1 wide and as tall as the row.
	 */
	private View getSLine() {
		ImageView iv = new ImageView(getActivity());
		iv.setBackgroundColor(getActivity().getResources().getColor(
				R.color.divder_gj));
		iv.setLayoutParams(new LinearLayout.LayoutParams(dip_1,
				LayoutParams.MATCH_PARENT));
		return iv;
	}

	/**
	 * Horizontal divider, full width and dip_1 tall, placed above each row.
	 */
	private View getHLine() {
		ImageView iv = new ImageView(getActivity());
		iv.setBackgroundColor(getActivity().getResources().getColor(
				R.color.divder_gj));
		iv.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, dip_1));
		return iv;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_head_right:
			if (slidingView == null) {
				slidingView = new SideslippingView(getActivity());
				slidingView.addMenuView(getGJView());
				// The panel content is pushed down by the header's height, which is read at click
				// time after layout, so the panel opens below the title bar.
				slidingView.getContentView().setPadding(0, head.getHeight(), 0,
						0);
				slidingView
						.setOnDismissListener(new SideslippingView.OnDismissListener() {

							@Override
							public void showCall(boolean show) {
								// The dismiss callback swaps the header text between its open and
								// closed labels.
								txt_head_right.setText(show ? "\u93c0\u60f0\u6363" : "\u95ab\u590b\u5ae8\u9365\u85c9\ue18d");
							}

						});
			}
			if (slidingView.isShowing()) {
				slidingView.hide();
			} else {
				slidingView.show();
			}

			break;

		default:
			break;
		}
	}
}
