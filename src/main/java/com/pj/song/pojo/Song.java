/*
 * Parses a serializable Song from a JSON string and marks it playable when it has a usable
 * download URL. hasDownLoaded, optionStr, downTime, localPath and isRecodeFile are never set here
 * and are left for callers to fill.
 */
package com.pj.song.pojo;

import com.pj.song.utils.JSonUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Song implements Serializable{

	public boolean isRecodeFile;//录音文件也通过这个对象解析
	public boolean hasDownLoaded;
	public boolean canToPlay;
	/**
	 * Defaults are empty strings, so a Song from null or unparseable JSON has "" in every field
	 * the parse did not reach.
	 */
	public String KeyId ="";
	public String TeachingMaterialName ="";
	public String ChineseSongName ="";
	public String EnglishSongName ="";
	public String SearchSongName ="";
	public String DownloadUrl ="";
	public String IsRecommend ="";
	public String IsFree ="";
	public String IsChinese ="";
	public String Country ="";
	public String Creator ="";
	public String CreateTime ="";
	public String PlayTime ="";
	public String Scale ="";
	public String OriginalKey ="";
	public String optionStr;
	public long downTime;
	public String localPath;
	
	/**
	 * A null string returns a fresh Song with canToPlay false, and callers never get null from
	 * this method.
	 */
	public static Song getSongFromJson(String jsonStr){
		if(jsonStr == null)
			return new Song();
		Song song = new Song();
		try {
			JSONObject job = new JSONObject(jsonStr);
			song.ChineseSongName = JSonUtils.getStrFromJson(job, "ChineseSongName");
			song.Country = JSonUtils.getStrFromJson(job, "Country");
			song.CreateTime = JSonUtils.getStrFromJson(job, "CreateTime");
			song.Creator = JSonUtils.getStrFromJson(job, "Creator");
			song.DownloadUrl = JSonUtils.getStrFromJson(job, "DownloadUrl");
			song.EnglishSongName = JSonUtils.getStrFromJson(job, "EnglishSongName");
			song.IsChinese = JSonUtils.getStrFromJson(job, "IsChinese");
			song.IsFree = JSonUtils.getStrFromJson(job, "IsFree");
			song.IsRecommend = JSonUtils.getStrFromJson(job, "IsRecommend");
			song.KeyId = JSonUtils.getStrFromJson(job, "KeyId");
			song.PlayTime = JSonUtils.getStrFromJson(job, "PlayTime");
			song.Scale = JSonUtils.getStrFromJson(job, "Scale");
			song.OriginalKey = JSonUtils.getStrFromJson(job, "OriginalKey");
			song.SearchSongName = JSonUtils.getStrFromJson(job, "SearchSongName");
			song.TeachingMaterialName = JSonUtils.getStrFromJson(job, "TeachingMaterialName");
			
			// Requires a non-blank DownloadUrl that is not the literal text "null" in any case. A
			// URL of "NULL" or "   " leaves canToPlay false.
			if(song.DownloadUrl != null && song.DownloadUrl.trim().length() > 0 && !song.DownloadUrl.trim().equalsIgnoreCase("null")){
				song.canToPlay = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return song;
	}
}
