package com.jalvirio.creativedesigns.dialogs;

import android.graphics.Bitmap;

/**
 * Implemented by the caller of OpacityDialog to get its reset and confirm events.
 */
public interface OpacityDialogCallback {
	public void onReset();
	public void onConfirm(boolean visible, Bitmap bitmap, boolean mirrored, int opacity);
}
