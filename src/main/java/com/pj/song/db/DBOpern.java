/*
 * Stores Opern records, each holding a song id, a page and a download URL, in a FinalDb table and
 * reads them back by song id. saveOpern copies an Opern into a new row. getLocalOpernsBySongId
 * rebuilds Opern objects from the rows matching a song id, using DBDownSong's quote escaping for
 * the filter.
 */
package com.pj.song.db;

import android.content.Context;

import com.pj.song.pojo.Opern;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.sqlite.Id;

public class DBOpern {
	@Id(column = "id")
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Every call inserts a new row with no check for an existing one, so saving the same Opern
	 * twice gives two rows; localPath is never set here.
	 */
	public static void saveOpern(Context context, Opern opern) {
		DBOpern oDB = new DBOpern();
		oDB.setCreateTime(opern.CreateTime);
		oDB.setCreator(opern.Creator);
		oDB.setDownloadUrl(opern.DownloadUrl);
		oDB.setKeyId(opern.KeyId);
		oDB.setPage(opern.Page);
		oDB.setSongId(opern.SongId);
		FinalDb db = FinalDb.create(context);
		try {
			db.save(oDB);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An instance method that uses no instance state. An empty query result gives an empty list
	 * and a null result gives null; localPath is not copied into the Opern objects.
	 */
	public List<Opern> getLocalOpernsBySongId(Context context, String songId) {
		FinalDb db = FinalDb.create(context);
		List<DBOpern> dbl = db.findAllByWhere(DBOpern.class, " songId=\""
				+ DBDownSong.escapeSql(songId) + "\"");
		List<Opern> operns = null;
		if (dbl != null) {
			operns = new ArrayList<Opern>();
			for (DBOpern o : dbl) {
				Opern o1 = new Opern();
				o1.CreateTime = o.getCreateTime();
				o1.Creator = o.getCreator();
				o1.DownloadUrl = o.getDownloadUrl();
				o1.KeyId = o.getKeyId();
				o1.Page = o.getPage();
				o1.SongId = o.getSongId();
				operns.add(o1);
			}
		}
		return operns;
	}

	private String keyId;
	private String songId;
	private String page;
	private String downloadUrl;
	private String creator;
	private String createTime;
	private String localPath;

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getSongId() {
		return songId;
	}

	public void setSongId(String songId) {
		this.songId = songId;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

}
