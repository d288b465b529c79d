/*
 * Builds the app's store page link from the running package name, appending it to caption text or
 * opening it with a view intent; a failed launch, such as no app to handle the link, is logged and
 * not thrown.
 */
package com.jalvirio.creativedesigns.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CaptionFormatter {
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=";

    /** The caption: the text followed by the link to the app's store page. */
    public static String format(Context context, String text) {
        return text + "\n" + STORE_PAGE + context.getPackageName();
    }

    public static void openAppInStore(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE + activity.getPackageName())));
        } catch (Exception e) {
            Logger.warn(e);
        }
    }
}
