/*
 * Parses JSON text into a SongItem holding a Song, the raw OpernList text and nested SongItems
 * read recursively from TranspositionList. getOperns builds Opern objects from the stored text on
 * demand, and getSongOpern does the same for text carrying only OpernList. If the outer JSON
 * cannot be read, both static parsers print the error and return null.
 */
package com.pj.song.pojo;

import com.pj.song.utils.JSonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongItem implements Serializable{
	public Song song;
	public String opernListJsonStr;
	public List<Opern> operns;
	public List<SongItem> transpositionList;
	
	public static SongItem getSongItem(String result) {
		if(result==null) {return null;} 
		try {
			JSONObject json = new JSONObject(result);
			SongItem songItem = new SongItem();
			songItem.song = Song.getSongFromJson(json.getString("Song"));
			songItem.opernListJsonStr = json.getString("OpernList");
			
			
			JSONArray array = JSonUtils.getJsonArrayFromJson(json, "TranspositionList");
			if(array != null && array.length()>0) {
				if(songItem.transpositionList==null){
					songItem.transpositionList = new ArrayList<>();
				}
				
				for(int i=0; i<array.length(); i++) {
					// Each entry is turned back into text and parsed by this same method, so
					// nested transposition lists are read too.
					SongItem item = getSongItem((JSONObject)array.opt(i)+"");
					if(item == null) {
						// An entry without its own Song or OpernList is left out.
						continue;
					}
					songItem.transpositionList.add(item);
					
					// Only nested entries get their Scale appended to the name; for example,
					// "Song" with Scale "D" becomes "SongD".
					item.song.ChineseSongName += item.song.Scale;
				}
			}
			
			return songItem;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static List<Opern> getSongOpern(String result) {
		List<Opern> operns = null;
		if(result!=null){
			try {
				JSONObject json = new JSONObject(result);
				SongItem songItem = new SongItem();
				songItem.opernListJsonStr = json.getString("OpernList");
				operns = songItem.getOperns();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return operns;
	}

	/**
	 * Rebuilds operns on each call, replacing any earlier list; on a JSONException, the entries
	 * read so far are returned.
	 */
	public List<Opern> getOperns() {
		operns = new ArrayList<>();
		try {
			JSONArray jarr = new JSONArray(opernListJsonStr);
			for(int i=0;i<jarr.length();i++){
				Opern opern = Opern.getOpernFromJson(jarr.opt(i).toString());
				operns.add(opern);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return operns;
	}
}
