package com.pj.song.container;

import android.content.Context;

import com.pj.song.utils.DownFileUtil;

import java.util.HashMap;

/**
 * Tracks at most one DownFileUtil per song id and forwards every download's events to the single
 * listener set through setOnDownListener.
 */
public class DownLoader {
	private Context context;

	public DownLoader(Context context) {
		this.context = context;
	}

	HashMap<String, DownFileUtil> downFileUtils = new HashMap<String, DownFileUtil>();

	public void downMusic(String songId, String songUrl, String outPath) {
		// A song id already in the map is ignored, so repeated calls never start a second download
		// for it while one runs; a result takes the entry out again.
		if (!downFileUtils.containsKey(songId)) {
			DownFileUtil dfl = new DownFileUtil(context);
			dfl.setTag(songId);
			downFileUtils.put(songId, dfl);
			dfl.downFileByBreakPoint(songUrl, outPath);
			dfl.setOnDownListener(new DownFileUtil.OnDownListener() {

				@Override
				public void result(DownFileUtil downFileUtil, int state) {
					// Only this download's own entry: a stopped id may already hold a new one.
					if (downFileUtils.get(downFileUtil.getTag()) == downFileUtil)
						downFileUtils.remove(downFileUtil.getTag());
					// Events arriving while no listener is set are dropped.
					if (odl != null)
						odl.onDownStateChange(state);
				}

				@Override
				public void progress(DownFileUtil downFileUtil, int maxLen,
						int currentLen) {
					if (odl != null)
						odl.onDown((downFileUtil.getTag()) + "", maxLen, currentLen);
				}

				@Override
				public void fileSize(int fileSize) {
					if (odl != null)
						odl.fileSize(fileSize);
				}
			});
		}
	}

	public void stopDown(String songId) {
		DownFileUtil dfl = downFileUtils.get(songId);
		if (dfl != null) {
			dfl.stopDownLoad();
			// Removing the entry lets a later downMusic call for this id start again.
			downFileUtils.remove(songId);
		}
	}

	private OnDownListener odl;

	public void setOnDownListener(OnDownListener odl) {
		this.odl = odl;
	}

	public interface OnDownListener {
		void fileSize(int fileSize);

		void onDown(String songId, int maxLen, int currentLen);

		void onDownStateChange(int state);
	}

}
