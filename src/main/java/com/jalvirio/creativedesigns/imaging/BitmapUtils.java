/*
 * Holds helpers that size images for display: an aspect-preserving scale into a given box, and a
 * dp-to-pixel conversion.
 */
package com.jalvirio.creativedesigns.imaging;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

public class BitmapUtils {
	public static Bitmap scaleBitmap(Bitmap bm, int screenX, int screenY) {
		float scaledX;
		float scaledY;
		float bitmapX = bm.getWidth();
		float bitmapY = bm.getHeight();
		float bitmapScale = bitmapX / bitmapY;
		float scale = bitmapY / bitmapX;

		// Example: a 2000x1000 bitmap in a 1080x1920 box gets width 1080 and height 0.5*1080=540.
		if (bitmapX > screenX) {
			scaledX = screenX;
			scaledY = scale * scaledX;
			if (scaledY > screenY) {
				scaledY = screenY;
				scaledX = scaledY * bitmapScale;
			}
		} else if (bitmapY > screenY) {
			scaledY = screenY;
			scaledX = scaledY * bitmapScale;
			if (scaledX > screenX) {
				scaledX = screenX;
				scaledY = scale * scaledX;
			}
		} else if (bitmapScale > 0.75F) {
			scaledX = screenX;
			scaledY = scale * scaledX;
		} else if (scale > 1.5F) {
			scaledY = screenY;
			scaledX = scaledY * bitmapScale;
		} else {
			scaledX = screenX;
			scaledY = scale * scaledX;
		}
		// A small image stretched to fill one side may overflow the other; then it fits that one.
		if (scaledX > screenX) {
			scaledX = screenX;
			scaledY = scale * scaledX;
		}
		if (scaledY > screenY) {
			scaledY = screenY;
			scaledX = scaledY * bitmapScale;
		}

		// The int casts truncate, so 810.9 becomes 810.
		return Bitmap.createScaledBitmap(bm, (int) scaledX, (int) scaledY, false);

	}

	public static int dpToPx(Context context, int dp) {
		// Density comes from Resources.getSystem(), not from the passed context.
		final float scale = Resources.getSystem()
				.getDisplayMetrics().density;
		// Truncates the result, so 10dp at density 2.625 gives 26.
		return (int) (dp * scale);
	}
}
