/*
 * Shows one song's score pages in a swipeable pager and drives playback, downloading and
 * singing-along recording for that song. Playback runs in MusicService: the screen sends commands
 * as startService intents tagged with an OPRATORSTATE value, and MsgReceiver applies the state,
 * progress and current-song broadcasts that come back. initMusic is the hub. It runs from onCreate
 * for a fresh song or from a broadcast for the song already playing, and it sets the file paths,
 * rebuilds the pages, sets the download button state and builds the shared downListener. Song
 * downloads are shared with the application's download pool, keyed by song KeyId. Recordings go to
 * a per-song temp file and are renamed, encoded and stored in DBRecode when saved.
 */
package com.pj.song.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pj.song.R;
import com.pj.song.adapter.PlayDetailPagerAdapter;
import com.pj.song.db.DBDownSong;
import com.pj.song.db.DBRecode;
import com.pj.song.db.DBSong;
import com.pj.song.http.HttpDevidUtils;
import com.pj.song.http.PDownUtils;
import com.pj.song.pojo.LoginUser;
import com.pj.song.pojo.Song;
import com.pj.song.pojo.SongItem;
import com.pj.song.service.MusicService;
import com.pj.song.utils.CommonUtils;
import com.pj.song.utils.DownFileUtil;
import com.pj.song.utils.FileEncode;
import com.pj.song.utils.ImageBitmapLoader;
import com.pj.song.utils.MD5Util;
import com.pj.song.utils.MediaRecorderUtils;
import com.pj.song.utils.MusicPlayerUtils;
import com.pj.song.view.CProgressBar;
import com.pj.song.view.HackyViewPager;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Implements View.OnClickListener so findViews can register the activity itself on every button,
 * and onClick dispatches by view id.
 */
public class PlayDetailActivity extends BaseActivity implements View.OnClickListener
		 {

	/**
	 * @description 操作状态
	 */
	public final static int OPRATORSTATE_PLAY = 1;
	/**
	 * These values travel in the OPRATORSTATE extra of intents started on MusicService. onCreate
	 * sends GET_PLAY_STATE to ask the service which song is current, and recode sends
	 * GET_PLAY_STARTRECODE to start playback for a recording.
	 */
	public final static int OPRATORSTATE_GET_PLAY_STATE = 2;
	public final static int OPRATORSTATE_PLAY_PREVIOUS = 3;
	public final static int OPRATORSTATE_PLAY_NEXT = 4;
	public final static int OPRATORSTATE_PLAY_PAUSE = 5;
	public final static int OPRATORSTATE_PLAY_STOP = 6;
	public final static int OPRATORSTATE_GET_PLAY_STARTRECODE = 7;

	/**
	 * @description 进入界面的来源
	 */
	public final static int FROM_MUSIC = 0x01;
	/**
	 * When from equals this, initMusic hides both the download and the record button, and
	 * sendSongInfo passes canLoop as false.
	 */
	static public final int FROM_RECODE = 0x12c;// 300
	public final static int FROM_LOC_MUSIC = 0x02;
	/**
	 * Read by onCreate only when the intent has playnew set, so from keeps its old value
	 * otherwise.
	 */
	public static String INTENT_KEY_FROM = "from";
	public final static String OPRATORSTATE = "opratorState";

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	MsgReceiver msgReceiver;
	/**
	 * initMusic sets downPath only for songs without a localPath, and startDownFile downloads only
	 * while it is non-null.
	 */
	private String downPath, downOutFileName;
	/** 录制的临时文件路径 **/
	private String recodeFilePath;
	/** 下载文件的保存路径 **/
	private String downOutPutPath;
	/**
	 * Either created by startDownFile or taken from the application's download pool when a
	 * download for the same KeyId is already running; downListener's fileSize callback puts it
	 * into that pool.
	 */
	DownFileUtil downUtlis;
	SongItem songItem;
	List<SongItem> songItems;
	TextView txt_progress;
	/**
	 * Static, so the value is shared by every instance of this screen; it is replaced only on a
	 * playnew start.
	 */
	public static int from;
	/**
	 * vPager holds the small pages and bPager holds the enlarged pages inside lay_showpu.
	 */
	HackyViewPager vPager;
	HackyViewPager bPager;
	/**
	 * clearEncodeCacheFile deletes files whose names end with this suffix.
	 */
	public final static String ENCODE_EX = "_encodetemp";
	Button txt_term;// 录音按 钮
	Button txt_down;// 下载按 钮
	View btn_down, btn_term;
	TextView txt_songname, txt_discrib;
	/** 放大模式控件 */
	ScrollView showPuDetail;
	View lay_showpu;
	TextView txt_menutotaltime, txt_currecttime;
	/**
	 * Each entry is one page layout. Its tag is a Boolean that is true while that page's score
	 * image is downloading, and its first child carries the page's Holder.
	 */
	List<ViewGroup> views;
	List<ViewGroup> bViews;
	/**
	 * Formats score download percentages with two decimals, for example 2048 of 8192 bytes gives
	 * 25.0, shown as 25.00.
	 */
	DecimalFormat df = new DecimalFormat("#0.00");
	PlayDetailPagerAdapter vAdapter, bAdapter;
	private ProgressDialog pd;
	CProgressBar pb;
	ImageView btn_start;
	View lay_opern;
	View lay_downing;
	/**
	 * Sized by loadOpration to one flag per score page of the current song.
	 */
	boolean[] pageLoadState;
	/**
	 * Set once the enlarged pager has been built; fangda then reuses bAdapter instead of
	 * rebuilding.
	 */
	boolean fangdaHasLoaded;
	boolean playnew;
	Bundle savedInstanceState;
	/**
	 * Set by startDownFile and cleared on any downListener result; while it is true the record
	 * button refuses to start.
	 */
	private boolean isSongDowning;

	/**
	 * Per-page state that links a page's views, index and local image path. Listeners that receive
	 * only a view or a DownFileUtil tag use it to find their page.
	 */
	public class Holder {
		public int page;
		public PhotoView img_content;
		public List<ViewGroup> vgps;
		public TextView txtDown;
		public View layLoad;
		public String downPath;
		public View layOpern;
		/**
		 * Set to true by recyleSPU and recyleBPU and back to false by initPagerImage.
		 */
		public boolean thisPageHashBeReclye;
		/**
		 * Marks a holder whose image load is running, so loadImage(null) picks only idle holders
		 * from the pool.
		 */
		public boolean hasNowLoading;
		public Object obj;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Kept in a field because initMusic, which may run later from a broadcast, restores the
		// pagers' lock state from it.
		this.savedInstanceState = savedInstanceState;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_play_detail);
		// Must run before initMusic, which uses btn_down, txt_down, btn_term and the text views
		// found here.
		findViews();

		// The receiver is registered before any startService below, so the service's reply
		// broadcast has somewhere to go.
		msgReceiver = new MsgReceiver();

		// 停止后台的播放
		((PApplication) getApplication()).stopRecodeSong();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MusicService.SERVICE_PLAY_DATA);// 只有持有相同的action的接受者才能接收此广播
		registerReceiver(msgReceiver, intentFilter);

		// 数据是否需要在self里构建
		playnew = getIntent().getBooleanExtra("playnew", false);
		// A fresh start stops the service so the old playback ends, then builds the screen from
		// the song in the data extra.
		if (playnew) {
			from = getIntent().getIntExtra(INTENT_KEY_FROM, -1);
			stopService(new Intent(this, MusicService.class));
			// Reset here and set by playLastOrNext.
			hasSendedDataToService = false;
			initMusic((SongItem) getIntent().getSerializableExtra("data"));

			// Runs after initMusic, so it overrides the visibility that initMusic gave btn_down
			// based on from.
			if (CommonUtils.isNull(songItem.song.DownloadUrl)) {
				findViewById(R.id.lay_oprator).setVisibility(View.GONE);
				btn_down.setVisibility(View.GONE);
			}
		} else {
			// Otherwise the service is asked for its state, and its RETURN_STATE_SENDSONGITEM
			// reply reaches MsgReceiver, which calls initMusic.
			Intent intent = new Intent(PlayDetailActivity.this, MusicService.class);
			intent.putExtra(OPRATORSTATE, OPRATORSTATE_GET_PLAY_STATE);
			startService(intent);
		}
	}

	/**
	 * @description 刷新本地音乐数据
	 */
	private void refreshLocalMusicData() {
		((PApplication) getApplication()).refreshLocalMusicData();
	}

	/**
	 * @description 获取歌曲下载文件的保存路径
	 */
	public static String getDownFilePath(Context cxt, Song song) {
		// Same naming as initMusic uses for songs without a localPath: the MD5 of DownloadUrl as
		// the file name under the download directory. A localPath is not considered here.
		String downOutFileName = MD5Util.getMD5(song.DownloadUrl);
		String downOutPutPath = PDownUtils.getDownPath(cxt) + "/" + downOutFileName;
		return downOutPutPath;
	}

	/**
	 * @description 初始化当前歌 曲信息 ，这个时候可能是 在线歌曲和本地歌曲的状态 ， 从而来决定点击对应的动作 *
	 */
	public void initMusic(SongItem item) {
		// Can run many times, once per current-song broadcast, so every button state below is
		// reset on each call.
		songItem = item;

		// A localPath made only of whitespace counts as absent, and the download-directory path is
		// used instead.
		if (songItem.song.localPath != null && songItem.song.localPath.trim().length() > 0) {
			downOutPutPath = songItem.song.localPath;
		} else {
			downPath = PDownUtils.getDownPath(this);
			downOutFileName = MD5Util.getMD5(songItem.song.DownloadUrl);
			downOutPutPath = downPath + "/" + downOutFileName;
		}

		// A song always maps to the same temp recording path; saveRecodeWaring renames the file
		// away after a save, which frees this path for the next take.
		recodeFilePath = PDownUtils.getRecodePath(this) + "rec_" + MD5Util.getMD5(songItem.song.DownloadUrl) + "_temp"; // 保存录制的文件路径

		txt_progress = (TextView) findViewById(R.id.txt_progress);
		vPager = (HackyViewPager) findViewById(R.id.vPager);
		bPager = (HackyViewPager) findViewById(R.id.img_show_viewpager);

		// Applied on every initMusic call, to both pagers, from the bundle kept in onCreate.
		if (savedInstanceState != null) {
			boolean isLocked = savedInstanceState.getBoolean(ISLOCKED_ARG, false);
			vPager.setLocked(isLocked);
			bPager.setLocked(isLocked);
		}

		// Rebuilds the small pager's pages for this song's score list.
		loadOpration();
		// 本地录音文件时，下载按钮和录音按钮都不显示
		if (songItem.song.isRecodeFile) {
			btn_down.setVisibility(View.GONE);
			btn_term.setVisibility(View.GONE);
		}

		// 如果已经下载就显示百分之百
		boolean isExsit = false;
		// The file counts as downloaded only when the user is logged in and the song is not itself
		// a recording; otherwise any saved song record is deleted.
		File file = new File(downOutPutPath);
		txt_down.setText("");
		btn_down.setClickable(true);
		btn_down.setEnabled(true);
		if (file.exists() && LoginUser.isLogined(this) && !songItem.song.isRecodeFile) {
			// 如果文件为0，则删除记录
			if (file.length() == 0) {
				DBSong.deleteSong(this, songItem.song.KeyId);
				file.delete(); // the downloader would take the empty file for a finished one
			} else {
				// 如果文件存在
				isExsit = true;
				// 保存播放的歌曲
				DBSong.saveSong(this, songItem, downOutPutPath, LoginUser.getLoginUser(this).getMemberId());
				txt_down.setText("");
				btn_down.setClickable(false);
				btn_down.setEnabled(false);
			}
		} else {
			// 如果文件不存在但是有记录则删除该记录
			DBSong.deleteSong(this, songItem.song.KeyId);
		}

		// The callbacks read the songItem and downOutPutPath fields when they fire, not copies
		// taken here.
		downListener = new DownFileUtil.OnDownListener() {

			@Override
			public void result(DownFileUtil downFileUtil, int result) {
				// Cleared on any result, so the record button works again after a failure as well
				// as a success.
				isSongDowning = false;
				if (result == DownFileUtil.FAILT)// 下载失败
				{
					txt_down.setText("");
					btn_down.setClickable(true);
				} else if (result == DownFileUtil.SUCCESS) {
					// Out of the pool before the download list's listener hears the same result, so
					// the song is saved and scrambled here only
					((PApplication) getApplication()).getDownFilePool().remove(songItem.song.KeyId);
					// 保存播放的歌曲
					DBSong.saveSong(PlayDetailActivity.this, songItem, downOutPutPath,
							LoginUser.getLoginUser(PlayDetailActivity.this).getMemberId());
					Toast.makeText(PlayDetailActivity.this, "", Toast.LENGTH_SHORT)
							.show();
					txt_down.setText("");
					// Created on the UI thread, so handleMessage runs there after the worker
					// thread below has encoded the file. It also removes the pending-download
					// record.
					final Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							txt_down.setText("");
							DBDownSong.deleteSongBySongId(PlayDetailActivity.this, songItem.song.KeyId, LoginUser
									.getLoginUser(PlayDetailActivity.this).getMemberId());
							btn_down.setClickable(false);
							refreshLocalMusicData();
						}
					};
					// Encoding runs off the UI thread; the handler message only signals that it
					// has finished.
					new Thread(new Runnable() {

						@Override
						public void run() {
							FileEncode.encode(downOutPutPath);
							handler.sendEmptyMessage(1);
						}
					}).start();
				}
			}

			@Override
			public void progress(DownFileUtil downFileUtil, int total, int nowLength) {
				// Integer percent: 3000 of 8000 bytes gives 300000 / 8000 = 37.
				txt_down.setText("" + (nowLength * 100 / total) + "%");
			}

			@Override
			public void fileSize(int fileSize) {
				// Once the size is known, the download is recorded in DBDownSong and registered in
				// the application pool, so a later initMusic for the same KeyId can reattach to
				// it.
				DBDownSong.saveDownSong(PlayDetailActivity.this, songItem, fileSize, downOutPutPath,
						LoginUser.getLoginUser(PlayDetailActivity.this).getMemberId());
				((PApplication) getApplication()).getDownFilePool().put(songItem.song.KeyId, downUtlis);
				refreshLocalMusicData();
			}

		};

		// Reattaches to a running download for this song and swaps its listener for this screen's,
		// so progress shows here.
		if (!isExsit && ((PApplication) getApplication()).getDownFilePool().containsKey(songItem.song.KeyId)) {
			downUtlis = ((PApplication) getApplication()).getDownFilePool().get(songItem.song.KeyId);
			downUtlis.setOnDownListener(downListener);
			txt_down.setText("");
			btn_down.setClickable(false);
		}

		// 歌名和描述信息
		txt_songname.setText(songItem.song.ChineseSongName);
		txt_discrib.setText(songItem.song.TeachingMaterialName);

		// Runs after the isRecodeFile check above, so these branches decide the final visibility
		// of both buttons.
		if (from == FROM_LOC_MUSIC) {
			btn_term.setVisibility(View.VISIBLE);
			btn_down.setVisibility(View.GONE);
		} else if (from == FROM_RECODE) {
			btn_down.setVisibility(View.GONE);
			btn_term.setVisibility(View.GONE);
		} else {
			btn_down.setVisibility(View.VISIBLE);
			btn_term.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps MusicPlayerUtils states to the play button icon, the progress bar, the time labels and
	 * the wait dialog.
	 */
	private void changePlayState(int state) {
		// NO_V 表示没有状态
		if (state == MusicService.NO_V) {
			return;
		}
		switch (state) {
		case MusicPlayerUtils.STATE_START:
		case MusicPlayerUtils.STATE_PREPARED:
			// 开始播放或开始录制
			if (pd != null) {
				pd.dismiss();
			}
			btn_start.setImageResource(R.drawable.icon_pause);
			break;
		case MusicPlayerUtils.STATE_PAUSE:// 暂停播放
			btn_start.setImageResource(R.drawable.btn_play);
			break;
		case MusicPlayerUtils.STATE_STOP:
		case MusicPlayerUtils.STATE_RESET:
		case MusicPlayerUtils.STATE_RELEASE:
			// 重置播放按钮和进度
			btn_start.setImageResource(R.drawable.btn_play);
			txt_currecttime.setText("00:00");
			pb.setProgress(0);

			break;
		case MusicPlayerUtils.STATE_COMPLETE:
			// 播放结束，若正在录制则停止录制并提示保存
			if (isRecode) {
				stopRecode();
				txt_term.setText("");
				saveRecodeWaring(true);
			}
			// Fills the bar on completion.
			pb.setProgress(pb.getMax());
			btn_start.setImageResource(R.drawable.btn_play);

			break;
		case MusicPlayerUtils.STATE_ERROR:
			if (isRecode) {
				stopRecode();
				txt_term.setText("");
			}
			txt_currecttime.setText("00:00");
			txt_menutotaltime.setText("");
			break;
		// The non-cancelable wait dialog is created once and reused; a later START or PREPARED
		// state dismisses it.
		case MusicPlayerUtils.STATE_PLAYER_START:
			// 显示准备播放的等待框
			if (pd == null) {
				pd = new ProgressDialog(this);
				pd.setMessage("");
				pd.setCancelable(false);
			}
			pd.show();
			break;
		default:
			break;
		}
	}

	/**
	 * Bundle key for the pager lock state written by onSaveInstanceState and read by initMusic.
	 */
	private final static String ISLOCKED_ARG = "isLocked";

	/**
	 * The field's declared type is HackyViewPager, so the instanceof test is true whenever vPager
	 * is non-null.
	 */
	private boolean isViewPagerActive() {
		return (vPager != null && vPager instanceof HackyViewPager);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (isViewPagerActive()) {
			outState.putBoolean(ISLOCKED_ARG, vPager.isLocked());
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Loads the score list into songItem.operns and builds the small pager (type 0).
	 */
	private void loadOpration() {
		songItem.operns = songItem.getOperns();
		pageLoadState = new boolean[songItem.operns.size()];
		initOpration(0);
	}

	/**
	 * Type 0 selects views and any other type selects bViews, creating the list when it is null.
	 */
	private List<ViewGroup> getViewsListByType(int type) {
		List<ViewGroup> views = null;
		if (type == 0) {
			if (this.views == null) {
				this.views = new ArrayList<ViewGroup>();
			}
			views = this.views;
		} else {
			if (bViews == null) {
				bViews = new ArrayList<ViewGroup>();
			}
			views = bViews;
		}
		return views;
	}

	/**
	 * @description 初始化演唱功能
	 *
	 * @param type
	 *            放大和显示的标识
	 */
	private void initOpration(int type) {

		if (type == 1) {
			fangdaHasLoaded = true;
		}

		// A new list for every song: pages of the song before that are still loading keep their own list
		if (type == 0) this.views = null; else bViews = null;
		List<ViewGroup> views = getViewsListByType(type);

		for (int i = 0; i < songItem.operns.size(); i++) {
			// 初始化View
			RelativeLayout v = (RelativeLayout) View.inflate(PlayDetailActivity.this,
					R.layout.songdetail_pager_item, null);
			// False means no score download is running for this page; initPagerImage checks and
			// flips this flag.
			v.setTag(false);

			Holder holder = new Holder();
			holder.page = i;
			holder.img_content = (PhotoView) v.findViewById(R.id.img_content);
			holder.vgps = views;
			holder.txtDown = (TextView) v.findViewById(R.id.txt_progress);
			holder.layLoad = v.findViewById(R.id.lay_downing);
			// layOpern is the photo view itself, so showing or hiding the score toggles the image.
			holder.layOpern = holder.img_content;

			v.getChildAt(0).setTag(holder);

			// 初始化下载界面
			holder.layLoad.setTag(holder);
			// A tap on the loading layer starts loading the page's image through initPagerImage.
			holder.layLoad.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Holder holder = (Holder) v.getTag();
					initPagerImage(holder.vgps, holder.page);
				}
			});

			views.add(v);
		}

		// A new adapter replaces the pager's content on each call.
		if (type == 0) {
			vAdapter = new PlayDetailPagerAdapter(PlayDetailActivity.this, views);

			vPager.setAdapter(vAdapter);
		} else {
			bAdapter = new PlayDetailPagerAdapter(PlayDetailActivity.this, views);

			bPager.setAdapter(bAdapter);
		}
	}

	/**
	 * Enlarged mode fits the whole score inside the view, while small mode crops it to fill.
	 */
	private void loadOpernImage(final Holder holder) {
		if (lay_showpu.getVisibility() == View.VISIBLE) {
			// 大屏幕
			holder.img_content.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		} else {
			// 小屏幕
			holder.img_content.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		loadImage(holder);
	}

	/**
	 * Holders whose image is loading or waiting. loadImage starts a load at once only while the
	 * pool has at most 3 entries.
	 */
	private List<Holder> loadImgPool = new ArrayList<Holder>();

	/**
	 * With a holder, adds it to the pool and starts it unless the pool now exceeds 3. For example,
	 * the 4th holder added makes a size of 4 and waits. With null, starts the first holder that is
	 * not already loading, which is how each finished load pulls in the next waiting one.
	 */
	private void loadImage(Holder holder) {
		if (holder != null) {
			loadImgPool.add(holder);
			if (loadImgPool.size() > 3) {
				return;
			}
		}

		final ImageBitmapLoader imageLoader = new ImageBitmapLoader();
		if (holder == null) {
			for (Holder h : loadImgPool) {
				if (!h.hasNowLoading) {
					holder = h;
					break;
				}
			}
		}
		if (holder != null) {
			holder.hasNowLoading = true;
			imageLoader.setTag(holder);
			// 注意，加载图片的时候需要处理图片的路径
			String path = holder.downPath;
			imageLoader.loadBitmap(this, holder, path, new ImageBitmapLoader.OnLoadComplete() {

				@Override
				public void loadComplete(ImageBitmapLoader il, Bitmap b) {
					// Success and failure both remove the holder and pull the next one from the
					// pool; only success swaps the loading layer for the image.
					if (b != null) {
						Holder holder = (Holder) il.getTag();
						holder.hasNowLoading = false;
						loadImgPool.remove(holder);

						holder.layLoad.setVisibility(View.GONE);
						holder.layOpern.setVisibility(View.VISIBLE);

						loadImage(null);
					} else {
						loadImgPool.remove(il.getTag());
						loadImage(null);
					}
				}
			});
		}
	}

	/**
	 * Deletes files ending in ENCODE_EX from three directories: the opern subfolder of the
	 * download directory, the download directory itself, and the recording directory. Subfolders
	 * are not searched, and a missing directory is skipped.
	 */
	public static void clearEncodeCacheFile(Context context) {
		String filePath = PDownUtils.getDownPath(context) + "opern/";
		File file = new File(filePath);

		if (file.exists()) {
			File[] fs = file.listFiles();
			for (File f : fs) {
				if (f.getName().endsWith(ENCODE_EX)) {
					f.delete();
				}
			}
		}

		filePath = PDownUtils.getDownPath(context);
		file = new File(filePath);

		if (file.exists()) {
			File[] fs = file.listFiles();
			for (File f : fs) {
				if (f.getName().endsWith(ENCODE_EX)) {
					f.delete();
				}
			}
		}

		filePath = PDownUtils.getRecodePath(context);
		file = new File(filePath);

		if (file.exists()) {
			File[] fs = file.listFiles();
			for (File f : fs) {
				if (f.getName().endsWith(ENCODE_EX)) {
					f.delete();
				}
			}
		}
	}

	/**
	 * @description 下载图片
	 *
	 * @param views
	 *            页面View
	 * @param page
	 *            当前页
	 */
	public void initPagerImage(final List<ViewGroup> views, final int page) {
		if (views == null || views.size() <= page || (boolean) views.get(page).getTag())
			return;

		final String downBasePath = PDownUtils.getDownPath(this);
		if (downBasePath != null) {
			Holder holder = (Holder) views.get(page).getChildAt(0).getTag();
			holder.thisPageHashBeReclye = false;

			// Tapping the score toggles between the small and the enlarged layer.
			holder.img_content.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

				@Override
				public void onPhotoTap(View view, float x, float y) {
					if (lay_showpu.getVisibility() == View.VISIBLE) {
						suoxiao();
					} else {
						fangda();
					}
				}
			});

			// The cached image name is the MD5 of the score's DownloadUrl with a _temp suffix,
			// inside the opern subfolder.
			String downPath = downBasePath + "opern/" + MD5Util.getMD5(songItem.operns.get(page).DownloadUrl) + "_temp";

			File opernFile = new File(downPath);// 下载的演唱文件保存在字符串指定的目录
			holder.downPath = downPath;
			if (opernFile.exists()) {
				loadOpernImage(holder);
			} else {
				// 下载和加载布局切换

				String downUrl = songItem.operns.get(page).DownloadUrl;
				// A URL that is blank, or that is the text null in any case after trimming, leaves
				// the page on an unclickable loading layer with no download.
				if (downUrl == null || downUrl.trim().length() == 0 || downUrl.trim().toLowerCase().equals("null")) {
					holder.layLoad.setVisibility(View.VISIBLE);
					holder.layOpern.setVisibility(View.GONE);
					holder.txtDown.setText("");
					holder.layLoad.setClickable(false);
					return;
				}

				// Marks the page busy, so repeated calls return early until the result callback
				// resets the tag.
				views.get(page).setTag(true);
				holder.layLoad.setClickable(false);
				holder.layLoad.setVisibility(View.VISIBLE);
				holder.vgps = views;
				holder.layOpern.setVisibility(View.GONE);
				DownFileUtil dfu = new DownFileUtil(this);
				dfu.setTag(holder);
				// 下载开始
				dfu.downFile(PDownUtils.getDownUrl(songItem.operns.get(page).DownloadUrl), downPath);
				dfu.setOnDownListener(new DownFileUtil.OnDownListener() {

					@Override
					public void result(DownFileUtil downFileUtil, int result) {
						Holder holder = (Holder) downFileUtil.getTag();
						// The loading layer becomes clickable again on any result, so a failed
						// page can be retried by tapping it.
						holder.layLoad.setClickable(true);
						if (result == DownFileUtil.FAILT)// 加载失败
						{
							holder.layLoad.setVisibility(View.VISIBLE);
							holder.layOpern.setVisibility(View.GONE);
							holder.txtDown.setText("");
							holder.vgps.get(holder.page).setTag(false);
						} else if (result == DownFileUtil.SUCCESS) {
							long start = System.currentTimeMillis();
							FileEncode.encode(holder.downPath);
							loadOpernImage(holder);
							holder.vgps.get(holder.page).setTag(false);
						}
					}

					@Override
					public void progress(DownFileUtil downFileUtil, int total, int nowLength) {
						Holder holder = (Holder) downFileUtil.getTag();
						holder.txtDown.setText("" + df.format((nowLength * 100.0) / total) + "%");
					}

					@Override
					public void fileSize(int fileSize) {
					}
				});
			}
		}
	}

	/**
	 * Looks up the controls and registers this activity as the click listener for each button.
	 */
	public void findViews() {
		txt_down = (Button) findViewById(R.id.txt_down);

		findViewById(R.id.btn_previous).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
		btn_term = findViewById(R.id.btn_record);
		btn_term.setOnClickListener(this);
		findViewById(R.id.btn_fangda).setOnClickListener(this);
		btn_down = findViewById(R.id.btn_down);
		btn_down.setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		pb = (CProgressBar) findViewById(R.id.showprogress);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) pb.getLayoutParams();
		// Pulls the progress bar up by the offset the bar reports.
		lp.topMargin = -pb.getBarTopOffset();
		txt_term = (Button) findViewById(R.id.txt_record);

		lay_showpu = findViewById(R.id.lay_showpu);

		txt_songname = (TextView) findViewById(R.id.txt_songname);
		txt_discrib = (TextView) findViewById(R.id.txt_discrib);
		txt_menutotaltime = (TextView) findViewById(R.id.txt_menutotaltime);
		txt_currecttime = (TextView) findViewById(R.id.txt_currecttime);
		btn_start = (ImageView) findViewById(R.id.btn_start);
		btn_start.setOnClickListener(this);

		// Dragging the bar sends the chosen position to the service in the seekProgress extra.
		pb.setOnProgressChangeListener(new CProgressBar.OnProgressChangeListener() {

			@Override
			public void progress(int progress) {
				Intent intent = new Intent(PlayDetailActivity.this, MusicService.class);
				intent.putExtra("seekProgress", progress);
				startService(intent);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isRecode) {
			stopRecode();
			stopPlay();
		}
		recyleBPU();
		recyleSPU();
		if (luyin != null) {
			luyin.stopDownLoad();
		}

		unregisterReceiver(msgReceiver);
	}

	/**
	 * Leaves enlarged mode, frees the enlarged pages' bitmaps and moves the small pager to the
	 * page that was being viewed.
	 */
	private void suoxiao() {
		lay_showpu.setVisibility(View.GONE);
		recyleBPU();
		vPager.setCurrentItem(bPager.getCurrentItem(), false);
		vAdapter.notifyDataSetChanged();
	}

	@Override
	public void finish() {
		if (lay_showpu != null && lay_showpu.getVisibility() == View.VISIBLE) {
			suoxiao();
		} else
			super.finish();
	}

	/**
	 * Recycles each small page's bitmap, clears the image and marks the holder as recycled.
	 */
	private void recyleSPU() {
		if (views != null)
			for (ViewGroup group : views) {
				PhotoView i = (PhotoView) group.findViewById(R.id.img_content);
				((Holder) i.getTag()).thisPageHashBeReclye = true;
				if (i != null && i.getDrawable() != null && ((BitmapDrawable) i.getDrawable()).getBitmap() != null) {
					((BitmapDrawable) i.getDrawable()).getBitmap().recycle();
					i.setImageBitmap(null);
				}
			}
	}

	/**
	 * Same as recyleSPU, for the enlarged pages.
	 */
	private void recyleBPU() {
		if (bViews != null)
			for (ViewGroup group : bViews) {
				PhotoView i = (PhotoView) group.findViewById(R.id.img_content);
				((Holder) i.getTag()).thisPageHashBeReclye = true;
				if (i != null && i.getDrawable() != null && ((BitmapDrawable) i.getDrawable()).getBitmap() != null) {
					((BitmapDrawable) i.getDrawable()).getBitmap().recycle();
					i.setImageBitmap(null);
				}
			}
	}

	/**
	 * Converts milliseconds to whole seconds, then passes minutes and the remaining seconds to
	 * String.format; for example 125000 ms gives 125 s, which is 2 and 5.
	 */
	public static String millToMin(int times) {
		int second = times / 1000;
		return String.format("", second / 60, second % 60);
	}

	/**
	 * Handles the service's three reply kinds: play state, progress, and current song. A
	 * current-song reply without a song closes the screen.
	 */
	public class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int sendState = intent.getIntExtra(MusicService.RETURN_STATE, -1);
			if (sendState == MusicService.RETURN_STATE_SENDPLAYSTATE) {
				// 播放状态改变，同时更改播放按钮的背景
				changePlayState(intent.getIntExtra("play_state", 0));
			} else if (sendState == MusicService.RETURN_STATE_SENDPROGRESS) {
				// 播放进度
				int progres = intent.getIntExtra("progress", 0);
				// NO_V means the service has no progress to report, so the bar and labels are left
				// alone.
				if (progres != MusicService.NO_V) {
					int max = intent.getIntExtra("max", 0);
					pb.setMax(max);
					pb.setProgress(progres);
					txt_currecttime.setText(millToMin(progres));
					txt_menutotaltime.setText(millToMin(max));
				}

			} else if (sendState == MusicService.RETURN_STATE_SENDSONGITEM) {
				SongItem cSong = (SongItem) intent.getSerializableExtra("nowSong");
				boolean isCanCHangeSong = true;
				if (cSong != null && cSong.song != null) {
					// Rebuilds the whole screen for the service's current song, then applies its
					// state and progress.
					initMusic(cSong);
					int playState = intent.getIntExtra("play_state", 0);
					changePlayState(playState);

					int progres = intent.getIntExtra("progress", 0);
					if (progres != MusicService.NO_V) {
						int max = intent.getIntExtra("max", 0);
						pb.setMax(max);
						pb.setProgress(progres);
						txt_currecttime.setText(millToMin(progres));
						txt_menutotaltime.setText(millToMin(max));
					}
				} else {
					// 已经没有再前面或者后面的歌曲了，所以不处理。直接返回错误
					isCanCHangeSong = false;
				}

				if (!isCanCHangeSong) {
					Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT)
							.show();
					finish();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_fangda:
			fangda();
			break;
		case R.id.btn_previous: // 上一首，下一首
			if (isRecode) {
				Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			playLastOrNext(true);
			break;
		case R.id.btn_next:
			if (isRecode) {
				Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			playLastOrNext(false);
			break;
		case R.id.btn_start:
			if (isRecode) {
				Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT)
						.show();
				return;
			}

			if (songItem.song.DownloadUrl != null && songItem.song.DownloadUrl.trim().length() != 0
					&& !songItem.song.DownloadUrl.trim().equalsIgnoreCase("null"))
			{
				Intent intent = new Intent(PlayDetailActivity.this, MusicService.class);
				// canLoop is false only when the screen was opened from a recording.
				sendSongInfo(intent, from == FROM_RECODE ? false : true);
				intent.putExtra(OPRATORSTATE, OPRATORSTATE_PLAY);
				startService(intent);
			} else {
				Toast.makeText(PlayDetailActivity.this, "", Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.btn_record:

			if (isSongDowning) {
				Toast.makeText(PlayDetailActivity.this, "", Toast.LENGTH_SHORT).show();
				return;
			}

			if (songItem.song.DownloadUrl != null && songItem.song.DownloadUrl.trim().length() != 0
					&& !songItem.song.DownloadUrl.trim().equalsIgnoreCase("null")) {
				// 先判断用户登录
				if (DispachActivity.checkLoginStateAndToLogin(PlayDetailActivity.this)) {
					// 录制和暂停
					if (isRecode) { // 正在录制
						// 停止录制
						stopRecode();
						pausePlay(PlayDetailActivity.this);
						saveRecodeWaring(false);
					} else { // 停止录制
						if (isRecode) {
							Toast.makeText(PlayDetailActivity.this, "", Toast.LENGTH_SHORT)
									.show();
							stopRecode();
							return;
						}

						// If the song file is present, recording starts at once; otherwise the
						// file is downloaded to the same path with resume support, and recording
						// starts when the download succeeds.
						File filerecode = new File(downOutPutPath);
						if (filerecode.exists()) {
							// 开始录音界面
							recode();
							txt_term.setText("");
						} else {
							// 先下载文件
							luyin = new DownFileUtil(this);
							btn_term.setClickable(false);
							luyin.downFileByBreakPoint(PDownUtils.getDownUrl(songItem.song.DownloadUrl),
									downOutPutPath);
							luyin.setOnDownListener(new DownFileUtil.OnDownListener() {

								@Override
								public void result(DownFileUtil downFileUtil, int result) {
									btn_term.setClickable(true);
									if (result == DownFileUtil.FAILT)// 下载失败
									{
										txt_term.setText("");
									} else if (result == DownFileUtil.SUCCESS) {
										Toast.makeText(PlayDetailActivity.this, "", Toast.LENGTH_SHORT)
												.show();
										txt_down.setText("");
										btn_down.setClickable(false);
										btn_down.setEnabled(false);
										// On success the song also counts as downloaded, so the
										// download button is disabled and loses its listener.
										btn_down.setOnClickListener(null);
										DBSong.saveSong(PlayDetailActivity.this, songItem, downOutPutPath,
												LoginUser.getLoginUser(PlayDetailActivity.this).getMemberId());
										DBDownSong.deleteSongBySongId(PlayDetailActivity.this, songItem.song.KeyId,
												LoginUser.getLoginUser(PlayDetailActivity.this).getMemberId());
										// 开始录音界面
										recode();
										txt_term.setText("");
									}
								}

								@Override
								public void progress(DownFileUtil downFileUtil, int total, int nowLength) {
									txt_term.setText("" + (nowLength * 100 / total) + "%");
								}

								@Override
								public void fileSize(int fileSize) {
									// 保存中断的时候
									DBDownSong.saveDownSong(PlayDetailActivity.this, songItem, fileSize,
											downOutPutPath, LoginUser.getLoginUser(getApplicationContext())
													.getMemberId());
								}

							});
						}
					}
				}
			} else {
				Toast.makeText(PlayDetailActivity.this, "",
						Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.btn_down:
			// Login data is refreshed first, and the handler refuses the download when the
			// remaining day count is zero or less.
			LoginActivity.reGetLoginData(this, "", new Handler() {
				public void handleMessage(android.os.Message msg) {
					// 校验剩余天数
					int reday = LoginUser.getLoginUser(PlayDetailActivity.this).getRemainDay();
					if (reday <= 0) {
						Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT).show();
						return;
					}
					downFile(true);
				};
			});
			break;

		// Rebuilds the score pages for the current song.
		case R.id.lay_loading:
			loadOpration();
			break;
		default:
			break;
		}
	}

	/**
	 * Copies the current song, canLoop and file path into the service intent, and forwards the
	 * list entries datas0 through datasN-1 from this screen's intent. For example, a datasCount of
	 * 3 copies datas0, datas1 and datas2; a missing count gives 0, and nothing is forwarded.
	 */
	private void sendSongInfo(Intent intent, boolean isCanContinuePlay) {
		intent.putExtra("songItem", songItem);
		intent.putExtra("canLoop", isCanContinuePlay);
		intent.putExtra("downOutPutPath", downOutPutPath);
		int datasCount = getIntent().getIntExtra("datasCount", 0);
		for (int i = 0; i < datasCount; i++) {
			intent.putExtra("datas" + i, getIntent().getSerializableExtra("datas" + i));
		}
		intent.putExtra("datasCount", datasCount);
	}

	/**
	 * Frees the small pages' bitmaps and shows the enlarged layer. The enlarged pager is built on
	 * first use and only refreshed after that; both paths open it on vPager's current page.
	 */
	public void fangda() {
		recyleSPU();
		lay_showpu.setVisibility(View.VISIBLE);
		if (!fangdaHasLoaded) {
			// 加载大图片
			initOpration(1);
			bPager.setCurrentItem(vPager.getCurrentItem(), false);
		} else {
			bPager.setCurrentItem(vPager.getCurrentItem(), false);
			bAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * @description 播放上一首或者下一首 * @param isLast 是否播放上一首 *
	 */
	private void playLastOrNext(boolean isLast) {
		if (!isRecode) {
			int state = (isLast ? OPRATORSTATE_PLAY_PREVIOUS : OPRATORSTATE_PLAY_NEXT);
			Intent intent = new Intent(this, MusicService.class);
			intent.putExtra("songItem", songItem);
			hasSendedDataToService = true;
			intent.putExtra(OPRATORSTATE, state);
			sendSongInfo(intent, from == FROM_RECODE ? false : true);
			startService(intent);
		}
	}

	/**
	 * 暂停播放
	 */
	public static void pausePlay(Context context) {
		Intent intent = new Intent(context, MusicService.class);
		intent.putExtra(OPRATORSTATE, OPRATORSTATE_PLAY_PAUSE);
		context.startService(intent);
	}

	/**
	 * 停止播放
	 */
	public void stopPlay() {
		Intent intent = new Intent(this, MusicService.class);
		intent.putExtra(OPRATORSTATE, OPRATORSTATE_PLAY_STOP);
		startService(intent);
	}

	/**
	 * @description 保存录制提示 * @param btnStop
	 *              录制是否随播放完成而结束 *
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void saveRecodeWaring(boolean btnStop) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(PlayDetailActivity.this,
				AlertDialog.THEME_HOLO_DARK);
		builder.setCancelable(false);
		builder.setTitle("");
		builder.setMessage(btnStop ? "" : "");
		if (btnStop) {
			builder.setNegativeButton("", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					txt_term.setText("");
				}
			});

		} else {
			builder.setNegativeButton("", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					recode();
				}
			});
		}
		builder.setPositiveButton("", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				final ProgressDialog pd = new ProgressDialog(PlayDetailActivity.this);
				pd.setMessage("");
				pd.show();

				// Created on the UI thread, so the rename, the database insert and the UI updates
				// run there once the worker thread has measured the recording's length.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						DBRecode db = new DBRecode(PlayDetailActivity.this);

						pd.dismiss();

						File resFile = new File(recodeFilePath);
						// Renames the take to a name built from the current milliseconds in the
						// same folder, so the per-song temp path is free for the next take.
						String reNameFilePath = resFile.getParent() + "/" + "rec_" + System.currentTimeMillis()
								+ "_temp";
						resFile.renameTo(new File(reNameFilePath));

						FileEncode.encode(reNameFilePath);

						// msg.what 为录音时长
						db.addRecode(songItem, msg.what, downOutPutPath, reNameFilePath,
								LoginUser.getLoginUser(PlayDetailActivity.this).getMemberId());

						// 结束播放
						stopPlay();
						txt_term.setText("");
						isRecode = false;

						Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT)
								.show();
						refreshLocalMusicData();
					}
				};
				new Thread(new Runnable() {

					@Override
					public void run() {
						// The recording length is passed as the message's what value, which
						// handleMessage stores with the recording.
						handler.sendEmptyMessage(MusicPlayerUtils.getSongLength(PlayDetailActivity.this, recodeFilePath));
					}
				}).start();
			}
		});

		builder.create().show();
	}

	/** 是否在录制中 */
	boolean isRecode;
	/** 下载文件 的工具 */
	DownFileUtil luyin;
	/**
	 * Created anew by each recode call, writing to recodeFilePath.
	 */
	MediaRecorderUtils recorder;

	/**
	 * @description 开始录制
	 */
	private void recode() {
		isRecode = true;
		// 通知服务开始录制时的播放
		Intent intent = new Intent(this, MusicService.class);
		intent.putExtra(OPRATORSTATE, OPRATORSTATE_GET_PLAY_STARTRECODE);
		sendSongInfo(intent, false);
		startService(intent);

		txt_term.setText("");
		recorder = new MediaRecorderUtils(this, recodeFilePath);

		recorder.setOnOnRecodeErrorListener(new MediaRecorderUtils.OnRecodeErrorListener() {

			@Override
			public void onError() {
				// 停止播放
				stopPlay();
				recorder.destory();
				Toast.makeText(PlayDetailActivity.this, "", Toast.LENGTH_SHORT)
						.show();
			}
		});
		recorder.start();
	}

	// 停止录制
	public void stopRecode() {
		if (recorder != null) {
			recorder.stop();
		}
		isRecode = false;
	}

	// 停止录制和播放
	public void stopPlayAndRecode() {
		stopRecode();
		stopPlay();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void downFile(boolean isHasWarnInfo) {
		if (PDownUtils.getDownPath(PlayDetailActivity.this) != null) {
			// 加判断地址是否为空
			if (songItem.song.DownloadUrl != null && songItem.song.DownloadUrl.trim().length() != 0
					&& !songItem.song.DownloadUrl.trim().equalsIgnoreCase("null")) {
				// 先判断用户登录
				if (DispachActivity.checkLoginStateAndToLogin(PlayDetailActivity.this)) {
					if (isHasWarnInfo) {
						if (HttpDevidUtils.isMobileConnected(PlayDetailActivity.this)) {
							android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(PlayDetailActivity.this,
									AlertDialog.THEME_HOLO_DARK);

							builder.setTitle("\u5a34\u4f80\u567a\u93bb\u612e\u305a!");
							builder.setMessage("");
							builder.setPositiveButton("", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();

									startDownFile();
								}
							});

							builder.setNegativeButton("", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.show();
							return;
						}
					}
					startDownFile();
				}
			} else {
				Toast.makeText(PlayDetailActivity.this, "",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Only a take that is still recording is stopped, and its temp file is deleted, discarding the
	 * unfinished take.
	 */
	public void destoryRecode() {
		if (recorder != null) {
			if (recorder.isRecording()) {
				stopRecode();
				File file = new File(recodeFilePath);
				if (file.exists())
					file.delete();
			}
		}
	}

	/** 下载的演唱文件 */
	DownFileUtil.OnDownListener downListener;
	boolean hasSendedDataToService;

	/**
	 * Each call creates a new DownFileUtil and disables the download button; the button becomes
	 * clickable again only from downListener's failure branch.
	 */
	private void startDownFile() {
		downUtlis = new DownFileUtil(this);
		btn_down.setClickable(false);
		if (downPath != null) {
			// 可以下载
			isSongDowning = true;
			downUtlis.downFileByBreakPoint(PDownUtils.getDownUrl(songItem.song.DownloadUrl), downOutPutPath);
			downUtlis.setOnDownListener(downListener);
		}
	}

}
