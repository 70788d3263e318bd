/*
 * Runs the login screen: it checks that the user name and password fields are filled, sends them
 * with the device id to the Login web service, and on success stores the returned member data and
 * either returns RESULT_OK to the caller or opens DispachActivity. finish() decides between
 * closing at once with an animation, closing after a completed login, or asking for a second back
 * press within three seconds. The static helpers animate a button's label with cycling dots while
 * a request runs, keeping that state in the button's tag, and reGetLoginData repeats the login in
 * the background using the stored member id and password.
 */
package com.pj.song.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pj.song.R;
import com.pj.song.http.HttpAutoUtils;
import com.pj.song.http.HttpParamsUtils;
import com.pj.song.pojo.HttpState;
import com.pj.song.pojo.LoginUser;
import com.pj.song.utils.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Values kept in a button's tag: WHAIT means idle and LONGING means a request is running; the
	 * dot animation runs only while the tag equals LONGING.
	 */
	public static final String LOGIN_STATE_WHAIT = "state_long_whait";
	public static final String LOGIN_STATE_LONGING = "state_long_ing";
	public static final int REQUEST_CODE_REGEDIT = 1;
	public static final String INTENT_KEY_FROM = "from";
	EditText mUser;
	EditText mPwd;
	/**
	 * Set from the launching intent; while true, finish() closes at once with the top-out
	 * animation instead of asking for a second back press.
	 */
	boolean isAutoFromDispachActivity = false;
	long currectDownTime = -1;// 在登录页，点击两下返回键 退出应用
	/**
	 * Set only after a successful login response, so the finish() calls that follow close the
	 * screen without the back-press check.
	 */
	private boolean isFinish;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setHeadTitle("\u9427\u8bf2\u7d8d");

		getRightTextButton().setVisibility(View.VISIBLE);
		getRightTextButton().setText("\u5a09\u3125\u553d");
		getRightTextButton().setOnClickListener(this);
		findViewById(R.id.btn_login).setOnClickListener(this);
		mUser = (EditText) findViewById(R.id.edt_user);
		mPwd = (EditText) findViewById(R.id.edt_pwd);
		isAutoFromDispachActivity = getIntent().getBooleanExtra(DispachActivity.KEY, false);
	}

	@Override
	public void finish() {
		// Three paths: opened from DispachActivity closes with an animation, a completed login
		// closes directly, and otherwise the first call only records the time and shows a toast,
		// so a second call within 3000 ms is needed to close.
		if (isAutoFromDispachActivity) {
			super.finish();
			overridePendingTransition(R.anim.page_ani_nothing, R.anim.page_ani_top_out);
		} else {
			if (isFinish) {
				super.finish();
			} else {
				// -1 means no earlier press; a press more than 3000 ms after the last one starts a
				// new window, e.g. presses at 10000 and 14000 ms both only show the toast.
				if (currectDownTime == -1 || System.currentTimeMillis() - currectDownTime > 3000) {
					currectDownTime = System.currentTimeMillis();
					Toast.makeText(this, "\u9350\u5d86\u5bdc\u6d93\ufffd\u5a06\uffe0\ufffd\ufffd\u9351\ufffd", Toast.LENGTH_SHORT).show();
				}else if(System.currentTimeMillis() - currectDownTime < 3000){
					super.finish();
				}
			}
		}
	}

	@Override
	public void startActivity(Intent intent) {
		// Launching any screen with startActivity clears the flag, so a later finish() no longer
		// uses the top-out animation.
		isAutoFromDispachActivity = false;
		super.startActivity(intent);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_login:
			// Fields are trimmed only for this check; the raw, untrimmed text is what gets sent.
			if (mUser.getText().toString().trim().length() == 0) {
				showDilaogToastWaring("\u7487\u75af\u7ded\u934f\u30e8\u5904\u9359\ufffd");
			} else if (mPwd.getText().toString().trim().length() == 0) {
				showDilaogToastWaring("\u7487\u75af\u7ded\u934f\u30e5\u7611\u942e\ufffd");
			} else {
				JSONObject job = new JSONObject();

				try {
					job.put("UserName", mUser.getText().toString());
					job.put("DeviceId", DeviceUtils.getDeviceId(this));
					// Only the encoded form of the password is sent, and the same encoded form is
					// what savePassword stores below.
					job.put("PassWord", LoginUser.getPasswordEncodeStr(mPwd.getText().toString()));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				String key = HttpParamsUtils.getKey(job.toString());
				new HttpAutoUtils(this).connectionByGet("http://www.songservice.example:8081/WebService.asmx/Login?jsonStr=" + job + "&key=" + key,
						new HttpAutoUtils.OnHttpResponseListener() {

							@Override
							public void onResponse(String response, HttpState httpState) {
								// Counts as success only when status is 1 and errMsg is null,
								// blank or the literal text "null" in any case; any other errMsg
								// is shown to the user instead.
								if (httpState.status == 1 && !(httpState.errMsg != null && httpState.errMsg.trim().length() > 0 && !(httpState.errMsg.trim()
										.equalsIgnoreCase("null")))) {
									try {
										JSONObject job = new JSONObject(response);
										LoginUser.saveLoginUser(LoginActivity.this, job.getString("Member"));
										LoginUser.savePassword(LoginActivity.this, LoginUser.getPasswordEncodeStr(mPwd.getText().toString()));
										LoginUser.saveSongInfo(LoginActivity.this, job.getString("SongTotal"), job.getString("PfAccTotal"));

										WelcomeActivity.checkNotice(LoginActivity.this);

									} catch (JSONException e) {
										e.printStackTrace();
									}
									// Set even if parsing the response failed, so the finish()
									// calls below always close the screen.
									isFinish = true;
									String from = getIntent().getStringExtra(INTENT_KEY_FROM);
									// When opened by TempMainFragment the result goes back to that
									// caller; otherwise DispachActivity is started, which also
									// clears the animation flag.
									if (from != null && from.equals("TempMainFragment")) {
										setResult(Activity.RESULT_OK);
										finish();
									} else {
										Intent intent = new Intent(LoginActivity.this, DispachActivity.class);
										startActivity(intent);
										finish();
									}
								} else {
									showDilaogToastWaring(httpState.errMsg);
								}
							};

							@Override
							public void complete(int code) {
								loginingComplete((Button) view);
							}

							@Override
							public void onRequestStart() {
								loginButtonLogingStateChange((Button) view, "\u9427\u8bf2\u7d8d", "\u9427\u8bf2\u7d8d\u6d93\ufffd");
							}
						});
			}
			break;
		case R.id.txt_head_right:
			Intent intent = new Intent(this, RegeditActivity.class);
			startActivityForResult(intent, REQUEST_CODE_REGEDIT);
			break;

		default:
			break;

		}

	}

	/**
	 * Starts the dot animation on btn; the tag check makes repeated calls harmless while an
	 * animation is already running.
	 */
	public static void loginButtonLogingStateChange(final TextView btn, final String beforeLgLabel, final String logingLabel) {

		if (btn.getTag() != null && btn.getTag().toString().equals(LOGIN_STATE_LONGING))
			return;

		// The tag must be set before the thread starts, since the thread's loop runs only while
		// the tag equals LONGING.
		btn.setTag(LOGIN_STATE_LONGING);
		updateLoginButtonLabel(btn, beforeLgLabel, logingLabel);

		if (!btn.getTag().equals(LOGIN_STATE_LONGING) && !btn.getTag().equals(LOGIN_STATE_WHAIT)) {
			throw new RuntimeException("\u7487\u30e6\u5bdc\u95bd\u7549ag\u6d93\u5d84\u8d1f\u7ecc\u7334\u7d1d\u6d93\u5d88\u5158\u6d63\u6ec0\u8d1f\u7487\u30e5\u59db\u9473\u754c\u6b91\u6d63\u8de8\u6564\u9470\u5483\u7d12");
		}
		// Created on the calling thread, so the label updates run there; callers invoke this from
		// request callbacks.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (!btn.getTag().toString().equals(LOGIN_STATE_WHAIT)) {
					String point = "";
					for (int i = 0; i < msg.what; i++)
						point += ".";
					btn.setText(logingLabel + point);
				} else {
					updateLoginButtonLabel(btn, beforeLgLabel, logingLabel);
				}
			};
		};

		new Thread(new Runnable() {
			int index = 0;

			@Override
			public void run() {
				// index cycles 1, 2, 3, 0 every 350 ms, and the handler appends that many dots,
				// giving "label.", "label..", "label...", "label".
				while (btn.getTag().toString().equals(LOGIN_STATE_LONGING)) {
					index++;
					if (index == 4)
						index = 0;
					handler.sendEmptyMessage(index);
					try {
						Thread.sleep(350);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// One last message after the tag leaves LONGING, so the handler sees WHAIT and
				// restores the label from before the request.
				handler.sendEmptyMessage(index);
			}
		}).start();

	}

	/**
	 * Ends the animation by changing the tag; the worker thread sees it within one 350 ms sleep
	 * and then resets the label.
	 */
	public static void loginingComplete(TextView btn) {
		btn.setTag(LOGIN_STATE_WHAIT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Fills the user field with the "data" extra from registration whenever an intent comes
		// back, without checking resultCode.
		if (requestCode == REQUEST_CODE_REGEDIT && data != null) {
			mUser.setText(data.getStringExtra("data"));
		}
	}

	private static void updateLoginButtonLabel(TextView btn, String beforeLgLabel, String logingLabel) {
		if (btn.getTag().toString().equals(LOGIN_STATE_WHAIT)) {
			btn.setText(beforeLgLabel);
		} else if (btn.getTag().toString().equals(LOGIN_STATE_LONGING)) {
			btn.setText(logingLabel);
		}
	}

	/**
	 * Repeats the login without any UI except an optional progress dialog, shown only when
	 * progressTxt is not null, and refreshes the stored member and song info.
	 */
	public static void reGetLoginData(final Activity context, String progressTxt, final Handler loadCompleteHandler) {
		// 重新获得登录数据
		JSONObject job = new JSONObject();
		LoginUser loginUser = LoginUser.getLoginUser(context);
		try {
			// Sends the stored member id as UserName, not the name the user typed.
			job.put("UserName", loginUser.getMemberId());
			job.put("DeviceId", new DeviceUtils().getDeviceId(context));
			job.put("PassWord", LoginUser.getPassword(context));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		String key = HttpParamsUtils.getKey(job.toString());
		HttpAutoUtils hu = new HttpAutoUtils(context);
		if (progressTxt != null)
			hu.openDealDialog(true, progressTxt);
		hu.connectionByGet("http://www.songservice.example:8081/WebService.asmx/Login?jsonStr=" + job + "&key=" + key, new HttpAutoUtils.OnHttpResponseListener() {
			@Override
			public void onResponse(String response, HttpState httpState) {

				// Uses the same success test as onClick; updateRemainDay runs after every
				// response, whether it succeeded or not.
				if (httpState.status == 1 && !(httpState.errMsg != null && httpState.errMsg.trim().length() > 0 && !(httpState.errMsg.trim().equalsIgnoreCase("null")))) {
					try {
						JSONObject job = new JSONObject(response);
						LoginUser.saveLoginUser(context, job.getString("Member"));
						LoginUser.saveSongInfo(context, job.getString("SongTotal"), job.getString("PfAccTotal"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				((PApplication) context.getApplication()).updateRemainDay();
			}

			@Override
			public void onRequestStart() {

			}

			@Override
			public void complete(int code) {
				// The caller's handler gets message 1 only when complete reports code 1.
				if (code == 1) {
					if (loadCompleteHandler != null) {
						loadCompleteHandler.sendEmptyMessage(1);
					}
				}
			}
		});
	}

}
