/*
 * Stores downloaded songs per user in a local FinalDb table and converts them back to Song
 * objects. saveSong turns a SongItem into a DBSong row only once its cached file exists on disk.
 * It skips the insert when a row with the same keyId and userId is already there. Reads and
 * deletes build WHERE clauses by hand, with every inserted value passed through escape first.
 * getSongByUserId returns the user's songs newest download first, and clear builds on it to remove
 * them one by one.
 */
package com.pj.song.db;

import android.content.Context;

import com.pj.song.pojo.LoginUser;
import com.pj.song.pojo.Song;
import com.pj.song.pojo.SongItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.db.sqlite.DbModel;

public class DBSong {
	/**
	 * FinalDb treats this as the primary key column "id"; saveSong never sets it, so the value
	 * comes from the library on save.
	 */
	@Id(column = "id")
	private String id;
	/**
	 * A fresh instance holds empty strings rather than null in these columns, but the setters
	 * store whatever they are given, including null.
	 */
	private String keyId = "";
	private String userId;
	private String teachingMaterialName = "";
	private String chineseSongName = "";
	private String englishSongName = "";
	private String searchSongName = "";
	private String downloadUrl = "";
	private String isRecommend = "";
	private String isFree = "";
	private String isChinese = "";
	private String country = "";
	private String creator = "";
	private String createTime = "";
	private String playTime = "";
	private String localPath = "";

	/**
	 * Holds the song's option list as the JSON text taken from SongItem.opernListJsonStr, and is
	 * handed back unchanged as Song.optionStr.
	 */
	private String optionsStr = "";

	
	// 下载时间，用于排序
	private long downTime;

	public long getDownTime() {
		return downTime;
	}

	public void setDownTime(long downTime) {
		this.downTime = downTime;
	}

	/**
	 * Does nothing if song.song is null, if loadCacheFileName is null or names no existing file,
	 * or if a row for this keyId and userId already exists, so calling it twice for the same
	 * download stores one row. A failed save is printed and not rethrown, so callers cannot tell
	 * that it failed.
	 */
	public static void saveSong(Context context, SongItem song,
			String loadCacheFileName, String userId) {

		Song songT = song.song;
		if (songT != null) {
			if (loadCacheFileName != null
					&& new File(loadCacheFileName).exists()) {
				// This lookup is what keeps the table free of duplicate (keyId, userId) pairs.
				DBSong oldSong = getDBSongById(context, songT.KeyId, userId);

				if (oldSong == null) {

					DBSong dbSong = new DBSong();
					// 必需要userID

					dbSong.setChineseSongName(songT.ChineseSongName);
					dbSong.setOptionsStr(song.opernListJsonStr);
					dbSong.setCountry(songT.Country);
					dbSong.setCreateTime(songT.CreateTime);
					dbSong.setCreator(songT.Creator);
					dbSong.setDownloadUrl(songT.DownloadUrl);
					dbSong.setEnglishSongName(songT.EnglishSongName);
					dbSong.setIsChinese(songT.IsChinese);
					dbSong.setIsFree(songT.IsFree);
					dbSong.setUserId(userId);
					dbSong.setIsRecommend(songT.IsRecommend);
					dbSong.setKeyId(songT.KeyId);
					dbSong.setLocalPath(loadCacheFileName);
					dbSong.setPlayTime(songT.PlayTime);
					// 下载后的时间
					dbSong.setDownTime(System.currentTimeMillis());
					dbSong.setSearchSongName(songT.SearchSongName);
					dbSong.setTeachingMaterialName(songT.TeachingMaterialName);
					FinalDb db = FinalDb.create(context);
					try {
						db.save(dbSong);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		}

	}

	// 转义双引号，防止拼接到SQL中的值破坏语句
	private static String escape(String value) {
		// String.valueOf turns a null argument into the four letters null, so the query still
		// builds. Doubling each double quote keeps the value inside its quoted literal, for
		// example a"b becomes a""b.
		return String.valueOf(value).replace("\"", "\"\"");
	}

	public static int getCount(Context context, String userId) {
		FinalDb db = FinalDb.create(context);
		// FinalDb names the table after the class with dots turned into underscores, so this reads
		// from com_pj_song_db_DBSong.
		DbModel dbModel = db.findDbModelBySQL("select count(*) as c from "
				+ DBSong.class.getName().replace(".", "_")
				+ " where userId =\"" + escape(userId) + "\"");
		// The count is read back by the alias c given in the query.
		return dbModel.getInt("c");
	}

	public static void deleteSong(Context context, String keyId) {
		FinalDb db = FinalDb.create(context);
		// The row is matched on the member id of the currently logged-in user, not on a
		// caller-supplied user id.
		db.deleteByWhere(DBSong.class, " userId=\""
				+ escape(LoginUser.getLoginUser(context).getMemberId()) + "\""
				+ " and keyId=\"" + escape(keyId) + "\"");
	}

	public String getOptionsStr() {
		return optionsStr;
	}

	public void setOptionsStr(String optionsStr) {
		this.optionsStr = optionsStr;
	}

	/**
	 * Copies the song fields one to one, and a null argument gives null. The row's own id and
	 * userId are not carried over to the Song.
	 */
	public static Song getSongFromDBSong(DBSong dbSong) {
		if (dbSong == null) {
			return null;
		}

		Song song = new Song();
		song.optionStr = dbSong.getOptionsStr();
		song.ChineseSongName = dbSong.getChineseSongName();
		song.localPath = dbSong.getLocalPath();
		song.Country = dbSong.getCountry();
		song.CreateTime = dbSong.getCreateTime();
		song.Creator = dbSong.getCreator();
		song.downTime = dbSong.getDownTime();
		song.DownloadUrl = dbSong.getDownloadUrl();
		song.EnglishSongName = dbSong.getEnglishSongName();
		song.IsChinese = dbSong.getIsChinese();
		song.IsFree = dbSong.getIsFree();
		song.IsRecommend = dbSong.getIsRecommend();
		song.KeyId = dbSong.getKeyId();
		song.PlayTime = dbSong.getPlayTime();
		song.SearchSongName = dbSong.getSearchSongName();
		song.TeachingMaterialName = dbSong.getTeachingMaterialName();
		return song;
	}

	public static DBSong getDBSongById(Context context, String keyId,
			String userId) {
		FinalDb db = FinalDb.create(context);
		List<DBSong> lst = db.findAllByWhere(DBSong.class, " keyId=\"" + escape(keyId)
				+ "\"" + " and userId=\"" + escape(userId) + "\"");
		// If several rows match, only the first one returned by the query is used; an empty or
		// null result gives null.
		if (lst != null && lst.size() != 0) {
			return lst.get(0);
		} else {
			return null;
		}
	}

	public static void clear(Context context, String userId) {
		// Each delete in the loop goes through deleteSong, which matches rows by the logged-in
		// member's id together with each song's keyId.
		List<Song> songs = DBSong.getSongByUserId(context, userId);
		if (songs != null && songs.size() > 0) {
			for (Song song : songs) {
				DBSong.deleteSong(context, song.KeyId);
			}
		}
	}

	/**
	 * Returns null, not an empty list, when the user has no rows, so callers must check for null.
	 */
	public static List<Song> getSongByUserId(Context context, String userId) {
		FinalDb db = FinalDb.create(context);
		List<DBSong> lst = db.findAllByWhere(DBSong.class, " userId =\""
				+ escape(userId) + "\"");

		if (lst == null || lst.size() == 0) {
			return null;
		}

		List<Song> songs = new ArrayList<Song>();

		for (DBSong ds : lst) {
			Song song = getSongFromDBSong(ds);
			songs.add(song);
		}

		// Long.compare is used instead of subtracting, so two far-apart timestamps cannot overflow
		// into a wrong sign.
		Collections.sort(songs, new Comparator<Song>() {
			@Override
			public int compare(Song lhs, Song rhs) {
				// rhs compared with lhs gives descending order: 2000 before 1000.
				return Long.compare(rhs.downTime, lhs.downTime);
			}

		});
		return songs;

	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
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

	public String getTeachingMaterialName() {
		return teachingMaterialName;
	}

	public void setTeachingMaterialName(String teachingMaterialName) {
		this.teachingMaterialName = teachingMaterialName;
	}

	public String getChineseSongName() {
		return chineseSongName;
	}

	public void setChineseSongName(String chineseSongName) {
		this.chineseSongName = chineseSongName;
	}

	public String getEnglishSongName() {
		return englishSongName;
	}

	public void setEnglishSongName(String englishSongName) {
		this.englishSongName = englishSongName;
	}

	public String getSearchSongName() {
		return searchSongName;
	}

	public void setSearchSongName(String searchSongName) {
		this.searchSongName = searchSongName;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getIsRecommend() {
		return isRecommend;
	}

	public void setIsRecommend(String isRecommend) {
		this.isRecommend = isRecommend;
	}

	public String getIsFree() {
		return isFree;
	}

	public void setIsFree(String isFree) {
		this.isFree = isFree;
	}

	public String getIsChinese() {
		return isChinese;
	}

	public void setIsChinese(String isChinese) {
		this.isChinese = isChinese;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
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

	public String getPlayTime() {
		return playTime;
	}

	public void setPlayTime(String playTime) {
		this.playTime = playTime;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

}
