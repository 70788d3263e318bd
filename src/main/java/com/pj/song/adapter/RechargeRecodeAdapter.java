/*
 * Shows recharge records in a list, one row per ChargeRecode. Each row holds the payment type, the
 * new due date, the pay date joined with the day count, and the payment amount after a fixed
 * prefix. Row views are looked up once on inflation and cached in a Holder through the view's tag.
 */
package com.pj.song.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pj.song.R;
import com.pj.song.pojo.ChargeRecode;

import java.util.List;

public class RechargeRecodeAdapter extends BaseAdapter {
	Context cxt;
	List<ChargeRecode> chargeRecodes;
	@Override
	public int getCount() {
		// A null list shows no rows.
		return chargeRecodes == null ? 0 : chargeRecodes.size ();
	}

	public RechargeRecodeAdapter (Context cxt, List<ChargeRecode> chargeRecodes) {
		this.cxt = cxt;
		this.chargeRecodes = chargeRecodes;
	}
	
	@Override
	public Object getItem(int position) {
		// Always null, so callers cannot fetch a record through the adapter.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	class Holder  {
		TextView txt_czje;
		TextView txt_paymethod;
		TextView txt_cztime;
		TextView txt_dqsj;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Lookups happen only on inflation; recycled views reuse the tagged Holder.
		if (convertView == null) {
			holder = new Holder ();
			convertView = View.inflate(cxt, R.layout.activity_rechargerecode_item, null);
			holder.txt_czje = (TextView) convertView.findViewById(R.id.txt_czje);
			holder.txt_paymethod = (TextView) convertView.findViewById(R.id.txt_paymethod);
			holder.txt_cztime = (TextView) convertView.findViewById(R.id.txt_cztime);
			holder.txt_dqsj = (TextView) convertView.findViewById(R.id.txt_dqsj);
			
			convertView.setTag(holder);
		} else {
			holder = (Holder)convertView.getTag();
		}
		
		holder.txt_paymethod.setText(chargeRecodes.get (position).payTypeStr);
		holder.txt_dqsj.setText(chargeRecodes.get (position).newDueDateStr);
		// Joins payDateStr, a fixed literal and payDay into one text.
		holder.txt_cztime.setText(chargeRecodes.get (position).payDateStr + "\u934f\u546d\ufffd\ufffd " + chargeRecodes.get (position).payDay);
		holder.txt_czje.setText("\u951f\ufffd" + chargeRecodes.get (position).getPayment());
		
		return convertView;
	}
}
