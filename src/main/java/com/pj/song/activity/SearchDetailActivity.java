/*
 * Searches songs on the server, and keeps a per-flag search history in SharedPreferences that is
 * filtered as the user types. The search button's tag switches between MODE_SEARCH, which shows
 * history and starts a search, and MODE_CANCEL, which means results or the "no song" view are on
 * screen. Cancelling or pressing back in MODE_CANCEL returns to the history view instead of
 * closing. The history is stored as one comma-separated string, newest first. `data` holds the
 * parsed entries and `copyData` the filtered subset that the history adapter displays.
 */
package com.pj.song.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pj.song.R;
import com.pj.song.adapter.AcSearchHistoryAdapter;
import com.pj.song.adapter.MusicItemAdapter;
import com.pj.song.http.HttpAutoUtils;
import com.pj.song.http.HttpParamsUtils;
import com.pj.song.pojo.HttpState;
import com.pj.song.pojo.LoginUser;
import com.pj.song.pojo.SongItem;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchDetailActivity extends BaseActivity {

	private static final int MODE_SEARCH = 1;
	private static final int MODE_CANCEL = 2;

	EditText edt_search_content;
	Button btn_search;
	ListView history_listView;
	AcSearchHistoryAdapter historyAdapter;

	TextView txt_search_songname;
	View lay_nosong;

	List<SongItem> items = new ArrayList<SongItem>();
	ListView showsong_list;
	MusicItemAdapter musicAdapter;
	List<String> data = new ArrayList<String>();
	List<String> copyData = new ArrayList<String>();

	View pb_search;
	/**
	 * The flag comes from the launching intent (default -1). It is sent with each search and also
	 * selects the history preferences file.
	 */
	int flag ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_detail);
		flag = getIntent().getIntExtra("flag", -1);
		history_listView = (ListView) findViewById(R.id.history_list);
		edt_search_content = (EditText) findViewById(R.id.edt_search_content);
		btn_search = (Button) findViewById(R.id.btn_search);
		pb_search = findViewById(R.id.pb_search);

		txt_search_songname = (TextView) findViewById(R.id.txt_search_songname);
		lay_nosong = findViewById(R.id.lay_nosong);

		showsong_list = (ListView) findViewById(R.id.showsong_list);

		showsong_list.setAdapter(musicAdapter = new MusicItemAdapter(this, items, null));
		// This must run before the adapter is attached, so that `copyData` already holds the
		// stored history.
		getHistories();

		history_listView.setAdapter(historyAdapter = new AcSearchHistoryAdapter(SearchDetailActivity.this, copyData));

		history_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				edt_search_content.setText(parent.getAdapter().getItem(position) + "");
				edt_search_content.setSelection(edt_search_content.getText().length());
				toSearch();
			}
		});

		edt_search_content.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {
				// Any edit resets the screen to history mode and refilters. Empty text shows all
				// entries; otherwise an entry is kept when the typed text appears anywhere inside
				// it.
				copyData.clear();
				btn_search.setTag(MODE_SEARCH);
				history_listView.setVisibility(View.VISIBLE);
				lay_nosong.setVisibility(View.GONE);
				showsong_list.setVisibility(View.GONE);
				btn_search.setText("");
				if (s.length() == 0) {
					copyData.addAll(data);
				} else {
					// 获取过滤后的集合
					for (String str : data) {
						if (str.indexOf(s.toString()) != -1) {
							copyData.add(str);
						}
					}
				}
				historyAdapter.notifyDataSetChanged();
			}
		});

		btn_search.setTag(MODE_SEARCH);
		btn_search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int mode = (Integer) v.getTag();
				if (mode == MODE_CANCEL) {
					goSearchNormal();
					// History is reloaded after returning to normal mode, so a search added while
					// results were shown is included.
					getHistories();
				} else if (edt_search_content.getText().toString().trim().length() == 0) {
					Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT).show();
				} else {
					// 开始搜索数据
					toSearch();
				}
			}
		});

		history_listView.setVisibility(View.VISIBLE);

	}

	private void goSearchNormal() {
		int mode = (Integer) btn_search.getTag();
		if (mode != MODE_SEARCH) {
			btn_search.setTag(MODE_SEARCH);
			history_listView.setVisibility(View.VISIBLE);
			historyAdapter.notifyDataSetChanged();
			// Clearing the text triggers the TextWatcher, which repopulates `copyData` from
			// `data`.
			edt_search_content.setText("");
			lay_nosong.setVisibility(View.GONE);
			showsong_list.setVisibility(View.GONE);
			btn_search.setText("");
		}
	}

	private void toSearch() {
		// 获取json数据
		JSONObject job = new JSONObject();
		try {
			job.put("MemberId", LoginUser.getLoginUser(this).getMemberId());
			job.put("Page", "1");
			job.put("Flag", flag); 
			// Page 1 with page size 10000 requests the whole result set in one call.
			job.put("PageSize", "10000");
			job.put("Where", URLEncoder.encode(edt_search_content.getText().toString()));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 获取key
		String key = HttpParamsUtils.getKey(job.toString());
		// 获取目标json
		String js = job.toString();
		js = HttpParamsUtils.getTargetJson(js);

		// 访问网络
		HttpAutoUtils hau = new HttpAutoUtils(this);
		hau.connectionByGet("http://www.songserver.example:8081/WebService.asmx/" + "SearchSongNew_1?jsonStr=" + js + "&key=" + key, new HttpAutoUtils.OnHttpResponseListener() {
			public void onResponse(String response, HttpState hs) {
				// Status 0 shows the "no song" view and switches to cancel mode. Any status other
				// than 0 or 1 only shows a toast and keeps the current view.
				if (hs.status == 0) {// 为0，没有结果
					lay_nosong.setVisibility(View.VISIBLE);
					txt_search_songname.setText(edt_search_content.getText().toString());
					history_listView.setVisibility(View.GONE);
					showsong_list.setVisibility(View.GONE);
					btn_search.setText("");
					btn_search.setTag(MODE_CANCEL);
				} else if (hs.status != 1) {
					Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT).show();
				} else {// 为1，正常返回
					try {
						JSONArray jar = new JSONObject(response).getJSONArray("SongExtList");

						// An empty SongExtList shows the "no song" view but leaves the button mode
						// unchanged. Only a non-empty result is recorded in history.
						if (jar == null || jar.length() == 0) {
							lay_nosong.setVisibility(View.VISIBLE);
							txt_search_songname.setText(edt_search_content.getText().toString());
							history_listView.setVisibility(View.GONE);
							showsong_list.setVisibility(View.GONE);
						} else {
							addHistory(edt_search_content.getText().toString());

							btn_search.setText("");
							btn_search.setTag(MODE_CANCEL);
							lay_nosong.setVisibility(View.GONE);
							history_listView.setVisibility(View.GONE);
							showsong_list.setVisibility(View.VISIBLE);
							SongItem si;
							// Results replace the previous list rather than appending to it.
							items.clear();
							for (int i = 0; i < jar.length(); i++) {
								si = SongItem.getSongItem(jar.opt(i) + "");
								items.add(si);
							}
							musicAdapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}

			public void onRequestStart() {
				// The button is hidden while a request runs and is restored in complete().
				btn_search.setVisibility(View.INVISIBLE);
				pb_search.setVisibility(View.VISIBLE);
			}

			public void complete(int errCode) {
				btn_search.setVisibility(View.VISIBLE);
				pb_search.setVisibility(View.GONE);
			}
		});
	}

	private SharedPreferences getHistoryData() {
		return getSharedPreferences("history"+flag, MODE_PRIVATE);
	}

	/**
	 * The stored form is "newest,older,...," with a trailing comma after each entry. For example,
	 * with "b,a," adding "c" gives "c,b,a,", while adding "a" is skipped because ",a," is already
	 * present. The leading-entry check handles the first item, which has no comma before it.
	 */
	private void addHistory(String content) {
		String his = getHistory();
		if (his.startsWith(content + ",") || his.indexOf("," + content + ",") != -1) {
			return;
		}
		SharedPreferences spf = getHistoryData();
		spf.edit().putString("his_key", content + "," + his).commit();
	}

	public void removeHistory(String h) {
		String his = getHistory();

		// For example, removing "b" from "c,b,a," replaces ",b," with ",", which gives "c,a,". A
		// leading match instead drops the entry and its comma.
		if (his.startsWith(h + ",")) {
			his = his.substring(h.length() + 1);
		} else if (his.equals(h)) {
			SharedPreferences spf = getHistoryData();
			spf.edit().putString("his_key", "").commit();
			return;
		} else {
			his = his.replaceFirst(java.util.regex.Pattern.quote("," + h + ","), ",");
		}

		SharedPreferences spf = getHistoryData();
		spf.edit().putString("his_key", his).commit();
		getHistories();
		historyAdapter.notifyDataSetChanged();
	}

	private String getHistory() {
		return getHistoryData().getString("his_key", "");
	}

	private void getHistories() {
		data.clear();
		String hs = getHistory();
		data.addAll(Arrays.asList(hs.split(",")));
		// The loop walks backwards so that removing an index does not shift entries it has not
		// checked yet. split() already drops the trailing empty piece, and this loop also removes
		// blank ones.
		for (int i = data.size() - 1; i > -1; i--) {
			if (data.get(i).trim().length() == 0) {
				data.remove(i);
			}
		}

		copyData.clear();
		copyData.addAll(data);
	}

	public void finish() {

		// Back while results or the "no song" view are showing returns to the history view and
		// reloads it, instead of closing.
		if ((Integer) btn_search.getTag() != MODE_SEARCH) {
			getHistories();
			goSearchNormal();
		} else {
			super.finish();
		}

	}
}
