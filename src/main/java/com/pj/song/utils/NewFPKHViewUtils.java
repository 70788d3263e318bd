/*
 * Builds pull-to-refresh song lists for one activity: locally stored songs, downloads with
 * per-file progress, recordings, and a paged online song list. Each builder inflates or receives a
 * PullToRefreshListView, stores it in the shared lv field, attaches an adapter over a list held in
 * a field, and registers a refresh listener that reloads that list and then ends the refresh.
 * Because each builder overwrites lv, intView and the online request's completion act on whichever
 * list was built last. intView starts the first refresh once, and only does so if a builder has
 * already set lv; calling it earlier marks the object initialised without refreshing.
 */
package com.pj.song.utils;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pj.song.R;
import com.pj.song.activity.PlayDetailActivity;
import com.pj.song.adapter.DownItemAdapter;
import com.pj.song.adapter.MusicItemAdapter;
import com.pj.song.adapter.RecodeAdapter;
import com.pj.song.db.DBDownSong;
import com.pj.song.db.DBRecode;
import com.pj.song.db.DBRecordeSong;
import com.pj.song.db.DBSong;
import com.pj.song.http.HttpAutoUtils;
import com.pj.song.http.HttpParamsUtils;
import com.pj.song.http.PDownUtils;
import com.pj.song.listener.PagerInitListener;
import com.pj.song.pojo.HttpState;
import com.pj.song.pojo.LoginUser;
import com.pj.song.pojo.Song;
import com.pj.song.pojo.SongItem;
import com.brivenor.lib.pullrefresh.PullToRefreshBase;
import com.brivenor.lib.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewFPKHViewUtils {
	private RecodeAdapter recodeAdapter;
	private MusicItemAdapter mItemAdapter;
	/**
	 * Backing list of the download adapter; each refresh clears and refills it in place so the
	 * adapter keeps the same reference.
	 */
	List<DBDownSong> downSongs = new ArrayList<DBDownSong>();
	private LoginUser loginUser;
	private PullRefreshUtils pu;
	/**
	 * Shared by the local and online adapters; refreshes and paged responses refill it in place.
	 */
	List<SongItem> items = new ArrayList<SongItem>();
	/**
	 * Last online page loaded; a successful refresh resets it to 1 and each successful load-more
	 * adds one.
	 */
	private int page = 1;
	private Activity act;
	private PullToRefreshListView lv;
	DownItemAdapter downAdapter;
	private List<DBRecordeSong> songs;
	/**
	 * Set by intView so the automatic first refresh happens at most once per instance.
	 */
	boolean hasInited;

	public NewFPKHViewUtils(Activity act) {
		// The user is read once here for online requests, while the local list refreshes look up
		// the logged-in user again each time.
		loginUser = LoginUser.getLoginUser(act);
		this.act = act;
		pu = new PullRefreshUtils();
	}

	public void intView() {
		intView(600);
	}

	public boolean isInited() {
		return hasInited;
	}

	/**
	 * Acts only on the first call; 500 ms later it calls setRefreshing on lv, which fires the
	 * refresh listener of the builder that last set lv.
	 */
	public void intView(int time) {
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

	/**
	 * Releases the recording adapter when getRecodeListView has created one.
	 */
	public void destory() {
		if (recodeAdapter != null) {
			recodeAdapter.destroy();
		}
	}

	public MusicItemAdapter getLocalAdapter() {
		return mItemAdapter;
	}

	public PullToRefreshListView getPullToRefreshListView() {
		return lv;
	}

	/***
	 * 为PullToRefreshListView添加数据
	 */
	public View getLocalListView(final TextView headNav) {

		// Kept in a final local as well as the field, so the listener below refers to this list.
		final PullToRefreshListView lv = (PullToRefreshListView) View
				.inflate(act, R.layout.list, null);
		this.lv = lv;
		pu.initListViewHead(lv, "\u93c6\u509b\u68e4\u93c8\ue100\u6e74\u95ca\u5145\u7bb0", false);
		lv.getRefreshableView().setAdapter(
				mItemAdapter = new MusicItemAdapter(act, items, headNav));
		mItemAdapter.setFrom(PlayDetailActivity.FROM_LOC_MUSIC);
		mItemAdapter.canDelete(true);
		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Rebuilds items from the database for the current user; headNav shows the count,
				// or 0 when the query returns null or no songs.
				items.clear();
				List<Song> songs = DBSong
						.getSongByUserId(
								act,
								LoginUser.getLoginUser(act).getMemberId());
				if (songs != null && songs.size() > 0) {
					headNav.setText(songs.size() + "");
					for (Song song : songs) {
						SongItem item = new SongItem();
						item.song = song;
						item.opernListJsonStr = song.optionStr;
						items.add(item);
					}
				}else{
					headNav.setText("0");
				}
				
				
				mItemAdapter.notifyDataSetChanged();
				// Posted rather than called directly, so the refresh ends after this callback
				// returns, on the current thread's looper.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						lv.onRefreshComplete();
					}

				});
			}
		});
		return lv;
	}

	public List<DBDownSong> getDownSongData() {
		return downSongs;
	}

	public DownItemAdapter getDownItemAdapter() {
		return downAdapter;
	}

	/***
	 * 为PullToRefreshListView添加数据
	 */
	public View getDowningView(final TextView headDataCount,
			final TextView hasDownCount) {

		final PullToRefreshListView lvList = (PullToRefreshListView) View
				.inflate(act, R.layout.list, null);
		lv = lvList;
		pu.initListViewHead(lv, "\u93c3\u72b1\u7b05\u675e\u6212\u6362\u9354\ufffd", false);
		lv.getRefreshableView().setDivider(
				new ColorDrawable(act.getResources()
						.getColor(R.color.divder)));
		lv.getRefreshableView().setDividerHeight(1);
		lv.getRefreshableView().setAdapter(
				downAdapter = new DownItemAdapter(act, downSongs,
						headDataCount, hasDownCount));
		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				List<DBDownSong> dBDownSongs = DBDownSong
						.getDownSongByUserId(
								act,
								LoginUser.getLoginUser(act)
										.getMemberId());
				// Clear then addAll keeps downSongs as the same list the adapter holds.
				downSongs.clear();
				downSongs.addAll(dBDownSongs);
				headDataCount.setText(downSongs.size() + "");
				String downLoadUrl;
				// For each download, a log found by the resolved URL and local path gives progress
				// and total as strings; for example logs {"512","2048"} sets progress 512 and max
				// 2048 before updateDownSizeInfo. Songs without a log keep the values loaded from
				// the database.
				for (DBDownSong song : downSongs) {
					downLoadUrl = PDownUtils.getDownUrl(song
							.getDownloadUrl());
					String[] logs = DownFileUtil.getDownLogData(
							downLoadUrl, song.getLocalPath());
					if (logs != null) {
						int progress = Integer.parseInt(logs[0]);
						int max = Integer.parseInt(logs[1]);
						song.max = max;
						song.progress = progress;

						song.updateDownSizeInfo();

					}
				}

				downAdapter.notifyDataSetChanged();
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						lvList.onRefreshComplete();
					}
				});
			}
		});

		return lv;

	}

	public RecodeAdapter getRecodeAdapter() {
		return recodeAdapter;
	}

	public View getRecodeListView(final TextView headDataCount) {
		// A new list is created on each call and handed to the new adapter, which replaces
		// recodeAdapter.
		songs = new ArrayList<DBRecordeSong>();

		final PullToRefreshListView lvList = (PullToRefreshListView) View
				.inflate(act, R.layout.list, null);
		lv = lvList;
		pu.initListViewHead(lv, "\u93c6\u509b\u68e4\u93c8\ue100\u6e74\u8930\u66e2\u7176", false);
		lv.getRefreshableView().setAdapter(
				recodeAdapter = new RecodeAdapter(act, songs, headDataCount));
		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				songs.clear();
				DBRecode db = new DBRecode(act);
				List<DBRecordeSong> d = db.getAllRecodeByUserId(LoginUser
						.getLoginUser(act).getMemberId());
				if (d != null) {
					songs.addAll(d);
					// 按创建时间倒序
					Collections.sort(songs, new Comparator<DBRecordeSong>() {

						@Override
						public int compare(DBRecordeSong arg0,
								DBRecordeSong arg1) {
							return arg1.getCreateTime() > arg0.getCreateTime() ? 1
									: (arg1.getCreateTime() < arg0.getCreateTime() ? -1 : 0);
						}
					});
				}
				headDataCount.setText(songs.size() + "");
				recodeAdapter.notifyDataSetChanged();
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						lvList.onRefreshComplete();
					}
				});
			}
		});
		return lv;
	}

	/***
	 * 为PullToRefreshListView添加数据
	 */
	public void getMusicListView(final PagerInitListener pil,
			PullToRefreshListView lv, final int type) {
		// Takes a list from the caller instead of inflating one, and shares items with the local
		// list.
		this.lv = lv;
		pu.initListViewHead(lv, "\u93c6\u509b\u68e4\u59dd\u5c7e\u6d38\u9352\u6944\u3003", true);
		lv.getRefreshableView().setAdapter(
				mItemAdapter = new MusicItemAdapter(act, items,null));
		mItemAdapter.setFrom(PlayDetailActivity.FROM_MUSIC);
		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull first lets the listener refresh its header, then requests page 1 (type
				// 0); load-more asks for the next page (type 1). The type argument becomes the
				// request's Flag.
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
	 * type chooses refresh (0) or load-more (1) and flag is sent as Flag. Page is 1 on refresh and
	 * page + 1 on load-more, so with page 3 a load-more asks for page 4. The JSON is sent in the
	 * query string together with a key derived from the same JSON text.
	 */
	private void getData(Activity act, final int type, final int flag) {
		JSONObject job = new JSONObject();
		try {
			job.put("MemberId", loginUser.getMemberId());
			job.put("Page", (type == 0 ? 1 : page + 1));
			job.put("PageSize", 20);
			job.put("Where", "");
			job.put("Flag", flag);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		new HttpAutoUtils(act).connectionByGet("http://www.songservice.example:8081/"
				+ "WebService.asmx/GetSongList?jsonStr=" + job.toString()
				+ "&key=" + HttpParamsUtils.getKey(job.toString()),
				new HttpAutoUtils.OnHttpResponseListener() {

					@Override
					public void onRequestStart() {
					}

					@Override
					public void onResponse(String response, HttpState hs) {
						try {
							JSONObject job1 = new JSONObject(response);
							JSONArray jar = new JSONArray(job1
									.getString("SongExtList"));
							// page is reset and items cleared only after a response parses, so a
							// failed refresh leaves the old list shown.
							if (type == 0) {
								page = 1;
								items.clear();
							}
							for (int i = 0; i < jar.length(); i++) {
								items.add(SongItem.getSongItem(jar.opt(i)
										.toString()));
							}
							// A page shorter than the page size of 20 is treated as the last: a
							// refresh returning 15 hides the footer, a load-more returning 15
							// reports no more data, and a full 20 lets loading continue.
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
								}
								else
									pu.onMoreLoadComplete();
							}
							mItemAdapter.notifyDataSetChanged();
						} catch (JSONException e) {
							e.printStackTrace();
							pu.onMoreLoadComplete();
						}
					}

					@Override
					public void complete(int code) {
						// Ends the pull refresh on lv whatever the code; when the code is -1
						// during a load-more, the footer is reset as well.
						lv.onRefreshComplete();
						if (code == -1 && type == 1) {
							pu.onMoreLoadComplete();
						}
					}
				});
	}

}
