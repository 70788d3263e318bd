/*
 * Builds a notice from a JSONObject by copying five string keys in order; a missing key stops the
 * copying there, leaving that field and later ones null, and the object is still returned.
 */
package com.pj.song.pojo;

import org.json.JSONException;
import org.json.JSONObject;

public class SongOfNotice {
	public String IsFinish;
	public String KeyId;
	public String MemberId;
	public String Msg;
	public String SongId;
	
	public static SongOfNotice getSongOfNoticeFromJson(JSONObject job) {
		SongOfNotice son = new SongOfNotice();;
		try {
			son.IsFinish = job.getString("IsFinish");
			son.KeyId = job.getString("KeyId");
			son.MemberId = job.getString("MemberId");
			son.Msg = job.getString("Msg");
			son.SongId =job.getString("SongId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return son;
	}
}
