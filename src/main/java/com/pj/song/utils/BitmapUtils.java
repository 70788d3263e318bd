/*
 * Makes round bitmaps: an opaque circle is drawn first, then the source drawn over it with SRC_IN
 * is masked to that circle.
 */
package com.pj.song.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class BitmapUtils {

	/** The centre square of source, scaled to size x size and cut to a circle. */
	public static Bitmap createCircleImage(Bitmap source, int size) {
		Bitmap target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(target);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// SRC_IN keeps source pixels only where the circle is, leaving the corners transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int side = Math.min(source.getWidth(), source.getHeight());
		// Example: a 300x200 source gives side 200, x 50 and y 0, so the middle 200x200 square is
		// scaled into the target.
		int x = (source.getWidth() - side) / 2;
		int y = (source.getHeight() - side) / 2;
		canvas.drawBitmap(source, new Rect(x, y, x + side, y + side), new Rect(0, 0, size, size), paint);
		return target;
	}
}
