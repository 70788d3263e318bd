/*
 * FinalDb entity for notices. getNoticeFromJson builds one from a server JSON object, saveToDb
 * stores it unless a row with the same keyId already exists, and getAllNotices reads every stored
 * row.
 */
package com.pj.song.db;

import android.content.Context;
import android.text.TextUtils;

import com.pj.song.utils.JSonUtils;

import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.sqlite.Id;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FinalDb entity for a notice of GetNoticeList. keyId is the key saveToDb uses to avoid duplicate rows.
 * type "1" means message holds the URL of a web page.
 */
public class Notice {

	@Id(column="id")private String id;
	public String keyId;
	public String title;
	public String message;
	public String type;
	public String createTime;
	/**
	 * New notices start unread; the JSON never sets this field.
	 */
	public boolean isRead=false;

	public static Notice getNoticeFromJson(JSONObject job){
		Notice notice=new Notice();
		try {
			notice.keyId=JSonUtils.getStrFromJson(job, "KeyId");
			notice.title=JSonUtils.getStrFromJson(job, "Title");
			notice.message=JSonUtils.getStrFromJson(job, "Message");
			notice.type=JSonUtils.getStrFromJson(job, "Type");
			notice.createTime=JSonUtils.getStrFromJson(job, "CreateTime");
		} catch (JSONException e) {
			// A failing field leaves itself and every later field null, and the partly filled
			// notice is still returned.
			e.printStackTrace();
		}
		return notice;
	}

	/** Saves only when no row with this keyId exists. */
	public void saveToDb(Context context){
		// Reads every stored row on each save, so saving n notices means n full scans.
		// TextUtils.equals also treats two null keyIds as equal.
		for(Notice notice:getAllNotices(context)){
			if(TextUtils.equals(keyId, notice.keyId)){
				return;
			}
		}
		FinalDb.create(context).save(this);
	}

	public static List<Notice> getAllNotices(Context context){
		return FinalDb.create(context).findAll(Notice.class);
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKeyId() {
		return keyId;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}
}
