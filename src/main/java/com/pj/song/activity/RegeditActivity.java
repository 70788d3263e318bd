/*
 * Runs a two-step sign-up on one screen, with a ViewFlipper holding the page for phone number and
 * password and a page for profile details. The right header button's tag stores the current page
 * (0 or 1); onClick, before() and finish() all read or set it to decide whether going back returns
 * to the first page or closes the activity. "Next" validates locally and asks the server whether
 * the number is already registered. "Complete" sends the member JSON with a key from
 * HttpParamsUtils and returns the mobile number as the result. A picked photo is cropped to a
 * circle, uploaded and shown on the camera button.
 */
package com.pj.song.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.pj.song.R;
import com.pj.song.http.HttpAutoUtils;
import com.pj.song.http.HttpParamsUtils;
import com.pj.song.http.PDownUtils;
import com.pj.song.pojo.HttpState;
import com.pj.song.pojo.LoginUser;
import com.pj.song.utils.BitmapUtils;
import com.pj.song.utils.CommonUtils;
import com.pj.song.utils.DeviceUtils;
import com.pj.song.utils.GetPhotoFromSystemUtils;
import com.pj.song.utils.ValidateUtils;
import com.pj.song.view.ClickChangeGrayImageView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户注册界面
 */
public class RegeditActivity extends BaseActivity implements View.OnClickListener {

	// 手机号
	EditText mMobile;
	// 密码
	EditText mPwd;
	// 确认密码
	EditText mConfirmPwd;
	// 完成注册按钮
	View mBtnComplete;
	// 用户昵称
	EditText mUserName;
	// 工作单位
	EditText mWorkPace;
	// 邮箱
	EditText mEmail;
	// 界面切换
	ViewFlipper vf;
	// 设置头像
	ClickChangeGrayImageView btn_camera;
	// 获取图片工具
	GetPhotoFromSystemUtils getPhotoFromSystemUtils;
	// 是否已完成注册
	private boolean isFinish;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById call below, or they all return null.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regedit);
		// 设置标题栏
		setHeadTitle("");
		// 设置右边按钮
		getRightTextButton().setVisibility(View.VISIBLE);
		getRightTextButton().setText("");
		getRightTextButton().setOnClickListener(this);
		// 标记当前页
		getRightTextButton().setTag(0);
		// 获取界面切换工具
		vf = (ViewFlipper) findViewById(R.id.viewFlipper);

		findViewById(R.id.btn_next).setOnClickListener(this);
		btn_camera = (ClickChangeGrayImageView) findViewById(R.id.btn_camera);
		btn_camera.setOnClickListener(this);
		// The button is sized to the camera icon's minimum size; that width later sets the
		// diameter of the circular avatar.
		btn_camera.getLayoutParams().width = getResources().getDrawable(R.drawable.icon_camera).getMinimumWidth();
		btn_camera.getLayoutParams().height = getResources().getDrawable(R.drawable.icon_camera)
				.getMinimumHeight();
		// 获取界面组件
		mMobile = (EditText) findViewById(R.id.edt_mobile);
		mPwd = (EditText) findViewById(R.id.edt_pwd);
		mConfirmPwd = (EditText) findViewById(R.id.edt_pwd_confirm);
		mUserName = (EditText) findViewById(R.id.edt_username);
		mWorkPace = (EditText) findViewById(R.id.edt_workpace);
		mEmail = (EditText) findViewById(R.id.edt_email);
		mBtnComplete = findViewById(R.id.btn_complete);

		mBtnComplete.setOnClickListener(this);

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// getLine1Number may return null or a number with a country prefix, so it is only used
		// when present.
		String phoneId = tm.getLine1Number();

		if (phoneId != null) {
			if (phoneId.length() > 10) {
				// Keeps the last 11 characters. For example, a 14-character number with a
				// three-character prefix becomes its final 11 digits, which matches the exact
				// length that validate() requires.
				phoneId = phoneId.substring(phoneId.length() - 11);
			}
			// 自动设置手机号
			mMobile.setText(phoneId + "");
		}
	}

	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		case R.id.btn_next:
			// 下一步
			if (validate()) {
				// 验证手机号是否已经被注册
				// 如果没有被注册，界面切换到信息填写完成界面
				HttpAutoUtils hau = new HttpAutoUtils(this);
				// 打开加载框
				hau.openDealDialog(true, "");

				final String movileNum = mMobile.getText().toString();

				// The key is derived from the same mobile string that is sent as memberId, so the
				// two must stay in step.
				String key = HttpParamsUtils.getKey(movileNum);

				String url = "http://www.songserver.example:8081/WebService.asmx/" + "IsExistMemberId?memberId=" + movileNum + "&key=" + key;

				hau.connectionByGet(url, new HttpAutoUtils.OnHttpResponseListener() {
					public void onResponse(String response, HttpState httpState) {
						try {
							JSONObject json = new JSONObject(response);
							int exist = json.getInt("IsExist");
							// IsExist 0 means the number is free, and only then does the flipper
							// advance. Any other value keeps the user on page 1 with a warning. A
							// JSON parse failure is only logged, and the page does not change.
							if (exist == 0) {
								vf.showNext();
								// 标记当前页
								getRightTextButton().setTag(1);
								getRightTextButton().setText("");
								// Animations are set after showNext, so they apply to the next
								// transition, which is the slide back in before().
								vf.setInAnimation(RegeditActivity.this, R.anim.vf_b_in);
								vf.setOutAnimation(RegeditActivity.this, R.anim.vf_b_out);

							} else {
								showDilaogToastWaring("");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					public void onRequestStart() {

					}

					public void complete(int errCode) {

					}
				});
			}

			break;
		case R.id.btn_camera:
			// 获取头像
			// 获取图片工具
			if (getPhotoFromSystemUtils == null) {
				getPhotoFromSystemUtils = new GetPhotoFromSystemUtils(this);
			}
			// 显示获取图片窗口
			getPhotoFromSystemUtils.getPhotoDialog().show();

			break;
		case R.id.btn_complete:
			// 完成注册
			if (mUserName.getText().toString().trim().length() == 0) {
				showDilaogToastWaring("");
			} else if (mEmail.getText().toString().trim().length() > 0 && !ValidateUtils.isEmail(mEmail.getText().toString())) {
				showDilaogToastWaring("");
			} else {
				// 可以提交
				JSONObject jobj = new JSONObject();
				try {
					// Each text field is URL-encoded and then passed through getEncodingCommonStr
					// before it goes into the JSON. The password instead goes through LoginUser's
					// own encoder.
					jobj.put("MemberId", PDownUtils.getEncodingCommonStr(URLEncoder.encode(mMobile.getText().toString())));
					jobj.put("Password", LoginUser.getPasswordEncodeStr(mPwd.getText().toString()));
					jobj.put("MemberName", PDownUtils.getEncodingCommonStr(URLEncoder.encode(mUserName.getText().toString())));
					jobj.put("WorkPlace", PDownUtils.getEncodingCommonStr(URLEncoder.encode(mWorkPace.getText().toString())));
					jobj.put("Email", PDownUtils.getEncodingCommonStr(URLEncoder.encode(mEmail.getText().toString())));
					jobj.put("DeviceId", PDownUtils.getEncodingCommonStr(URLEncoder.encode(DeviceUtils.getDeviceId(this))));
					jobj.put("DeviceType", 2);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// 获取json参数
				String js = jobj.toString();
				// 获取key
				String key = HttpParamsUtils.getKey(js);
				js = HttpParamsUtils.getTargetJson(js);
				// 创建连接对象
				HttpAutoUtils hau = new HttpAutoUtils(this);
				// 打开加载框
				hau.openDealDialog(true, "");
				String url = "http://www.songserver.example:8081/WebService.asmx/" + "CreateMember?jsonStr=" + js + "&key=" + key;

				hau.connectionByGet(url, new HttpAutoUtils.OnHttpResponseListener() {
					public void onResponse(String response, HttpState httpState) {

						// Success needs status 1 and an errMsg that is null, blank, or the literal
						// text "null" in any letter case. Anything else shows errMsg to the user.
						if (httpState.status == 1 && (httpState.errMsg == null || httpState.errMsg.trim().length() <= 0 || httpState.errMsg.trim().equalsIgnoreCase("null"))) {

							// 标记已完成操作
							isFinish = true;
							// 正常提交完必须是空余ErrorMsg返回
							// 处理提交成功等相关动作
							showDilaogToastWaring("");
							Intent intent = new Intent();
							// The caller receives the registered mobile number under the "data"
							// extra.
							intent.putExtra("data", mMobile.getText().toString());
							setResult(RESULT_OK, intent);
							finish();
						} else {
							showDilaogToastWaring(httpState.errMsg);
						}
					}

					public void onRequestStart() {

					}

					public void complete(int errCode) {

					}
				});

			}
			break;
		case R.id.txt_head_right:
			// The header button goes back a page from page 1 and leaves from page 0.
			int page = (Integer) getRightTextButton().getTag();
			if (page == 1) {
				before();
			} else {
				finish();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Checks run in order and stop at the first failure, which shows its own warning. The mobile
	 * number must be non-blank and exactly 11 characters, counted without trimming. The password,
	 * trimmed, must be at least 6 characters and equal to the trimmed confirmation.
	 */
	private boolean validate() {
		boolean valid = false;
		// 字段是否都已经填写
		String msg = null;
		if (mMobile.getText().toString().trim().length() == 0) {
			msg = "";
			showDilaogToastWaring(msg);
		} else if (mMobile.getText().toString().length() != 11) {
			msg = "";
			showDilaogToastWaring(msg);
		} else if (mPwd.getText().toString().trim().length() == 0) {
			msg = "";
			showDilaogToastWaring(msg);
		} else if (mPwd.getText().toString().trim().length() < 6) {
			msg = "";
			showDilaogToastWaring(msg);
		} else if (!mPwd.getText().toString().trim().equals(mConfirmPwd.getText().toString().trim())) {
			msg = "";
			showDilaogToastWaring(msg);
		} else {
			valid = true;
		}
		return valid;
	}

	public void finish() {
		// Back navigation from page 1 before registration succeeds returns to page 0 instead of
		// closing. This also covers the system back key, which calls finish().
		if (!isFinish && (Integer) getRightTextButton().getTag() == 1) {
			before();
		} else {
			super.finish();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 获取图片
		if (getPhotoFromSystemUtils == null) {
			// The helper is created here as well, because the field is only set by the camera
			// click and may still be null when a result arrives.
			getPhotoFromSystemUtils = new GetPhotoFromSystemUtils(this);
		}
		getPhotoFromSystemUtils.getPicturePathFromData(requestCode, resultCode, data, new GetPhotoFromSystemUtils.OnLoadComplete() {

			public void onComplete(String path) {
				if (path != null) {

					Bitmap photoBitmap = null;
					// 获取图片
					try {
						// decodeFile can return null for an unreadable image, and that case is
						// handled below with a toast.
						photoBitmap = BitmapFactory.decodeFile(path);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (photoBitmap == null) {
						Toast.makeText(RegeditActivity.this, "", Toast.LENGTH_SHORT).show();
						// 不用处理
					} else {
						// 处理成圆形展示图片
						Bitmap bt = BitmapUtils.createCircleImage(photoBitmap, btn_camera.getWidth());
						// 上传用户头像
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("memberId", LoginUser.getLoginUser(RegeditActivity.this).getMemberId());

						String s = "";

						try {
							// The image file is Base64-encoded and URL-encoded as UTF-8, then
							// passed through getEncodingCommonStr.
							s = PDownUtils.getEncodingCommonStr(URLEncoder.encode(CommonUtils.getImageBase64Str(path), "utf-8"));
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}

						FileWriter fw;

						try {
							fw = new FileWriter(new File(Environment.getExternalStorageDirectory().getPath() + "/baidu/111.txt"));
							fw.write(s);
							fw.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						map.put("imgStr", s);
						map.put("Password", LoginUser.getPassword(RegeditActivity.this));
						HttpAutoUtils hau = new HttpAutoUtils(RegeditActivity.this);
						// The upload's callbacks do nothing, so its outcome never affects the UI.
						// The avatar below is shown as soon as the request is started.
						hau.connectionByPost("", map, new HttpAutoUtils.OnHttpResponseListener() {

							public void onResponse(String response, HttpState hs) {

							}

							public void onRequestStart() {

							}

							public void complete(int respCode) {

							}
						});

						// 设置用户头像
						btn_camera.setImageBitmap(bt);
					}
				}

			}
		});
	}

	/**
	 * This reverses the page-1 transition: it flips back, restores the forward animations for the
	 * next "Next", and resets the page tag to 0.
	 */
	private void before() {
		vf.showPrevious();
		vf.setInAnimation(this, R.anim.vf_in);
		vf.setOutAnimation(this, R.anim.vf_out);
		// 标记当前页
		getRightTextButton().setTag(0);
		getRightTextButton().setText("");
	}

}
