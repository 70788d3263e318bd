/*
 * Adapter for the search history texts. Each row shows one text and a delete button whose click
 * goes to removeHistory, which by default asks SearchDetailFragment to remove the text; a subclass
 * can route it elsewhere.
 */
package com.pj.song.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pj.song.R;
import com.pj.song.fragment.SearchDetailFragment;

import java.util.List;

/**
 * Adapter listing the search history, one row per text. getItem returns the text, which a tap
 * searches with; the row's delete button removes that text from the owner's history.
 */
public class SearchHistoryAdapter extends BaseAdapter {
	Context cxt;
	List<String> histories;
	SearchDetailFragment fragment;

	/**
	 * fragment.getActivity() is read here, so the fragment must be attached when this adapter is
	 * built.
	 */
	public SearchHistoryAdapter(SearchDetailFragment fragment, List<String> histories) {
		this(fragment.getActivity(), histories);
		this.fragment = fragment;
	}

	/**
	 * Leaves fragment null, so a subclass built through this constructor must override
	 * removeHistory.
	 */
	SearchHistoryAdapter(Context cxt, List<String> histories) {
		this.cxt = cxt;
		this.histories = histories;
	}

	/** Removes one history text through the owner, which also refreshes this list. */
	void removeHistory(String text) {
		fragment.removeHistory(text);
	}

	@Override
	public int getCount() {
		return histories == null ? 0 : histories.size();
	}

	@Override
	public Object getItem(int position) {
		return histories.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when a text above is removed.
		return position;
	}

	class Holder {
		TextView txt_song_name;
		View btn_del;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(cxt, R.layout.activity_search_item, null);
			holder.txt_song_name = (TextView) convertView.findViewById(R.id.txt_song_name);
			holder.btn_del = convertView.findViewById(R.id.btn_del);
			// The listener is set only once per inflated row and reads the tag at click time, so a
			// recycled row deletes the text that getView last put in the tag.
			holder.btn_del.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The tag holds the text of the row the button shows now.
					removeHistory((String) v.getTag());
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.txt_song_name.setText(histories.get(position));
		holder.btn_del.setTag(histories.get(position));
		return convertView;
	}
}
