/*
 * Keeps the logged-in user as one JSON string in the BaseActivity.DATA preferences under
 * LOGIN_USER_DATA. The password and the song totals are stored under their own keys. getLoginUser
 * rebuilds a LoginUser from that string, editLocalUser patches fields inside it, and saveLoginUser
 * replaces it. loginOut blanks the string, which makes getLoginUser return an empty user and
 * isLogined return false. getUserUrlParamJsonStr encodes the loaded user back to JSON for
 * requests.
 */
package com.pj.song.pojo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pj.song.R;
import com.pj.song.activity.BaseActivity;
import com.pj.song.activity.PApplication;
import com.pj.song.http.PDownUtils;
import com.pj.song.utils.BitmapUtils;
import com.pj.song.utils.JSonUtils;
import com.pj.song.utils.MD5Util;

import java.io.File;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUser {
	
	private String KeyId;
	private String MemberId;
	private String MemberName;
	private String Birthday;
	private String Email;
	private String IsValid;
	private String DeviceId;
	private String DueDate;
	private String City;
	private String InvitationCode;
	private String SelfInvitationCode;
	private String WorkPlace;
	private String CreateTime;
	private String ImageUrl;
	private String password;
	private int RemainDay;
	/**
	 * Set only by getUserUrlParamJsonStr's source, getLoginUser, after a successful parse. It is
	 * needed when password is null, because the stored password is read through it.
	 */
	public Context context;
	private static final String LOGIN_USER_DATA = "login_user_data";
	
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Text fields are URL-encoded and then passed through PDownUtils.getEncodingCommonStr.
	 * Birthday, DueDate and CreateTime go out unencoded. MemberId is sent twice, as MemberId and
	 * as UserId, and DeviceType is always 2.
	 */
	public String getUserUrlParamJsonStr(){
		JSONObject job = new JSONObject();
		try {
			job.put("KeyId", PDownUtils.getEncodingCommonStr(URLEncoder.encode(KeyId)));
			job.put("MemberId", PDownUtils.getEncodingCommonStr(URLEncoder.encode(MemberId)));
			job.put("MemberName", PDownUtils.getEncodingCommonStr(URLEncoder.encode(MemberName)));
			job.put("Birthday", Birthday);
			job.put("Email", PDownUtils.getEncodingCommonStr(URLEncoder.encode(Email)));
			job.put("IsValid", PDownUtils.getEncodingCommonStr(URLEncoder.encode(IsValid)));
			job.put("DeviceId", PDownUtils.getEncodingCommonStr(URLEncoder.encode(DeviceId)));
			job.put("DueDate", DueDate);
			job.put("City", PDownUtils.getEncodingCommonStr(URLEncoder.encode(City)));
			job.put("InvitationCode", PDownUtils.getEncodingCommonStr(URLEncoder.encode(InvitationCode)));
			job.put("SelfInvitationCode", PDownUtils.getEncodingCommonStr(URLEncoder.encode(SelfInvitationCode)));
			job.put("WorkPlace", PDownUtils.getEncodingCommonStr(URLEncoder.encode(WorkPlace)));
			job.put("CreateTime", CreateTime);
			job.put("ImageUrl",PDownUtils.getEncodingCommonStr( URLEncoder.encode(ImageUrl)));
			// Uses the password set on this object if there is one, otherwise the value saved by
			// savePassword, which is "" when nothing was saved.
			job.put("PassWord", (password == null)?getPassword(context):password);
			job.put("UserId", PDownUtils.getEncodingCommonStr(URLEncoder.encode(MemberId)));
			job.put("DeviceType", 2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return job.toString();
	}
	
	/**
	 * The file name is the MD5 of the current member id plus "_cache", inside a userHead folder
	 * under the download path.
	 */
	public static String getUserHeadImagePath(Context context){
		return PDownUtils.getDownPath(context) + "/userHead/" + MD5Util.getMD5(LoginUser.getLoginUser(context).getMemberId()) + "_cache";
	}
	
	/**
	 * Uses the cached head image when the file exists and decodes. Otherwise it falls back to the
	 * icon_head drawable, so the circle crop always gets a bitmap.
	 */
	public static Bitmap getUserHeadImageBitmap(Context context){
		File userHeadFile = new File(getUserHeadImagePath(context));
		Bitmap headBitmap = null;
		if(userHeadFile.exists()){
			headBitmap = BitmapFactory.decodeFile(userHeadFile.getPath());
		}
		if(headBitmap == null){
			headBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_head);
		}
		// The diameter equals the bitmap width, so a 200-pixel-wide image gives a 200-pixel
		// circle.
		headBitmap = BitmapUtils.createCircleImage(headBitmap, headBitmap.getWidth());
		return headBitmap;
	}
	
	public static String getPasswordEncodeStr(String pwd){
		return MD5Util.getMD5(pwd).toUpperCase();
	}
	
	/**
	 * Returns a blank LoginUser, with context unset and all fields null, when nothing or only
	 * whitespace is stored, as after loginOut. It returns null when the stored text is not valid
	 * JSON or lacks a numeric RemainDay.
	 */
	public static LoginUser getLoginUser(Context context){
		SharedPreferences sp  = context.getSharedPreferences(BaseActivity.DATA, Context.MODE_PRIVATE);
		String userJsonStr = sp.getString(LOGIN_USER_DATA, null);
		LoginUser loginUser;
		if(userJsonStr == null || userJsonStr.trim().length() == 0)
			loginUser = new LoginUser();
		else{
				try {
				loginUser = new LoginUser();
				JSONObject job =  new JSONObject(userJsonStr);
				loginUser.setBirthday(JSonUtils.getStrFromJson(job, "Birthday"));
				loginUser.setCity(JSonUtils.getStrFromJson(job, "City"));
				loginUser.setCreateTime(JSonUtils.getStrFromJson(job, "CreateTime"));
				loginUser.setDeviceId(JSonUtils.getStrFromJson(job, "DeviceId"));
				loginUser.setDueDate(JSonUtils.getStrFromJson(job, "DueDate"));
				loginUser.setEmail(JSonUtils.getStrFromJson(job, "Email"));
				loginUser.setImageUrl(JSonUtils.getStrFromJson(job, "ImageUrl"));
				loginUser.setInvitationCode(JSonUtils.getStrFromJson(job, "InvitationCode"));
				loginUser.setIsValid(JSonUtils.getStrFromJson(job, "IsValid"));
				loginUser.setKeyId(JSonUtils.getStrFromJson(job, "KeyId"));
				loginUser.setMemberId(JSonUtils.getStrFromJson(job, "MemberId"));
				loginUser.setMemberName(JSonUtils.getStrFromJson(job, "MemberName"));
				loginUser.setSelfInvitationCode(JSonUtils.getStrFromJson(job, "SelfInvitationCode"));
				loginUser.setWorkPlace(JSonUtils.getStrFromJson(job, "WorkPlace"));
				loginUser.context = context;
				// Read last with getInt. A missing RemainDay throws after the other fields are
				// set, and the catch then discards the whole user.
				loginUser.setRemainDay(job.getInt("RemainDay"));
			} catch (JSONException e) {
				loginUser = null;
				e.printStackTrace();
			}
		}
		return loginUser;
	}
	
	/**
	 * Changes only the arguments that are non-null. Nothing happens if no user was ever stored,
	 * and a blank stored string fails to parse and is skipped by the catch.
	 */
	public static void editLocalUser(Context context, String name, String place, String email){
		SharedPreferences sp  = context.getSharedPreferences(BaseActivity.DATA, Context.MODE_PRIVATE);
		String userJsonStr = sp.getString(LOGIN_USER_DATA, null);
		if(userJsonStr != null){
			try {
				JSONObject job =  new JSONObject(userJsonStr);
				if(email != null){
					job.put("Email", email);
				}
				if(place != null){
					job.put("WorkPlace", place);
				}
				if(name != null){
					job.put("MemberName", name);
				}
				LoginUser.saveLoginUser(context, job.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * commit writes synchronously, so getSongInfo sees the values as soon as this returns.
	 */
	public static void saveSongInfo(Context context, String SongTotal, String PfAccTotal){
		SharedPreferences sp  = context.getSharedPreferences(BaseActivity.DATA, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("SongTotal", SongTotal);
		editor.putString("PfAccTotal", PfAccTotal);
		editor.commit();
	}
	
	/**
	 * Index 0 is SongTotal and index 1 is PfAccTotal. Each defaults to "0" when never saved.
	 */
	public static String[] getSongInfo(Context context){
		SharedPreferences sp  = context.getSharedPreferences(BaseActivity.DATA, Context.MODE_PRIVATE);
		String[] songInfo = new String[2];
		songInfo[0] = sp.getString("SongTotal", "0");
		songInfo[1] = sp.getString("PfAccTotal", "0");
		return songInfo;
	}
	
	/**
	 * A null argument is ignored. An empty string is stored as is, and loginOut uses it to clear
	 * the user.
	 */
	public static void saveLoginUser(Context context, String jsonStr){
		if(jsonStr != null){
			SharedPreferences sp  = context.getSharedPreferences(BaseActivity.DATA, Context.MODE_PRIVATE);
			sp.edit().putString(LOGIN_USER_DATA, jsonStr).commit();
		}
	}

	public static void savePassword(Context context, String pwd){
		SharedPreferences sp  = context.getSharedPreferences(BaseActivity.DATA, Context.MODE_PRIVATE);
		sp.edit().putString("pwd", pwd).commit();
	}
	
	public static String getPassword(Context context){
		SharedPreferences sp  = context.getSharedPreferences(BaseActivity.DATA, Context.MODE_PRIVATE);
		return sp.getString("pwd", "");
	}
	
	/**
	 * Depends on getLoginUser returning an object. A blank store gives a user with a null
	 * MemberId, so the result is false.
	 */
	public static boolean isLogined(Context context){
		return getLoginUser(context).getMemberId() != null ? true: false;
	}
	
	/**
	 * Clears the stored user first, then stops sounds and downloads and empties the download pool.
	 * The "pwd" entry is left unchanged.
	 */
	public static void loginOut(Context context){
		saveLoginUser(context, "");
		((PApplication)context.getApplicationContext()).stopAllSoud();
		((PApplication)context.getApplicationContext()).stopDownSong();
		((PApplication)context.getApplicationContext()).getDownFilePool().clear();
	}
	

	/**
	 * Negative values are clamped to 0 and written back, so -3 becomes 0 on the first read.
	 */
	public int getRemainDay() {
		if(RemainDay < 0){
			RemainDay = 0;
		}
		return RemainDay;
	}

	public void setRemainDay(int remainDay) {
		RemainDay = remainDay;
	}

	public void setKeyId(String keyId) {
		KeyId = keyId;
	}
	public String getMemberId() {
		return MemberId;
	}
	public void setMemberId(String memberId) {
		MemberId = memberId;
	}
	public String getMemberName() {
		return MemberName;
	}
	public void setMemberName(String memberName) {
		MemberName = memberName;
	}
	public String getBirthday() {
		return Birthday;
	}
	public void setBirthday(String birthday) {
		Birthday = birthday;
	}
	public String getEmail() {
		return Email;
	}
	public void setEmail(String email) {
		Email = email;
	}
	public String getIsValid() {
		return IsValid;
	}
	public void setIsValid(String isValid) {
		IsValid = isValid;
	}
	public String getDeviceId() {
		return DeviceId;
	}
	public void setDeviceId(String deviceId) {
		DeviceId = deviceId;
	}
	public String getDueDate() {
		return DueDate;
	}
	public void setDueDate(String dueDate) {
		DueDate = dueDate;
	}
	public String getCity() {
		return City;
	}
	public void setCity(String city) {
		City = city;
	}
	public String getInvitationCode() {
		return InvitationCode;
	}
	public void setInvitationCode(String invitationCode) {
		InvitationCode = invitationCode;
	}
	public String getSelfInvitationCode() {
		return SelfInvitationCode;
	}
	public void setSelfInvitationCode(String selfInvitationCode) {
		SelfInvitationCode = selfInvitationCode;
	}
	public String getWorkPlace() {
		return WorkPlace;
	}
	public void setWorkPlace(String workPlace) {
		WorkPlace = workPlace;
	}
	public String getCreateTime() {
		return CreateTime;
	}
	public void setCreateTime(String createTime) {
		CreateTime = createTime;
	}
	public String getImageUrl() {
		return ImageUrl;
	}
	public void setImageUrl(String imageUrl) {
		ImageUrl = imageUrl;
	}
	
}
