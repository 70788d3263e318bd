/*
 * Adapter that shows a list of SongOfNotice rows in the shared notice row layout, reusing recycled
 * rows through a Holder kept in each view's tag.
 */
package com.pj.song.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pj.song.R;
import com.pj.song.db.SongOfNotice;

import java.util.List;

/**
 * Adapter listing song notices in the notice row layout: the message and the unread mark. A song
 * notice has no title, so the title line is hidden.
 */
public class SongOfNoticeAdapter extends BaseAdapter {
	Context cxt;
	List<SongOfNotice> notices;

	public SongOfNoticeAdapter(Context cxt, List<SongOfNotice> notices) {
		this.cxt = cxt;
		this.notices = notices;
	}

	@Override
	public int getCount() {
		return notices == null ? 0 : notices.size();
	}

	/**
	 * getItem and getItemId return nothing useful, so callers read the notice from their own list
	 * by position.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	class Holder {
		View img_read;
		TextView txt_msg;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(cxt, R.layout.activity_notice_item, null);
			holder.img_read = convertView.findViewById(R.id.img_read);
			holder.txt_msg = (TextView) convertView.findViewById(R.id.txt_msg);
			// The title is hidden once, when the row is inflated. A recycled row comes from this
			// adapter, so its title is already gone.
			convertView.findViewById(R.id.txt_title).setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		SongOfNotice notice = notices.get(position);
		holder.txt_msg.setText(notice.getMsg());
		// INVISIBLE keeps the mark's space, so read and unread rows line up.
		holder.img_read.setVisibility(notice.isRead ? View.INVISIBLE : View.VISIBLE);
		return convertView;
	}
}
