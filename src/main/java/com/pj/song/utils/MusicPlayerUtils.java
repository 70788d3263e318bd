/*
 * Plays audio files by path through one MediaPlayer and reports progress and state codes to
 * listeners. play resets the player and prepares it asynchronously, and the prepared callback
 * calls start. start begins playback, launches a polling thread and reports STATE_START. The
 * polling thread posts to a Handler made on the constructing thread, which reads the position and
 * calls the progress listener. After stop, reset or release, start replays the remembered path
 * instead of resuming.
 */
package com.pj.song.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.File;

public class MusicPlayerUtils {
	MediaPlayer player;
	/**
	 * Holds only NOSTART, START, PAUSE, STOP, RESET, RELEASE or COMPLETE; ERROR, PREPARED and
	 * PLAYER_START are only ever sent to the listener.
	 */
	private int state = STATE_NOSTART;
	private String sdPath;
	OnPlayProgressListener opl;
	OnPlayerStateChanged oc;

	public static final int STATE_START = 0;
	public static final int STATE_PAUSE = 1;
	public static final int STATE_STOP = 2;
	public static final int STATE_RESET = 3;
	public static final int STATE_RELEASE = 4;
	public static final int STATE_COMPLETE = 5;
	public static final int STATE_ERROR = 6;
	public static final int STATE_PREPARED = 7;
	public static final int STATE_PLAYER_START = 8;
	public static final int STATE_NOSTART = -1;

	/**
	 * 获得音频总播放时长,毫秒
	 * @param songFilePath
	 * @return
	 */
	public static int getSongLength(Context context, String songFilePath) {
		// Builds a throwaway player, reads its duration in milliseconds and releases it. A null
		// path, a missing file or a failed create gives 0.
		if(songFilePath==null){
			return 0;
		}
		File mp3File = new File(songFilePath);
		if (!mp3File.exists()) {
			return 0;
		}
		MediaPlayer mp;
		try {
			mp = MediaPlayer.create(context, Uri.fromFile(mp3File));
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		if (mp == null) {
			return 0;
		}

		int duration = mp.getDuration();
		mp.release();
		return duration;
	}
	
	public interface OnPlayProgressListener {

		void progress(int duration);
	}

	public interface OnPlayerStateChanged {

		void stateChanged(int status);
	}

	final Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			try {
				// Exceptions are swallowed, such as when no progress listener is set or the player
				// rejects the call.
				opl.progress(player.getCurrentPosition());
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	public MusicPlayerUtils() {
		player = new MediaPlayer();
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning false makes MediaPlayer also call the completion listener, so an error
				// reports STATE_RESET and then STATE_COMPLETE.
				reset();

				return false;
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
					state = STATE_COMPLETE;
					if(oc!=null) oc.stateChanged(state);
			}
			
		});
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if(oc!=null) oc.stateChanged(MusicPlayerUtils.STATE_PREPARED);
				// play has already set STATE_START, so this call goes straight to player.start
				// rather than back into play.
				start();
			}
		});
	}

	private int progressPoll;

	public void playProgressListenerStart() {
		if (opl == null) {
			return;
		}

		// Each call takes a new generation number, and a thread whose number is stale exits.
		// Example: start gives 1, then pause and start again give 2, so the first thread stops at
		// its next check.
		final int poll = ++progressPoll;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Polls every 500 ms. The loop ends once state leaves STATE_START, for example on
				// pause, stop or completion, or once a later start has begun its own poll.
				while (state == STATE_START && poll == progressPoll) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}

	/**
	 * 获得当前帧所在的播放时长
	 * 
	 * @return
	 */
	public int getCurrentPosition() {
		return player.getCurrentPosition();
	}

	/**
	 * 设置进度条  播放到幾毫秒
	 * 
	 * @param progress
	 */
	public void setProgress(int progress) {
		try {
			player.seekTo(progress);
		} catch (Exception e) {
			e.printStackTrace();
			if (oc != null) {
				oc.stateChanged(MusicPlayerUtils.STATE_ERROR);
			}
		}
	}

	/**
	 * 总的帧数播放时长
	 * 
	 * @return
	 */
	public int getDuration() {
		int duration = 0;
		try {
			duration = player.getDuration();
		} catch (Exception e) {
			e.printStackTrace();
			if (oc != null) {
				oc.stateChanged(MusicPlayerUtils.STATE_ERROR);
			}
		}
		return duration;
	}

	public void setOnPlayerStateChanged(OnPlayerStateChanged oc) {
		this.oc = oc;
	}

	private void resetState() {
	}

	public void reset() {
		resetState();
		try {
			player.reset();
		} catch (Exception e) {
			e.printStackTrace();
			if (oc != null) {
				oc.stateChanged(MusicPlayerUtils.STATE_ERROR);
			}
		}
		state = STATE_RESET;
		 if(oc!=null) oc.stateChanged(state);
	}

	public boolean isNotStart() {
		return state == STATE_NOSTART;
	}

	public boolean isCompletion() {
		return state == STATE_COMPLETE;
	}

	public void release() {
		resetState();

		try {
			player.release();

		} catch (Exception e) {
			e.printStackTrace();
			if (oc != null) {
				oc.stateChanged(MusicPlayerUtils.STATE_ERROR);
			}
		}
		state = STATE_RELEASE;
		 if(oc!=null) oc.stateChanged(state);
	}

	public void start() {
		if (state == STATE_RELEASE || state == STATE_RESET
				|| state == STATE_STOP) {
			play(sdPath);
			return;
		}

		resetState();
		try {
			player.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			if (oc != null) {
				oc.stateChanged(MusicPlayerUtils.STATE_ERROR);
			}
		}
		// Set even when player.start threw, after STATE_ERROR was reported.
		state = STATE_START;
		playProgressListenerStart();
		if (oc != null) {
			oc.stateChanged(MusicPlayerUtils.STATE_START);
		}
	}


	/**
	 * 播放指定的路径
	 * 
	 * @param sdPath
	 */
	public void play(String sdPath) {
		if (oc != null) {
			oc.stateChanged(MusicPlayerUtils.STATE_PLAYER_START);
		}
		this.sdPath = sdPath;
		try {

			player.reset();
			player.setDataSource(sdPath);
			player.prepareAsync();
			// If setDataSource or prepareAsync throws, STATE_ERROR is reported and the state keeps
			// its old value.
			state = STATE_START;
		} catch (Exception e) {
			e.printStackTrace();
			if (oc != null) {
				oc.stateChanged(MusicPlayerUtils.STATE_ERROR);
			}
		}

	}

	public void pause() {
		// An idle player is not paused, yet STATE_PAUSE is still stored and reported.
		if (player.isPlaying()) {
			try {
				player.pause();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				if (oc != null) {
					oc.stateChanged(MusicPlayerUtils.STATE_ERROR);
				}
			}
		}

		state = STATE_PAUSE;
		 if(oc!=null) oc.stateChanged(state);
	}

	public void destory() {
		resetState();
		try {
			release();
		} catch (Exception e) {
			if (oc != null) {
				oc.stateChanged(MusicPlayerUtils.STATE_ERROR);
			}
			e.printStackTrace();
		}
	}

	/**
	 * 监听播放进度
	 * 
	 * @param opl
	 */
	public void setOnPlayProgressListener(OnPlayProgressListener opl) {
		this.opl = opl;
	}

	/**
	 * 如果当前是播放状态则停止播放
	 */
	public void stop() {
		resetState();

		try {
			if(player.isPlaying()){
				player.stop(); 
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			if (oc != null) {
				oc.stateChanged(MusicPlayerUtils.STATE_ERROR);
			}
		}
		state = STATE_STOP;
		 if(oc!=null) oc.stateChanged(state);
	}

	public boolean isPlaying() {
		boolean playing = false;
		try {
			// Gives false when the player throws, for example after release.
			playing = player.isPlaying();
		} catch (Exception e) {
			e.printStackTrace();
			if (oc != null) {
				oc.stateChanged(MusicPlayerUtils.STATE_ERROR);
			}
		}

		return playing;
	}
}
