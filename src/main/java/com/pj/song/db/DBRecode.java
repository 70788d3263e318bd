/*
 * Writes, counts, deletes and lists a user's recording rows of type DBRecordeSong, opening FinalDb
 * with the Context given to the constructor. addRecode copies song metadata plus the recording's
 * length and paths into a new row. deleteRecoder later finds that row through the recoderId that
 * addRecode assigned.
 */
package com.pj.song.db;

import android.content.Context;

import com.pj.song.pojo.Song;
import com.pj.song.pojo.SongItem;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class DBRecode {
	private Context context;

	public DBRecode(Context context) {
		super();
		this.context = context;
	}

	/**
	 * si and si.song must be non-null, since their fields are read at once; each call inserts a
	 * new row.
	 */
	public void addRecode(SongItem si, int songTimeLen,
			String sourcePathSongName, String recodeSongFilePath, String userId) {
		Song s = si.song;
		DBRecordeSong ds = new DBRecordeSong();
		// recoderId and createTime come from separate clock reads, so they can differ by a
		// millisecond; recoderId is what deleteRecoder matches and what getSong exposes as KeyId.
		ds.setRecoderId(System.currentTimeMillis() + "");
		ds.setChineseSongName(s.ChineseSongName);
		ds.setCountry(s.Country);
		ds.setCreateTime(System.currentTimeMillis());
		ds.setOptionStr(si.opernListJsonStr);
		ds.setCreator(s.Creator);
		ds.setDownloadUrl(s.DownloadUrl);
		ds.setEnglishSongName(s.EnglishSongName);
		ds.setSourcePth(sourcePathSongName);
		ds.setIsChinese(s.IsChinese);
		ds.setIsFree(s.IsFree);
		ds.setSongLen(songTimeLen);
		ds.setIsRecommend(s.IsRecommend);
		ds.setKeyId(s.KeyId);
		ds.setPlayTime(s.PlayTime);
		ds.setRecodeSongFilePath(recodeSongFilePath);
		ds.setSearchSongName(s.SearchSongName);
		ds.setTeachingMaterialName(s.TeachingMaterialName);
		ds.setUserId(userId);
		FinalDb db = FinalDb.create(context);
		try {
			db.save(ds);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same count query as DBDownSong.getCount, but on the recording table.
	 */
	public static int getCount(Context context, String userId) {
		FinalDb db = FinalDb.create(context);

		return db
				.findDbModelBySQL("select count(*) as c from com_pj_song_db_DBRecordeSong where userId =\""
						+ DBDownSong.escapeSql(userId) + "\"").getInt("c");
	}

	public void deleteRecoder(String userId, String recoderId) {
		FinalDb db = FinalDb.create(context);
		db.deleteByWhere(DBRecordeSong.class, " userId=\"" + DBDownSong.escapeSql(userId)
				+ "\" and recoderId=\"" + DBDownSong.escapeSql(recoderId) + "\"");
	}

	/**
	 * Rows come back in whatever order FinalDb returns them, not sorted by time.
	 */
	public List<DBRecordeSong> getAllRecodeByUserId(String userId) {
		FinalDb db = FinalDb.create(context);
		return (db.findAllByWhere(DBRecordeSong.class, " userId=\"" + DBDownSong.escapeSql(userId)
				+ "\""));
	}
}
