/*
 * Shows the member's remaining VIP days and opens the recharge or recharge-record screen from the
 * matching button. The count is read from LoginUser in onCreate and again in every onResume.
 */
package com.pj.song.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pj.song.R;
import com.pj.song.pojo.LoginUser;
import com.pj.song.view.ClickChangeGrayImageView;

public class VipRechargeActivity extends BaseActivity implements View.OnClickListener {
	
	TextView remainDay;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_viprecharge);
		setHeadTitle("VIP\u934f\u546d\ufffd\ufffd");
		initHead();
		
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		((ClickChangeGrayImageView)findViewById(R.id.btn_back)).setImageResource(R.drawable.icon_back);
		findViewById(R.id.btn_recharge).setOnClickListener(this);
		findViewById(R.id.lay_rechargerecode).setOnClickListener(this);
		 remainDay=(TextView) findViewById(R.id.txt_vip_day);
		
		updateRemainDay();
	}
	
	public void updateRemainDay(){
		// Concatenating "" turns the value into a String, so setText shows it as text and never
		// treats a number as a resource id.
		remainDay.setText(LoginUser.getLoginUser(VipRechargeActivity.this).getRemainDay()+"");
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		
		case R.id.lay_rechargerecode:
			Intent intent=new Intent(this, RechargeRecodeActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_recharge:
			 intent=new Intent(this, RechargeActivity.class);
			startActivity(intent);
			break;
		
		}
		
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-reading on each resume means a count changed while another screen was on top is shown
		// on return.
		remainDay.setText(LoginUser.getLoginUser(VipRechargeActivity.this).getRemainDay()+"");
	}


}
