/*
 * Exercises DialogManager and OpacityDialog on a bare AppCompatActivity that is built fresh before
 * each test. Each check opens a dialog, presses a button through click, and then looks at what the
 * activity started, whether it is finishing, or the latest toast. The opacity test drives the
 * dialog's colour picker with touch events and reads a pixel of the shown sticker to see a tint
 * added and removed. It then confirms through a callback whose arguments are saved into arrays.
 */
package com.jalvirio.creativedesigns.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.jalvirio.creativedesigns.TestSupport;
import com.jalvirio.creativedesigns.utils.AppConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import hd.fashion.romancepictures.romanticpictures.lovequotes.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogsTest {
    private AppCompatActivity activity;
    /**
     * JUnit creates a new test instance for every test, so each test gets its own manager.
     */
    private final DialogManager manager = new DialogManager();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Presses a button on the dialog opened most recently, then idles so work posted to the main
     * looper runs. Call it only right after the show call it is meant for.
     */
    private void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        TestSupport.idle();
    }

    @Test
    public void settingsDialogOpensSettingsAndCancelFinishesOnlyWhenAsked() {
        manager.showSettingsDialog(activity, "title", "msg", false);
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_SETTINGS, started.intent.getAction());
        // The settings screen is started for a result with request code 212.
        assertEquals(212, started.requestCode);

        manager.showSettingsDialog(activity, "title", "msg", false);
        // When the last argument is false, Cancel leaves the activity running; the next call, with
        // true, makes Cancel finish it.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        manager.showSettingsDialog(activity, "title", "msg", true);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateDialogOpensUrlOrStoreAndForcedUpdateFinishes() {
        // A URL that is given is opened exactly as given, and with a first argument of 1 the
        // activity keeps running.
        manager.showUpdateDialog(activity, 1, "https://example.com/new");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://example.com/new", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(activity.isFinishing());

        // With no URL, the positive button opens a store link that ends in id= followed by this
        // app's package name.
        manager.showUpdateDialog(activity, 1, null);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("id=" + activity.getPackageName()));

        // A first argument of 2 makes Cancel finish the activity.
        manager.showUpdateDialog(activity, 2, null);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionDialogOpensAppDetailsAndToastShows() {
        manager.showPermissionDialog(activity);
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.getAction());
        // The app-details screen is opened for this package, in the form package:<name>.
        assertEquals("package:" + activity.getPackageName(), started.intent.getDataString());
        assertEquals(AppConstants.REQUEST_CODE_PERMISSION_SETTINGS, started.requestCode);

        manager.showToast(activity, "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opacityDialogTintsRemovesTintAndConfirms() {
        // A 20 by 20 white sticker, so the centre pixel at (10, 10) shows any tint.
        final Bitmap sticker = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        sticker.eraseColor(Color.WHITE);
        // Arrays let the anonymous callback record what it received, since the locals it uses must
        // be effectively final.
        final Object[] confirmed = new Object[4];
        final boolean[] picked = {false};
        // The true and false passed here are the values onConfirm reports back below as
        // updateExisting and inTattoo.
        OpacityDialog dialog = new OpacityDialog(activity, true, sticker, false, 0, new OpacityDialogCallback() {
            @Override
            public void onPickColor() {
                picked[0] = true;
            }

            @Override
            public void onConfirm(boolean updateExisting, Bitmap bitmap, boolean inTattoo, int color) {
                confirmed[0] = updateExisting;
                confirmed[1] = bitmap;
                confirmed[2] = inTattoo;
                confirmed[3] = color;
            }
        });
        dialog.show();
        ImageView shown = dialog.findViewById(R.id.img_sticker);
        assertEquals(Color.WHITE, shownPixel(shown));

        View picker = dialog.findViewById(R.id.picker);
        // The picker is sized by hand to 150 by 40, so a touch at (5, 5) lands inside it near its
        // left edge.
        picker.layout(0, 0, 150, 40);
        long now = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        // A touch on the picker tints the shown sticker, so its centre pixel is no longer white.
        assertNotEquals(Color.WHITE, shownPixel(shown));

        dialog.findViewById(R.id.img_color_remove).performClick();
        // The remove button takes the tint off and brings back the original white pixel.
        assertEquals(Color.WHITE, shownPixel(shown));

        dialog.findViewById(R.id.img_color_picker).performClick();
        assertTrue(picked[0]);

        // A colour set directly, here with alpha 0x80, reaches onConfirm unchanged.
        dialog.setColor(Color.parseColor("#801b46b1"));
        dialog.findViewById(R.id.txt_btn_ok).performClick();
        assertEquals(true, confirmed[0]);
        // The callback gets the same bitmap object that was passed in, not a copy of it.
        assertSame(sticker, confirmed[1]);
        assertEquals(false, confirmed[2]);
        assertEquals(Color.parseColor("#801b46b1"), confirmed[3]);
        assertFalse(dialog.isShowing());
    }

    /**
     * Works only while the ImageView holds a BitmapDrawable, and reads its centre pixel.
     */
    private static int shownPixel(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(10, 10);
    }
}
