/*
 * Builds a Banner from a JSON object by copying four string fields. A null object, or a JSON error
 * partway through, leaves the unfilled fields null.
 */
package com.pj.song.pojo;

import com.pj.song.utils.JSonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Banner {
	
	public String ImgUrl;
	public String Url;
	public String Type;
	public String Title;
	
	public static Banner getBannerFromJson(JSONObject job){
		Banner b = new Banner();
		if(job != null){
			try {
				b.ImgUrl = JSonUtils.getStrFromJson(job, "ImgUrl");
				b.Url = JSonUtils.getStrFromJson(job, "Url");
				b.Type = JSonUtils.getStrFromJson(job, "Type");
				b.Title = JSonUtils.getStrFromJson(job, "Title");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return b;
	}
	
}
