/*
 * Shows a pull-to-refresh list of notices that merges the ones already stored on the device with
 * pages fetched from the server. onCreate wires up the list, its refresh and load-more listeners,
 * and then starts a refresh half a second later. Both paths end in getData, whose response
 * callback rebuilds or extends the notices list that the adapter shows. New server notices are
 * saved locally and reported back to the server. The reported total decides whether the menu's
 * new-notice marker is shown. The page field holds the last page loaded and only moves forward
 * after a load-more response parses.
 */
package com.pj.song.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pj.song.R;
import com.pj.song.adapter.NoticeAdapter;
import com.pj.song.db.Notice;
import com.pj.song.http.HttpAutoUtils;
import com.pj.song.http.HttpParamsUtils;
import com.pj.song.pojo.HttpState;
import com.pj.song.pojo.LoginUser;
import com.pj.song.utils.CommonUtils;
import com.pj.song.utils.PullRefreshUtils;
import com.pj.song.view.ClickChangeGrayImageView;
import com.brivenor.lib.pullrefresh.PullToRefreshBase;
import com.brivenor.lib.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeActivity extends BaseActivity
{
	PullToRefreshListView listView;
	List<Notice> notices = new ArrayList<Notice>();
	/**
	 * Notices read from local storage on the last refresh; they are put at the front of the list.
	 */
	List<Notice> sont;
	NoticeAdapter adaper;
	PullRefreshUtils pu;
	/**
	 * Last page loaded; a refresh resets it to 1.
	 */
	int page = 1;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);
		initHead();
		setHeadTitle("\u934f\ue100\u61a1");
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		((ClickChangeGrayImageView)findViewById(R.id.btn_back)).setImageResource(R.drawable.icon_back);
		

		listView = (PullToRefreshListView) findViewById(R.id.list);
		pu = new PullRefreshUtils();
		TextView tv = ((TextView) findViewById(R.id.empty));
		tv.setText("\u93c6\u509b\u68e4\u934f\ue100\u61a1\u5a11\u581f\u4f05");
		pu.initListViewHead(listView, true, tv, true);
		// The footer stays hidden until the first response shows whether a full page came back.
		pu.hideFoot();

		// The adapter shares the notices list, so getData changes that list in place and then
		// calls notifyDataSetChanged.
		listView.setAdapter(adaper = new NoticeAdapter(this, notices));

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// Type 0 reloads everything, starting from page 1.
				getData(0);
			}
		});

		listView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The list position is shifted by one, so position 1 maps to notices index 0.
				Notice n = notices.get(position - 1);
				// Only type "1" notices react to a tap; their message is opened as a web page URL,
				// and all other types ignore taps.
				if(n.getType().equals("1"))
				{
					Intent intent = new Intent(NoticeActivity.this, WebActivity.class);
					intent.putExtra("title", n.getTitle());
					intent.putExtra("url", n.getMessage());
					startActivity(intent);
				}
			}
		});

		pu.setOnMoreLoadListener(new PullRefreshUtils.OnMoreLoadListener()
		{
			public void onMoreLoad()
			{
				// Type 1 asks for the page after the last one loaded.
				getData(1);
			}
		});

		// setRefreshing shows the spinner and fires onRefresh, so the first load goes through
		// getData(0).
		listView.postDelayed(new Runnable()
		{
			public void run()
			{
				listView.setRefreshing();
			}
		}, 500);
	}

	/**
	 * 获取数据
	 * 
	 * @param type
	 */
	public void getData(final int type)
	{
		JSONObject job = new JSONObject();
		// A refresh asks for page 1. A load-more asks for page + 1, so after page 2 has loaded it
		// asks for 3.
		if(type == 0)
			page = 1;
		try
		{
			job.put("MemberId", LoginUser.getLoginUser(NoticeActivity.this).getMemberId());
			job.put("Page", type == 0 ? 1 : page + 1);
			job.put("PageSize", 20);
			job.put("Where", "");
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		// The key is computed from the exact JSON text that is sent as jsonStr.
		String key = HttpParamsUtils.getKey(job.toString());
		new HttpAutoUtils(NoticeActivity.this).connectionByGet("http://www.songserver.example:8081/WebService.asmx/GetNoticeList?jsonStr=" + job + "&key=" + key, new HttpAutoUtils.OnHttpResponseListener()
		{
			public void onResponse(String response, HttpState httpState)
			{
				// A refresh rebuilds the list from local storage first, so stored notices stay
				// visible even when the server response fails to parse.
				if(type == 0)
				{
					page = 1;
					notices.clear();
					sont = Notice.getAllNotices(NoticeActivity.this);
					if(sont != null)
					{
						notices.addAll(sont);
						for(Notice notice : sont)
						{
							notice.isRead=true;
						}
					}
				}
				try
				{
					List<Notice> sons = new ArrayList<Notice>();
					JSONObject job = new JSONObject(response);
					int recordCout = job.getInt("RecordCout");
					JSONArray noticeList = job.getJSONArray("NoticeList");
					for(int i = 0; i < noticeList.length(); i++)
					{
						Notice notice = Notice.getNoticeFromJson((JSONObject) noticeList.opt(i));
						boolean isExist = false;
						// Duplicates are found by KeyId against everything already shown, stored
						// notices included; a duplicate is neither saved again nor confirmed
						// again.
						for(Notice songOfNotice : notices)
						{
							if(songOfNotice.getKeyId().equals(notice.getKeyId()))
							{
								isExist = true;
								break;
							}
						}
						if(!isExist)
						{
							notice.saveToDb(NoticeActivity.this);
							sons.add(notice);
						}
					}
					if(!sons.isEmpty() && sons.size() > 0)
					{
						notices.addAll(sons);
						// 请求所有已读了的数据
						JSONObject job1 = new JSONObject();
						// The ids are joined with commas and the trailing one is cut off, so
						// KeyIds "5" and "8" become "5,8".
						String ids = "";
						for(Notice songOfNotice : sons)
						{
							ids += songOfNotice.getKeyId() + ",";
						}
						if(ids.endsWith(","))
						{
							ids = ids.substring(0, ids.length() - 1);
						}
						try
						{
							job1.put("MemberId", LoginUser.getLoginUser(NoticeActivity.this).getMemberId());
							job1.put("MessageType", 0);
							job1.put("MessageId", ids);
						}
						catch(JSONException e)
						{
							e.printStackTrace();
						}
						String key = HttpParamsUtils.getKey(job1.toString());
						// A null listener means the result of the confirmation is ignored.
						new HttpAutoUtils(NoticeActivity.this).connectionByGet("http://www.songserver.example:8081/WebService.asmx/ConfirmMessage?jsonStr=" + job1 + "&key=" + key, null);
					}
					// If the server total is above the shown count, for example 45 against 40, the
					// stored flag is set to true and the menu marker is shown; otherwise both are
					// cleared.
					if(recordCout > notices.size())
					{
						CommonUtils.getCommonSharedPreferences(NoticeActivity.this).edit().putBoolean(WelcomeActivity.DATA_KEY_NOTICE_NEWEXSIT, true).commit();
						((PApplication)getApplication()).getMainActivity().getMenuFragment().getPointNotice().setVisibility(View.VISIBLE);
					}
					else
					{
						CommonUtils.getCommonSharedPreferences(NoticeActivity.this).edit().putBoolean(WelcomeActivity.DATA_KEY_NOTICE_NEWEXSIT, false).commit();
						((PApplication)getApplication()).getMainActivity().getMenuFragment().getPointNotice().setVisibility(View.INVISIBLE);
					}

					if(type == 0)
					{
						// 20 is the PageSize sent, so a shorter page means nothing follows.
						if(noticeList.length() < 20)
						{
							pu.hideFoot();
						}
						else
						{
							pu.onMoreLoadComplete();
						}
					}
					if(type == 1)
					{
						// page only advances here, after a load-more response has parsed.
						page++;
						if(noticeList.length() < 20)
						{
							pu.OnHasNotMoreData();
						}
						else
						{
							pu.onMoreLoadComplete();
						}
					}
					adaper.notifyDataSetChanged();
				}
				catch(JSONException e)
				{
					e.printStackTrace();
					// The footer is reset, and because page has not changed, the next load-more
					// asks for the same page again.
					pu.onMoreLoadComplete();
				}
			}

			public void onRequestStart()
			{
			}

			public void complete(int respCode)
			{
				// complete ends the refresh spinner whatever the response was.
				listView.post(new Runnable()
				{
					public void run()
					{
						listView.onRefreshComplete();
					}
				});
			}
		});
	}

}
