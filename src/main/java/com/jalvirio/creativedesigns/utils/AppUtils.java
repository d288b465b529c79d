/*
 * Static helpers for Android plumbing: connectivity and preference reads, unwrapping contexts to
 * an activity, package checks, bitmap tinting and snapshots, and files in a folder under the
 * public Pictures directory. Files written or deleted there are then passed to the media scanner
 * so galleries pick up the change.
 */
package com.jalvirio.creativedesigns.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AppUtils {
    private static final String PICTURES_FOLDER = "Romantic Pic Editor";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getPreference(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static Context getDialogContext(Activity activity) {
        return activity;
    }

    public static Activity toActivity(Context context) {
        // Peels wrapper layers through getBaseContext until an Activity turns up.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    public static void scanFile(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void setTargetPackage(Activity activity, Intent intent, String packageName) {
        intent.setPackage(packageName);
    }

    /** A copy with the colour laid over the opaque pixels only; colour 0 gives an untinted copy. */
    public static Bitmap tintBitmap(Bitmap bitmap, int color) {
        Bitmap tinted = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (color != 0) {
            // SRC_ATOP keeps each pixel's alpha, so partly transparent edges stay soft.
            new Canvas(tinted).drawColor(color, PorterDuff.Mode.SRC_ATOP);
        }
        return tinted;
    }

    private static File picturesFolder() {
        File folder = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES), PICTURES_FOLDER);
        // Creates missing parent folders too.
        folder.mkdirs();
        return folder;
    }

    public static File createImageFile() throws IOException {
        // Named from the current time in milliseconds, e.g. IMG_<millis>.jpg, and created empty.
        File file = new File(picturesFolder(), "IMG_" + System.currentTimeMillis() + ".jpg");
        file.createNewFile();
        return file;
    }

    public static String saveBitmap(Context context, Bitmap bitmap, String name, int quality, String format) {
        // Only "png" in any case selects PNG; every other format string writes JPEG, while the
        // extension uses the string as given.
        boolean png = "png".equalsIgnoreCase(format);
        File file = new File(picturesFolder(), name + "." + format);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            Logger.error(e);
            return null;
        }
        // The stream is closed by now, so the scanner sees the complete file; a failed write
        // returns null before this.
        scanFile(context, file);
        return file.getAbsolutePath();
    }

    public static Bitmap getBitmapFromView(View view) {
        // The view needs a laid-out, non-zero size; createBitmap rejects zero dimensions.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static void removeImageFile(Context context, File file) {
        // Scanned only after a successful delete, so the media index drops the entry.
        if (file.delete()) {
            scanFile(context, file);
        }
    }

    public static Bitmap createColorBitmap(int color) {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }
}
