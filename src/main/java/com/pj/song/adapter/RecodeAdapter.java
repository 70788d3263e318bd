/*
 * Backs a list of recorded songs. Each row shows a recording's title, creation time and length. A
 * tap opens PlayDetailActivity with the whole list packed into the intent, and a long press asks
 * to delete the recording from the database and disk. The forward button opens a side menu of
 * share targets. Sharing first uploads the recording over HTTP POST, then sends a link built from
 * the returned KeyId through the WeChat or Weibo SDK, while the fields song and svw carry state
 * from the forward-button click to the later share-button click.
 */
package com.pj.song.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pj.song.R;
import com.pj.song.activity.PApplication;
import com.pj.song.activity.PlayDetailActivity;
import com.pj.song.db.DBRecode;
import com.pj.song.db.DBRecordeSong;
import com.pj.song.http.HttpAutoUtils;
import com.pj.song.http.PDownUtils;
import com.pj.song.pojo.HttpState;
import com.pj.song.pojo.LoginUser;
import com.pj.song.pojo.SongItem;
import com.pj.song.utils.CommonUtils;
import com.pj.song.utils.FileEncode;
import com.pj.song.utils.MusicPlayerUtils;
import com.pj.song.view.SideslippingView;
import com.pj.song.view.CSeekProgressBar;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecodeAdapter extends BaseAdapter implements View.OnClickListener {
	private Activity context;
	private List<DBRecordeSong> songs;
	/**
	 * Built on the first long press and reused after that; only the positive button and message
	 * are set again for each press.
	 */
	private AlertDialog.Builder alertDialog;
	private MusicPlayerUtils mp;
	/**
	 * May be null; when set, it shows the number of recordings left after a delete.
	 */
	private TextView headTxt;

	public RecodeAdapter(Activity context, List<DBRecordeSong> songs,
			TextView headTxt) {
		super();
		this.context = context;
		this.songs = songs;
		this.headTxt = headTxt;
	}

	@Override
	public int getCount() {
		// A null list yields zero rows rather than an exception.
		return songs == null ? 0 : songs.size();
	}

	@Override
	public Object getItem(int position) {
		// Items are not exposed through getItem or getItemId; click handlers reach the data
		// through Holder.row instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Holder holder;
		// Holder and listeners are attached only when a row is inflated, and recycled views keep
		// them, so per-row data must come from holder.row, which is set on every bind below.
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(context, R.layout.recode_item, null);
			holder.createTime = (TextView) convertView
					.findViewById(R.id.txt_createtime);
			holder.title = (TextView) convertView.findViewById(R.id.txt_title);
			holder.songLen = (TextView) convertView
					.findViewById(R.id.txt_songlen);
			holder.lay_player = convertView.findViewById(R.id.lay_player);
			holder.btn_zf = convertView.findViewById(R.id.btn_zf);
			holder.btnOperator = (TextView) convertView
					.findViewById(R.id.txt_oprator);
			holder.seekBar = (CSeekProgressBar) convertView
					.findViewById(R.id.pb_song);
			holder.txtCTime = (TextView) convertView
					.findViewById(R.id.txt_nowtime);
			holder.txtTotalTime = (TextView) convertView
					.findViewById(R.id.txt_totaltime);
			holder.btn_zf.setOnClickListener(this);
			convertView.setTag(holder);
			// The content view carries the same holder as the row, so its click and long-click
			// handlers can recover the row index from the clicked view alone.
			convertView.findViewById(R.id.content).setTag(holder);
			convertView.findViewById(R.id.content).setOnClickListener(this);
			convertView.findViewById(R.id.content).setOnLongClickListener(
					new View.OnLongClickListener() {
						@TargetApi(Build.VERSION_CODES.HONEYCOMB)
						@Override
						public boolean onLongClick(View v) {
							// Captured as a final local so the dialog's positive button refers to
							// the row that was long-pressed.
							final Holder reHolder = (Holder) v.getTag();
							if (alertDialog == null) {
								alertDialog = new AlertDialog.Builder(
										context,
										AlertDialog.THEME_HOLO_DARK);
								alertDialog.setTitle("");
								alertDialog.setNegativeButton(
										"",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});
							}
							// Set again on every long press because the listener closes over this
							// press's reHolder; leaving it from the first press would delete that
							// earlier row.
							alertDialog.setPositiveButton(
									"",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Steps run in this order: the database record for the
											// logged-in member, then the file on disk, then the
											// player if the row is marked temp. Each step reads
											// songs.get(reHolder.row), so the list removal has to
											// come last.
											DBRecode db = new DBRecode(context);
											db.deleteRecoder(LoginUser
													.getLoginUser(context)
													.getMemberId(),
													songs.get(reHolder.row)
															.getRecoderId());
											File file = new File(songs.get(
													reHolder.row)
													.getRecodeSongFilePath());
											if (file.exists()) {
												file.delete();
											}
											if (songs.get(reHolder.row).temp) {
												if (mp != null) {
													mp.destory();
												}
											}
											dialog.dismiss();
											// Removing shifts later rows down by one;
											// notifyDataSetChanged rebinds the views so each
											// holder.row matches its new position.
											songs.remove(reHolder.row);
											notifyDataSetChanged();
											if (headTxt != null) {
												headTxt.setText(songs.size()
														+ "");
											}
											Toast.makeText(context,
													"", Toast.LENGTH_SHORT)
													.show();
										}
									});
							// The song name is placed in the message, followed by a closing quote
							// and a question mark.
							alertDialog
									.setMessage(""
											+ songs.get(reHolder.row)
													.getChineseSongName()
											+ "\"?");
							alertDialog.show();
							return true;
						}
					});
		} else {
			holder = (Holder) convertView.getTag();
		}
		// The temp flag controls whether the inline player layout is visible for this row.
		holder.row = position;
		holder.lay_player
				.setVisibility(songs.get(position).temp ? View.VISIBLE
						: View.GONE);
		holder.createTime.setText(songs.get(position).getCreateTimeStr());
		holder.songLen.setText(songs.get(position).getSongLenStr());
		holder.title.setText(songs.get(position).getChineseSongName());
		// The button is tagged with the recording itself, not an index, so the forward click in
		// onClick gets the song directly.
		holder.btn_zf.setTag(songs.get(position));
		return convertView;
	}

	@Override
	public void onClick(View view) {
		// A single listener serves row taps, the forward button and all four share-menu buttons,
		// dispatched by view id.
		switch (view.getId()) {
		case R.id.content:
			reHolder = (Holder) view.getTag();
			Intent itnent = new Intent(context, PlayDetailActivity.class);

			// The tapped row goes in "data", and every row is added as "datas0" to "datasN-1" with
			// "datasCount"; for example, three recordings give datas0, datas1, datas2 and
			// datasCount 3.
			SongItem si = new SongItem();
			si.opernListJsonStr = songs.get(reHolder.row).getSong().optionStr;
			si.song = songs.get(reHolder.row).getSong();

			itnent.putExtra("data", si);
			itnent.putExtra("playnew", true);
			itnent.putExtra("from", PlayDetailActivity.FROM_RECODE);
			itnent.putExtra("datasCount", songs.size());
			for (int i = 0; i < songs.size(); i++) {
				si = new SongItem();
				si.opernListJsonStr = songs.get(i).getSong().optionStr;
				si.song = songs.get(i).getSong();
				itnent.putExtra("from", PlayDetailActivity.FROM_RECODE);
				itnent.putExtra("datas" + i, si);
			}
			context.startActivity(itnent);
			break;
		case R.id.btn_shared_wxhy:
			// Share buttons hide the menu first and depend on song having been set by an earlier
			// forward-button click.
			svw.hide();
			// Type 0 maps to the WeChat chat scene, and any other value to the timeline scene (see
			// req.scene below).
			share(0);
			break;
		case R.id.btn_shared_wxpyq:
			svw.hide();
			share(1);
			break;
		case R.id.btn_shared_xlwb:
			svw.hide();
			// Weibo must be both installed and API-capable before sharing; -1 is passed as type
			// because only the WeChat path reads it.
			if (!PApplication.mWeiboShareAPI.isWeiboAppInstalled()) {
				Toast.makeText(
						context,
						"",
						Toast.LENGTH_SHORT).show();
			} else if (!PApplication.mWeiboShareAPI.isWeiboAppSupportAPI()) {
				Toast.makeText(
						context,
						"",
						Toast.LENGTH_LONG).show();
			} else {
				shareByType(1, -1);
			}
			break;
		case R.id.btn_shared_qqkj:
			// This target only closes the menu.
			svw.hide();
			break;
		case R.id.btn_zf:
			// The menu view is created once and wired to this adapter; later forward clicks only
			// update song and show it again.
			song = (DBRecordeSong) view.getTag();
			if (svw == null) {
				svw = new SideslippingView(context);
				View menuView = View.inflate(context,
						R.layout.pop_showshardpingtai, null);
				menuView.findViewById(R.id.btn_shared_wxhy).setOnClickListener(
						this);
				menuView.findViewById(R.id.btn_shared_wxpyq)
						.setOnClickListener(this);
				menuView.findViewById(R.id.btn_shared_qqkj).setOnClickListener(
						this);
				menuView.findViewById(R.id.btn_shared_xlwb).setOnClickListener(
						this);
				svw.addMenuView(menuView);
			}
			svw.show();
			break;
		}
	}

	/**
	 * Builds a webpage message with a thumbnail, the song name and the share link for keyId, then
	 * hands it to the Weibo API; a failed send shows a toast.
	 */
	private void showWeibo(String keyId) {
		Toast.makeText(context, "",
				Toast.LENGTH_SHORT).show();
		// 1. 初始化微博的分享消息
		// 用户可以分享文本、图片、网页、音乐、视频中的一种
		WebpageObject webpageObject = new WebpageObject();
		Bitmap thumb = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.shared_icon);
		webpageObject.setThumbImage(thumb);
		webpageObject.title = "";
		webpageObject.actionUrl = getSharedUrl(keyId);
		webpageObject.description = song.getChineseSongName();
		// Both the identify value and the request transaction come from the current time in
		// milliseconds.
		webpageObject.identify = System.currentTimeMillis() + "";
		webpageObject.defaultText = "";
		TextObject textObject = new TextObject();
		textObject.text = "";

		// 用户可以分享其中的一种
		WeiboMultiMessage msg = new WeiboMultiMessage();
		msg.mediaObject = webpageObject;
		msg.textObject = textObject;

		// 2. 初始化从第三方到微博的消息请求
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// 用transaction唯一标识一个请求
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = msg;

		// 3. 发送请求消息到微博，唤起微博分享界面
		if (!PApplication.mWeiboShareAPI.sendRequest(context, request)) {
			Toast.makeText(
					context,
					"",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Appends keyId to a fixed share page address; string concatenation turns a null keyId into
	 * the text "null".
	 */
	private String getSharedUrl(String keyId) {
		return "http://www.songshare.example:8080/share/share.aspx?songId=" + keyId;
	}

	private void share(int type) {
		if (!PApplication.api.isWXAppInstalled()) {
			Toast.makeText(
					context,
					"",
					Toast.LENGTH_SHORT).show();
		} else if (!PApplication.api.isWXAppSupportAPI()) {
			Toast.makeText(
					context,
					"",
					Toast.LENGTH_LONG).show();
		} else {
			shareByType(0, type);
		}

	}

	/**
	 * shareType 0 means WeChat and 1 means Weibo; type is read only for the WeChat scene.
	 */
	private void shareByType(final int shareType, final int type) {
		// Returns silently when there is no path, while a path whose file is missing shows a
		// toast.
		if (song.getRecodeSongFilePath() == null) {
			return;
		}

		if (!new File(song.getRecodeSongFilePath()).exists()) {
			Toast.makeText(
					context,
					"",
					Toast.LENGTH_SHORT).show();
		} else {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("memberId", LoginUser.getLoginUser(context).getMemberId());
			String s = "";
			// Writes a decoded copy named path + "_encodetemp". That copy is Base64 encoded,
			// URL-encoded as UTF-8 and passed through getEncodingCommonStr, then deleted right
			// away. If the encoding throws, s stays empty and the upload still goes out.
			FileEncode.decode(
					song.getRecodeSongFilePath(),
					song.getRecodeSongFilePath() + "_encodetemp");
			try {
				s = PDownUtils
						.getEncodingCommonStr(URLEncoder.encode(CommonUtils
								.getImageBase64Str(song.getRecodeSongFilePath()
										+ "_encodetemp"), "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			new File(song.getRecodeSongFilePath() + "_encodetemp").delete();
			// The POST body carries memberId, songId, fileType, songStr and the stored password.
			map.put("songId", song.getKeyId());
			map.put("fileType", "");
			map.put("songStr", s);
			map.put("Password", LoginUser.getPassword(context));

			final HttpAutoUtils httpAutoUtils = new HttpAutoUtils(context);
			httpAutoUtils
					.openDealDialog(
							true,
							"");
			httpAutoUtils.connectionByPost(
					"http://www.songshare.example:8081/WebService.asmx/UploadSong", map,
					new HttpAutoUtils.OnHttpResponseListener() {

						@Override
						public void onResponse(String response, HttpState hs) {
							// If the response is not JSON or lacks KeyId, keyId stays null and
							// still reaches the share-link builder when status is 1.
							String keyId = null;
							try {
								JSONObject obj = new JSONObject(response);
								keyId = obj.getString("KeyId");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (hs.status == 1) {
								if (shareType == 0) {
									WXWebpageObject webpage = new WXWebpageObject();
									webpage.webpageUrl = getSharedUrl(keyId);
									WXMediaMessage msg = new WXMediaMessage(
											webpage);
									msg.title = "";
									msg.description = song
											.getChineseSongName();
									Bitmap thumb = BitmapFactory
											.decodeResource(
													context.getResources(),
													R.drawable.shared_icon);
									msg.setThumbImage(thumb);

									SendMessageToWX.Req req = new SendMessageToWX.Req();
									req.transaction = String.valueOf(System
											.currentTimeMillis());
									req.message = msg;
									// Type 0 sends to a chat session; any other value posts to the
									// timeline.
									req.scene = type == 0 ? SendMessageToWX.Req.WXSceneSession
											: SendMessageToWX.Req.WXSceneTimeline;
									PApplication.api.sendReq(req);
								} else if (shareType == 1) {
									showWeibo(keyId);
								}
								// The temporary copy was already deleted before the upload, so
								// this delete acts only if the file exists again.
								File fiel = new File(
										song.getRecodeSongFilePath()
												+ "_encodetemp");
								if (fiel.exists()) {
									fiel.delete();
								}
							} else {
								Toast.makeText(context, hs.errMsg,
										Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onRequestStart() {

						}

						@Override
						public void complete(int respCode) {

						}
					});
		}
	}

	public void destroy() {
	}

	/**
	 * Both fields are set in the forward-button branch of onClick and read later by the share
	 * paths.
	 */
	SideslippingView svw;
	DBRecordeSong song;

	/**
	 * Hides the share menu as a side effect, and returns true only when the menu was open.
	 */
	public boolean isShowing() {
		boolean flag = false;
		if (svw != null && svw.isShowing()) {
			svw.hide();
			flag = true;
		}
		return flag;
	}

	/**
	 * Overwritten on each row tap to hold the tapped row's holder.
	 */
	Holder reHolder;

	/**
	 * Per-row view cache; row is the list position from the last bind and is read by the tap,
	 * long-press and delete handlers.
	 */
	class Holder {
		TextView title;
		int row, max, progress;
		TextView songLen;
		TextView createTime;
		View lay_player;
		View btn_zf;
		TextView btnOperator;
		CSeekProgressBar seekBar;
		TextView txtCTime;
		TextView txtTotalTime;
	}
}
