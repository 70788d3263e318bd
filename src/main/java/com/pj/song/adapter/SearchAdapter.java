/*
 * Fills a list with a fixed number of rows inflated from search_tj_item, each holding one text
 * view that getView reuses through a Holder tag and sets to an empty string.
 */
package com.pj.song.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pj.song.R;

public class SearchAdapter extends BaseAdapter {
	private Context cxt;
	int index;

	public SearchAdapter(Context cxt, int index) {
		this.cxt = cxt;
		this.index = index;
	}

	@Override
	public int getCount() {
		// The count is always 13, whatever index was passed to the constructor.
		return 13;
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
		Holder holder;
		// Inflates only when there is no recycled view, and otherwise reuses the Holder stored in
		// the view's tag.
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(cxt, R.layout.search_tj_item, null);
			holder.txt_song_name = (TextView) convertView
					.findViewById(R.id.txt_song_name);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.txt_song_name
				.setText("");
		return convertView;
	}

	/**
	 * Returns num as decimal text; for example, 7 gives "7" and 12 gives "12".
	 */
	private String getxuhao(int num) {
		return num < 10 ? ("" + num) : (num + "");
	}

	class Holder {
		TextView txt_song_name;
	}
}
