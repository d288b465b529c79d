/*
 * Runs the share screen on a 40×30 red PNG, with the media scanner replaced so every scan reports
 * a fixed content Uri at once. Every share button is reached through the `fab_options` container;
 * a share to another app must be started for a result through a chooser, whose wrapped intent
 * `sharedThroughChooser` pulls out for checking. Target apps are installed or left out through the
 * shadow package manager, and the clipboard is read back to check the caption copy. The tests also
 * cover the result codes for save, back after a share, and the save-or-discard question asked on
 * back before any share.
 */
package com.jalvirio.creativedesigns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import com.jalvirio.creativedesigns.utils.AppConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import hd.fashion.romancepictures.romanticpictures.lovequotes.R;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareActivityTest.ScanningMediaScanner.class)
public class ShareActivityTest {
    /**
     * Every scan reports this Uri, so the set-as intent can be compared with it.
     */
    private static final Uri SCANNED = Uri.parse("content://media/external/images/media/7");

    /** The device's media scanner: it reports each scanned file under a content Uri. */
    @Implements(MediaScannerConnection.class)
    public static class ScanningMediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            if (callback != null) {
                callback.onScanCompleted(paths[0], SCANNED);
            }
        }
    }

    private File image;
    private ShareActivity activity;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh image and share screen.
        image = TestSupport.pngFile(RuntimeEnvironment.getApplication().getFilesDir(), "shared.png", 40, 30, Color.RED);
        activity = Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("image_path", image.getAbsolutePath())).setup().get();
    }

    private void pick(int id) {
        // The share and save buttons live inside `fab_options`, so they are looked up there.
        activity.findViewById(R.id.fab_options).findViewById(id).performClick();
        TestSupport.idle();
    }

    /**
     * Installing a bare package entry is enough for the screen to treat that app as present.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Null when nothing has been copied, which lets the tests tell "no copy" apart from a
        // copied caption.
        return clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    private Intent sharedThroughChooser() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A share to another app is started for a result with `REQUEST_CODE_EXTERNAL_APP` through
        // a chooser; the real send intent is the chooser's `EXTRA_INTENT`.
        assertEquals(AppConstants.REQUEST_CODE_EXTERNAL_APP, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        return started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void showsImageOrFinishesWithoutIt() throws Exception {
        final ImageView view = activity.findViewById(R.id.shareImageView);
        // The preview may be set after `setup` returns, so this waits before checking its 40-pixel
        // width.
        TestSupport.waitFor(() -> view.getDrawable() != null);
        assertEquals(40, view.getDrawable().getIntrinsicWidth());

        Activity bare = Robolectric.buildActivity(ShareActivity.class).setup().get();
        // With no `image_path` the screen finishes at once.
        assertTrue(bare.isFinishing());
    }

    @Test
    public void saveReturnsOk() {
        activity.findViewById(R.id.fab_options).findViewById(R.id.img_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharesToInstalledAppsWithCaption() {
        // Rows are the target package and its button id as text, parsed back with `parseInt`.
        String[][] apps = {{"com.instagram.android", "" + R.id.lay_share_instagram},
                {"com.facebook.katana", "" + R.id.lay_share_facebook}, {"com.whatsapp", "" + R.id.lay_share_whatup}};
        for (String[] app : apps) {
            pick(Integer.parseInt(app[1]));
            // Before install, the tap shows a toast and starts nothing.
            assertEquals("Please install the application first.", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivityForResult());

            install(app[0]);
            ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
            pick(Integer.parseInt(app[1]));
            Intent send = sharedThroughChooser();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(app[0], send.getPackage());
            // The send intent targets the package, carries the image as a file Uri, and has the
            // caption; the caption is also copied for every package but the third.
            assertEquals(Uri.fromFile(image), send.getParcelableExtra(Intent.EXTRA_STREAM));
            String caption = send.getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(caption.startsWith("Made with Romantic Photo Editor"));
            assertEquals(app[0].equals("com.whatsapp") ? null : caption, clipboard());
        }
    }

    @Test
    public void offlineShareShowsConnectionSettings() {
        install("com.whatsapp");
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the share tap starts nothing and shows a dialog; its positive
        // button starts a screen for result with request code 212.
        shadowOf(manager).setActiveNetworkInfo(null);
        pick(R.id.lay_share_whatup);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(212, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void otherShareAndSetAs() {
        pick(R.id.lay_share_other);
        Intent send = sharedThroughChooser();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The general share names no package and copies its caption to the clipboard.
        assertNull(send.getPackage());
        assertEquals(send.getStringExtra(Intent.EXTRA_TEXT), clipboard());

        pick(R.id.lay_set_image_as);
        TestSupport.idle();
        Intent attach = sharedThroughChooser();
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // Set-as sends `ACTION_ATTACH_DATA` with the Uri reported by the shadowed scanner, not a
        // file Uri.
        assertEquals(SCANNED, attach.getData());

        activity.onBackPressed();
        // After a share has been made, back returns `RESULT_OK` without asking.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void backWithoutShareAsksToSaveOrDiscard() {
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Discarding returns `RESULT_CANCELED` with the image path, the shape of result the
        // editor's own test answers by deleting that file.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(image.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("image_path"));
        assertTrue(activity.isFinishing());

        ShareActivity other = Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("image_path", image.getAbsolutePath())).setup().get();
        other.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(other).getResultCode());
        assertNotNull(other);
    }
}
