/*
 * Wraps one MediaPlayer and keeps an int state code that follows its lifecycle, reporting each
 * change to an optional OnPlayerStateChanged listener. play loads and synchronously prepares a
 * file path, then hands on to start. start either reloads the saved path when the state is
 * stopped, reset or released, or resumes the player and begins a progress poll. The poll runs on a
 * background thread and posts messages to the handler, which passes the current position to the
 * OnPlayProgressListener. Most caught exceptions are printed and reported as STATE_ERROR instead
 * of being thrown.
 */
package com.pj.song.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;

public  class CopyOfMusicPlayerUtils {
	
	/**
	 * 将当前播放位置通知给进度监听器
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				opl.progress(player.getCurrentPosition());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	
	private final class PhoneListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}
	
	public final static int STATE_NOSTART = -1;
	public final static int STATE_START = 0;
	public final static int STATE_PAUSE = 1;
	public final static int STATE_STOP = 2;
	public final static int STATE_RESET = 3;
	public final static int STATE_RELEASE = 4;
	public final static int STATE_COMPLETE = 5;
	public final static int STATE_ERROR = 6;
	public final static int STATE_PREPARED = 7;
	
	/**
	 * Holds the last transition made by this class, not a value read from MediaPlayer; start() and
	 * the polling loop branch on it.
	 */
	private int state = STATE_NOSTART;
	
	MediaPlayer player;
	PhoneListener phoneListener;
	OnPlayerStateChanged oc;
	private String sdPath;

	public CopyOfMusicPlayerUtils() {
		/**
		 * 拨出电话广播过滤器
		 */
		IntentFilter intent = new IntentFilter();
		intent.addAction("Android.intent.action.NEW_OUTGOING_CALL");
		phoneListener = new PhoneListener();
		player = new MediaPlayer();
		/**
		 * 注册播放错误监听器
		 */
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				reset();
				return false;
			}
		});

		/**
		 * 注册播放完成监听器
		 */
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				state = STATE_COMPLETE;
				if (oc != null) {
					oc.stateChanged(STATE_COMPLETE);
				}
			}
		});

		// State is not changed here because play() prepares synchronously and sets the state
		// itself; this only notifies.
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (oc != null) {
					oc.stateChanged(STATE_PREPARED);
				}
			}
		});
	}
	
	OnPlayProgressListener opl;
	private int progressPoll;
	
	public void playProgressListenerStart() {
		if (opl != null) {
			// Bumping the counter makes any earlier polling thread fail its check and exit after
			// its current sleep.
			final int poll = ++progressPoll;
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Polls every 500 ms and ends once the state leaves STATE_START, for example
					// after pause or stop, or once a later start has begun its own poll.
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
	}
	
	public void setProgress(int progress) {
		try {
			player.seekTo(progress);
		} catch (Exception e) {
			e.printStackTrace();
			if (oc != null) {
				oc.stateChanged(STATE_ERROR);
			}
		}
	}
	
	public int getDuration() {
		try {
			return player.getDuration();
		} catch (Exception e) {
			e.printStackTrace();
			if (oc != null) {
				oc.stateChanged(STATE_ERROR);
			}
		}
		// Reached only when the player cannot report a duration, for example after release, so
		// callers get 0.
		return 0;
	}

	public void setOnPlayerStateChanged(OnPlayerStateChanged onPlayerStateChanged) {
		this.oc = onPlayerStateChanged;
	}

	private void resetState() {
		
	}

	@SuppressWarnings("unused")
	private final class MyPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
		}
	}

	public void reset() {
		resetState();
		try {
			player.reset();
		} catch (Exception e) {
			e.printStackTrace();
			if (oc != null) {
				oc.stateChanged(STATE_ERROR);
			}
		}
		// State and the STATE_RESET notice are set even if player.reset() threw, so a listener may
		// get STATE_ERROR followed by STATE_RESET.
		state = STATE_RESET;
		if (oc != null) {
			oc.stateChanged(STATE_RESET);
		}
	}
	
	public boolean isNotStart() {
		return state == STATE_NOSTART;
	}

	/**
	 * 判断是否播放完成
	 */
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
				oc.stateChanged(STATE_ERROR);
			}
		}
		// As in reset(), STATE_RELEASE is set and reported even after a failed release.
		state = STATE_RELEASE;
		if (oc != null) {
			oc.stateChanged(STATE_RELEASE);
		}
	}

	public void start() {
		// After stop() the state is STATE_STOP, so the same file is reset and prepared again from
		// the start; after pause() the state is STATE_PAUSE, so the player resumes from its
		// position.
		if (state == STATE_RELEASE || state == STATE_RESET
				|| state == STATE_STOP) {
			play(sdPath);
		} else {
			resetState();
			try {
				player.start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				if (oc != null) {
					oc.stateChanged(STATE_ERROR);
				}
				return;
			}
			state = STATE_START;
			playProgressListenerStart();
			if (oc != null) {
				oc.stateChanged(STATE_START);
			}
		}
	}
	
	public void play(String sdPath) {
		this.sdPath = sdPath;
		try {
			player.reset();
			player.setDataSource(sdPath);
			player.prepare();
			// Setting STATE_START first sends start() to its resume branch; if the state were
			// still stop, reset or release, start() would call play() again and recurse.
			state = STATE_START;
			start();
		} catch (Exception e) {
			e.printStackTrace();
			if (oc != null) {
				oc.stateChanged(STATE_ERROR);
			}
		}
	}

	public void pause() {
		// Pausing stops the poll, because its loop ends once the state leaves STATE_START.
		if (player.isPlaying()) {
			try {
				player.pause();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				if (oc != null) {
					oc.stateChanged(STATE_ERROR);
				}
			}
		}
		// The state becomes paused even when nothing was playing, but a stopped player stays
		// stopped, so that start() reloads it.
		if (state != STATE_STOP) {
			state = STATE_PAUSE;
		}
		if (oc != null) {
			oc.stateChanged(STATE_PAUSE);
		}
	}

	/**
	 * 释放播放器
	 */
	public void destory() {
		resetState();
		try {
			// release() catches its own player exceptions, so this catch only sees exceptions
			// thrown from listener callbacks.
			release();
		} catch (Exception e) {
			if (oc != null) {
				oc.stateChanged(STATE_ERROR);
			}
			e.printStackTrace();
		}
	}
	
	public static interface OnPlayProgressListener {
		void progress(int progress);
	}
	
	public static interface OnPlayerStateChanged {
		public void stateChanged(int state);
	}
	
	public void setOnPlayProgressListener(OnPlayProgressListener opl) {
		this.opl = opl;
	}

	public void stop() {
		resetState();
		try {
			// A paused player is not passed to MediaPlayer.stop, yet the state still becomes
			// STATE_STOP, so the next start() reloads the file.
			if (player.isPlaying()) {
				player.stop();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			if (oc != null) {
				oc.stateChanged(STATE_ERROR);
			}
		}
		state = STATE_STOP;
		if (oc != null) {
			oc.stateChanged(STATE_STOP);
		}
	}

	public boolean isPlaying() {
		try {
			// Reports MediaPlayer's own flag, which can differ from state, for example after a
			// failed start.
			return player.isPlaying();
		} catch (Exception e) {
			e.printStackTrace();
			if (oc != null) {
				oc.stateChanged(STATE_ERROR);
			}
		}
		return false;
	}

}
