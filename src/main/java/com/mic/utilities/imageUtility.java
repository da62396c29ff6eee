/*
 * Two bitmap helpers: toGrayscale draws the source through a zero-saturation ColorMatrix onto a
 * new ARGB_8888 bitmap of the same size, and halfBitmap returns a filtered copy at half of each
 * side.
 */
package com.mic.utilities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class imageUtility {
	public static Bitmap toGrayscale(Bitmap src) {
		if (src == null)
			return null;
		Bitmap grey = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		new Canvas(grey).drawBitmap(src, 0, 0, paint);
		return grey;
	}

	public static Bitmap halfBitmap(Bitmap src) {
		// Integer division rounds down, so a 5x3 bitmap becomes 2x1.
		return Bitmap.createScaledBitmap(src, src.getWidth() / 2, src.getHeight() / 2, true);
	}
}
