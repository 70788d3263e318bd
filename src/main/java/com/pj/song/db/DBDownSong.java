/*
 * Persists each user's downloaded songs in a FinalDb table, one row per song key and user, and
 * converts rows back into Song objects. Each static method opens a FinalDb handle for the call and
 * builds its WHERE clause by wrapping values in double quotes after escapeSql doubles any quote
 * inside them. A row also carries in-memory download state: toProgress stores the byte counts,
 * refreshes the "done/total" text through updateDownSizeInfo and pushes the values to an attached
 * progress bar and label. saveDownSong inserts a row only when getDBSongById finds none for the
 * same key and user.
 */
package com.pj.song.db;

import android.content.Context;
import android.widget.TextView;

import com.pj.song.pojo.Song;
import com.pj.song.pojo.SongItem;
import com.pj.song.view.DownLoadProgressBar;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.sqlite.Id;

public class DBDownSong {

	/**
	 * String primary key stored in the column named id; saveDownSong leaves it unset.
	 */
	@Id(column = "id")
	private String id;

	/**
	 * Text columns start as empty strings, so getters on a new object return "" rather than null;
	 * userId has no such default.
	 */
	private String keyId = "";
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
	/**
	 * Download moment in epoch milliseconds, used as the sort key in getDownSongByUserId.
	 */
	private long downTime;
	private String optionStr = "";
	private String createTime = "";
	private String playTime = "";
	private String localPath = "";
	private String userId;
	private int fileSize;

	/**
	 * Row index this entry is shown at; toProgress compares it with the progress bar's tag.
	 */
	public int dataIndex;

	public boolean isDownComplete;
	public boolean isDown;
	public boolean isStop;
	public int progress;
	public int max;
	public DownLoadProgressBar progressBar;
	public TextView progressTxt;
	public String downSizeInfo;
	/**
	 * Two decimal places with at least one integer digit, used for the megabyte text.
	 */
	DecimalFormat df = new DecimalFormat("#0.00");

	// Escapes double quotes in values placed inside double-quoted SQL literals
	static String escapeSql(String value) {
		// String.valueOf turns null into the text null, so a null value matches rows holding that
		// text; a"b becomes a""b, which stays one literal inside the surrounding quotes.
		return String.valueOf(value).replace("\"", "\"\"");
	}

	public void toProgress(int max, int progress) {
		this.progress = progress;
		this.max = max;
		updateDownSizeInfo();
		// Progress equal to or past max marks the download complete, so max 0 with progress 0
		// already counts as done.
		if (progress >= max)
			isDownComplete = true;
		else
			isDownComplete = false;
		if (progressBar != null) {
			// The bar's tag must hold an Integer; when it names another row index, the bar now
			// shows a different entry and is left alone, while the fields above are already
			// updated.
			int tag = (Integer) progressBar.getTag();
			if (tag != dataIndex)
				return;
			progressBar.setMax(max);
			progressBar.setProgress(progress);
			if (progressTxt != null)
				progressTxt.setText(downSizeInfo);
		}
	}

	public void updateDownSizeInfo() {
		// For example, progress 524288 and max 1048576 give "0.50M/1.00M".
		downSizeInfo = getByteMSize(progress) + "/" + getByteMSize(max);
	}

	private String getByteMSize(int btLen) {
		// Divides bytes by 1024 twice; 1572864 bytes gives 1.5 and formats as "1.50M".
		return df.format(((double) btLen) / 1024 / 1024) + "M";

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getDownTime() {
		return downTime;
	}

	public void setDownTime(long downTime) {
		this.downTime = downTime;
	}

	public String getOptionStr() {
		return optionStr;
	}

	public void setOptionStr(String optionStr) {
		this.optionStr = optionStr;
	}

	/**
	 * Records a finished download for a user. Nothing is stored when sgItem, its song or localPath
	 * is null, or when the song is a recording file. An existing row for the same KeyId and user
	 * is left as it is, so the fileSize and localPath of a repeat call are not written.
	 */
	public static void saveDownSong(Context context, SongItem sgItem,
			int fileSize, String localPath, String userId) {
		if (sgItem != null && localPath != null) {
			Song s = sgItem.song;
			if (s != null && !s.isRecodeFile) {
				String id = s.KeyId;
				DBDownSong song = getDBSongById(context, id, userId);
				if (song == null) {
					song = new DBDownSong();
					song.setChineseSongName(s.ChineseSongName);
					song.setCountry(s.Country);
					// The creation time is kept as millisecond text, while downTime below holds a
					// number from a separate clock read for sorting.
					song.setCreateTime(System.currentTimeMillis() + "");
					song.setCreator(s.Creator);
					song.setDownloadUrl(s.DownloadUrl);
					song.setEnglishSongName(s.EnglishSongName);
					song.setIsChinese(s.IsChinese);
					song.setIsFree(s.IsFree);
					song.setUserId(userId);
					song.setIsRecommend(s.IsRecommend);
					song.setKeyId(s.KeyId);
					song.setDownTime(System.currentTimeMillis());
					// The song's opern list JSON is kept in optionStr.
					song.setOptionStr(sgItem.opernListJsonStr);
					song.setLocalPath(localPath);
					song.setFileSize(fileSize);
					song.setPlayTime(s.PlayTime);
					song.setSearchSongName(s.SearchSongName);
					song.setTeachingMaterialName(s.TeachingMaterialName);
					FinalDb db = FinalDb.create(context);
					try {
						// A failed save is printed and otherwise ignored, so callers get no
						// signal.
						db.save(song);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	public static int getCount(Context context, String userId) {
		FinalDb db = FinalDb.create(context);

		// Counts the user's rows with raw SQL on the table named after the class path with
		// underscores for dots, reading the result through its alias c.
		return db
				.findDbModelBySQL("select count(*) as c from com_pj_song_db_DBDownSong where userId =\""
						+ escapeSql(userId) + "\"").getInt("c");
	}

	/**
	 * Copies the song metadata into a new Song; localPath, optionStr, fileSize and userId are not
	 * carried over.
	 */
	public Song getSongFromLocalDBSong() {
		Song s = new Song();
		s.ChineseSongName = getChineseSongName();
		s.Country = getCountry();
		s.CreateTime = getCreateTime();
		s.Creator = getCreator();
		s.DownloadUrl = getDownloadUrl();
		s.EnglishSongName = getEnglishSongName();
		s.IsChinese = getIsChinese();
		s.IsFree = getIsFree();
		s.IsRecommend = getIsRecommend();
		s.KeyId = getKeyId();
		s.PlayTime = getPlayTime();
		s.SearchSongName = getSearchSongName();
		s.TeachingMaterialName = getTeachingMaterialName();
		return s;
	}

	/**
	 * Same field copy as getSongFromLocalDBSong but for a given row, and a null row gives null.
	 */
	public static Song getSongFromDBSong(DBDownSong sng) {
		if (sng == null)
			return null;
		Song s = new Song();
		s.ChineseSongName = sng.getChineseSongName();
		s.Country = sng.getCountry();
		s.CreateTime = sng.getCreateTime();
		s.Creator = sng.getCreator();
		s.DownloadUrl = sng.getDownloadUrl();
		s.EnglishSongName = sng.getEnglishSongName();
		s.IsChinese = sng.getIsChinese();
		s.IsFree = sng.getIsFree();
		s.IsRecommend = sng.getIsRecommend();
		s.KeyId = sng.getKeyId();
		s.PlayTime = sng.getPlayTime();
		s.SearchSongName = sng.getSearchSongName();
		s.TeachingMaterialName = sng.getTeachingMaterialName();
		return s;
	}

	public static void deleteSongBySongId(Context context, String songId,
			String userId) {
		FinalDb db = FinalDb.create(context);
		// Matches the song's key in keyId, not the id column, and only for this user.
		db.deleteByWhere(DBDownSong.class, " keyId=\"" + escapeSql(songId)
				+ "\" and userId=\"" + escapeSql(userId) + "\"");
	}

	/**
	 * The id argument is compared with keyId; the first match is returned, or null when there is
	 * none.
	 */
	public static DBDownSong getDBSongById(Context context, String id,
			String userId) {
		DBDownSong s = null;
		FinalDb db = FinalDb.create(context);
		List<DBDownSong> slst = db.findAllByWhere(DBDownSong.class,
				" keyId=\"" + escapeSql(id) + "\" and userId=\"" + escapeSql(userId) + "\"");
		if (slst != null && slst.size() != 0)
			s = slst.get(0);
		return s;
	}

	public static List<DBDownSong> getDownSongByUserId(Context context,
			String userId) {
		FinalDb db = FinalDb.create(context);
		List<DBDownSong> sl = db.findAllByWhere(DBDownSong.class, " userId =\""
				+ escapeSql(userId) + "\"");
		// A null result is returned unsorted. For downTime 200 against 100 the comparator gives
		// -1, so the later row comes first; equal times give 0 and keep their order, since
		// Collections.sort is stable.
		if (sl != null) {
			Collections.sort(sl, new Comparator<DBDownSong>() {

				@Override
				public int compare(DBDownSong arg0, DBDownSong arg1) {
					// newest download first
					return arg0.downTime < arg1.downTime ? 1
							: (arg0.downTime == arg1.downTime ? 0 : -1);
				}
			});
		}
		return sl;
	}

	public static List<Song> getSongByUserId(Context context, String userId) {
		FinalDb db = FinalDb.create(context);
		List<DBDownSong> sng = db.findAllByWhere(DBDownSong.class,
				" userId =\"" + escapeSql(userId) + "\"");
		// Stays null when the query finds nothing, so callers get null rather than an empty list.
		List<Song> sl = null;
		if (sng != null && sng.size() != 0) {
			sl = new ArrayList<Song>();
			for (DBDownSong s : sng) {
				sl.add(getSongFromDBSong(s));
			}
		}
		return sl;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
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
