/*
 * Parses a serializable Opern record from a JSON string by copying six string fields. A null
 * string returns null, and a malformed one returns an Opern whose fields stay null.
 */
package com.pj.song.pojo;

import com.pj.song.utils.JSonUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Opern implements Serializable{

	public String KeyId;
	public String SongId;
	public String CreateTime;
	public String Creator;
	public String Page;
	public String DownloadUrl;
	
	/**
	 * Unlike Song.getSongFromJson, a null input returns null instead of an empty object.
	 */
	public static Opern getOpernFromJson(String jsonStr){
		if(jsonStr == null)
			return null;
		Opern opern = new Opern();
		try {
			JSONObject job = new JSONObject(jsonStr);
			opern.CreateTime = JSonUtils.getStrFromJson(job, "CreateTime");
			opern.Creator = JSonUtils.getStrFromJson(job, "Creator");
			opern.DownloadUrl = JSonUtils.getStrFromJson(job, "DownloadUrl");
			opern.KeyId = JSonUtils.getStrFromJson(job, "KeyId");
			opern.Page = JSonUtils.getStrFromJson(job, "Page");
			opern.SongId = JSonUtils.getStrFromJson(job, "SongId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return opern;
	}
	
}
