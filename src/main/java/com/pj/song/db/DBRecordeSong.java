/*
 * Holds one saved recording: song metadata, the recording's file path, its source path, its length
 * and its creation time. setSongLen and setCreateTime also fill the matching display strings, so
 * those strings follow the values only when set through these setters. getSong turns the row into
 * a Song flagged as a recording, whose KeyId is the recoderId and whose localPath is the recording
 * file.
 */
package com.pj.song.db;

import com.pj.song.pojo.Song;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.tsz.afinal.annotation.sqlite.Id;

public class DBRecordeSong {
	@Id(column = "id")
	private String id;
	public boolean temp;
	public int max;
	public int progress;
	public String progressTxt;

	/**
	 * Key of the song that was recorded; getSong does not use it.
	 */
	private String KeyId = "";
	/**
	 * Millisecond text assigned by DBRecode, used to find the row when deleting.
	 */
	private String recoderId;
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
	private String playTime = "";
	private int songLen;
	private long createTime;
	private String optionStr = "";
	private String sourcePth = "";
	private String recodeSongFilePath;
	private String userId = "";
	/**
	 * Null until setSongLen runs.
	 */
	private String songLenStr;
	/**
	 * Pads to at least two digits, so 5 prints as "05".
	 */
	DecimalFormat df = new DecimalFormat("#00");
	/**
	 * Formats in the device's default time zone and locale.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private String createTimeStr = "";

	public Song getSong() {
		Song s = new Song();
		s.ChineseSongName = chineseSongName;
		s.Country = country;
		// The recording's own id replaces the song key, so the Song refers to the recording, not
		// to the song it was made from.
		s.KeyId = recoderId;
		s.Creator = creator;
		s.DownloadUrl = downloadUrl;
		s.EnglishSongName = englishSongName;
		s.IsChinese = isChinese;
		s.IsFree = isFree;
		s.optionStr = optionStr;
		s.isRecodeFile = true;
		s.IsRecommend = isRecommend;
		s.PlayTime = playTime;
		s.SearchSongName = searchSongName;
		s.TeachingMaterialName = teachingMaterialName;
		// localPath points at the recording file; sourcePth, createTime, songLen and userId are
		// not copied.
		s.localPath = recodeSongFilePath;

		return s;
	}

	public String getOptionStr() {
		return optionStr;
	}

	public void setOptionStr(String optionStr) {
		this.optionStr = optionStr;
	}

	public String getKeyId() {
		return KeyId;
	}

	public String getSourcePth() {
		return sourcePth;
	}

	public String getRecoderId() {
		return recoderId;
	}

	public void setRecoderId(String recoderId) {
		this.recoderId = recoderId;
	}

	public void setSourcePth(String sourcePth) {
		this.sourcePth = sourcePth;
	}

	public String getRecodeSongFilePath() {
		return recodeSongFilePath;
	}

	public void setRecodeSongFilePath(String recodeSongFilePath) {
		this.recodeSongFilePath = recodeSongFilePath;
	}

	public void setKeyId(String keyId) {
		KeyId = keyId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
		// createTimeStr changes only here, so it matches createTime only when the time is set
		// through this setter.
		createTimeStr = sdf.format(new Date(createTime));
	}

	public String getIsRecommend() {
		return isRecommend;
	}

	public String getCreateTimeStr() {
		return createTimeStr;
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

	public String getPlayTime() {
		return playTime;
	}

	public void setPlayTime(String playTime) {
		this.playTime = playTime;
	}

	public int getSongLen() {
		return songLen;
	}

	public String getSongLenStr() {
		return songLenStr;
	}

	public void setSongLen(int songLen) {
		this.songLen = songLen;
		// Integer division drops the milliseconds: 125500 ms gives 125 seconds, that is 2 minutes
		// and 5 seconds, shown as "02:05"; 100 minutes or more prints three digits, such as
		// "100:00".
		int seconds = songLen / 1000;
		songLenStr = df.format(seconds / 60) + ":" + df.format(seconds % 60);
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

}
