/*
 * Screen that loads the member's recharge items into up to four radio buttons, keeps the chosen
 * index and pay way in fields, and sends an order request when pay is tapped. getItems fills items
 * and chooses the first. The group's check listener calls choose, which shows the price, and the
 * two pay rows set payType. btn_pay calls createOrder only once an item is chosen. Both requests
 * send the JSON as jsonStr, with a key that HttpParamsUtils computes from that same text.
 */
package com.pj.song.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pj.song.R;
import com.pj.song.http.HttpAutoUtils;
import com.pj.song.http.HttpParamsUtils;
import com.pj.song.http.Urls;
import com.pj.song.pojo.HttpState;
import com.pj.song.pojo.LoginUser;
import com.pj.song.view.ClickChangeGrayImageView;
import com.pj.song.view.MRadioButton;
import com.pj.song.view.MRadioGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recharge: offers the recharge items of the server (up to four buttons), shows the chosen item's
 * price, and on pay creates an order for it with the chosen pay way, then shows the server's
 * reply. Paying is done by a billing service outside the app, so nothing here adds days;
 * VipRechargeActivity re-reads them when it shows again.
 */
public class RechargeActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Item i of the reply shows on button i. choose takes the group's position as an index into
	 * items, so the group's position order must match this order.
	 */
	static final int[] CHARGE_IDS = { R.id.rb_charge_1, R.id.rb_charge_2, R.id.rb_charge_3, R.id.rb_charge_4 };

	MRadioGroup mg;
	TextView txt_price;
	RadioButton rd_zhifubao;
	RadioButton rb_weixin;
	/** Items of GetReChargeItemList: KeyId, Name, Payment. */
	List<JSONObject> items = new ArrayList<JSONObject>();
	/** Index of the chosen item, -1 until the items arrive. */
	int chosen = -1;
	/** The pay way sent as PayType: 1 for lay_zhifubao, 2 for lay_weixin. */
	int payType = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge);
		initHead();
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		((ClickChangeGrayImageView) findViewById(R.id.btn_back)).setImageResource(R.drawable.icon_back);

		mg = (MRadioGroup) findViewById(R.id.mg);
		txt_price = (TextView) findViewById(R.id.txt_price);
		rd_zhifubao = (RadioButton) findViewById(R.id.rd_zhifubao);
		rb_weixin = (RadioButton) findViewById(R.id.rb_weixin);
		mg.setTextCheckedColor(Color.GRAY, Color.WHITE);
		mg.setOnRadioCheckedListener(new MRadioGroup.OnRadioCheckedListener() {

			@Override
			public void onChecked(MRadioButton rb, int position) {
				choose(position);
			}
		});
		findViewById(R.id.lay_zhifubao).setOnClickListener(this);
		findViewById(R.id.lay_weixin).setOnClickListener(this);
		findViewById(R.id.btn_pay).setOnClickListener(this);
		getItems();
	}

	void choose(int position) {
		chosen = position;
		txt_price.setText(items.get(position).optString("Payment"));
	}

	/** Shows one button per item (the buttons start hidden) and chooses the first item. */
	void getItems() {
		JSONObject job = new JSONObject();
		try {
			job.put("MemberId", LoginUser.getLoginUser(this).getMemberId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The key is computed from job.toString(), the same text the URL concatenation appends, so
		// job must not change in between.
		String key = HttpParamsUtils.getKey(job.toString());
		new HttpAutoUtils(this).connectionByGet(Urls.GETRECHARGEITEMLIST + "?jsonStr=" + job + "&key=" + key,
				new HttpAutoUtils.OnHttpResponseListener() {

			@Override
			public void onRequestStart() {
			}

			@Override
			public void onResponse(String response, HttpState hs) {
				try {
					JSONArray jar = new JSONObject(response).getJSONArray("ReChargeItemList");
					// Stops at four buttons even when the server sends more; extra items are not
					// kept.
					for (int i = 0; i < CHARGE_IDS.length && i < jar.length(); i++) {
						items.add(jar.getJSONObject(i));
						MRadioButton rb = (MRadioButton) findViewById(CHARGE_IDS[i]);
						rb.setText(jar.getJSONObject(i).optString("Name"));
						rb.setVisibility(View.VISIBLE);
					}
					// When the reply has no items, chosen stays -1 and pay does nothing. A parse
					// error after some items leaves those items and their buttons in place.
					if (!items.isEmpty()) {
						((MRadioButton) findViewById(CHARGE_IDS[0])).setChecked(true);
						// choose(0) is called directly, so chosen and the price are set whether or
						// not setChecked notifies the listener.
						choose(0);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void complete(int state) {
			}
		});
	}

	/** Creates an unpaid order for the chosen item and pay way; the reply's ErrMsg is shown. */
	void createOrder() {
		JSONObject job = new JSONObject();
		try {
			job.put("MemberId", LoginUser.getLoginUser(this).getMemberId());
			// chosen is at least 0 here because onClick checks it before calling.
			job.put("ItemId", items.get(chosen).optString("KeyId"));
			job.put("PayType", payType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String key = HttpParamsUtils.getKey(job.toString());
		new HttpAutoUtils(this).connectionByGet(Urls.CREATEORDER + "?jsonStr=" + job + "&key=" + key,
				new HttpAutoUtils.OnHttpResponseListener() {

			@Override
			public void onRequestStart() {
			}

			@Override
			public void onResponse(String response, HttpState hs) {
				// The reply's ErrMsg is shown whatever the outcome.
				toast(hs.errMsg);
			}

			@Override
			public void complete(int state) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lay_zhifubao:
		case R.id.lay_weixin:
			// Example: tapping lay_weixin sets payType 2, unchecks rd_zhifubao and checks
			// rb_weixin, so exactly one pay button stays checked.
			payType = v.getId() == R.id.lay_zhifubao ? 1 : 2;
			rd_zhifubao.setChecked(payType == 1);
			rb_weixin.setChecked(payType == 2);
			break;
		case R.id.btn_pay:
			// Nothing to order before the items have arrived.
			if (chosen >= 0) {
				createOrder();
			}
			break;
		}
	}
}
