/*
 * Edits one field of the logged-in user, chosen by the column extra: name, work place or email in
 * a single text box, or the password in old and new boxes. The right head button checks the input,
 * writes it into the LoginUser, and sends the user's JSON to the EditMember service by GET, split
 * into jsonStr and key by HttpParamsUtils. On status 1 it returns RESULT_OK and finishes. For a
 * text field the new text goes in the data extra; for a password, the encoded password is saved
 * locally first.
 */
package com.pj.song.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pj.song.R;
import com.pj.song.http.HttpAutoUtils;
import com.pj.song.http.HttpParamsUtils;
import com.pj.song.pojo.HttpState;
import com.pj.song.pojo.LoginUser;

public class EditUserActivity extends BaseActivity{
	
	EditText edt_data;
	
	EditText edt_ypwd;
	EditText edt_npwd;
	
	int column;
	
	//编辑基础用户信息
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edituser);
		String title=getIntent().getStringExtra("title");
		setHeadTitle(""+title);
		// Defaults to -1 when the extra is missing.
		column=getIntent().getIntExtra("column", -1);
		edt_data=(EditText) findViewById(R.id.edt_data);
		
		edt_ypwd=(EditText) findViewById(R.id.edt_ypwd);
		edt_npwd=(EditText) findViewById(R.id.edt_npwd);
		progress=findViewById(R.id.pb_head);
		if(column!=PersonMsgActivity.COLUMN_PWD)
		{
			String data=getIntent().getStringExtra("data");
			if(data==null)data="";
			edt_data.setText(data);
			// Places the cursor after the prefilled text; skipped when the text is empty.
			if(data.length()>0)
			{
				edt_data.setSelection(data.length());
			}
			if(column==PersonMsgActivity.COLUMN_EMAIL)
			{
				edt_data.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			}
		}
		else 
		{
			edt_data.setVisibility(View.GONE);
			edt_ypwd.setVisibility(View.VISIBLE);
			edt_npwd.setVisibility(View.VISIBLE);
		}
		
		
		getRightTextButton().setVisibility(View.VISIBLE);
		getRightTextButton().setText("");
		getRightTextButton().setClickable(true);
		getRightTextButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The user is loaded fresh on each tap, and the edited field is set on this object
				// before it is serialized.
				LoginUser user=LoginUser.getLoginUser(EditUserActivity.this);
				// A column that matches no case skips validation and still sends the user
				// unchanged.
				switch (column) {
				case PersonMsgActivity.COLUMN_NAME:
					// The blank check trims, but the untrimmed text is what gets stored and sent.
					if(edt_data.getText().toString().trim().length()==0)
					{
						Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT).show();
						return ;
					}
					user.setMemberName(edt_data.getText().toString());
					
					break;
				case PersonMsgActivity.COLUMN_PLACE:
					if(edt_data.getText().toString().trim().length()==0)
					{
						Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT).show();
						return ;
					}
					user.setWorkPlace(edt_data.getText().toString());
					break;
				case PersonMsgActivity.COLUMN_EMAIL:
					
					if(edt_data.getText().toString().trim().length()==0)
					{
						Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT).show();
						return ;
					}
					user.setEmail(edt_data.getText().toString());
					break;
				case PersonMsgActivity.COLUMN_PWD:
					if(edt_ypwd.getText().toString().trim().length()==0)
					{
						Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT).show();
						return ;
					}
					if(edt_npwd.getText().toString().trim().length()==0)
					{
						Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT).show();
						return ;
					}
					// The typed old password is encoded and compared, ignoring case, with the
					// stored encoded password.
					if(!LoginUser.getPasswordEncodeStr(edt_ypwd.getText().toString()).trim().equalsIgnoreCase(LoginUser.getPassword(getApplicationContext())))
					{
						Toast.makeText(getApplicationContext(), "",Toast.LENGTH_SHORT).show();
						return ;
					}
					// The new password is stored in the same encoded form used by the comparison
					// above.
					user.setPassword(LoginUser.getPasswordEncodeStr(edt_npwd.getText().toString()));
					break;
				}
				String json=user.getUserUrlParamJsonStr();
				String key = HttpParamsUtils.getKey(json);
				json = HttpParamsUtils.getTargetJson(json);
				HttpAutoUtils hau = new HttpAutoUtils(EditUserActivity.this);
				hau.openDealDialog(true, "");
				hau.connectionByGet("http://www.songapp.example:8081/WebService.asmx/EditMember?jsonStr=" + json + "&key=" + key, new HttpAutoUtils.OnHttpResponseListener() {
					@Override
					public void onResponse(String response, HttpState hs) {
						// Any status other than 1 keeps the screen open so the user can retry.
						if(hs.status!=1)
						{
							Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT).show();
						}
						else 
						{
							Intent intent=new Intent();
							if(column!=PersonMsgActivity.COLUMN_PWD)
							{
								intent.putExtra("data", edt_data.getText().toString());
							}
							else 
							{
								// The locally saved password changes only after the server accepts
								// the edit.
								LoginUser.savePassword(getApplicationContext(), LoginUser.getPasswordEncodeStr(edt_npwd.getText().toString()));
							}
							setResult(Activity.RESULT_OK, intent);
							finish();
							Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT).show();
						}
					}
					
					@Override
					public void onRequestStart() {
						// The button stays unclickable while the request runs; complete makes it
						// clickable again, so a second tap cannot send twice.
						getRightTextButton().setClickable(false);
					}
					
					@Override
					public void complete(int responseCode) {
						getRightTextButton().setClickable(true);
						progress.setVisibility(View.GONE);
						if(responseCode==-1)
						{
							Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}
	
	/**
	 * Assigned from pb_head in onCreate and hidden in complete.
	 */
	View progress;
	
}
