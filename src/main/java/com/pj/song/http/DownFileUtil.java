/*
 * Downloads a URL to a file on background threads and reports file size, periodic progress and a
 * final result to an OnDownListener through a Handler. downFile always writes the stream from the
 * start. downFileByBreakPoint resumes from a byte count kept in a log file beside the output,
 * writing through a RandomAccessFile after sending a Range request. The worker threads and the
 * Handler share downState, listenerState, totalLen and totalReadLen, and stopDownLoad sets
 * listenerState to DOWN_STOP to end the polling thread and the resumable read loop. DownFilePool
 * queues DownInfo entries, runs at most five downloads at once and starts the next whenever one
 * reports a result.
 */
package com.pj.song.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

import com.pj.song.utils.MD5Util;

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

/**
 * 文件下载工具
 * 
 */
public class DownFileUtil {
	/**
	 * Internal Handler message codes; NET_ERROR, DOWN_ERROR and DOWN_SUCESS also serve as
	 * downState values, and DOWN_STOP as the listenerState value that halts polling and reading.
	 */
	private int NET_ERROR = 1, DOWN_ERROR = 2, DOWN_SUCESS = 3, DOWN_STOP = 4;
	/**
	 * Result codes passed to OnDownListener.result and kept in downResultState.
	 */
	public final static int FAILT = -1, STOP = 2, SUCCESS = 1;
	/**
	 * Set to -100 when a download begins; once it equals DOWN_STOP, set by stopDownLoad or at the
	 * end of downFile, the progress poller exits.
	 */
	private int listenerState;// 进度监听的状态
	private int downState;// 下载状态
	/**
	 * Makes sure a failure is reported once, even when both a poller tick and an error message see
	 * it.
	 */
	private boolean hasSenErrorMsg;// 是否发送错误消息
	private Object obj;
	private OnDownListener downListener;// 下载进度监听器
	private File downLogFile;// 下载日志文件
	private int totalReadLen;// 已下载长度
	/**
	 * Guards against a second SUCCESS report, since both a poller tick and the DOWN_SUCESS message
	 * can observe the finished download.
	 */
	private int downResultState;// 下载结果状态
	/**
	 * A no-argument Handler uses the Looper of the thread that builds this object, so construct it
	 * on a thread with a Looper (normally the main thread) for callbacks to run there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Message 100 carries the content length in arg1 and is sent before the body is read.
			if (msg.what == 100) {// 获取文件大小
				if (downListener != null) {
					downListener.fileSize(msg.arg1);
				}
			} else if (msg.what == DOWN_STOP) {// 停止
				downResultState = STOP;
				if (downListener != null) {
					downListener.result(DownFileUtil.this, STOP);
				}
			} else if (msg.arg1 == 3) {// 下载进度延迟发送的
				if (downState == DOWN_ERROR) {// 下载错误
					if (!hasSenErrorMsg) {
						hasSenErrorMsg = true;
						downResultState = FAILT;
						if (downListener != null) {
							downListener.result(DownFileUtil.this, FAILT);
						}
						Toast.makeText(context, "",
								Toast.LENGTH_SHORT).show();
					}
				} else if (downState == DOWN_SUCESS && downResultState != SUCCESS) {// 下载成功
					downResultState = SUCCESS;
					if (downListener != null) {
						downListener.result(DownFileUtil.this, SUCCESS);
					}
					if (downListener != null) {
						downListener.progress(DownFileUtil.this, totalLen,
								totalLen);
					}
				} else {// 下载进度
					if (downListener != null) {
						downListener.progress(DownFileUtil.this, msg.what,
								totalReadLen);
					}
				}
			} else if (msg.what == NET_ERROR) {// 网络错误
				if (!hasSenErrorMsg) {
					hasSenErrorMsg = true;
					if (downListener != null) {
						downListener.result(DownFileUtil.this, FAILT);
					}
					Toast.makeText(context, "",
							Toast.LENGTH_SHORT).show();
				}
			} else if (msg.what == DOWN_ERROR) {
				if (!hasSenErrorMsg) {
					hasSenErrorMsg = true;
					if (downListener != null) {
						downListener.result(DownFileUtil.this, FAILT);
					}
					Toast.makeText(context, "",
							Toast.LENGTH_SHORT).show();
				}
			} else if (msg.what == DOWN_SUCESS && downResultState != SUCCESS) {
				downResultState = SUCCESS;
				if (downListener != null) {
					downListener.progress(DownFileUtil.this, totalLen, totalLen);
				}
				if (downListener != null) {
					downListener.result(DownFileUtil.this, SUCCESS);
				}
			}
		};
	};
	/**
	 * With 500 ms, progress is reported about twice a second.
	 */
	private int mlsListenerOfDownProgressInterval = 500;// 下载进度监听间隔毫秒
	/**
	 * -1 means unknown; it stays -1 when the response has no length. down also uses -1 to choose
	 * between a fresh request and a Range request.
	 */
	private int totalLen = -1;// 文件总大小
	private Context context;// 上下文
	private RandomAccessFile randomAccessFile = null;// 文件随机读取器
	/**
	 * One HttpUtil per instance; stopDownLoad closes this connection.
	 */
	HttpUtil httpUtils;

	public DownFileUtil(Context context) {
		this.context = context;
		httpUtils = new HttpUtil();
	}

	/** 设置标记 */
	public void setTag(Object obj) {
		this.obj = obj;
	}
	

	/** 下载文件，只下载一次，下载下次 从头,下载的监听频率由本类变量决定 */
	public void downFile(final String urlString, final String outPath) {
		// Resets the shared state so an instance can be reused, and creates the parent folder
		// before the thread starts.
		File f = new File(outPath);
		final File p = f.getParentFile();
		downState = -100;
		hasSenErrorMsg = false;
		downResultState = 0;
		listenerState = -100;
		if (!p.exists()) {
			p.mkdirs();
		}
		Thread thread = new Thread(new Runnable() {
			@SuppressWarnings("resource")
			@Override
			public void run() {
				InputStream inputStream = httpUtils.getResponseInputStream(
						urlString, null, "GET");
				// A null stream from HttpUtil is reported as NET_ERROR.
				if (inputStream == null) {
					handler.sendEmptyMessage(NET_ERROR);
				} else {
					HttpURLConnection connection = httpUtils
							.getThisHttpURLConnection();
					totalLen = connection.getContentLength();
					Message msg = new Message();
					msg.arg1 = totalLen;
					msg.what = 100;
					handler.sendMessage(msg);
					// The poller starts only if a listener is already set when the response
					// arrives.
					if (downListener != null) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Stop is checked before and after the sleep, so a stop that
								// arrives during the sleep sends no further tick.
								while (true) {
									if (listenerState != DOWN_STOP) {
										SystemClock
												.sleep(mlsListenerOfDownProgressInterval);
										if (listenerState != DOWN_STOP) {
											Message msg = new Message();
											msg.arg1 = 3;
											msg.what = totalLen;
											handler.sendMessage(msg);
										} else {
											break;
										}
									} else {
										break;
									}
								}
							}
						}).start();
					}
					byte[] buff = new byte[1024 * 10];
					int readLen = 0;
					// The try-with-resources closes both streams even when reading fails.
					try (inputStream; FileOutputStream fos = new FileOutputStream(new File(
								outPath))) {
						// The counter goes 0 to 101 before a flush, so the file is flushed on
						// every 102nd chunk, at most about 1 MB with the 10 KB buffer.
						int writeFlag = 0;
						while ((readLen = inputStream.read(buff)) != -1) {
							fos.write(buff, 0, readLen);
							if (writeFlag > 100) {
								fos.flush();
								writeFlag = 0;
							} else {
								writeFlag++;
							}
							// Read by the poller thread for progress.
							totalReadLen += readLen;
						}
						fos.flush();
						fos.close();
						inputStream.close();
						// downState is set before the message so a concurrent tick also sees
						// success; downResultState keeps it to one report.
						downState = DOWN_SUCESS;
						handler.sendEmptyMessage(DOWN_SUCESS);
					} catch (Exception e) {
						// A failure after stopDownLoad has set DOWN_STOP sends no error message.
						if (listenerState != DOWN_STOP) {
							downState = DOWN_ERROR;
							handler.sendEmptyMessage(DOWN_ERROR);
						}
						e.printStackTrace();
					}
					// Ends the poller once the transfer has finished or failed.
					listenerState = DOWN_STOP;
					httpUtils.closeConnection();
				}
			}
		});
		thread.start();
	}

	/** 如果该文件此前下载中断过，那么会断点续传，否则就重头下载 */
	public void downFileByBreakPoint(final String urlString,
			final String outPath) {
		// Any exception from down becomes DOWN_ERROR, or DOWN_STOP if a stop was requested. The
		// finally block saves the byte count so the next call resumes from it, then closes the
		// connection and the file.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					down(urlString, outPath);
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
	 * 获取下载日志文件路径
	 * 
	 * @return 下载日志的路径
	 */
	public static String getLogFilePath(String url, String outPath) {
		// The log sits beside the output, named "log" plus the MD5 of the URL, so each URL has its
		// own log in that folder; outPath /a/b/song.mp3 gives /a/b/log followed by the hash.
		File f = new File(outPath);
		File p = f.getParentFile();
		if (!p.exists()) {// ensure outPath file parent folder exists
			p.mkdirs();
		}
		return p.getPath() + "/log" + MD5Util.getMD5(url);
	}

	/**
	 * 获取下载日志内容
	 * 
	 * @return 日志内容
	 */
	public static String getDownLogContent(String url, String outPath) {
		// Only the first line is read. A missing file throws an IOException that is caught, and an
		// empty file yields no line, so both return null.
		String line = null;
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(
				getLogFilePath(url, outPath))))) {
			line = br.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return line;
	}

	/**
	 * 获取数据
	 * 
	 * @return : 两个数据值 ，一个是已经下载的大小，另一个是文件总大小
	 */
	public static String[] getDownLogData(String url, String outPath) {
		// The content has the form "done,total"; "10240,20480" gives {"10240", "20480"}.
		String str = getDownLogContent(url, outPath);
		if (str == null) {// 日志为空，返回null
			return null;
		} else {
			return str.split(",");
		}
	}

	/** 下载文件：当文件下载一般时，主动停止下载操作，下次会接着从该位置下载 */
	private void down(final String urlString, final String outPath)
			throws IOException {
		downState = -100;
		hasSenErrorMsg = false;
		downResultState = 0;
		listenerState = -100;
		// A newly created log is empty, so the read below returns null and the download starts at
		// 0.
		downLogFile = new File(getLogFilePath(urlString, outPath));
		if (!downLogFile.exists()) {
			downLogFile.createNewFile();
		}
		// Mode "rw" creates the output if missing and keeps existing bytes, so a resumed download
		// writes in place.
		randomAccessFile = new RandomAccessFile(outPath, "rw");
		String line = getDownLogContent(urlString, outPath);
		int hasDownedLen = 0;
		if (line == null) {
			hasDownedLen = 0;
		} else {
			String[] lenDatas = line.split(",");
			// "10240,20480" gives hasDownedLen 10240 and totalLen 20480; when total is not above
			// done, success is reported with no request.
			hasDownedLen = Integer.parseInt(lenDatas[0].trim());
			totalLen = Integer.parseInt(lenDatas[1].trim());
			if (totalLen <= hasDownedLen) {// 下载完毕
				downState = DOWN_SUCESS;
				handler.sendEmptyMessage(DOWN_SUCESS);
				return;
			}
		}
		// Progress continues from the resume offset instead of 0.
		totalReadLen = hasDownedLen;
		HttpURLConnection connection = httpUtils.getHttpUrlConnection(
				urlString, null, "GET");
		// When no log supplied a length, it comes from the response; otherwise a Range header such
		// as bytes=10240-20480 asks for the rest and the file is sized to totalLen.
		if (totalLen == -1) {
			totalLen = connection.getContentLength();
		} else {
			connection.setRequestProperty("Range", "bytes=" + hasDownedLen
					+ "-" + totalLen);
			randomAccessFile.setLength(totalLen);
		}
		InputStream inputStream = connection.getInputStream();
		if (connection == null || inputStream == null) {
			handler.sendEmptyMessage(NET_ERROR);
			return;
		}
		Message msg = new Message();
		msg.arg1 = totalLen;
		msg.what = 100;
		handler.sendMessage(msg);
		// Bytes land after those already stored.
		randomAccessFile.seek(hasDownedLen);
		// Each tick also rewrites the log, so at most one interval of progress goes unrecorded if
		// the process dies.
		if (downListener != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						if (listenerState != DOWN_STOP) {
							SystemClock
									.sleep(mlsListenerOfDownProgressInterval);
							if (listenerState != DOWN_STOP) {
								Message msg = new Message();
								msg.arg1 = 3;
								msg.what = totalLen;
								handler.sendMessage(msg);
								writeLog();
							} else {
								break;
							}
						} else {
							break;
						}
					}
				}
			}).start();
		}
		byte[] buff = new byte[1024 * 10];
		int readLen = 0;
		// Stop is checked after each read; the chunk read when a stop is seen is not written or
		// counted, which keeps the logged count equal to the bytes in the file.
		while ((readLen = inputStream.read(buff)) != -1) {
			if (listenerState == DOWN_STOP) {
				break;
			}
			randomAccessFile.write(buff, 0, readLen);
			totalReadLen += readLen;
		}
		randomAccessFile.close();
		inputStream.close();
		// DOWN_STOP makes the Handler store STOP and report it as the result.
		if (listenerState == DOWN_STOP) {
			handler.sendEmptyMessage(DOWN_STOP);
		}
		if (totalLen == -1 && listenerState != DOWN_STOP) {// no length sent: the end of the stream ends the file
			totalLen = totalReadLen;
		}
		// Success only when the byte count matches the total; after a stop, the finally block logs
		// the partial count for the next resume.
		if (totalReadLen == totalLen) {
			downState = DOWN_SUCESS;
			handler.sendEmptyMessage(DOWN_SUCESS);
		}
	}

	/** 将下载的字节记录到文件中 */
	private void writeLog() {
		// The log is overwritten each time, so its first line is always the latest "read,total"
		// pair.
		try {
			FileWriter writer = new FileWriter(downLogFile.getPath());
			writer.write(totalReadLen + "," + totalLen);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * The flag is set before the connection is closed, so the loops and the error handlers see the
	 * stop.
	 */
	public void stopDownLoad() {
		listenerState = DOWN_STOP;
		httpUtils.closeConnection();
	}



	/** 设置下载监听 */
	public void setOnDownListener(OnDownListener downListener) {
		this.downListener = downListener;
	}

	/**
	 * 下载监听器
	 * 
	 */
	public interface OnDownListener {
		public void fileSize(int size);

		/**
		 * nowLen is bytes received so far; totalLen is -1 when the length is unknown.
		 */
		public void progress(DownFileUtil downUtil, int totalLen, int nowLen);

		/**
		 * resultState is FAILT, STOP or SUCCESS.
		 */
		public void result(DownFileUtil downUtil, int resultState);
	}
	
	/** 获取标记 */
	public Object getTag() {
		return obj;
	}

	/** 下载文件到池中进行排队下载 */
	public static class DownFilePool {
		/**
		 * Pending downloads are taken first in, first out; downCountMax caps how many run at once.
		 */
		private List<DownInfo> downInfos = new ArrayList<DownInfo>();
		private int downCountMax = 5;
		int nowDownCount = 0;
		private Context context;

		public DownFilePool(Context context) {
			this.context = context;
		}

		/** 添加一个下载的文件 */
		public void execute(DownInfo downInfo) {
			// Listeners get DOWN_WHAT when an entry is queued and DOWN_START when its download
			// begins.
			if (downInfo.downInfoListener != null) {
				downInfo.downInfoListener.downState(DOWN_WHAT);
			}
			downInfos.add(downInfo);
			downStart();
		}

		final void downStart() {
			// Returns when the pool is full or the queue is empty; each result callback calls it
			// again, so queued entries start as slots free.
			if (nowDownCount >= downCountMax) {
				return;
			}
			if (downInfos.size() == 0) {
				return;
			}
			nowDownCount++;
			final DownInfo downInfo = downInfos.get(0);
			downInfos.remove(0);
			// Each download has its own DownFileUtil, tagged with its DownInfo so callbacks find
			// their entry through getTag.
			final DownFileUtil downFileUtils = new DownFileUtil(context);
			downFileUtils.setTag(downInfo);
			downFileUtils.downFile(downInfo.url, downInfo.outPath);
			if (downInfo.downInfoListener != null) {
				downInfo.downInfoListener.downState(DOWN_START);
			}
			downFileUtils
					.setOnDownListener(new DownFileUtil.OnDownListener() {
						@Override
						public void result(DownFileUtil downUtil,
								int resultState) {
							// The slot is freed and the next entry started before the listener
							// hears; any result other than FAILT is reported as DOWN_SUCCESS.
							nowDownCount--;
							downStart();
							DownInfo di = (DownInfo) downUtil
									.getTag();
							if (di.downInfoListener != null) {
								di.downInfoListener
										.downState(resultState == DownFileUtil.FAILT ? DOWN_FAIL
												: DOWN_SUCCESS);
							}
						}

						@Override
						public void progress(DownFileUtil downUtil,
								int totalLen, int nowLen) {
							DownInfo di = (DownInfo) downUtil
									.getTag();
							if (di.downInfoListener != null) {
								di.downInfoListener.downProgress(totalLen,
										nowLen);
							}
						}

						@Override
						public void fileSize(int size) {
						}

					});

		}

		/** 下载状态 */
		public final static int DOWN_SUCCESS = 0, DOWN_FAIL = 1, DOWN_WHAT = 2,
				DOWN_START = 3;

		/**
		 * An inner class, so each instance needs an enclosing pool.
		 */
		class DownInfo {
			public String url;
			public String outPath;
			public OnDownInfoListener downInfoListener;
			public Object obj;
		}

		public interface OnDownInfoListener {
			public void downState(int state);

			public void downProgress(int total, int now);
		}
	}
}
