/*
 * Fills message-board rows with sender, time and content, colouring the first qzCount characters
 * of the content with txt_content. The head image is the logged-in user's bitmap for entries with
 * showMyself set, and a circular icon_dolauncher bitmap otherwise. Both bitmaps are made once in
 * the constructor and shared by all rows, as are one SpannableStringBuilder and one colour span.
 */
package com.pj.song.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pj.song.R;
import com.pj.song.pojo.BoardMsg;
import com.pj.song.pojo.LoginUser;
import com.pj.song.utils.BitmapUtils;

import java.util.List;

/**
 * 对话消息列表适配器
 */
public class MsgBoardAdapter extends BaseAdapter{
	
	private Context cxt;
	private List<BoardMsg> boardMsgs;
	SpannableStringBuilder builder = new SpannableStringBuilder();
	/** 前缀文字着色span */
	ForegroundColorSpan redSpan;
	
	Bitmap mybt;
	Bitmap teamBt;
	
	public MsgBoardAdapter(Context cxt, List<BoardMsg> boardMsgs) {
		this.cxt = cxt;
		this.boardMsgs = boardMsgs;
		redSpan = new ForegroundColorSpan(cxt.getResources().
				getColor(R.color.txt_content));
		mybt=LoginUser.getUserHeadImageBitmap(cxt);
		teamBt=BitmapFactory.decodeResource(cxt.getResources(), 
				R.drawable.icon_dolauncher);
		// Cropped to a circle, using the bitmap's width as the size.
		teamBt=BitmapUtils.createCircleImage(teamBt, teamBt.getWidth());
	}
	
	@Override
	public int getCount() {
		return boardMsgs == null ? 0 : boardMsgs.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if(convertView == null){
			holder = new Holder();
			convertView = View.inflate(cxt, R.layout.acitivity_message_board_item, null);
			holder.content = (TextView) convertView.findViewById(R.id.txt_item_content);
			holder.txt_name = (TextView) convertView.findViewById(R.id.txt_name);
			holder.time = (TextView) convertView.findViewById(R.id.txt_time);
			holder.img_head = (ImageView) convertView.findViewById(R.id.img_head);
			convertView.setTag(holder);
		}else{
			holder = (Holder)convertView.getTag();
		}
		
		// The shared builder is cleared before each row so that text from a recycled row does not
		// carry over.
		builder.clear();
		//为开头指定数量的文字着色
		builder.append(boardMsgs.get(position).content);
		// qzCount must lie between 0 and the content length, or setSpan throws; e.g. content "Re:
		// hi" with qzCount 3 colours "Re:".
		builder.setSpan(redSpan,0,boardMsgs.get(position).qzCount,
		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		holder.content.setText(builder);
		holder.txt_name.setText(boardMsgs.get(position).sender);
		holder.time.setText(boardMsgs.get(position).submitTimeStr);
		// Entries the user sent get the user's own head bitmap, and all others get the shared
		// circular icon.
		if (boardMsgs.get(position).showMyself) {
			holder.img_head.setImageBitmap(mybt);
		}else {
			holder.img_head.setImageBitmap(teamBt);
		}
		return convertView;
	}
	
	class Holder {
		TextView content;
		TextView txt_name;
		TextView time;
		ImageView img_head;
	}
}
