/*
 * Parses one payment record from JSON and derives display strings from it: a day count between the
 * payment date and the new due date, a label chosen by PayType, and both dates reformatted with
 * sdf1. A date that fails to parse leaves the derived fields after it null, and a JSON error
 * returns the record partly filled.
 */
package com.pj.song.pojo;

import com.pj.song.utils.JSonUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargeRecode {

	static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Display pattern for the month and day; input dates are parsed with sdf as "yyyy-MM-dd".
	 */
	static SimpleDateFormat sdf1 = new SimpleDateFormat("MM\u93c8\u5749d\u93c3\ufffd");
	
	private String KeyId;
	private String MemberId;
	private String Payment;//金额
	private String PayType;//支付类型
	private String PayName;
	private String OldDuedate;//续费前日期
	private String NewDuedate;//续费后日期
	private String PayDate;//续费日期
	
	public String payTypeStr;
	public String payDay;
	public String newDueDateStr;
	public String payDateStr;
	
	public static ChargeRecode getChargeRecode(JSONObject job){
		ChargeRecode cr = new ChargeRecode();
		if(job != null){
			try {
				cr.setKeyId(JSonUtils.getStrFromJson(job, "KeyId"));
				cr.setMemberId(JSonUtils.getStrFromJson(job, "MemberId"));
				cr.setNewDuedate(JSonUtils.getStrFromJson(job, "NewDuedate"));
				cr.setOldDuedate(JSonUtils.getStrFromJson(job, "OldDuedate"));
				cr.setPayDate(JSonUtils.getStrFromJson(job, "PayDate"));
				cr.setPayment(JSonUtils.getStrFromJson(job, "Payment"));
				cr.setPayName(JSonUtils.getStrFromJson(job, "PayName"));
				cr.setPayType(JSonUtils.getStrFromJson(job, "PayType"));
				try {
					// Whole days from PayDate to NewDuedate with a text suffix. For example, a
					// 30-day gap is 2592000000 ms / 86400000 = 30, and integer division drops any
					// partial day.
					cr.payDay = (sdf.parse(cr.getNewDuedate()).getTime() - sdf.parse(cr.getPayDate()).getTime())/(24 * 60 * 60 * 1000) + "\u6fb6\ufffd";
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				// Exactly "1" selects the first label; every other value, including an empty
				// string, selects the second.
				if(cr.getPayType().equals("1")){
					cr.payTypeStr = "\u93c0\ue219\u7caf\u7039\u6fc7\u656e\u6d60\ufffd";
				}else{
					cr.payTypeStr = "\u5bf0\ue1bb\u4fca\u93c0\ue219\u7caf";
				}
				
				// Both dates share one try, so if NewDuedate fails to parse, payDateStr also stays
				// null.
				try {
					cr.newDueDateStr = sdf1.format(sdf.parse(cr.getNewDuedate()));
					cr.payDateStr = sdf1.format(sdf.parse(cr.getPayDate()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return cr;
	}
	
	public String getKeyId() {
		return KeyId;
	}
	public void setKeyId(String keyId) {
		KeyId = keyId;
	}
	public String getMemberId() {
		return MemberId;
	}
	public void setMemberId(String memberId) {
		MemberId = memberId;
	}
	public String getPayment() {
		return Payment;
	}
	public void setPayment(String payment) {
		Payment = payment;
	}
	public String getPayType() {
		return PayType;
	}
	public void setPayType(String payType) {
		PayType = payType;
	}
	public String getPayName() {
		return PayName;
	}
	public void setPayName(String payName) {
		PayName = payName;
	}
	public String getOldDuedate() {
		return OldDuedate;
	}
	public void setOldDuedate(String oldDuedate) {
		OldDuedate = oldDuedate;
	}
	public String getNewDuedate() {
		return NewDuedate;
	}
	public void setNewDuedate(String newDuedate) {
		NewDuedate = newDuedate;
	}
	public String getPayDate() {
		return PayDate;
	}
	public void setPayDate(String payDate) {
		PayDate = payDate;
	}
	
}
