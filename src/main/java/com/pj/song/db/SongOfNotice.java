/*
 * Keeps notice records parsed from server JSON in a FinalDb table. A record is built from a
 * JSONObject, then saveToDb stores it only when no row with the same keyId exists yet. At that
 * point it stamps addTime. Records can be read back all at once or by keyId, and keyId is escaped
 * before it goes into the query.
 */
package com.pj.song.db;

import android.content.Context;

import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.sqlite.Id;

import org.json.JSONException;
import org.json.JSONObject;

public class SongOfNotice {
	
	/**
	 * Primary key column for FinalDb; it is not set before save.
	 */
	@Id(column="id")private String id;
	/**
	 * Set only in saveToDb, to the current time in milliseconds just before the insert.
	 */
	private long addTime;
	public String keyId;
	public String memberId;
	public String msg;
	public int isFinish;
	public String songId;
	/**
	 * Starts false for every new record; nothing in this class changes it.
	 */
	public boolean isRead=false;
	
	/**
	 * Fields are read in order, so a missing or mistyped key stops the reading there. For example,
	 * a JSON object without "Msg" leaves msg and songId null but keeps isFinish, keyId and
	 * memberId. The exception is printed, and the partly filled object is still returned.
	 */
	public static SongOfNotice getSongOfNoticeFromJson(JSONObject job){
		SongOfNotice songOfNotice=new SongOfNotice();
		
		try {
			songOfNotice.isFinish=job.getInt("IsFinish");
			songOfNotice.keyId=job.getString("KeyId");
			songOfNotice.memberId=job.getString("MemberId");
			songOfNotice.msg=job.getString("Msg");
			songOfNotice.songId=job.getString("SongId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return songOfNotice;
	}
	
	public void saveToDb(Context context){
		// keyId alone is the duplicate check; the same keyId under another memberId is still
		// treated as already saved.
		SongOfNotice songOfNotice=SongOfNotice.getNoticeById(context, keyId);
		if(songOfNotice==null){
			addTime=System.currentTimeMillis();
			FinalDb db = FinalDb.create(context);
			try {
				db.save(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		}
	}
	public static List<SongOfNotice> getAllSongOfNotices(Context context){
		FinalDb db=FinalDb.create(context);
		List<SongOfNotice> lst=db.findAll(SongOfNotice.class);
		return lst;
	}
	
	// 转义双引号，防止拼接到SQL中的值破坏语句
	private static String escape(String value){
		// String.valueOf makes a null keyId the text null, and doubled double quotes keep the
		// value inside the quoted literal.
		return String.valueOf(value).replace("\"", "\"\"");
	}
	
	public static SongOfNotice getNoticeById(Context context,String keyId){
		FinalDb db=FinalDb.create(context);
		List<SongOfNotice> lst=db.findAllByWhere(SongOfNotice.class, "keyId =\""+escape(keyId)+"\"");
		// When several rows share a keyId, the first one returned is used.
		if(lst!=null&&!lst.isEmpty()){
			return lst.get(0);
		}else{
			return null;
		}
	}

	public long getAddTime() {
		return addTime;
	}

	public void setAddTime(int addTime) {
		this.addTime = addTime;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}
	
	public String getSongId() {
		return songId;
	}

	public void setSongId(String songId) {
		this.songId = songId;
	}



	public int getIsFinish() {
		return isFinish;
	}

	public void setIsFinish(int isFinish) {
		this.isFinish = isFinish;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	
}
