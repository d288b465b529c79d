/*
 * Lets OpacityDialog ask for colour picking and report the confirmed colour.
 */
package com.jalvirio.creativedesigns.dialogs;

import android.graphics.Bitmap;

public interface OpacityDialogCallback {
	public void onPickColor();
	public void onConfirm(boolean updateExisting, Bitmap bitmap, boolean inTattoo, int color);
}
