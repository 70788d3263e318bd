/*
 * Downloads a URL to a local file on background threads and reports size, progress and the result
 * to listeners through one Handler. Bytes go first to a "_temp" file beside the target, and the
 * handler renames it to the target path once it sees success. A download thread reads the stream
 * while a second polling thread posts a progress tick every interval; shared fields such as
 * totalLen, totalReadLen, downState and listenerState carry state between these threads and the
 * handler. The resumable path also keeps a small "read,total" log file, so a later run can
 * continue with an HTTP Range request. DownFilePool queues requests and runs at most five at once.
 */
package com.pj.song.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

import com.pj.song.http.HttpUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DownFileUtil {
	/**
	 * Result codes passed to OnDownListener.result: -1 for failure, 1 for success, 2 for a stop
	 * through stopDownLoad.
	 */
	public static final int FAILT = -1;
	public static final int STOP = 2;
	public static final int SUCCESS = 1;
	public boolean flag;

	/**
	 * Message what codes sent from worker threads to the handler; DOWN_ERROR and DOWN_SUCESS are
	 * also stored in downState, and DOWN_STOP in listenerState, where it ends polling and reading.
	 */
	private int NET_ERROR = 1;
	private int DOWN_ERROR = 2;
	private int DOWN_SUCESS = 3;
	private int DOWN_STOP = 4;

	/**
	 * Set on the first failure report, so later error messages or ticks give no second FAILT
	 * callback or toast; cleared when a download starts.
	 */
	private boolean hasSenErrorMsg;
	private String outPath;
	private Object obj;
	private Object tag2;// 用于其他目的使用
	private OnDownListener odl;
	HttpUtil httpUtils;
	/**
	 * Set to a random UUID per instance in the constructor.
	 */
	public String TAG;
	private int downState;// 下载状态，下在中，下载完成（状态存在了，但是并未释放）
	/**
	 * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * constructs this object; that thread must have a looper, and every listener call and rename
	 * below runs on it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (downResultState == SUCCESS) return; // success is reported once, not again for later ticks
			// what 100 carries the content length in arg1; arg1 value 3 is kept for polling ticks,
			// which fall through to the later branch.
			if (msg.what == 100 && msg.arg1 != 3) {
				if (odl != null) {
					odl.fileSize(msg.arg1);
				}
				for (OnDownListener ol : odls) {
					ol.fileSize(msg.arg1);
				}
			} else if (msg.what == DOWN_STOP && msg.arg1 != 3) {
				downResultState = STOP;
				if (odl != null) {
					odl.result(DownFileUtil.this, STOP);
				}
				for (OnDownListener ol : odls) {
					ol.result(DownFileUtil.this, STOP);
				}
			} else {
				// arg1 为 3 时是监听线程发来的进度消息，what 为总长度
				if (msg.arg1 == 3) {
					// The worker has already failed, so the next tick reports the failure, at most
					// once.
					if (downState == DOWN_ERROR) {
						if (!hasSenErrorMsg) {
							hasSenErrorMsg = true;
							downResultState = FAILT;

							if (odl != null) {
								odl.result(DownFileUtil.this, FAILT);
							}
							for (OnDownListener ol : odls) {
								ol.result(DownFileUtil.this, FAILT);
							}
							Toast.makeText(context, "\u6d93\u5b2d\u6d47\u6fb6\u8fab\u89e6", Toast.LENGTH_SHORT).show();
						}
						return;
					} else if (downState == DOWN_SUCESS) {
						// The worker has finished: mark success, stop the poller through
						// listenerState, move the temp file into place, then report the result and
						// a full progress; later ticks return at the top.
						downResultState = SUCCESS;

						listenerState = DOWN_STOP;
						new File(tempOutPath).renameTo(new File(outPath));
						if (odl != null) {
							odl.result(DownFileUtil.this, SUCCESS);
						}
						if (odl != null) {
							odl.progress(DownFileUtil.this, totalLen, totalLen);
						}
						for (OnDownListener ol : odls) {
							if (ol != null) {
								ol.result(DownFileUtil.this, SUCCESS);
							}
							if (ol != null) {
								ol.progress(DownFileUtil.this, totalLen,
										totalLen);
							}
						}
						return;
					} else {
						// A tick carries totalLen in what; when it equals totalReadLen, every
						// expected byte has arrived before the worker's success message, e.g.
						// 10000 of 10000, and success is handled here.
						if (msg.what == totalReadLen) {
							downResultState = SUCCESS;
							listenerState = DOWN_STOP;
							new File(tempOutPath).renameTo(new File(outPath));
							if (odl != null) {
								odl.result(DownFileUtil.this, SUCCESS);
							}
							if (odl != null) {
								odl.progress(DownFileUtil.this, totalLen,
										totalLen);
							}
							for (OnDownListener ol : odls) {
								if (ol != null) {
									ol.result(DownFileUtil.this, SUCCESS);
								}
								if (ol != null) {
									ol.progress(DownFileUtil.this, totalLen,
											totalLen);
								}
							}

						}
						// Progress is reported as (totalLen, totalReadLen), read when the tick is
						// handled, not when it was sent.
						if (odl != null || (odls.size() > 0)) {
							if (odl != null) {
								odl.progress(DownFileUtil.this, msg.what,
										totalReadLen);
							}
							for (OnDownListener ol : odls) {
								ol.progress(DownFileUtil.this, msg.what,
										totalReadLen);
							}
							return;
						}
					}

				}
				// Status messages from the worker threads (what codes 1 to 3), apart from ticks.
				if (msg.what == NET_ERROR) {
					if (!hasSenErrorMsg) {
						hasSenErrorMsg = true;
						if (odl != null) {
							odl.result(DownFileUtil.this, FAILT);
						}
						for (OnDownListener ol : odls) {
							if (ol != null) {
								ol.result(DownFileUtil.this, FAILT);
							}
						}
						Toast.makeText(context, "\u7f03\u6220\u7cb6\u6769\u70b4\u5e34\u6fb6\u8fab\u89e6", Toast.LENGTH_SHORT).show();

					}
				} else if (msg.what == DOWN_ERROR) {
					if (!hasSenErrorMsg) {
						hasSenErrorMsg = true;
						if (odl != null) {
							odl.result(DownFileUtil.this, FAILT);
						}
						for (OnDownListener ol : odls) {
							if (ol != null) {
								ol.result(DownFileUtil.this, FAILT);
							}
						}
						Toast.makeText(context, "\u6d93\u5b2d\u6d47\u6fb6\u8fab\u89e6", Toast.LENGTH_SHORT).show();
					}
				} else if (msg.what == DOWN_SUCESS) {
					// Same handling as the success tick, except progress is reported before the
					// result.
					downResultState = SUCCESS;
					listenerState = DOWN_STOP;
					new File(tempOutPath).renameTo(new File(outPath));
					if (odl != null) {
						odl.progress(DownFileUtil.this, totalLen, totalLen);
					}
					if (odl != null) {
						odl.result(DownFileUtil.this, SUCCESS);
					}
					for (OnDownListener ol : odls) {
						if (ol != null) {
							ol.progress(DownFileUtil.this, totalLen, totalLen);
						}
						if (ol != null) {
							ol.result(DownFileUtil.this, SUCCESS);
						}
					}

				}
			}
		};
	};

	private String tempOutPath;

	/**
	 * Polling period in milliseconds for both progress threads.
	 */
	private int mlsListenerOfDownProgressInterval = 500;

	/**
	 * -1 means the length is unknown: not read yet, or the server gave none.
	 */
	private int totalLen = -1;
	/**
	 * Only down() assigns it, so writeLog does nothing on the downFile path.
	 */
	private File downLogFile;
	public void setTag2(Object tag2) {
		this.tag2 = tag2;
	}

	public Object getTag2() {
		return tag2;
	}

	public DownFileUtil(Context context) {
		this.context = context;
		httpUtils = new HttpUtil();
		TAG = UUID.randomUUID().toString();
	}

	public void setTag(Object obj) {
		this.obj = obj;
	}

	/**
	 * Plain download with no resume: each call writes the temp file again from byte 0.
	 */
	public void downFile(final String url, String outPath) {
		File outPathParent = new File(outPath).getParentFile();
		this.outPath = outPath;
		downState = -100;
		hasSenErrorMsg = false;
		listenerState = -100;
		if (!outPathParent.exists()) {
			outPathParent.mkdirs();
		}
		tempOutPath = outPath + "_temp";

		new Thread(new Runnable() {
			@Override
			public void run() {
				
				// A null stream means the request failed and goes straight to NET_ERROR.
				InputStream is = httpUtils.getResponseInputStream(url, null, "GET");
				if (is == null) {
					handler.sendEmptyMessage(NET_ERROR);
					return;
				}
				totalLen = httpUtils.getThisHttpURLConnection()
						.getContentLength();
				Message msg = new Message();
				msg.arg1 = totalLen;
				msg.what = 100;
				handler.sendMessage(msg);
				// The poller starts only if the single listener is set at this moment; listeners
				// added only through addOnDownListeners get size and result here but no progress
				// ticks.
				if (odl != null) {
					new Thread(new Runnable() {
						public void run() {

							// Ends once listenerState becomes DOWN_STOP: at the end of the worker,
							// on stopDownLoad, or when the handler handles success.
							while (listenerState != DOWN_STOP) {
								SystemClock
										.sleep(mlsListenerOfDownProgressInterval);
								if (listenerState == DOWN_STOP) {
									break;
								}

								Message msg = new Message();
								msg.arg1 = 3;
								msg.what = totalLen;
								handler.sendMessage(msg);
								
							}
							// One last tick if the total was not reached, so the handler sees the
							// final error or stop state.
							if (totalReadLen < totalLen) {
								Message msg = new Message();
								msg.arg1 = 3;
								msg.what = totalLen;
								handler.sendMessage(msg);
							}

						}
					}).start();
				}
				FileOutputStream fos = null;
				try {
					
					fos = new FileOutputStream(new File(tempOutPath));
					byte[] bt = new byte[10240];
					int readLen;
					int forceWriteLen = 0;
					while ((readLen = is.read(bt)) != -1) {
						fos.write(bt, 0, readLen);
						// The post-increment compares the old count, so a flush happens on every
						// 102nd write, about 1 MB with 10240-byte buffers.
						if (forceWriteLen++ > 100) {
							fos.flush();
							forceWriteLen = 0;
						}
						totalReadLen += readLen;
						
					}
					fos.flush();
					fos.close();
					is.close();
					// downState is set before the message, so a tick handled first already takes
					// the success path.
					downState = DOWN_SUCESS;
					handler.sendEmptyMessage(DOWN_SUCESS);
				} catch (Exception e) {
					// After stopDownLoad closes the connection the read throws; the state check
					// reports that as a manual stop (result 2), not as an error.
					if (listenerState != DOWN_STOP) {
						downState = DOWN_ERROR;
						handler.sendEmptyMessage(DOWN_ERROR);
					} else {
						handler.sendEmptyMessage(DOWN_STOP);
					}
					e.printStackTrace();
				} finally {
					try {
						if (fos != null) {
							fos.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Ends the poller for every outcome.
				listenerState = DOWN_STOP;
				httpUtils.closeConnection();
			}
		}).start();
	}

	/**
	 * Resumable download: all work runs in down() on a new thread, and however it ends, writeLog
	 * saves the counts for a later call.
	 */
	public void downFileByBreakPoint(final String url, final String outPath) {
		this.outPath = outPath;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					down(url, outPath);
				} catch (Exception e) {
					e.printStackTrace();
					if (listenerState != DOWN_STOP) {
						downState = DOWN_ERROR;
						handler.sendEmptyMessage(DOWN_ERROR);
					} else {
						handler.sendEmptyMessage(DOWN_STOP);
					}
				} finally {
					writeLog();
					httpUtils.closeConnection();
					try {
						if (randomAccessFile != null) {
							randomAccessFile.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * The log is per URL within the target's directory: /sdcard/a/song.mp3 gives /sdcard/a/log
	 * followed by the MD5 of the url. The directory is created as a side effect.
	 */
	public static String getLogFilePath(String url, String outPath) {
		File outPathParent = new File(outPath).getParentFile();

		if (!outPathParent.exists()) {
			outPathParent.mkdirs();
		}
		return outPathParent.getPath() + "/log" + MD5Util.getMD5(url);
	}
	
	/**
	 * Returns only the first line, the "read,total" pair from writeLog, or null when there is no
	 * log or reading fails.
	 */
	public static String getDownLogContent(String url, String outPath) {
		try {
			 
			File logFile = new File(getLogFilePath(url, outPath));
			if (!logFile.exists()) {
				return null;
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(logFile)));
			String line = br.readLine();
			br.close();
			return line;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	public static String[] getDownLogData(String url, String outPath) {
		String data = getDownLogContent(url, outPath);
		if (data == null) {
			return null;
		} else {
			// Index 0 holds the bytes already written, index 1 the total.
			return data.split(",");
		}
	}

	private void down(final String url, String outPath) throws IOException {
		File file = new File(outPath);
		// An existing target file counts as a finished download, and no request is made.
		if (file.exists()) {
			downState = DOWN_SUCESS;
			handler.sendEmptyMessage(DOWN_SUCESS);
		} else {
			downState = -100;
			hasSenErrorMsg = false;
			listenerState = -100;
			File outPathParent = new File(outPath).getParentFile();
			this.outPath = outPath;
			if (!outPathParent.exists()) {
				outPathParent.mkdirs();
			}
			tempOutPath = outPath + "_temp";

			downLogFile = new File(getLogFilePath(url, outPath));

			// A log without its temp file describes bytes that no longer exist, so it is dropped
			// and the download restarts at byte 0.
			if (!new File(tempOutPath).exists() && downLogFile.exists()) {
				downLogFile.delete();
			}
			if (!downLogFile.exists()) {
				downLogFile.createNewFile();
			}
			// The "rwd" mode writes each change to file content synchronously to storage.
			randomAccessFile = new RandomAccessFile(tempOutPath, "rwd");
			int hasDownedLen;
			//读取配置文件中的总长度，和已下载完成的长度，若这两者相等，则直接完成
			String line = getDownLogContent(url, outPath);
			// A freshly created empty log reads as null, which means a start at byte 0.
			if (line == null) {
				hasDownedLen = 0;
			} else {
				String[] lenDatas = line.split(",");
				hasDownedLen = Integer.parseInt(lenDatas[0].trim());
				totalLen = Integer.parseInt(lenDatas[1].trim());
				// A logged count that reached the total means the earlier run finished writing, so
				// no request is made. An unknown total (-1) cannot be resumed: it starts at byte 0.
				if (totalLen == -1) {
					hasDownedLen = 0;
				} else if (totalLen <= hasDownedLen) {
					downState = DOWN_SUCESS;
					handler.sendEmptyMessage(DOWN_SUCESS);
					return;
				}
			}
			totalReadLen = hasDownedLen;// 累计读取长度为已经下载的长度
			HttpURLConnection connection = httpUtils.getHttpUrlConnection(url, null, "GET");
			// totalLen is still -1 only when no log was read or its total was unknown, so this is a
			// fresh download and the server's length is used.
			if (totalLen == -1) {
				totalLen = connection.getContentLength();
			} else {
				// Example: the log "4096,10000" sends Range bytes=4096-10000, sizes the temp file
				// to 10000 bytes, and the seek below moves to 4096.
				connection.setRequestProperty("Range", "bytes=" + hasDownedLen
						+ "-" + totalLen);
				// 设置临时文件长度
				randomAccessFile.setLength(totalLen);
			}

			InputStream is = connection.getInputStream();
			if (connection == null || is == null) {
				handler.sendEmptyMessage(NET_ERROR);
				return;
			}

			// Same size message as in downFile.
			Message msg = new Message();
			msg.arg1 = totalLen;
			msg.what = 100;
			handler.sendMessage(msg);

			randomAccessFile.seek(hasDownedLen);
			// 监听线程
			new Thread(new Runnable() {
				public void run() {
					// 停止标准，下载完成或者复位
					while (listenerState != DOWN_STOP) {
						SystemClock.sleep(mlsListenerOfDownProgressInterval);

						// With no listener, the tick and the log write are skipped; the log is
						// then written only by the finally block in downFileByBreakPoint.
						if (odl == null && odls.isEmpty()) {
							continue;
						}

						if (listenerState == DOWN_STOP) {
							break;
						}
						Message msg = new Message();
						msg.arg1 = 3;
						msg.what = totalLen;
						handler.sendMessage(msg);
						// Keeps the log in step with progress while listeners are attached.
						writeLog();
					}
					//由于线程同步机制，只要总进度没有赶上已读取的长度，则必定需要再次通知一下前端
					if (totalReadLen < totalLen) {
						Message msg = new Message();
						msg.arg1 = 3;
						msg.what = totalLen;
						handler.sendMessage(msg);
					}
				}

			}).start();

			int readLen;
			byte[] bt = new byte[10240];
			// The stop flag is checked between reads, as well as through the closed connection.
			while ((readLen = is.read(bt)) != -1 && listenerState != DOWN_STOP) {
				randomAccessFile.write(bt, 0, readLen);
				totalReadLen += readLen;
			}
			randomAccessFile.close();
			is.close();
			// On a stop the handler reports STOP, and the caller's finally block still logs the
			// counts.
			if (listenerState == DOWN_STOP) {
				handler.sendEmptyMessage(DOWN_STOP);
			} else if (totalLen == -1) {
				// Without a content length the end of the stream is the end of the file.
				totalLen = totalReadLen;
			}
			// On this path nothing else sets listenerState after success; the poller stops when
			// the handler handles this message.
			if (totalReadLen == totalLen) {
				downState = DOWN_SUCESS;
				handler.sendEmptyMessage(DOWN_SUCESS);
			}
		}

	}

	private RandomAccessFile randomAccessFile = null;

	private Context context;

	private int totalReadLen;

	private int listenerState;

	private int downResultState;
	/**
	 * Overwrites the log with "totalReadLen,totalLen", e.g. "4096,10000"; called by the poller and
	 * after down() ends.
	 */
	private void writeLog() {
		if (downLogFile != null) {
			try {
				FileWriter write = new FileWriter(downLogFile.getPath());
				try {
					write.write(totalReadLen + "," + totalLen);
				} finally {
					write.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
	}

	/**
	 * Closing the connection makes a blocked read throw, and the catch blocks then report STOP
	 * because the flag is already set.
	 */
	public void stopDownLoad() {
		listenerState = DOWN_STOP;
		httpUtils.closeConnection();
	}

	/**
	 * Extra listeners, called after odl in every handler branch.
	 */
	private List<OnDownListener> odls = new ArrayList<OnDownListener>();

	public void setOnDownListener(OnDownListener odl) {
		this.odl = odl;
	}

	public void addOnDownListeners(OnDownListener odl) {
		odls.add(odl);
	}

	public boolean downListenersIsNull() {
		return odls.isEmpty();
	}

	public void removeAllDownListeners() {
		odls.clear();
	}

	public Object getTag() {
		return obj;
	}

	/**
	 * The handler passes totalLen as totalLength and totalReadLen as nowLength; fileSize gets the
	 * content length, which may be -1.
	 */
	public interface OnDownListener {
		void progress(DownFileUtil dfu, int totalLength, int nowLength);

		void fileSize(int fileSize);

		/**
		 * 下载结果 下载结果：-1异常结束，1成功，2手动停止结果
		 * 
		 * @param result
		 */
		void result(DownFileUtil dfu, int result);
	}

	/**
	 * Runs at most downCountMax downloads at once, each through a new DownFileUtil on the plain
	 * downFile path.
	 */
	public static class DownFilePool {

		private List<DownInfo> downInfos = new ArrayList<DownInfo>();
		private int downCountMax = 5;
		int nowDownCount = 0;
		private Context context;
		public static final int DOWN_SUCCESS = 0;
		public static final int DOWN_FAIL = 1;
		public static final int DOWN_WHAT = 2;
		public static final int DOWN_START = 3;

		public DownFilePool(Context context) {
			this.context = context;
		}

		/**
		 * Reports DOWN_WHAT (queued) before adding; downStart then starts the queue head if a slot
		 * is free.
		 */
		public void execute(DownInfo downInfo) {
			if( downInfo.downInfoListener!=null){
				downInfo.downInfoListener.downState(DOWN_WHAT);
			}
			
			downInfos.add(downInfo);
			downStart();
		}

		/**
		 * Starts at most one item per call, and each execute and each result calls it. Example:
		 * with 5 running, a sixth execute only queues; when one reports a result, the count drops
		 * from 5 to 4 and the sixth starts.
		 */
		final void downStart() {
			if (nowDownCount < downCountMax && downInfos.size() != 0) {
				nowDownCount++;
				DownInfo di = downInfos.get(0);
				downInfos.remove(0);
				DownFileUtil dfu = new DownFileUtil(context);
				dfu.setTag(di);
				if (di.downInfoListener != null) {
					di.downInfoListener.downState(DOWN_START);
				}
				// Set before the download starts, so its polling thread sees the listener, and
				// set with or without an info listener, so every result frees its slot.
				dfu.setOnDownListener(new OnDownListener() {
					@Override
					public void result(DownFileUtil dfu, int result) {
						// A finished, failed or stopped download frees a slot and immediately
						// starts the next queued item.
						nowDownCount--;
						downStart();
						// The tag set in downStart maps the util back to its request.
						DownInfo di = (DownInfo) dfu.getTag();
						if (di.downInfoListener != null) {
							// A stop (2) also maps to DOWN_FAIL.
							di.downInfoListener.downState(result == SUCCESS ? DOWN_SUCCESS : DOWN_FAIL);
						}
					}

					@Override
					public void progress(DownFileUtil dfu, int totalLength, int nowLength) {
						DownInfo di = (DownInfo) dfu.getTag();
						if (di.downInfoListener != null) {
							di.downInfoListener.downProgress(totalLength,nowLength);
						}
					}

					@Override
					public void fileSize(int fileSizeLen) {
					}
				});
				dfu.downFile(di.url, di.outPath);
			}
		}

		/**
		 * Request taken from the queue head; the pool never reads obj.
		 */
		class DownInfo {
			public String url;
			public String outPath;
			public Object obj;
			public OnDownInfoListener downInfoListener;
		}

		public interface OnDownInfoListener {
			/**
			 * Receives DOWN_WHAT, then DOWN_START, then DOWN_SUCCESS or DOWN_FAIL.
			 */
			void downState(int state);

			void downProgress(int totalLength, int nowLength);
		}
	}
}
