/*
 * Runs GET or POST requests through HttpUtil on a background thread and delivers the outcome on
 * the Handler's thread. The caller sees an optional progress dialog and onRequestStart, then
 * complete(SUCCESS) with onResponse, or complete(ERROR). Before parsing, the reply loses its
 * closing string tags and any text before the JSON, and its ErrMsg and Status are read into an
 * HttpState. Each request captures its own dialog and listener before its thread starts and puts
 * them back into the shared fields just before handling, since a later request overwrites those
 * fields.
 */
package com.pj.song.http;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.pj.song.pojo.HttpState;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用来封装Http get和post请求
 * 
 */
public class HttpAutoUtils {
	private Activity context;// 上下文
	private OnHttpResponseListener responseListener;
	/**
	 * A no-argument Handler posts to the Looper of the thread that builds this object.
	 */
	private Handler handler = new Handler() {
		String data;

		public void handleMessage(android.os.Message msg) {
			// The dialog is dismissed on both success and failure.
			if (pd != null) {
				pd.dismiss();
			}
			if (responseListener != null) {
				// 1 means a body was received, 2 means HttpUtil returned null.
				if (msg.what == 1) {
					responseListener.complete(SUCCESS);
					data = (msg.obj + "");
					data = data.replaceAll("</string>", "");
					// The marker is 15 characters ending in "{", so start + 14 lands on the brace
					// and the JSON object is kept whole.
					int start = data.indexOf("tempuri.org/\">{");
					if (start != -1) {
						data = data.substring(start + 14);
					}
					HttpState httpState = new HttpState();
					// If parsing fails, httpState keeps its defaults and the listener still gets
					// the text.
					try {
						JSONObject job = new JSONObject(data);
						httpState.errMsg = job.getString("ErrMsg");
						httpState.status = job.getInt("Status");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					responseListener.onResponse(data + "", httpState);
				} else if (msg.what == 2) {
					responseListener.complete(ERROR);
					if (doToast) {
						Toast.makeText(context, "",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	};
	boolean openDealDialog;// 请求时是否开启处理框
	ProgressDialog pd;// 处理框
	private String textOfdealDialogContent = "";// 处理框上的文字
	public static final int SUCCESS = 1;// 成功
	public static final int ERROR = -1;// 失败
	public boolean doToast = true;
	private boolean toPaging;

	public HttpAutoUtils(Activity context) {
		this.context = context;
	}

	public void openDealDialog(boolean openDealDialog, String text) {
		this.openDealDialog = openDealDialog;
		if (text != null) {
			textOfdealDialogContent = text;
		}
	}

	public void connectionByGet(String url, OnHttpResponseListener response) {
		connection(url, "GET", null, response);
	}

	public void connectionByPost(String url, HashMap<String, String> params,
			OnHttpResponseListener response) {
		connection(url, "POST", params, response);
	}

	public void connection(final String url, final String type,final  HashMap<String, String> params,
			OnHttpResponseListener response) {
		this.responseListener = response;
		// The network check runs only when doToast is true; with it false, the request goes ahead
		// regardless.
		if (doToast) {
			if (!HttpDevidUtils.isNetworkConnected(context)) {
				Toast.makeText(context, "",
						Toast.LENGTH_SHORT).show();
				if (responseListener != null) {
					responseListener.complete(ERROR);
				}
				return;
			}
		}
		if (openDealDialog) {
			pd = new ProgressDialog(context);
			pd.setMessage(textOfdealDialogContent);
			pd.setCancelable(false);
			pd.show();
		}
		// Copies taken now so this request's reply reaches this dialog and listener.
		final ProgressDialog dialog = pd;
		final OnHttpResponseListener listener = response;
		if(response!=null){
			response.onRequestStart();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpUtil httpUtil = new HttpUtil(context);
				String resultData=null;
				// Any type other than GET or POST leaves resultData null and is reported as a
				// failure.
				if(type.equals("GET")){
					resultData = httpUtil.getResponseStringByGet(url, null);
				}else if(type.equals("POST")){
					resultData = httpUtil.getResponseStringByPost(url, params);
				}
				final Message msg = new Message();
				if (resultData != null) {
					msg.obj = resultData;
					msg.what = 1;
				} else {
					msg.what = 2;
				}
				// each reply goes to the dialog and listener of its own request
				handler.post(new Runnable() {
					@Override
					public void run() {
						pd = dialog;
						responseListener = listener;
						// Called directly rather than sent, so it reads the fields set just above.
						handler.handleMessage(msg);
					}
				});
			}
		}).start();
	}

	public interface OnHttpResponseListener {
		/** 开始请求 */
		void onRequestStart();

		/** 获取响应 */
		void onResponse(String response, HttpState httpState);

		/** 完成请求 */
		void complete(int state);
	}
}
