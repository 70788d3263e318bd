/*
 * Background music player driven by start intents, which reports back by broadcasting on
 * SERVICE_PLAY_DATA. onStart applies an optional seek, then acts on an operation code. The play,
 * next, previous and restart operations first reload the current SongItem and the song list from
 * the intent extras. play resolves the audio source on a worker thread and passes the path to the
 * player through a Handler. Player callbacks keep playState, max and pgs current, so a state query
 * can be answered without the player.
 */
package com.pj.song.service;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.pj.song.activity.PlayDetailActivity;
import com.pj.song.http.PDownUtils;
import com.pj.song.pojo.SongItem;
import com.pj.song.utils.FileEncode;
import com.pj.song.utils.MD5Util;
import com.pj.song.utils.MusicPlayerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MusicService extends Service {
	public static final String SERVICE_PLAY_DATA = "com.musicplay.communication.RECEIVER";

	/**
	 * The one Intent used for every broadcast, so extras stay from earlier sends unless
	 * overwritten; for example, a state broadcast still carries the "max" set by the last progress
	 * broadcast.
	 */
	private Intent mIntent = new Intent(SERVICE_PLAY_DATA);
	public static final String RETURN_STATE = "play_return_state";
	public static final int RETURN_STATE_SENDSONGITEM = 100;
	public static final int RETURN_STATE_SENDPROGRESS = 101;
	public static final int RETURN_STATE_SENDPLAYSTATE = 102;
	/**
	 * Sentinel meaning an intent extra is absent, and in broadcasts that a field such as progress
	 * or play_state carries no value.
	 */
	public static final int NO_V = -12333211;
	
	/**
	 * Cached by the player callbacks (playState is also reset to 0 on play) and returned by the
	 * state query.
	 */
	private int playState;
	private int max;
	private int pgs;
	private boolean canLoop;
	
	SongItem songItem;
	private List<SongItem> songItems = new ArrayList<>();
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initPlayer();
	}
	
	/**
	 * A recording with an existing local file is decoded to localPath plus "_encodetemp".
	 * Otherwise, a download named by the MD5 of DownloadUrl is looked for in the download folder
	 * and decoded the same way if it exists. Failing both, the network URL is used. This runs off
	 * the main thread because decoding writes a file.
	 */
	private String getSontSource(SongItem si) {
		String path = null;
		if (si.song.isRecodeFile && si.song.localPath!=null && si.song.localPath.trim().length()>0 && new File(si.song.localPath).exists()) {// 为录音，且已有录音文件
			path = si.song.localPath+"_encodetemp";
			FileEncode.decode(si.song.localPath, path);
		} else {
			String sdcard = PDownUtils.getDownPath(this);
			String outFileName = MD5Util.getMD5(si.song.DownloadUrl);
			String outputPath = sdcard + "/" + outFileName;
			File outFile = new File(outputPath);
			if(outFile.exists()){// 本地文件存在
				path = outputPath+"_encodetemp";
				FileEncode.decode(outputPath, path);
			}else{
				path = PDownUtils.getDownUrl(si.song.DownloadUrl);// 使用网络地址
			}
		}
		
		return path;
	}
	
	/**
	 * songItem is always overwritten, but the list is replaced only when datasCount is above 0, so
	 * a count of 0 keeps the previous list. Null items are skipped.
	 */
	private void getSongInfo(Intent intent){
		songItem = (SongItem) intent.getSerializableExtra("songItem");
		canLoop = intent.getBooleanExtra("canLoop", false);
		int count = intent.getIntExtra("datasCount", 0);
		if(count>0){
			songItems.clear();
		}
		for(int i=0;i<count;i++){
			SongItem item = (SongItem) intent.getSerializableExtra("datas"+i);
			if(item!=null) songItems.add(item);// only the songs sent: a long list sends at most 51 of datasCount
		} 
	}
	
	ProgressDialog pd = null;

	/**
	 * The Handler belongs to the thread calling play, and mpu is read when the message arrives, so
	 * a player replaced in the meantime receives the path.
	 */
	public void play() {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				mpu.play(msg.obj+"");
			}
		};
		
		new Thread(new Runnable() {
			@Override
			public void run() 
			{
				Message msg = new Message();
				String path = getSontSource(songItem);
				msg.obj = path;
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if(intent==null)return;
		// A seek and an operation can arrive in the same intent; the seek is applied first.
		int progress = intent.getIntExtra("seekProgress", NO_V);
		if (progress!=NO_V && mpu!=null) {
			mpu.setProgress(progress);
		}
		int op = intent.getIntExtra(PlayDetailActivity.OPRATORSTATE, NO_V);
		if(op!=NO_V){
			switch (op) {
			case PlayDetailActivity.OPRATORSTATE_PLAY:
				playState = 0;
				getSongInfo(intent); 
				// 正在播放则暂停
				if (mpu.isPlaying()) {
					mpu.pause();
					break;
				}
				if(mpu.isCompletion() || mpu.isNotStart()) {// 播放完成，或者尚未开始
					play();
				}else {
					mpu.start();
				}
				
			break;
			case PlayDetailActivity.OPRATORSTATE_GET_PLAY_STATE:// 返回
				// Answers from cached values only, without touching the intent or the player.
				sendBackToPlay(songItem, max, playState, pgs);
			break;
			case PlayDetailActivity.OPRATORSTATE_PLAY_PREVIOUS:// 上一首
				getSongInfo(intent); 
				// Finds the current song by KeyId; if it is absent, the index stays 0.
				int nowSongIndex = 0;
				for(int i=0; i<songItems.size(); i++) {
					if(songItems.get(i).song!=null && songItems.get(i).song.KeyId.equals(songItem.song.KeyId)) {
						nowSongIndex = i;
						break;
					}
				}
				
				SongItem song = null;
				// No break, so this keeps the nearest earlier song whose DownloadUrl is non-blank
				// and not the text "null". For example, with the current song at index 3 and items
				// 0 and 2 playable, item 2 is chosen.
				for(int i=0; i<nowSongIndex; i++) {
					if(songItems.get(i).song!=null && songItems.get(i).song.DownloadUrl!=null && songItems.get(i).song.DownloadUrl.trim().length()>0 && !songItems.get(i).song.DownloadUrl.trim().equalsIgnoreCase("null")) {
						song = songItems.get(i);
					}
				}
				
				// No earlier playable song: a notice is shown and the current song keeps playing.
				if(song==null) {
					Toast.makeText(getApplicationContext(), "\u5a0c\u2103\u6e41\u6d93\u5a41\u7af4\u93c7\ufffd", Toast.LENGTH_SHORT).show();
					break;
				}
				songItem = song;
				
				// The old player is released and a fresh one built with callbacks before play, and
				// the broadcast reports a start at progress 0.
				mpu.release();
				initPlayer();
				play();
				sendBackToPlay(song, 0, MusicPlayerUtils.STATE_PLAYER_START, 0);
				break;
			case PlayDetailActivity.OPRATORSTATE_PLAY_NEXT:// 下一首
				getSongInfo(intent); 
				nowSongIndex = 0;
				for(int i=0; i<songItems.size(); i++) {
					if(songItems.get(i).song!=null && songItems.get(i).song.KeyId.equals(songItem.song.KeyId)) {
						nowSongIndex = i;
						break;
					}
				}
				
				song = null;
				// Unlike the previous search, this one takes the first playable song after the
				// current one.
				for(int i=nowSongIndex+1; i<songItems.size(); i++) {
					if(songItems.get(i).song!=null && songItems.get(i).song.DownloadUrl!=null && songItems.get(i).song.DownloadUrl.trim().length()>0 && !songItems.get(i).song.DownloadUrl.trim().equalsIgnoreCase("null")) {
						song = songItems.get(i);
						break;
					}
				}
				
				if(song==null) {
					Toast.makeText(getApplicationContext(), "\u5a0c\u2103\u6e41\u6d93\u5b29\u7af4\u93c7\ufffd", Toast.LENGTH_SHORT).show();
					break;
				}
				songItem = song;
				
				mpu.release();
				initPlayer();
				play();
				sendBackToPlay(song, 0, MusicPlayerUtils.STATE_PLAYER_START, 0);
				
				break;
			case PlayDetailActivity.OPRATORSTATE_PLAY_PAUSE:// 暂停
				// Pause and stop act only while playing, and they check for a null player.
				if(mpu!=null && mpu.isPlaying()) {
					mpu.pause();
				}
			break;
			case PlayDetailActivity.OPRATORSTATE_PLAY_STOP:// 停止
				if(mpu!=null && mpu.isPlaying()) {
					mpu.stop();
				}
			break;
			case PlayDetailActivity.OPRATORSTATE_GET_PLAY_STARTRECODE: // 从头播放
				getSongInfo(intent); 
				// 正在播放则回到开头
				if (mpu.isPlaying()) {
					mpu.setProgress(0);
					break;
				}
				if(mpu.isCompletion() || mpu.isNotStart()) {// 播放完成，或者尚未开始
					play();
				}else {
					// Paused partway through, so it rewinds and then resumes.
					mpu.setProgress(0);
					mpu.start();
				}
			break; 

			default:
				break;
			}
		}
	}
	
	/**
	 * Sends a full snapshot including the song, tagged RETURN_STATE_SENDSONGITEM so receivers can
	 * tell it apart from progress and state updates.
	 */
	private void sendBackToPlay(SongItem si,int max,int playState,int progress){
		mIntent.putExtra(RETURN_STATE, RETURN_STATE_SENDSONGITEM);
		mIntent.putExtra("max", max);
		mIntent.putExtra("play_state", playState);
		mIntent.putExtra("progress", progress);
		mIntent.putExtra("nowSong", si);
		sendBroadcast(mIntent);
	}

	/**
	 * The base implementation calls onStart, which is where every command is handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mpu != null) {
			mpu.destory();
		}
	}

	MusicPlayerUtils mpu;

	/**
	 * The play cases call mpu without null checks, so this must run before commands arrive;
	 * onCreate does that, and the next and previous cases call it again after release.
	 */
	private void initPlayer() {
		mpu = new MusicPlayerUtils();
		mpu.setOnPlayerStateChanged(new MusicPlayerUtils.OnPlayerStateChanged() { 
			@Override
			public void stateChanged(int state) {
				// Caches the state and broadcasts it with progress NO_V and an empty nowSong,
				// which mark that no progress or song is included.
				playState = state;
				mIntent.putExtra("play_state", state);
				mIntent.putExtra("progress", NO_V);
				mIntent.putExtra(RETURN_STATE, RETURN_STATE_SENDPLAYSTATE);
				mIntent.putExtra("nowSong", "");
				sendBroadcast(mIntent);
				
				canLoop = false; // 不提供循环功能
				
				if (canLoop && state==MusicPlayerUtils.STATE_COMPLETE) {
					int nowSongIndex = 0;
					for(int i=0; i<songItems.size(); i++) {
						if(songItems.get(i).song!=null && songItems.get(i).song.KeyId.equals(songItem.song.KeyId)) {
							nowSongIndex = i;
							break;
						}
					}
					
					SongItem song = null;
					for(int i=nowSongIndex+1; i<songItems.size(); i++) {
						if(songItems.get(i).song!=null && songItems.get(i).song.DownloadUrl!=null && songItems.get(i).song.DownloadUrl.trim().length()>0 && !songItems.get(i).song.DownloadUrl.trim().equalsIgnoreCase("null")) {
							song = songItems.get(i);
							break;
						}
					}
					
					if(song==null) {
						return;
					}
					songItem = song;
					
					play();
					sendBackToPlay(song, 0, MusicPlayerUtils.STATE_START, 0);
					
				}
			}
		});
 
		mpu.setOnPlayProgressListener(new MusicPlayerUtils.OnPlayProgressListener() {
			@Override
			public void progress(int progress) {
				// Updates max and pgs for later state queries and sends play_state NO_V, because
				// this broadcast carries only progress and duration.
				mIntent.putExtra("play_state", NO_V);
				max = mpu.getDuration();
				pgs = progress;
				mIntent.putExtra("progress", progress);
				mIntent.putExtra(RETURN_STATE, RETURN_STATE_SENDPROGRESS);
				mIntent.putExtra("nowSong", "");
				mIntent.putExtra("max", mpu.getDuration());
				sendBroadcast(mIntent);
			}
		});

	}

}
