/*
 * Static lookup from a Uri to a file path; a null Uri, any other scheme and every failed lookup
 * give null.
 */
package com.jalvirio.creativedesigns.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FilePathResolver {
    /** The file path of a file:// Uri, or of a content:// Uri through its MediaStore data column. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            // The cursor is closed on every exit; query errors are logged and fall through to
            // null.
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    // A provider without the data column gives -1 here, hence null.
                    return column < 0 ? null : cursor.getString(column);
                }
            } catch (Exception e) {
                Logger.warn(e);
            }
        }
        return null;
    }
}
