package com.jalvirio.creativedesigns.imaging;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

public class BitmapUtils {
	/**
	 * Fits bm inside screenX by screenY keeping its aspect ratio, and stretches small images up to
	 * fill one side. For example, 2000x1000 on 1080x1920 gives 1080x540.
	 */
	public static Bitmap scaleBitmap(Bitmap bm, int screenX, int screenY) {
		float scaledX;
		float scaledY;
		float bitmapX = (float) bm.getWidth();
		float bitmapY = (float) bm.getHeight();
		float bitmapScale = bitmapX / bitmapY;
		float scale = bitmapY / bitmapX;

		if (bitmapX > (float) screenX) {
			scaledX = (float) screenX;
			scaledY = scale * scaledX;
			if (scaledY > (float) screenY) {
				scaledY = (float) screenY;
				scaledX = scaledY * bitmapScale;
			}
		} else if (bitmapY > (float) screenY) {
			scaledY = (float) screenY;
			scaledX = scaledY * bitmapScale;
			if (scaledX > (float) screenX) {
				scaledX = (float) screenX;
				scaledY = scale * scaledX;
			}
		} else if (bitmapScale > 0.75F) {
			scaledX = (float) screenX;
			scaledY = scale * scaledX;
		} else if (scale > 1.5F) {
			scaledY = (float) screenY;
			scaledX = scaledY * bitmapScale;
		} else {
			scaledX = (float) screenX;
			scaledY = scale * scaledX;
		}
		// A small image stretched to fill one side may overflow the other; then it fits that one.
		if (scaledX > (float) screenX) {
			scaledX = (float) screenX;
			scaledY = scale * scaledX;
		}
		if (scaledY > (float) screenY) {
			scaledY = (float) screenY;
			scaledX = scaledY * bitmapScale;
		}

		// Sizes are truncated to int, and filtering is off, so enlarged images look blocky.
		bm = Bitmap.createScaledBitmap(bm, (int) scaledX, (int) scaledY, false);
		return bm;

	}

	public static int dpToPx(Context context, int dp) {
		context.getResources();
		// Uses the system display density, not the one from context. At density 2.0, 16 dp gives
		// 32 px.
		final float scale = Resources.getSystem()
				.getDisplayMetrics().density;
		return (int) (dp * scale);
	}
}
