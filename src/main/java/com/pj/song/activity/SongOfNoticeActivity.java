/*
 * Lists update notices for the logged-in member in a pull-to-refresh list, merging notices stored
 * on the device with pages fetched from the web service. A refresh (getData(0)) rebuilds the list
 * from one fixed notice plus the stored ones, and a load-more (getData(1)) appends the next page.
 * In both cases, fetched notices not already listed are saved, appended and confirmed back to the
 * server. Each response also sets a shared-preferences flag and the menu's notice dot, depending
 * on whether the server reports more records than the list holds. Tapping a row fetches that song
 * and opens PlayDetailActivity.
 */
package com.pj.song.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pj.song.R;
import com.pj.song.adapter.SongOfNoticeAdapter;
import com.pj.song.db.SongOfNotice;
import com.pj.song.http.HttpAutoUtils;
import com.pj.song.http.HttpParamsUtils;
import com.pj.song.pojo.HttpState;
import com.pj.song.pojo.LoginUser;
import com.pj.song.pojo.SongItem;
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

public class SongOfNoticeActivity extends BaseActivity {

	PullToRefreshListView listView;
	PullRefreshUtils pu;
	SongOfNoticeAdapter adaper;
	List<SongOfNotice> sont;
	
	List<SongOfNotice> notices=new ArrayList<SongOfNotice>();
	/**
	 * Number of the last page loaded; a refresh resets it to 1, and it is raised only after a
	 * load-more response parses.
	 */
	int page=1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);
		initHead();
		setHeadTitle("\u95ab\u6c31\u7161");
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		((ClickChangeGrayImageView)findViewById(R.id.btn_back)).setImageResource(R.drawable.icon_back);
		listView=(PullToRefreshListView)findViewById(R.id.list);
		pu=new PullRefreshUtils();
		pu.initListViewHead(listView, true, findViewById(R.id.empty), true);
		// The footer stays hidden until the first response decides whether more pages exist.
		pu.hideFoot();
		listView.setAdapter(adaper=new SongOfNoticeAdapter(this, notices));
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				
					getData(0);

			
				
			}
		});
		listView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				JSONObject job=new JSONObject();
				try {
					job.put("MemberId", LoginUser.getLoginUser(SongOfNoticeActivity.this).getMemberId());
					// list position is shifted by one for the pull-to-refresh header
					job.put("SongId", notices.get(position-1).getSongId());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String key=HttpParamsUtils.getKey(job.toString());
				HttpAutoUtils hu=new HttpAutoUtils(SongOfNoticeActivity.this);
				hu.openDealDialog(true, "\u9354\u72ba\u6d47\u6d93\ufffd...");
				hu.connectionByGet("http://www.songservice.example:8081/WebService.asmx/GetSong?jsonStr="+job+"&key="+key, new HttpAutoUtils.OnHttpResponseListener() {
					
					@Override
					public void onResponse(String response, HttpState hs) {
						// Only status 1 opens the player; any other status leaves the screen
						// unchanged.
						if (hs.status == 1) {
							Intent intent = new Intent(SongOfNoticeActivity.this, PlayDetailActivity.class);
							intent.putExtra("data", SongItem.getSongItem(response));
							intent.putExtra("playnew", true);
							startActivity(intent);
						}
					}
					
					@Override
					public void onRequestStart() {
						
						
					}
					
					@Override
					public void complete(int respCode) {
						
						
					}
				});
				
			}
		});
		pu.setOnMoreLoadListener(new PullRefreshUtils.OnMoreLoadListener() {
			
			@Override
			public void onMoreLoad() {
				
					getData(1);
				
				
			}
		});
		// Puts the list into its refreshing state 500 ms after creation rather than inside
		// onCreate.
		listView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				listView.setRefreshing();
				
			}
		}, 500);
	}
	
	public void getData(final int type){
		JSONObject job=new JSONObject();
		if(type==0)
			page=1;
		try {
			job.put("MemberId", LoginUser.getLoginUser(this).getMemberId());
			// For example, after a refresh page is 1, so the first load-more asks for page 2 and
			// sets page to 2 on success; the next one asks for page 3.
			job.put("Page", type==0?1:page+1);
			job.put("PageSize", 20);
			job.put("Where", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String key=HttpParamsUtils.getKey(job.toString());
		HttpAutoUtils hu=new HttpAutoUtils(SongOfNoticeActivity.this);
		hu.connectionByGet("http://www.songservice.example:8081/WebService.asmx/GetUpdateAlertList?jsonStr="+job+"&key="+key, new HttpAutoUtils.OnHttpResponseListener() {
			
			@Override
			public void onResponse(String response, HttpState hs) {
				
				// A refresh starts the list over with the fixed notice first. When stored notices
				// exist, they follow it, and every entry, the fixed one included, is marked read.
				if(type==0){
					page=1;
					notices.clear();
					sont=SongOfNotice.getAllSongOfNotices(SongOfNoticeActivity.this);
					SongOfNotice son=new SongOfNotice();
					son.keyId="12";
					son.memberId="10000000000";
					son.msg="\u69ab\u6b0f\u5696\u935b\u5822\u30a5";
					son.songId="1605";
					notices.add(son);
					if(sont!=null){
						notices.addAll(sont);
						for(SongOfNotice son1:notices){
							son1.isRead=true;
						}
					}
				}
				List<SongOfNotice> sons=new ArrayList<SongOfNotice>();
				try {
					JSONObject job=new JSONObject(response);
					int recordCout=job.getInt("RecordCout");
					
					JSONArray noticeList=job.getJSONArray("UpdateAlertList");
					
					// A fetched notice is kept only if no listed entry has the same keyId; each
					// kept notice is written to the database before being appended.
					for(int i=0;i<noticeList.length();i++){
						SongOfNotice so=SongOfNotice.getSongOfNoticeFromJson((JSONObject)noticeList.opt(i));
						boolean isExist=false;
						for(SongOfNotice songOfNotice:notices){
							if(songOfNotice.getKeyId().equals(so.getKeyId())){
								isExist=true;
								break;
							}
						}
						if(!isExist){
							so.saveToDb(SongOfNoticeActivity.this);
							sons.add(so);
						}
						
					}
					if(sons.size()>0){
						notices.addAll(sons);
						
						JSONObject job1=new JSONObject();
						// Joins the new keyIds for the confirm call. For example, 5 and 7 build
						// "5,7," and dropping the trailing comma leaves "5,7". The confirm request
						// passes a null listener, so its reply is not handled.
						String ids="";
						for(SongOfNotice songOfNotice:sons){
							ids+=songOfNotice.getKeyId()+",";
							
						}
						if(ids.endsWith(","))
							ids=ids.substring(0, ids.length()-1);
						try {
							job1.put("MemberId", LoginUser.getLoginUser(SongOfNoticeActivity.this).getMemberId());
							job1.put("MessageType", 2);
							job1.put("MessageId",ids );
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String key=HttpParamsUtils.getKey(job1.toString());
						HttpAutoUtils hu=new HttpAutoUtils(SongOfNoticeActivity.this);
						hu.connectionByGet("http://www.songservice.example:8081/WebService.asmx/ConfirmMessage?jsonStr="+job1+"&key="+key, null);
						
					}
					// For example, RecordCout 30 with 21 notices listed sets the flag and shows
					// the dot, while a count of 21 or fewer clears both.
					if(recordCout>notices.size()){
						CommonUtils.getCommonSharedPreferences(SongOfNoticeActivity.this).edit().putBoolean(WelcomeActivity.DATA_KEY_SONGOFNOTICE_NEWEXSIT, true).commit();
						((PApplication)getApplication()).getMainActivity().getMenuFragment().getPointSongNotice().setVisibility(View.VISIBLE);
						
					}else{
						CommonUtils.getCommonSharedPreferences(SongOfNoticeActivity.this).edit().putBoolean(WelcomeActivity.DATA_KEY_SONGOFNOTICE_NEWEXSIT, false).commit();
						((PApplication)getApplication()).getMainActivity().getMenuFragment().getPointSongNotice().setVisibility(View.INVISIBLE);
					}
					// A full page of 20 means more may follow, so the footer stays usable. A
					// shorter page hides it on refresh, or reports no more data on load-more.
					if(type==0){
						
						if(noticeList.length()<20){
							pu.hideFoot();
						}else{
							pu.onMoreLoadComplete();
						}
					}
					
					
					if(type==1){
						page++;
						if(noticeList.length()<20){
							pu.OnHasNotMoreData();
						}else{
							pu.onMoreLoadComplete();
						}
					}
					
					adaper.notifyDataSetChanged();
					
					
				} catch (JSONException e) {
					// On a parse failure the adapter is not notified, and the footer is only reset
					// to its idle state.
					e.printStackTrace();
					
					pu.onMoreLoadComplete();
				}
				
				
				
				
				
			}
			
			@Override
			public void onRequestStart() {
				
				
			}
			
			@Override
			public void complete(int respCode) {
				// Posting to the list view runs onRefreshComplete through its UI queue; this
				// happens after both refresh and load-more requests.
				listView.post(new Runnable() {
					
					@Override
					public void run() {
						listView.onRefreshComplete();
						
					}
				});
				
				
			}
		});
		
	}

}
