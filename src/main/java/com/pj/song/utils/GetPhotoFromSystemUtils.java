/*
 * Head picture flow. getPhotoDialog offers the camera and gallery intents, started with this
 * class's request codes. The activity must pass its onActivityResult arguments to
 * getPicturePathFromData, which copies the returned image into photo_<code>.jpg in the external
 * cache folder and then calls back exactly once.
 */
package com.pj.song.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user take a head picture with the camera or pick one from the gallery, both through the
 * system's own intents, and hands back a copy of it in the app's external cache folder.
 */
public class GetPhotoFromSystemUtils {

	/**
	 * Request codes that tell the two results apart in getPicturePathFromData; any other code is
	 * ignored there.
	 */
	private static final int REQUEST_CAMERA = 3001;
	private static final int REQUEST_GALLERY = 3002;

	private Activity activity;

	public GetPhotoFromSystemUtils(Activity activity) {
		this.activity = activity;
	}

	public interface OnLoadComplete {
		void onComplete(String path);
	}

	/** A dialog with two buttons: camera and gallery. */
	public Dialog getPhotoDialog() {
		final Dialog dialog = new Dialog(activity);
		LinearLayout layout = new LinearLayout(activity);
		addButton(dialog, layout, "Camera", new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
		addButton(dialog, layout, "Gallery",
				new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
		dialog.setContentView(layout);
		return dialog;
	}

	private void addButton(final Dialog dialog, LinearLayout layout, String word, final Intent intent, final int requestCode) {
		Button button = new Button(activity);
		button.setText(word);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				activity.startActivityForResult(intent, requestCode);
			}
		});
		// Zero width with weight 1 gives the two buttons equal halves of the row.
		layout.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	}

	/**
	 * Calls back with the path of the picture the camera or the gallery returned, or with null when
	 * there is none or requestCode is not one of this class.
	 */
	public void getPicturePathFromData(int requestCode, int resultCode, Intent data, OnLoadComplete onLoadComplete) {
		String path = null;
		if ((requestCode == REQUEST_CAMERA || requestCode == REQUEST_GALLERY) && resultCode == Activity.RESULT_OK && data != null) {
			// There is one file per source, so a new picture from the same source replaces the
			// previous one.
			File file = new File(activity.getExternalCacheDir(), "photo_" + requestCode + ".jpg");
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					// The gallery returns a content URI, which is copied byte for byte. A camera
					// intent without an output URI returns only a small bitmap under the extra
					// "data", which is saved as JPEG at quality 100.
					if (data.getData() != null) {
						InputStream in = activity.getContentResolver().openInputStream(data.getData());
						try {
							FileUtils.copy(in, out);
						} finally {
							in.close();
						}
						path = file.getPath();
					} else if (data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
						((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 100, out);
						path = file.getPath();
					}
				} finally {
					// When the data has neither a URI nor a bitmap, the file is still created
					// empty but path stays null.
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				path = null;
			}
		}
		// Runs on this thread in every case, with null for any failure.
		onLoadComplete.onComplete(path);
	}
}
