/*
 * Application object that keeps process-wide state: the registered activities, head-image
 * listeners, a pool of song downloads and a lazily created DownLoader. Activities join and leave
 * through addActivity and removeActivity. Most public methods walk that list and forward a call
 * only to activities of a given type, for example to stop playback or to refresh remain-day views.
 * onCreate registers the share APIs and a call-state listener that stops sound when the phone
 * rings. It also clears the encode cache and, on first load, touches each database entity class
 * once.
 */
package com.pj.song.activity;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.pj.song.container.DownLoader;
import com.pj.song.db.DBDownSong;
import com.pj.song.db.DBRecordeSong;
import com.pj.song.db.DBSong;
import com.pj.song.db.Notice;
import com.pj.song.db.SongOfNotice;
import com.pj.song.pojo.BoardMsg;
import com.pj.song.pojo.LoginUser;
import com.pj.song.utils.DownFileUtil;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class PApplication extends Application
{
	public static final int PAGESIZE = 10;
	PhoneListener phoneListener;
	/**
	 * Each listener is called in list order after every successful head-image download.
	 */
	public List<OnHeadLoadListener> olls = new ArrayList<PApplication.OnHeadLoadListener>();
	/**
	 * 下载歌曲时的下载工具池
	 */
	public HashMap<String, DownFileUtil> downFilePool = new HashMap<String, DownFileUtil>();
	public static final String APP_ID = "WX_APP_ID_PLACEHOLDER";
	public static IWXAPI api;
	public static IWeiboShareAPI mWeiboShareAPI;
	public DownLoader downLoader;

	/**
	 * Kept in registration order; methods that act on the first DispachActivity get the earliest
	 * one registered.
	 */
	private List<Activity> acs = new ArrayList<Activity>();

	public void onCreate()
	{
		super.onCreate();
		api = WXAPIFactory.createWXAPI(PApplication.this, APP_ID, true);
		api.registerApp(APP_ID);

		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(PApplication.this, "WEIBO_APP_KEY_PLACEHOLDER");
		mWeiboShareAPI.registerApp();
		
		TelephonyManager manager = (TelephonyManager) getSystemService(Activity.TELEPHONY_SERVICE);
		manager.listen(new MyPhoneStateListener(), PhoneStateListener.LISTEN_CALL_STATE);

		PlayDetailActivity.clearEncodeCacheFile(getApplicationContext());

		SharedPreferences sp = getSharedPreferences("hb_data", MODE_PRIVATE);
		boolean isFirstLoad = sp.getBoolean("isFirstLoad", true);
		// For each entity class a row with id "1" is saved and then deleted, so no data remains;
		// the only lasting effect is whatever FinalDb does the first time it saves that class.
		if(isFirstLoad)
		{
			FinalDb db = FinalDb.create(getApplicationContext());
			DBDownSong ds = new DBDownSong();
			ds.setId("1");
			db.save(ds);

			db = FinalDb.create(getApplicationContext());
			db.delete(ds);

			db = FinalDb.create(getApplicationContext());
			DBRecordeSong drs = new DBRecordeSong();
			drs.setId("1");
			db.save(drs);

			db = FinalDb.create(getApplicationContext());
			db.delete(drs);

			db = FinalDb.create(getApplicationContext());
			DBSong dbs = new DBSong();
			dbs.setId("1");
			db.save(dbs);

			db = FinalDb.create(getApplicationContext());
			db.delete(dbs);

			db = FinalDb.create(getApplicationContext());
			Notice nt = new Notice();
			nt.setId("1");
			db.save(nt);

			db = FinalDb.create(getApplicationContext());
			db.delete(nt);

			db = FinalDb.create(getApplicationContext());
			SongOfNotice son = new SongOfNotice();
			son.setId("1");
			db.save(son);

			db = FinalDb.create(getApplicationContext());
			db.delete(son);

			db = FinalDb.create(getApplicationContext());
			BoardMsg bm = new BoardMsg();
			bm.setId("1");
			db.save(bm);

			db = FinalDb.create(getApplicationContext());
			db.delete(bm);

		}
	}

	public void refreshLocalMusicData()
	{
		DispachActivity da;
		for(Activity ac : acs)
		{
			if(ac instanceof DispachActivity)
			{
				da = (DispachActivity) ac;
				// The main fragment and its local-music fragment may not exist yet, so refresh is
				// skipped until both are present.
				if(da.getMainFragment() != null && da.getMainFragment().getLocalMusicFragment() != null)
				{
					da.getMainFragment().getLocalMusicFragment().refresh();
				}
			}
		}
	}

	public void addOnHeadLoadListener(OnHeadLoadListener oll)
	{
		// List.add allows duplicates, so a listener added twice is called twice.
		if(oll != null)
			olls.add(oll);
	}

	public void removeHeadLoadListener(OnHeadLoadListener oll)
	{
		if(oll != null)
			olls.remove(oll);
	}

	/** Failed downloads of the head image in a row; downHeadImg tries again after the first two. */
	int headDownFails;

	/**
	 * 下载头像图片
	 * 
	 * @param context
	 */
	public DownFileUtil downHeadImg(final Context context)
	{
		String userImgPath = LoginUser.getUserHeadImagePath(context);
		// Returns null when the image file already exists or the user has no usable image URL,
		// meaning one that is empty or the literal "null".
		DownFileUtil df = null;
		if(!new File(userImgPath).exists())
		{
			LoginUser user = LoginUser.getLoginUser(context);
			if(user.getImageUrl() != null && user.getImageUrl().length() > 0 && !user.getImageUrl().equalsIgnoreCase("null"))
			{
				df = new DownFileUtil(context);
				df.downFile("http://www.songserver.example:8080/" + user.getImageUrl(), userImgPath);
				df.setOnDownListener(new DownFileUtil.OnDownListener()
				{
					public void result(DownFileUtil downFileUtil, int result)
					{
						if(result == DownFileUtil.FAILT)
						{
							// The first failure sets the count to 1 and retries, the second sets
							// it to 2 and retries, and the third reaches 3 and stops, giving three
							// attempts in all.
							if(++headDownFails < 3)
								downHeadImg(context);
						}
						else if(result == DownFileUtil.SUCCESS)
						{
							// Resetting the count gives a later download its full set of retries
							// again.
							headDownFails = 0;
							for(OnHeadLoadListener oll : olls)
							{
								oll.onLoadComplete();
							}
						}
					}

					public void progress(DownFileUtil downFileUtil, int total, int nowLength)
					{
					}

					public void fileSize(int fileSize)
					{

					}
				});
			}
		}
		return df;
	}

	private final class MyPhoneStateListener extends PhoneStateListener
	{
		public void onCallStateChanged(int state, String incomingNumber)
		{
			// Only the ringing state is handled; all other call states are ignored.
			switch(state)
			{
				//电话响铃的时候要停止播放音乐
				case TelephonyManager.CALL_STATE_RINGING:
					stopAllSoud();
					break;
			}
		}
	}

	public void stopAllSoud()
	{
		for(Activity ac : acs)
		{
			// The two type checks are separate, so an activity that matches both gets both calls.
			if(ac instanceof PlayDetailActivity)
			{
				((PlayDetailActivity) ac).stopPlayAndRecode();
			}

			if(ac instanceof DispachActivity)
			{
				((DispachActivity) ac).stopRecodeSong();
			}
		}
	}

	public final class PhoneListener extends BroadcastReceiver
	{

		public void onReceive(Context context, Intent intent)
		{

		}
	}

	public void stopRecodeSong()
	{
		for(Activity ac : acs)
		{
			if(ac instanceof DispachActivity)
			{
				((DispachActivity) ac).stopRecodeSong();
			}
		}
	}

	public void destoryRecode()
	{
		for(Activity ac : acs)
		{
			if(ac instanceof PlayDetailActivity)
			{
				((PlayDetailActivity) ac).destoryRecode();
			}
		}
	}

	public DownLoader getDownLoader()
	{
		if(downLoader == null)
		{
			// Created on first request and then reused for the rest of the process.
			downLoader = new DownLoader(getApplicationContext());
		}
		return downLoader;
	}

	public DispachActivity getMainActivity()
	{
		for(Activity ac : acs)
		{
			if(ac instanceof DispachActivity)
			{
				return ((DispachActivity) ac);
			}
		}
		// Returns null when no DispachActivity is registered.
		return null;
	}

	public void stopDownSong()
	{
		Iterator iter = downFilePool.keySet().iterator();
		while(iter.hasNext())
		{
			// Every pooled download is stopped before the pool is emptied.
			DownFileUtil dfu = downFilePool.get("" + iter.next());
			dfu.stopDownLoad();
		}
		downFilePool.clear();
	}

	public void updateRemainDay()
	{
		// All DispachActivity menus are updated first, then every VipRechargeActivity.
		for(Activity ac : acs)
		{
			if(ac instanceof DispachActivity)
			{
				DispachActivity d = (DispachActivity) ac;
				d.getMenuFragment().updateRemainDay();
			}
		}

		for(Activity ac : acs)
		{
			if(ac instanceof VipRechargeActivity)
			{
				VipRechargeActivity d = (VipRechargeActivity) ac;
				d.updateRemainDay();
			}
		}
	}

	public void updateHeadImg(Bitmap map)
	{
		for(Activity ac : acs)
		{
			if(ac instanceof DispachActivity)
			{
				DispachActivity d = (DispachActivity) ac;
				d.updateHead(map);
				// Only the first DispachActivity found gets the new head image.
				break;
			}
		}
	}

	public HashMap<String, DownFileUtil> getDownFilePool()
	{
		// Returns the live map, so callers' changes affect the pool that stopDownSong clears.
		return downFilePool;
	}

	public void addActivity(Activity ac)
	{
		acs.add(ac);
	}

	public void removeActivity(Activity ac)
	{
		acs.remove(ac);
	}

	public void clearAllActivity()
	{
		// isFinish is set before finish is called; acs is not changed here, and entries leave it
		// only through removeActivity.
		for(Activity ac : acs)
		{
			if(ac instanceof DispachActivity)
			{
				((DispachActivity) ac).isFinish = true;
			}
			ac.finish();
		}
	}

	/**
	 * Called back after each successful head-image download started by downHeadImg.
	 */
	public interface OnHeadLoadListener
	{
		public void onLoadComplete();
	}
}
