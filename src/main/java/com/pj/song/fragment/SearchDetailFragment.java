/*
 * Searches songs through a remote web service and keeps a search history per flag value in shared
 * preferences. onCreateView wires the views: typing filters the history list, tapping a history
 * entry or the button starts a fresh search with toSearch(0), and the pull-refresh footer asks for
 * the next page with toSearch(1). The response callback switches among three panels (history list,
 * result list, no-song layout) and sets the button tag to MODE_SEARCH or MODE_CANCEL, which
 * decides what the next click does. History is one comma-joined string that addHistory,
 * removeHistory and getHistories read and rewrite.
 */
package com.pj.song.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pj.song.R;
import com.pj.song.activity.PlayDetailActivity;
import com.pj.song.adapter.MusicItemAdapter;
import com.pj.song.adapter.SearchHistoryAdapter;
import com.pj.song.http.HttpAutoUtils;
import com.pj.song.http.HttpParamsUtils;
import com.pj.song.pojo.HttpState;
import com.pj.song.pojo.LoginUser;
import com.pj.song.pojo.SongItem;
import com.pj.song.utils.PullRefreshUtils;
import com.pj.song.utils.PullRefreshUtils.OnMoreLoadListener;
import com.pj.song.view.ClickChangeGrayImageView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchDetailFragment extends Fragment implements OnClickListener{
	
	public static final int FROM_SEARCH=312;

	List<SongItem> items = new ArrayList<SongItem>();

	private static final int MODE_SEARCH = 1;
	private static final int MODE_CANCEL = 2;
	
	ListView history_listView;
	ListView showsong_list;
	View lay_nosong;
	
	Button btn_search;
	EditText edt_search_content;
	View pb_search;
	SearchHistoryAdapter historyAdapter;

	/**
	 * data holds every stored history entry and copyData the filtered subset on screen; the
	 * history adapter keeps copyData by reference, so it is only ever cleared and refilled in
	 * place.
	 */
	List<String> data = new ArrayList<String>();
	List<String> copyData = new ArrayList<String>();

	TextView txt_search_songname;

	PullRefreshUtils pu;

	MusicItemAdapter musicAdapter;
	/**
	 * Last page loaded into items; a fresh search resets it to 1 and each non-empty load-more
	 * reply raises it by one.
	 */
	int page = 1;

	/**
	 * Read from the intent extra "flag" (-1 when absent), sent to the service as Flag and used to
	 * name the preferences file, so each flag value has its own history.
	 */
	int flag;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.activity_search_detail, null);
		flag=this.getActivity().getIntent().getIntExtra("flag",-1);
		history_listView = (ListView) v.findViewById(R.id.history_list);
		edt_search_content = (EditText) v.findViewById(R.id.edt_search_content);
		btn_search = (Button) v.findViewById(R.id.btn_search);
		pb_search = v.findViewById(R.id.pb_search);
		txt_search_songname=(TextView)v.findViewById(R.id.txt_search_songname);
		lay_nosong=v.findViewById(R.id.lay_nosong);
		
		showsong_list=(ListView)v.findViewById(R.id.showsong_list);
		
		pu = new PullRefreshUtils();
		pu.initListView(showsong_list, false, null, null, true);
		pu.setOnMoreLoadListener(new OnMoreLoadListener() {

			@Override
			public void onMoreLoad() {
				toSearch(1);
			}
		});
		showsong_list.setAdapter(musicAdapter = new MusicItemAdapter(getActivity(),
				items, null));
		musicAdapter.setFrom(FROM_SEARCH);
		// Must run before the history adapter is built so copyData already holds the stored
		// entries.
		getHistories();

		history_listView.setAdapter(historyAdapter = new SearchHistoryAdapter(this,
				copyData));
		
		((TextView)v.findViewById(R.id.txt_head_title)).setText("\u93c1\u6b10\u6f57");

		history_listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (parent.getAdapter().getItem(position) != null) {
					edt_search_content.setText(""
							+ parent.getAdapter().getItem(position));
					edt_search_content.setSelection(edt_search_content.getText()
							.length());
					toSearch(0);
				}
			}
		});

		edt_search_content.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
				copyData.clear();
				// Any edit drops back to search mode and the history panel, so a cancel state
				// never outlives a change to the text.
				btn_search.setTag(MODE_SEARCH);
				history_listView.setVisibility(View.VISIBLE);
				lay_nosong.setVisibility(View.GONE);
				showsong_list.setVisibility(View.GONE);
				btn_search.setText("\u93bc\u6ec5\u50a8");
				// Empty text shows all history; otherwise a case-sensitive substring match, e.g.
				// "ab" keeps "cab" and "abc" but not "AB".
				if (s.length() == 0) {
					copyData.addAll(data);
				} else {
					for (String str : data) {
						if (str.indexOf(s.toString()) != -1) {
							copyData.add(str);
						}
					}
				}
				historyAdapter.notifyDataSetChanged();
			}
		});

		// Set before any click because onClick unboxes the tag as an Integer.
		btn_search.setTag(MODE_SEARCH);
		btn_search.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// In cancel mode a click returns to the history view; blank text only shows a
				// toast; otherwise a new first-page search runs.
				if ((Integer) v.getTag() == MODE_CANCEL) {
					goSearchNormal();
					getHistories();
				} else if(edt_search_content.getText().toString().trim().length()==0){
					Toast.makeText(getActivity(), "\u7487\u75af\u7ded\u934f\u30e6\u60b3\u7ef1\u3220\u53e7\u95bf\ue1bc\u74e7", Toast.LENGTH_SHORT).show();
				}else{
					toSearch(0);
				}
			}
		});
		history_listView.setVisibility(View.VISIBLE);

		ClickChangeGrayImageView rightBtn = (ClickChangeGrayImageView)v.findViewById(R.id.btn_image_head_right);
		rightBtn.setImageResource(R.drawable.icon_tj);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(this);

		return v;
	}

	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_image_head_right:
			startActivity(new Intent(getActivity(),PlayDetailActivity.class));
			break;
		}
	}

	/**
	 * Acts only in cancel mode; clearing the text also fires afterTextChanged, which refills
	 * copyData with every entry.
	 */
	private void goSearchNormal() {
		int mode = (Integer) btn_search.getTag();
		if (mode != MODE_SEARCH) {
			btn_search.setTag(MODE_SEARCH);
			history_listView.setVisibility(View.VISIBLE);
			historyAdapter.notifyDataSetChanged();
			edt_search_content.setText("");
			lay_nosong.setVisibility(View.GONE);
			showsong_list.setVisibility(View.GONE);
			btn_search.setText("\u93bc\u6ec5\u50a8");
		}
	}

	private void toSearch(final int type) {
		JSONObject job = new JSONObject();
		// Type 0 is a new search from page 1; type 1 requests page + 1, but page only advances
		// after a reply that holds songs.
		if (type == 0) {
			this.page = 1;
		}
		try {
			job.put("MemberId", LoginUser.getLoginUser(getActivity())
					.getMemberId());
			job.put("Page", type == 0 ? 1 : this.page + 1);
			job.put("Flag", flag);
			job.put("PageSize", 20);
			job.put("Where", URLEncoder.encode(edt_search_content.getText().toString()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The key is taken from the raw JSON before getTargetJson transforms it, and both go into
		// the query string.
		String key = HttpParamsUtils.getKey(job.toString());
		String js = job.toString();
		js = HttpParamsUtils.getTargetJson(js);
		HttpAutoUtils hau = new HttpAutoUtils(this.getActivity());
		hau.connectionByGet("http://www.music.example:8081/WebService.asmx"
				+ "/SearchSongNew_1?jsonStr=" + js + "&key=" + key,
				new HttpAutoUtils.OnHttpResponseListener() {

					@Override
					public void onResponse(String response, HttpState hs) {
						// Status 0 on a fresh search, or on a load-more with no items yet, shows
						// the no-song panel in cancel mode. A load-more with items on screen goes
						// to the next branch whatever the status, so parsing decides the outcome.
						if (hs.status == 0
								&& (type != 1 || items.size() <= 0)) {
							lay_nosong.setVisibility(View.VISIBLE);
							txt_search_songname.setText(edt_search_content.getText().toString());
							history_listView.setVisibility(View.GONE);
							showsong_list.setVisibility(View.GONE);
							btn_search.setText("\u9359\u6828\u79f7");
							btn_search.setTag(MODE_CANCEL);
						} else if ((type == 1 && items.size() > 0)
								|| hs.status == 1) {

							// Old results are cleared only once the new reply arrives, so they
							// stay visible during the request.
							if (type == 0) {
								page = 1;
								items.clear();
							}

							try {
								JSONObject job = new JSONObject(response);
								JSONArray jar = job.getJSONArray("SongNewExtList");
								if (jar == null || jar.length() == 0) {
									// 表示已没有更多数据可供获取
									if (type == 1 && items.size() > 0) {
										pu.OnHasNotMoreData();
									} else {
										// 返回的数据搜为空
										lay_nosong.setVisibility(View.VISIBLE);
										txt_search_songname.setText(edt_search_content.getText().toString());
										history_listView.setVisibility(View.GONE);
										showsong_list.setVisibility(View.GONE);
									}
									return;
								}

								// 不为空表示搜到了数据
								addHistory(edt_search_content.getText()
										.toString());

								// The term is saved to history only when the reply actually holds
								// songs.
								btn_search.setText("\u9359\u6828\u79f7");
								btn_search.setTag(MODE_CANCEL);
								lay_nosong.setVisibility(View.GONE);
								history_listView.setVisibility(View.GONE);
								showsong_list.setVisibility(View.VISIBLE);

								for (int i = 0; i < jar.length(); i++) {
									SongItem si = SongItem.getSongItem(""
											+ jar.opt(i));

									items.add(si);
								}

								// On a first page items holds just that page, so fewer than 20
								// songs (the PageSize) means no further page and the footer is
								// hidden.
								if (type == 0) {
									if(items.size()<20){
										pu.hideFoot();
									}else{
										pu.onMoreLoadComplete();
									}
								}

								// A load-more is the last one when its own page is short of the
								// page size.
								if (type == 1) {
									// E.g. page 1 with a load-more of 20 songs makes page 2 and
									// keeps the footer; a load-more of 7 also makes page 2 but
									// reports no more data.
									page++;
									if (jar.length() <20) {
										pu.OnHasNotMoreData();
									} else {
										pu.onMoreLoadComplete();
									}
								}

								musicAdapter.notifyDataSetChanged();

							} catch (JSONException e) {
								e.printStackTrace();
							}

						} else {
							Toast.makeText(getActivity(), "\u93bc\u6ec5\u50a8\u6fb6\u8fab\u89e6\u951b\u5c83\ue1ec\u95b2\u5d88\u762f",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onRequestStart() {
						// The button is hidden while the request runs; complete brings it back and
						// hides the progress view.
						btn_search.setVisibility(View.INVISIBLE);
						pb_search.setVisibility(View.VISIBLE);
					}

					@Override
					public void complete(int errCode) {
						btn_search.setVisibility(View.VISIBLE);
						pb_search.setVisibility(View.GONE);
					}
				});
	}

	private SharedPreferences getHistoryData() {
		// E.g. flag 2 uses the file "history2".
		return getActivity().getSharedPreferences("history"+flag,
				Activity.MODE_PRIVATE);
	}

	private void addHistory(String content) {
		String his = getHistory();
		// addHistory prepends content + ",", so the string looks like "y,x,": the startsWith test
		// catches the first entry and ",content," any later one. Adding "x" to "y,x," is skipped.
		if (!his.startsWith(content + ",")
				&& his.indexOf("," + content + ",") == -1) {
			SharedPreferences spf = getHistoryData();
			spf.edit().putString("his_key", content + "," + his).commit();
		}
	}

	public void removeHistory(String h) {
		String his = getHistory();
		// A first entry is cut off, e.g. removing "y" from "y,x," leaves "x,"; the equals branch
		// matches a string holding h alone with no comma.
		if (his.startsWith(h + ",")) {
			his = his.substring(h.length() + 1);
		} else if (his.equals(h)) {
			SharedPreferences spf = getHistoryData();
			spf.edit().putString("his_key", "").commit();
			return;
		} else {
			// Pattern.quote makes regex characters in h match literally; e.g. removing "x" from
			// "y,x," gives "y,".
			his = his.replaceFirst(java.util.regex.Pattern.quote("," + h + ","), ",");
		}

		SharedPreferences spf = getHistoryData();
		spf.edit().putString("his_key", his).commit();
		// Lists are reloaded before the adapter is notified so it redraws the new copyData.
		getHistories();
		historyAdapter.notifyDataSetChanged();
	}

	private String getHistory() {
		return getHistoryData().getString("his_key", "");
	}

	// History is stored as one comma-separated string; blank entries are dropped
	private void getHistories() {
		// split drops trailing empty strings, and an empty history splits to a single "" that the
		// loop below removes, leaving an empty list.
		data.clear();
		data.addAll(Arrays.asList(getHistory().split(",")));

		// Runs backwards so each removal leaves the indices not yet visited unchanged.
		for (int i = data.size() - 1; i > -1; i--) {
			if (data.get(i).trim().length() == 0) {
				data.remove(i);
			}
		}
		// Refilled in place because the history adapter holds this same list.
		copyData.clear();
		copyData.addAll(data);
	}
}
