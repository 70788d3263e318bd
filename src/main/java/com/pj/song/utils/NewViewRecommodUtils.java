/*
 * Loads the recommended song list into a caller-supplied pull-to-refresh list, 20 songs per page
 * from a web service. getMusicListView attaches the adapter and wires a pull to a page-1 request
 * and load-more to the next page; getData sends the request and merges the results into items,
 * which the adapter displays. intView starts the first refresh once, 500 ms later, if a list has
 * been set.
 */
package com.pj.song.utils;

import android.app.Activity;
import android.widget.ListView;

import com.pj.song.activity.PlayDetailActivity;
import com.pj.song.adapter.MusicItemAdapter;
import com.pj.song.http.HttpAutoUtils;
import com.pj.song.http.HttpParamsUtils;
import com.pj.song.listener.PagerInitListener;
import com.pj.song.pojo.HttpState;
import com.pj.song.pojo.LoginUser;
import com.pj.song.pojo.SongItem;
import com.brivenor.lib.pullrefresh.PullToRefreshBase;
import com.brivenor.lib.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewViewRecommodUtils {
	private MusicItemAdapter mItemAdapter;
	private LoginUser loginUser;
	private PullRefreshUtils pu;
	List<SongItem> items = new ArrayList<SongItem>();
	/**
	 * Last page loaded; a successful refresh resets it to 1 and each successful load-more adds
	 * one.
	 */
	private int page = 1;
	private Activity act;
	private PullToRefreshListView lv;
	boolean hasInited;

	public NewViewRecommodUtils(Activity act) {
		loginUser = LoginUser.getLoginUser(act);
		this.act = act;
		pu = new PullRefreshUtils();
	}

	/**
	 * Acts only on the first call; if lv is still null then, no refresh ever starts from here.
	 */
	public void intView() {
		if (!hasInited) {
			hasInited = true;
			if (lv != null) {
				lv.postDelayed(new Runnable() {

					@Override
					public void run() {
						lv.setRefreshing();
					}
				}, 500);
			}
		}
	}

	/***
	 * 为PullToRefreshListView添加数据
	 */
	public void getMusicListView(final PagerInitListener pil,
			PullToRefreshListView lv, final int type) {
		this.lv = lv;
		pu.initListViewHead(lv, "\u93c6\u509b\u68e4\u59dd\u5c7e\u6d38\u9352\u6944\u3003", true);
		lv.getRefreshableView().setAdapter(
				mItemAdapter = new MusicItemAdapter(act, items, null));
		mItemAdapter.setFrom(PlayDetailActivity.FROM_MUSIC);
		// A pull refreshes the listener's header, then requests page 1; load-more requests the
		// next page.
		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (pil != null) {
					pil.refreshHead();
				}
				getData(act, 0, type);
			}
		});
		pu.setOnMoreLoadListener(new PullRefreshUtils.OnMoreLoadListener() {

			@Override
			public void onMoreLoad() {
				getData(act, 1, type);
			}
		});
	}

	/**
	 * Page is 1 on refresh (type 0) and page + 1 on load-more (type 1): with page 2, load-more
	 * asks for page 3.
	 */
	private void getData(Activity act, final int type, final int flag) {
		JSONObject job = new JSONObject();

		try {
			job.put("MemberId", loginUser.getMemberId());
			job.put("Page", (type == 0 ? 1 : page + 1));
			job.put("PageSize", 20);
			job.put("Where", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		new HttpAutoUtils(act).connectionByGet("http://www.songservice.example:8081/"
				+ "WebService.asmx/GetRecommendSongListNew?jsonStr="
				+ job.toString() + "&key="
				+ HttpParamsUtils.getKey(job.toString()),
				new HttpAutoUtils.OnHttpResponseListener() {

					@Override
					public void onRequestStart() {
					}

					@Override
					public void onResponse(String response, HttpState hs) {
						try {
							JSONObject job = new JSONObject(response);
							JSONArray jar = new JSONArray(job
									.getString("SongNewExtList"));
							// page is reset and items cleared only after the response parses, so a
							// failed refresh keeps the old list.
							if (type == 0) {
								page = 1;
								items.clear();
							}
							for (int i = 0; i < jar.length(); i++) {
								items.add(SongItem.getSongItem(jar.opt(i)
										.toString()));
							}
							// Fewer than 20 results marks the last page: after a refresh the
							// footer is hidden, after a load-more it reports no more data.
							if (type == 0) {
								if (jar.length() < 20)
									pu.hideFoot();
								else
									pu.onMoreLoadComplete();
							}
							if (type == 1) {
								page += 1;
								if (jar.length() < 20) {
									pu.OnHasNotMoreData();
								} else
									pu.onMoreLoadComplete();
							}
							mItemAdapter.notifyDataSetChanged();
						} catch (JSONException e) {
							// On a parse failure only the load-more footer is reset; items and
							// page are left unchanged.
							e.printStackTrace();
							pu.onMoreLoadComplete();
						}
					}

					@Override
					public void complete(int code) {
						// Always ends the pull refresh; code -1 during a load-more also resets the
						// footer.
						lv.onRefreshComplete();
						if (code == -1 && type == 1) {
							pu.onMoreLoadComplete();
						}
					}
				});
	}

}
