/*
 * Lists the logged-in member's recharge records in a pull-to-refresh list. Every refresh sends a
 * GET with the member id and a key derived from it. The response's "ReChargeList" array replaces
 * the shared record list, and the adapter is told of the change. The complete callback then ends
 * the refresh indicator. A delayed setRefreshing call triggers the first load without a manual
 * pull.
 */
package com.pj.song.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pj.song.R;
import com.pj.song.adapter.RechargeRecodeAdapter;
import com.pj.song.http.HttpAutoUtils;
import com.pj.song.http.HttpParamsUtils;
import com.pj.song.pojo.ChargeRecode;
import com.pj.song.pojo.HttpState;
import com.pj.song.pojo.LoginUser;
import com.pj.song.view.ClickChangeGrayImageView;
import com.brivenor.lib.pullrefresh.PullToRefreshBase;
import com.brivenor.lib.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeRecodeActivity extends BaseActivity {

	PullToRefreshListView listView;
	RechargeRecodeAdapter adapter;
	/**
	 * Shared by reference with the adapter, so it is changed in place and followed by
	 * notifyDataSetChanged rather than replaced.
	 */
	List<ChargeRecode> chargeRecodes = new ArrayList<ChargeRecode>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rechargerecode);
		initHead();
		setHeadTitle("\u934f\u546d\ufffd\u8270\ue187\u8930\ufffd");
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		((ClickChangeGrayImageView) findViewById(R.id.btn_back)).setImageResource(R.drawable.icon_back);
		listView = (PullToRefreshListView) findViewById(R.id.list);
		listView.setEmptyView(findViewById(R.id.empty));
		listView.setAdapter(adapter = new RechargeRecodeAdapter(this, chargeRecodes));
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String memberId = LoginUser.getLoginUser(getApplicationContext()).getMemberId();
				// The key is computed from the member id by HttpParamsUtils and sent with it as
				// query parameters.
				String key = HttpParamsUtils.getKey(memberId);
				HttpAutoUtils httpAutoUtils = new HttpAutoUtils(RechargeRecodeActivity.this);
				httpAutoUtils.connectionByGet("http://www.service.example:8081/WebService.asmx/GetReChargeList?MemberId="+memberId+"&key="+key,
						new HttpAutoUtils.OnHttpResponseListener() {

					@Override
					public void onRequestStart() {
					}

					@Override
					public void onResponse(String response, HttpState hs) {
						// Clearing first means a failed parse keeps only the records added before
						// the exception, and a missing array leaves the list empty so the empty
						// view shows.
						chargeRecodes.clear();
						try {
							JSONObject jo = new JSONObject(response);
							JSONArray jar = jo.getJSONArray("ReChargeList");
							for(int i = 0 ; i < jar.length() ; i++){
								chargeRecodes.add(ChargeRecode.getChargeRecode((JSONObject) jar.opt(i)));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						adapter.notifyDataSetChanged();
					}

					@Override
					public void complete(int respCode) {
						// Posting through the list view runs onRefreshComplete on the view's
						// message queue; without this call the refreshing header would stay
						// visible.
						listView.post(new Runnable() {
							
							@Override
							public void run() {
								listView.onRefreshComplete();
							}
						});
					}
				});
			}
		});
		// The 500 ms delay defers the first refresh until after onCreate has returned;
		// setRefreshing then shows the header and fires the refresh listener above.
		listView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				listView.setRefreshing();
			}
		}, 500);
	}
}
