/*
 * Turns server JSON into BoardMsg objects, builds the JSON for an outgoing message, and caches
 * messages in a local FinalDb table. getBoardMsg reformats the time, picks the shown sender from
 * the type, and prefixes the content, recording the prefix length in qzCount. saveToDb stores a
 * message only when no row with its keyId exists yet. getAllFromDb returns the cached rows ordered
 * by submitTime.
 */
package com.pj.song.pojo;

import android.content.Context;

import com.pj.song.utils.JSonUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.sqlite.Id;

import org.json.JSONException;
import org.json.JSONObject;

public class BoardMsg{
	
	
	public static SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd HH:mm");
	static SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Server-side time format with seconds; sdf1 is the same pattern without seconds and is what
	 * submitTime ends up holding.
	 */
	static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public String keyId;
	public String sender;
	public String content;
	public String submitTime;
	public int status;
	public String receiver;
	public int type;
	public String submitTimeStr;
	public int qzCount;
	public boolean isRead;
	public boolean showMyself;

	/**
	 * FinalDb primary key column; keyId, not this id, is what getByIdFromDb and saveToDb use to
	 * detect duplicates.
	 */
	@Id(column = "id")
	private String id;
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public static BoardMsg getBoardMsg(JSONObject json){
		BoardMsg bm = new BoardMsg();
		if(json != null){
			try {
				bm.keyId = JSonUtils.getStrFromJson(json, "KeyId");
				bm.sender = JSonUtils.getStrFromJson(json, "Sender");
				bm.content = JSonUtils.getStrFromJson(json, "Content");
				// Parse and reformat to drop the seconds, so "HH:mm:ss" becomes "HH:mm". If
				// parsing fails, the raw server string is kept as it is.
				try {
					bm.submitTime = sdf1.format(sdf.parse(JSonUtils.getStrFromJson(json, "SubmitTime")));
				} catch (ParseException e) {
					e.printStackTrace();
					bm.submitTime = JSonUtils.getStrFromJson(json, "SubmitTime");
				}
				// getInt throws when Status or Type is missing or not numeric. The outer catch
				// then returns the message with sender, content and time set but no prefix and
				// qzCount 0.
				bm.status = json.getInt("Status");
				bm.receiver = JSonUtils.getStrFromJson(json, "Receiver");
				bm.type = json.getInt("Type");
				// prefix put in front of the content; its length is kept in qzCount
				String contentQZ = "\u9365\u70b2\ue632";
				// Only types 0 and 1 change the sender and extend the prefix. Any other type keeps
				// the server sender and gets only the three-character base prefix.
				if(bm.type == 0){
					bm.sender = "\u93b4\ufffd";
					bm.showMyself = true;
					contentQZ += "\"APP\u9365\u3224\u69e6\": ";
				}else if(bm.type ==1){
					bm.sender = "\"APP\u9365\u3224\u69e6\"";
					contentQZ += "\u93b4\ufffd: ";
				}
				// Counted in chars. The base prefix is 3 chars, so type 1 (4 more) gives 7, type 0
				// (10 more) gives 13, and any other type gives 3.
				bm.qzCount = contentQZ.length();
				bm.submitTimeStr = bm.submitTime;
				bm.content = contentQZ + bm.content;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return bm;
	}
	
	/**
	 * Only sender and content come from this object. KeyId, Receiver, Status and Type are fixed,
	 * and SubmitTime is the current time in the seconds format.
	 */
	public String getRequestJsonStr(){
		JSONObject job = new JSONObject();
		try {
			job.put("KeyId", "0");
			job.put("Sender", sender);
			job.put("Content", content);
			job.put("SubmitTime", sdf.format(new Date()));
			job.put("Status", 0);
			job.put("Receiver", "0");
			job.put("Type", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return job.toString();
	}
	
	/**
	 * Deduplicates on keyId, so saving the same server message twice keeps the first row. Save
	 * errors are printed and otherwise ignored.
	 */
	public void saveToDb(Context context){
		BoardMsg boardMsg = BoardMsg.getByIdFromDb(context, keyId);
		if(boardMsg != null)return;
		FinalDb db = FinalDb.create(context);
		try {
			db.save(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static List<BoardMsg> getAllFromDb(Context context){
		FinalDb db = FinalDb.create(context);
		// submitTime holds "yyyy-MM-dd HH:mm" text when reformatting succeeded, so ordering the
		// strings matches time order.
		List<BoardMsg> list = db.findAll(BoardMsg.class, "submitTime");
		return list;
	}
	
	/**
	 * Returns the first row whose keyId matches, or null when there is none. A null keyId becomes
	 * the text "null" through String.valueOf.
	 */
	public static BoardMsg getByIdFromDb(Context context, String keyId){
		FinalDb db = FinalDb.create(context);
		// double embedded quotes so the value stays inside the SQL string literal
		String safeKeyId = String.valueOf(keyId).replace("\"", "\"\"");
		List<BoardMsg> list = db.findAllByWhere(BoardMsg.class, "keyId =\"" + safeKeyId+"\"");
		return (list==null || list.isEmpty())?null:list.get(0);
	}
	
	public String getKeyId() {
		return keyId;
	}
	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}
	public String getSender() {
		return sender;
	}
	public void setSender(String sender) {
		this.sender = sender;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getSubmitTime() {
		return submitTime;
	}
	public void setSubmitTime(String submitTime) {
		this.submitTime = submitTime;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getReceiver() {
		return receiver;
	}
	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}

	public String getSubmitTimeStr() {
		return submitTimeStr;
	}

	public void setSubmitTimeStr(String submitTimeStr) {
		this.submitTimeStr = submitTimeStr;
	}

	public int getQzCount() {
		return qzCount;
	}

	public void setQzCount(int qzCount) {
		this.qzCount = qzCount;
	}

	public boolean isRead() {
		return isRead;
	}

	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}

	public boolean isShowMyself() {
		return showMyself;
	}

	public void setShowMyself(boolean showMyself) {
		this.showMyself = showMyself;
	}
	
}
