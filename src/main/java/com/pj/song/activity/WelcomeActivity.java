/*
 * Shows the welcome layout, asks DeviceUtils for the device id, then after a 2000 ms delay opens
 * LoginActivity when no user is logged in, or DispachActivity otherwise, and finishes itself.
 * During the delay, checkNotice sends three GET requests, for the message, notice and update-alert
 * lists. All three use the same JSON body and a key derived from that body. Each response stores
 * in the common shared preferences whether its list had entries, and shows or hides the matching
 * dot when the main activity and its menu fragment can be reached.
 */
package com.pj.song.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.pj.song.R;
import com.pj.song.fragment.InfoFragment;
import com.pj.song.http.HttpAutoUtils;
import com.pj.song.http.HttpParamsUtils;
import com.pj.song.pojo.HttpState;
import com.pj.song.pojo.LoginUser;
import com.pj.song.utils.CommonUtils;
import com.pj.song.utils.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity {
	
	/**
	 * Read by the delayed runnable and set to true once onDestroy has run, so a screen closed
	 * during the delay opens nothing.
	 */
	boolean isDestory;
	/**
	 * Preference keys for the three flags that checkNotice writes: each is true when the last
	 * message, notice or update-alert list had at least one entry.
	 */
	public final static String DATA_KEY_MSG_NEWEXSIT="data_k_msg_ex";
	public final static String DATA_KEY_NOTICE_NEWEXSIT="data_k_no_ex";
	public final static String DATA_KEY_SONGOFNOTICE_NEWEXSIT="data_k_sno_ex";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        DeviceUtils.getDeviceId(this);
        new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isDestory) {
					return;
				}
				if (!LoginUser.isLogined(WelcomeActivity.this)) {
					startActivity(new Intent(
							WelcomeActivity.this, LoginActivity.class));
				} else {
					startActivity(new Intent(
							WelcomeActivity.this, DispachActivity.class));
					
					LoginActivity.reGetLoginData(WelcomeActivity.this,null,null);
				}
				// Finishing in both branches takes the welcome screen off the back stack, so Back
				// from the next screen does not return here.
				finish();
			}
		}, 2000);
        
        // Called right after the delay is posted, so the three requests start while the welcome
        // screen is still shown; their results are handled through the activity's application and
        // preferences, not its views.
        checkNotice(this);
    }
    public static void checkNotice(final Activity context){
    	// With no logged-in user nothing is sent, and the stored flags keep their old values.
    	if (!LoginUser.isLogined(context)) {
			return;
		}
    	// The request body, e.g. {"MemberId":<id>,"Page":1,"PageSize":20,"Where":""}, asks for
    	// page 1 with page size 20 and an empty filter.
    	JSONObject job=new JSONObject();
        try {
			job.put("MemberId", LoginUser.getLoginUser(context).getMemberId());
			job.put("Page", 1);
			job.put("PageSize", 20);
			job.put("Where","");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        // The key is computed from the same JSON text that goes into the query; both toString
        // calls give that text because the object does not change between them.
        String key=HttpParamsUtils.getKey(job.toString());
        String js=job.toString();
    	HttpAutoUtils hu=new HttpAutoUtils(context);
    	hu.doToast=false;
    	hu.connectionByGet("http://www.songservice.example:8081/WebService.asmx/GetMessageList"
    			+"?jsonStr="+js+"&key="+key, new HttpAutoUtils.OnHttpResponseListener() {
			@Override
			public void onResponse(String response, HttpState hs) {
	
				try {
					JSONObject jo= new JSONObject(response);
					JSONArray ja=jo.getJSONArray("MessageList");
					// Any entry sets the flag and shows the dot, while an empty array, as in
					// {"MessageList":[]}, clears the flag and hides the dot. A response without
					// MessageList throws JSONException, which is only printed, so the flag and dot
					// stay as they were.
					if (ja.length()>0) {
						CommonUtils.getCommonSharedPreferences(context).edit().putBoolean(DATA_KEY_MSG_NEWEXSIT, true).commit();
						// The flag is written before this lookup, so it is stored even when no
						// main activity or menu fragment exists to show the dot.
						DispachActivity da= ((PApplication)context.getApplication()).getMainActivity();
						if (da!=null) {
							InfoFragment iff=da.getMenuFragment();
							if (iff!=null) {
								iff.getPointMsg().setVisibility(View.VISIBLE);
							}
						}
					}else {
						CommonUtils.getCommonSharedPreferences(context)
						.edit().putBoolean(DATA_KEY_MSG_NEWEXSIT, false).commit();
						DispachActivity da=((PApplication) context.getApplication())
								.getMainActivity();
						if (da!=null) {
							InfoFragment iff=da.getMenuFragment();
							if (iff!=null) {
								iff.getPointMsg().setVisibility(View.INVISIBLE);
							}
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void onRequestStart() {
				
			}
			
			@Override
			public void complete(int arg0) {
				
			}
		});
    	
    	// The second request uses the same body and key rule for the notice list; job1 is joined
    	// into the URL through its toString.
    	JSONObject job1=new JSONObject();
        try {
			job1.put("MemberId", LoginUser.getLoginUser(context).getMemberId());
			job1.put("Page", 1);
			job1.put("PageSize", 20);
			job1.put("Where","");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        String key2=HttpParamsUtils.getKey(job1.toString());
        HttpAutoUtils hu1=new HttpAutoUtils(context);
    	hu1.doToast=false;
    	hu1.connectionByGet("http://www.songservice.example:8081/WebService.asmx/GetNoticeList?jsonStr="
    			+job1+"&key="+key2, new HttpAutoUtils.OnHttpResponseListener() {
			@Override
			public void onResponse(String response, HttpState hs) {
	
				try {
					JSONObject jo= new JSONObject(response);
					JSONArray ja=jo.getJSONArray("NoticeList");
					// NoticeList drives DATA_KEY_NOTICE_NEWEXSIT and the notice dot by the same
					// rule as the message list.
					if (ja.length()>0) {
						DispachActivity da=((PApplication) context.getApplication())
								.getMainActivity();
						CommonUtils.getCommonSharedPreferences(context).edit().putBoolean(DATA_KEY_NOTICE_NEWEXSIT, true).commit();
						if (da != null) {
							InfoFragment iff=da.getMenuFragment();
							if (iff!=null) {
								iff.getPointNotice().setVisibility(View.VISIBLE);
							}
						}
					}else {
						
						DispachActivity da=((PApplication) context.getApplication())
								.getMainActivity();
						CommonUtils.getCommonSharedPreferences(context).edit().putBoolean(DATA_KEY_NOTICE_NEWEXSIT, false).commit();
						if (da != null) {
							
							InfoFragment iff=da.getMenuFragment();
							if (iff!=null) {
								iff.getPointNotice().setVisibility(View.INVISIBLE);
							}
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void onRequestStart() {
				
			}
			
			@Override
			public void complete(int arg0) {
				
			}
		});
    	// The third request uses the same body for the update-alert list, which drives
    	// DATA_KEY_SONGOFNOTICE_NEWEXSIT and the song-notice dot.
    	JSONObject job2=new JSONObject();
        try {
			job2.put("MemberId", LoginUser.getLoginUser(context).getMemberId());
			job2.put("Page", 1);
			job2.put("PageSize", 20);
			job2.put("Where","");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        String key3=HttpParamsUtils.getKey(job2.toString());
        HttpAutoUtils hu2=new HttpAutoUtils(context);
    	hu2.doToast=false;
    	hu2.connectionByGet("http://www.songservice.example:8081/WebService.asmx/GetUpdateAlertList?jsonStr="
    			+job2+"&key="+key3, new HttpAutoUtils.OnHttpResponseListener() {
			@Override
			public void onResponse(String response, HttpState hs) {
	
				try {
					JSONObject jo= new JSONObject(response);
					JSONArray ja=jo.getJSONArray("UpdateAlertList");
					if (ja.length()>0) {
						DispachActivity da=((PApplication) context.getApplication())
								.getMainActivity();
						CommonUtils.getCommonSharedPreferences(context).edit().putBoolean(DATA_KEY_SONGOFNOTICE_NEWEXSIT, true).commit();
						if (da != null) {
							InfoFragment iff=da.getMenuFragment();
							if (iff!=null) {
								iff.getPointSongNotice().setVisibility(View.VISIBLE);
							}
						}
					}else {
						CommonUtils.getCommonSharedPreferences(context).edit().putBoolean(DATA_KEY_SONGOFNOTICE_NEWEXSIT, false).commit();
						DispachActivity da=((PApplication) context.getApplication())
								.getMainActivity();
						if (da != null) {
							InfoFragment iff=da.getMenuFragment();
							if (iff!=null) {
								iff.getPointSongNotice().setVisibility(View.INVISIBLE);
							}
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void onRequestStart() {
				
			}
			
			@Override
			public void complete(int arg0) {
				
			}
		});
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestory = true;
    }
}
