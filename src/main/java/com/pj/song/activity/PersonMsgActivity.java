/*
 * Shows the logged-in user's stored profile fields and head image, and lets each field be edited
 * through EditUserActivity. Each editable row starts that activity with a column constant that
 * serves both as an extra and as the request code. onActivityResult uses that code to tell which
 * field came back, then writes it to the view and to the local user record. Tapping the head row
 * opens a photo picker, and the chosen picture is uploaded. Only when the server reports success
 * does it become the displayed, cached and application-wide head image. A head-load listener
 * registered with the application in onCreate refreshes the image until onDestroy removes it.
 */
package com.pj.song.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pj.song.R;
import com.pj.song.fragment.InfoFragment;
import com.pj.song.http.HttpAutoUtils;
import com.pj.song.http.PDownUtils;
import com.pj.song.pojo.HttpState;
import com.pj.song.pojo.LoginUser;
import com.pj.song.utils.BitmapUtils;
import com.pj.song.utils.CommonUtils;
import com.pj.song.utils.FileUtils;
import com.pj.song.utils.GetPhotoFromSystemUtils;
import com.pj.song.view.ClickChangeGrayImageView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class PersonMsgActivity extends BaseActivity implements View.OnClickListener {

	TextView mTxtName, mTxtPlace, mTxtEmail, mTxtTel;
	ImageView img_item_head;
	GetPhotoFromSystemUtils getPhotoFromSystemUtils;

	/**
	 * Column codes double as request codes in onClick and as the "column" extra read by the edit
	 * screen, so their values must stay distinct for results to be told apart.
	 */
	public static final int COLUMN_NAME = 0;
	public static final int COLUMN_PLACE = 1;
	public static final int COLUMN_EMAIL = 2;
	public static final int COLUMN_PWD = 3;

	PApplication.OnHeadLoadListener headLoadListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personalmsg);
		setHeadTitle("\u93b4\u6220\u6b91\u74a7\u52ec\u67a1");
		initHead();
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);

		mTxtName = (TextView) findViewById(R.id.txt_name);
		mTxtPlace = (TextView) findViewById(R.id.txt_place);
		img_item_head = (ImageView) findViewById(R.id.img_item_head);
		mTxtEmail = (TextView) findViewById(R.id.txt_email);
		mTxtTel = (TextView) findViewById(R.id.txt_tel);
		((ClickChangeGrayImageView) findViewById(R.id.btn_back)).setImageResource(R.drawable.icon_back);
		// Shows whatever head bitmap is stored locally at once; the listener registered below
		// replaces it when the application reports that a head image load has finished.
		img_item_head.setImageBitmap(LoginUser.getUserHeadImageBitmap(this));
		findViewById(R.id.lay_name).setOnClickListener(this);
		findViewById(R.id.lay_place).setOnClickListener(this);
		findViewById(R.id.lay_email).setOnClickListener(this);
		findViewById(R.id.lay_modify_pwd).setOnClickListener(this);
		findViewById(R.id.lay_changehead).setOnClickListener(this);

		// Fills the rows from the saved login record; the tel row shows the member id.
		LoginUser user = LoginUser.getLoginUser(this);
		mTxtName.setText(user.getMemberName());
		mTxtPlace.setText(user.getWorkPlace());
		mTxtEmail.setText(user.getEmail());
		mTxtTel.setText(user.getMemberId());
		((PApplication) getApplication()).addOnHeadLoadListener(headLoadListener = new PApplication.OnHeadLoadListener() {

			@Override
			public void onLoadComplete() {
				img_item_head.setImageBitmap(LoginUser.getUserHeadImageBitmap(PersonMsgActivity.this));
			}
		});
	}

	@Override
	public void onClick(View v) {
		// One intent is built for every click, but only the branches that start EditUserActivity
		// use it.
		Intent intent = new Intent(this, EditUserActivity.class);
		switch (v.getId()) {
		case R.id.lay_name:
			intent.putExtra("title", "\u935a\u5d85\u74e7");
			intent.putExtra("column", COLUMN_NAME);
			intent.putExtra("data", mTxtName.getText().toString());
			startActivityForResult(intent, COLUMN_NAME);
			break;

		case R.id.lay_place:
			intent.putExtra("title", "\u9357\u66da\u7d85");
			intent.putExtra("column", COLUMN_PLACE);
			intent.putExtra("data", mTxtPlace.getText().toString());
			startActivityForResult(intent, COLUMN_PLACE);
			break;
		case R.id.lay_email:
			intent.putExtra("title", "\u95ad\ue1be\ue188");
			intent.putExtra("column", COLUMN_EMAIL);
			intent.putExtra("data", mTxtEmail.getText().toString());
			startActivityForResult(intent, COLUMN_EMAIL);
			break;
		// The password row passes no current value, unlike the other rows, and no case in
		// onActivityResult matches its request code.
		case R.id.lay_modify_pwd:
			intent.putExtra("title", "\u7035\u55d9\u721c");
			intent.putExtra("column", COLUMN_PWD);
			startActivityForResult(intent, COLUMN_PWD);
			break;
		case R.id.lay_changehead:
			// The picker helper is created on first use and then kept; from then on
			// onActivityResult also forwards results to it.
			if (getPhotoFromSystemUtils == null)
				getPhotoFromSystemUtils = new GetPhotoFromSystemUtils(this);
			getPhotoFromSystemUtils.getPhotoDialog().show();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result is applied only when the editor returned OK with a non-null "data" string, so
		// cancelling leaves the row and the local record unchanged. editLocalUser takes name,
		// place and email in that order, with null for the fields that are not changing.
		if (resultCode == RESULT_OK && data != null && data.getStringExtra("data") != null)
			switch (requestCode) {
			case COLUMN_NAME:
				mTxtName.setText(data.getStringExtra("data"));
				LoginUser.editLocalUser(this, mTxtName.getText().toString(), null, null);
				break;

			case COLUMN_EMAIL:
				mTxtEmail.setText(data.getStringExtra("data"));
				LoginUser.editLocalUser(this, null, null, mTxtEmail.getText().toString());
				break;

			case COLUMN_PLACE:
				mTxtPlace.setText(data.getStringExtra("data"));
				LoginUser.editLocalUser(this, null, mTxtPlace.getText().toString(), null);
				break;
			default:
				break;
			}
		// Once the picker exists, every result is forwarded to it, including edit-screen results.
		// Which request codes produce a path is decided inside GetPhotoFromSystemUtils.
		if (getPhotoFromSystemUtils != null)
			getPhotoFromSystemUtils.getPicturePathFromData(requestCode, resultCode, data, new GetPhotoFromSystemUtils.OnLoadComplete() {

				@Override
				public void onComplete(String path) {
					if (path != null) {
						Bitmap photoBitmap = null;
						try {
							photoBitmap = BitmapFactory.decodeFile(path);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// A file that BitmapFactory cannot decode yields null and stops here with
						// a toast, before any upload.
						if (photoBitmap == null)
							Toast.makeText(PersonMsgActivity.this, "\u93ae\u3129\ufffd\u590a\u5f47\u9428\u52ec\u6783\u6d60\u8dfa\u5f72\u9473\u6212\u7b09\u93c4\ue21a\u6d58\u9417\u56f7\u7d1d\u7487\u70fd\u5678\u93c2\u4f34\ufffd\u590b\u5ae8", Toast.LENGTH_SHORT).show();
						else {
							// The circular bitmap is sized to the head view's current width in
							// pixels and is shown only after the server confirms the upload.
							Bitmap bt = BitmapUtils.createCircleImage(photoBitmap, img_item_head.getWidth());
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("memberId", LoginUser.getLoginUser(PersonMsgActivity.this).getMemberId());
							String s = "";
							try {
								// The image file is read as Base64, URL-encoded as UTF-8, then
								// passed through getEncodingCommonStr before being sent as imgStr
								// alongside the member id and stored password.
								s = PDownUtils.getEncodingCommonStr(URLEncoder.encode(CommonUtils.getImageBase64Str(path), "utf-8"));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							map.put("imgStr", s);
							map.put("Password", LoginUser.getPassword(PersonMsgActivity.this));
							HttpAutoUtils httpAutoUtils = new HttpAutoUtils(PersonMsgActivity.this);
							httpAutoUtils.openDealDialog(true, "\u6d93\u5a41\u7d36\u6fb6\u6751\u511a\u6d93\ufffd...");
							httpAutoUtils.connectionByPost("http://www.service.example:8081/WebService.asmx/UploadPic", map,
									new HttpAutoUtils.OnHttpResponseListener() {

										@Override
										public void complete(int respCode) {
										}

										@Override
										public void onRequestStart() {
										}

										@Override
										public void onResponse(String response, HttpState httpState) {
											// Status 1 counts as success; any other status only
											// shows the server's errMsg and leaves the old head
											// image in place everywhere.
											if (httpState.status == 1) {
												Toast.makeText(getApplicationContext(), "\u6d93\u5a41\u7d36\u93b4\u612c\u59db", Toast.LENGTH_SHORT).show();
												img_item_head.setImageBitmap(bt);
												String userHeadPath = LoginUser.getUserHeadImagePath(PersonMsgActivity.this);
												File file = new File(userHeadPath);
												// The parent directory of the local head path is
												// created first so that copying the picked file
												// there has a destination.
												File pfile = new File(file.getParent());
												if (!pfile.exists())
													pfile.mkdirs();
												FileUtils.copyFile(path, userHeadPath);
												((PApplication) getApplication()).updateHeadImg(bt);
												// InfoFragment exposes its head view through a
												// static field that may be null, so the shared view
												// is updated only when it is set.
												if (InfoFragment.imgHead != null)
													InfoFragment.imgHead.setImageBitmap(bt);
											} else
												Toast.makeText(getApplicationContext(), httpState.errMsg, Toast.LENGTH_SHORT).show();
										}
									});
						}
					}
				}
			});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the listener stops the application from calling back into this destroyed
		// activity and from keeping a reference to it.
		if (headLoadListener != null)
			((PApplication) getApplication()).removeHeadLoadListener(headLoadListener);
	}
}
