/*
 * Shows a paged message board that mixes messages kept in the local database with pages fetched
 * from the GetMessageList service, and lets the user post a new message from an editor in the list
 * header. getData(0) rebuilds the list from the database plus page 1, and getData(1) appends the
 * next page. Messages whose keyId is not yet in the list are saved locally and confirmed back to
 * the server, and the total count decides the new-message marker in the main menu. The header
 * switches between a collapsed prompt and the editor, and a back press closes the editor before it
 * closes the screen.
 */
package com.pj.song.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pj.song.R;
import com.pj.song.adapter.MsgBoardAdapter;
import com.pj.song.http.HttpAutoUtils;
import com.pj.song.http.HttpParamsUtils;
import com.pj.song.http.PDownUtils;
import com.pj.song.pojo.BoardMsg;
import com.pj.song.pojo.HttpState;
import com.pj.song.pojo.LoginUser;
import com.pj.song.utils.CommonUtils;
import com.pj.song.utils.PullRefreshUtils;
import com.pj.song.view.ClickChangeGrayImageView;
import com.brivenor.lib.pullrefresh.PullToRefreshBase;
import com.brivenor.lib.pullrefresh.PullToRefreshListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgBoardActivity extends BaseActivity implements View.OnClickListener {

	PullToRefreshListView listView;
	private MsgBoardAdapter msgBoardAdapter;
	/**
	 * Holds the adapter's data: stored messages first, then the ones fetched from the server;
	 * keyIds are kept unique by the check in getData.
	 */
	List<BoardMsg> boardMsgs = new ArrayList<BoardMsg>();

	/**
	 * Number of the last page loaded. A refresh resets it to 1, and a load-more asks for page + 1
	 * and increments it only after a parsed response.
	 */
	int page = 1;
	PullRefreshUtils pu;

	View lay_edit, lay_toedit;
	EditText edt_content;
	View btn_replay;
	TextView txt_ms;

	private static final int MAX_CONTENT_LENGTH = 500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_board);
		setHeadTitle("\u9423\u6b12\u2588\u93c9\ufffd");
		initHead();

		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		((ClickChangeGrayImageView) findViewById(R.id.btn_back)).setImageResource(R.drawable.icon_back);
		listView = (PullToRefreshListView) findViewById(R.id.list);

		View headView = View.inflate(this, R.layout.activity_message_board_item_head, null);
		listView.getRefreshableView().addHeaderView(headView);

		lay_toedit = headView.findViewById(R.id.lay_toedit);
		lay_edit = headView.findViewById(R.id.lay_edit);
		edt_content = (EditText) headView.findViewById(R.id.edt_content);
		btn_replay = headView.findViewById(R.id.btn_replay);
		txt_ms = (TextView) headView.findViewById(R.id.txt_ms);
		// The length filter stops input at 500 characters, so the check below fires only when the
		// text reaches exactly the limit.
		edt_content.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_CONTENT_LENGTH) });

		edt_content.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows the running count, e.g. "120/500".
				txt_ms.setText(s.length() + "/" + MAX_CONTENT_LENGTH);
				if (s.length() >= MAX_CONTENT_LENGTH) {
					Toast.makeText(getApplicationContext(), "\u5bb8\u8336\u63ea\u9352\u7248\u6e36\u6fb6\u0443\u74e7\u93c1\u4f34\u6aba\u6434\ufffd", Toast.LENGTH_SHORT).show();
				}
			}
		});

		pu = new PullRefreshUtils();
		pu.initListViewHead(listView, false, null, true);
		pu.hideFoot();

		lay_toedit.setOnClickListener(this);
		btn_replay.setOnClickListener(this);

		pu.setOnMoreLoadListener(new PullRefreshUtils.OnMoreLoadListener() {

			@Override
			public void onMoreLoad() {
				getData(1);
			}
		});
		listView.getRefreshableView().setAdapter(msgBoardAdapter = new MsgBoardAdapter(this, boardMsgs));

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				getData(0);
			}
		});
		// Sets the list into its refreshing state 500 ms after creation.
		listView.postDelayed(new Runnable() {

			@Override
			public void run() {
				listView.setRefreshing();
			}
		}, 500);
	}

	/**
	 * type 0 refreshes from page 1 and type 1 loads the next page; both ask for 20 items and an
	 * empty Where filter.
	 */
	private void getData(final int type) {
		JSONObject job = new JSONObject();
		try {
			job.put("MemberId", LoginUser.getLoginUser(this).getMemberId());
			job.put("Page", type == 0 ? 1 : page + 1);
			job.put("PageSize", 20);
			job.put("Where", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String key = HttpParamsUtils.getKey(job.toString());
		String js = job.toString();
		new HttpAutoUtils(this).connectionByGet("http://www.songservice.example:8081/WebService.asmx/GetMessageList?jsonStr=" + js + "&key=" + key, new HttpAutoUtils.OnHttpResponseListener() {

			@Override
			public void onResponse(String response, HttpState hs) {
				// 如果是刷新，先添加原来的在线通知
				if (type == 0) {
					page = 1;
					// Stored messages go back in first and are all marked read, so server items
					// with the same keyId are treated as already known and are neither saved nor
					// confirmed again.
					boardMsgs.clear();
					List<BoardMsg> bms = BoardMsg.getAllFromDb(MsgBoardActivity.this);
					if (bms != null) {
						boardMsgs.addAll(bms);
						for (BoardMsg boardMsg : boardMsgs) {
							boardMsg.isRead = true;
						}
					}
				}

				try {
					List<BoardMsg> sons = new ArrayList<BoardMsg>();
					JSONObject job = new JSONObject(response);
					int recordCout = job.getInt("RecordCout");
					JSONArray messageList = job.getJSONArray("MessageList");
					for (int i = 0; i < messageList.length(); i++) {
						BoardMsg so = BoardMsg.getBoardMsg((JSONObject) messageList.opt(i));
						// 先判断是否存在
						boolean isExist = false;
						for (BoardMsg songOfNotice : boardMsgs) {
							if (songOfNotice.getKeyId().equals(so.getKeyId())) {
								isExist = true;
								break;
							}
						}
						if (!isExist) {
							so.saveToDb(MsgBoardActivity.this);
							sons.add(so);
						}
					}
					// 向服务器反馈
					if (sons.size() > 0) {
						// On refresh new items go to the top, ahead of the stored ones; on
						// load-more they are appended at the end.
						boardMsgs.addAll(type == 0 ? 0 : boardMsgs.size(), sons);
						JSONObject job1 = new JSONObject();
						String ids = "";
						for (BoardMsg songOfNotice : sons) {
							ids += songOfNotice.getKeyId() + ",";
						}
						if (ids.endsWith(",")) {
							// Drops the trailing comma, e.g. "a,b," becomes "a,b".
							ids = ids.substring(0, ids.length() - 1);
						}
						try {
							job1.put("MemberId", LoginUser.getLoginUser(MsgBoardActivity.this).getMemberId());
							job1.put("MessageType", 1);
							job1.put("MessageId", ids);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						String key = HttpParamsUtils.getKey(job1.toString());
						// Confirmation is sent with MessageType 1 and no listener, so its result
						// is ignored.
						new HttpAutoUtils(MsgBoardActivity.this).connectionByGet("http://www.songservice.example:8081/WebService.asmx/ConfirmMessage?jsonStr=" + job1 + "&key=" + key, null);
					}

					// RecordCout larger than the number held means more messages exist, so the
					// shared flag is set and the menu marker is shown; otherwise both are cleared.
					if (recordCout > boardMsgs.size()) {
						CommonUtils.getCommonSharedPreferences(MsgBoardActivity.this).edit().putBoolean(WelcomeActivity.DATA_KEY_MSG_NEWEXSIT, true).commit();
						((PApplication) getApplication()).getMainActivity().getMenuFragment().getPointMsg().setVisibility(View.VISIBLE);
					} else {
						CommonUtils.getCommonSharedPreferences(MsgBoardActivity.this).edit().putBoolean(WelcomeActivity.DATA_KEY_MSG_NEWEXSIT, false).commit();
						((PApplication) getApplication()).getMainActivity().getMenuFragment().getPointMsg().setVisibility(View.INVISIBLE);
					}
					if (type == 0) {
						// After a refresh, fewer than 20 items in total means there is no next
						// page, so the footer is hidden.
						if (boardMsgs.size() < 20) {
							pu.hideFoot();
						} else {
							pu.onMoreLoadComplete();
						}
					}
					if (type == 1) {
						page++;
						// A short page, e.g. 7 items, means the server has no more, so load-more
						// is turned off.
						if (messageList.length() < 20) {
							pu.OnHasNotMoreData();
						} else {
							pu.onMoreLoadComplete();
						}

					}
					msgBoardAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
					// Resets the footer so load-more can be tried again after a parse failure.
					pu.onMoreLoadComplete();
				}
			}

			@Override
			public void onRequestStart() {
			}

			@Override
			public void complete(int respCode) {
				// Posted to the list view so the refresh indicator stops after every request,
				// whether it succeeded or failed.
				listView.post(new Runnable() {
					@Override
					public void run() {
						listView.onRefreshComplete();
					}
				});
			}
		});

	}

	@Override
	public void finish() {

		// A back press while the editor is open only closes the editor; the screen closes on the
		// next press.
		if (lay_toedit.getVisibility() == View.GONE) {
			lay_toedit.setVisibility(View.VISIBLE);
			lay_edit.setVisibility(View.GONE);
		} else {
			super.finish();
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.lay_toedit:
			lay_edit.setVisibility(View.VISIBLE);
			v.setVisibility(View.GONE);
			edt_content.requestFocus();
			break;
		case R.id.btn_replay:
			// 发送留言
			BoardMsg bm = new BoardMsg();
			// The text is URL-encoded first and then passed through getEncodingCommonStr before
			// being placed in the request.
			bm.content = PDownUtils.getEncodingCommonStr(URLEncoder.encode(edt_content.getText().toString()));
			bm.sender = LoginUser.getLoginUser(this).getMemberId();
			String json = bm.getRequestJsonStr();
			// The key is computed from the JSON before getTargetJson changes it, so this order
			// must stay as it is.
			String key = HttpParamsUtils.getKey(json);
			json = HttpParamsUtils.getTargetJson(json);

			new HttpAutoUtils(this).connectionByGet("http://www.songservice.example:8081/WebService.asmx/IssueMessage?jsonStr=" + json + "&key=" + key, new HttpAutoUtils.OnHttpResponseListener() {

				@Override
				public void onResponse(String response, HttpState hs) {
					if (hs.status == 1) {
						Toast.makeText(getApplicationContext(), "\u9359\u6226\ufffd\u4f79\u579a\u9354\ufffd", Toast.LENGTH_SHORT).show();
						lay_toedit.setVisibility(View.VISIBLE);
						lay_edit.setVisibility(View.GONE);
						edt_content.setText("");
						// After a successful post the editor is cleared and collapsed, and the
						// list goes back into its refreshing state.
						listView.setRefreshing();
					}
				}

				@Override
				public void onRequestStart() {
					// Reuses the login button animation, which keeps its state in the send
					// button's tag; complete ends it.
					LoginActivity.loginButtonLogingStateChange((TextView) v, "\u9359\u6226\ufffd\ufffd", "\u9359\u6226\ufffd\u4f77\u8151...");
				}

				@Override
				public void complete(int respCode) {
					LoginActivity.loginingComplete((TextView) v);
				}
			});
			break;
		}
	}
}
