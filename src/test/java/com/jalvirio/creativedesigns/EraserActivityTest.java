/*
 * Robolectric tests with native graphics that open EraserActivity on a generated three-band PNG,
 * take the EraseView as the second child of main_rel, and drive it with synthetic single-pointer
 * touches, clicks and seek bar changes. Results are read from the view's final bitmap, and for
 * apply from the written PNG and the activity's result.
 */
package com.jalvirio.creativedesigns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.jalvirio.creativedesigns.imaging.BitmapUtils;
import com.jalvirio.creativedesigns.imaging.EraseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import hd.fashion.romancepictures.romanticpictures.lovequotes.R;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EraserActivityTest {
    /**
     * Red and dark red differ by 40 in red only, so whether a fill crosses between them depends on
     * the threshold; blue is at least 160 away in red and 200 in blue.
     */
    private static final int RED = Color.rgb(200, 0, 0);
    private static final int DARK_RED = Color.rgb(160, 0, 0);
    private static final int BLUE = Color.rgb(0, 0, 200);
    private EraserActivity activity;
    private EraseView eraseView;

    /** Opens the eraser on a 120x90 image of three bands (shown scaled to 320x240). */
    private void open() throws Exception {
        // Each band is 40 px wide; at 320 px across they cover about x 0–106, 107–213 and 214–319,
        // so x 100 reads red, 140 and 150 dark red, and 300 blue.
        Bitmap bands = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bands);
        int[] colors = {RED, DARK_RED, BLUE};
        for (int i = 0; i < 3; i++) {
            Paint paint = new Paint();
            paint.setColor(colors[i]);
            canvas.drawRect(i * 40, 0, i * 40 + 40, 90, paint);
        }
        File file = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "bands.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bands.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent().putExtra("image_path", file.getAbsolutePath()).putExtra("crop_path", file.getAbsolutePath());
        activity = Robolectric.buildActivity(EraserActivity.class, intent).setup().get();
        final ViewGroup main = activity.findViewById(R.id.main_rel);
        // Waits until the activity has added its erase view as the second child.
        TestSupport.waitFor(() -> main.getChildCount() == 2);
        eraseView = (EraseView) main.getChildAt(1);
        TestSupport.idle();
    }

    private int pixel(int x, int y) {
        return eraseView.getFinalBitmap().getPixel(x, y);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Dispatching runs touch listeners before onTouchEvent, as a real touch would.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void drag(float fromX, float toX, float y) {
        // One move gives a single straight segment from fromX to toX.
        touch(eraseView, MotionEvent.ACTION_DOWN, fromX, y);
        touch(eraseView, MotionEvent.ACTION_MOVE, toX, y);
        touch(eraseView, MotionEvent.ACTION_UP, toX, y);
    }

    /** A manual erase stroke with no brush offset, across the first two bands at y = 100. */
    private void eraseStroke() {
        click(R.id.lay_main_manual_erase);
        bar(R.id.seek_bar_offset_restore).setProgress(300);
        drag(50, 150, 100);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private SeekBar bar(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void showsImageAndFinishesWithoutCropPath() throws Exception {
        open();
        assertEquals(320, eraseView.getFinalBitmap().getWidth());
        assertEquals(RED, pixel(20, 100));
        assertEquals(BLUE, pixel(300, 100));
        // Small images are stretched to one side and must still fit the other.
        Bitmap tall = BitmapUtils.scaleBitmap(Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888), 1080, 1920);
        assertEquals(1080, tall.getWidth());
        assertEquals(1800, tall.getHeight());
        Bitmap wide = BitmapUtils.scaleBitmap(Bitmap.createBitmap(100, 140, Bitmap.Config.ARGB_8888), 320, 370);
        assertEquals(264, wide.getWidth());
        assertEquals(370, wide.getHeight());

        // Without crop_path the activity is expected to finish right after setup.
        Activity bare = Robolectric.buildActivity(EraserActivity.class, new Intent().putExtra("image_path", "x")).setup().get();
        assertTrue(bare.isFinishing());
    }

    @Test
    public void manualEraseUndoAndRedo() throws Exception {
        open();
        assertFalse(activity.findViewById(R.id.lay_main_undo_eraser).isEnabled());
        eraseStroke();
        // (100, 100) lies on the stroke; (100, 200) is 100 px below it and untouched.
        assertEquals(0, Color.alpha(pixel(100, 100)));
        assertEquals(RED, pixel(100, 200));
        assertTrue(activity.findViewById(R.id.lay_main_undo_eraser).isEnabled());

        click(R.id.lay_main_undo_eraser);
        TestSupport.waitFor(() -> pixel(100, 100) == RED);
        assertTrue(activity.findViewById(R.id.lay_main_redo_eraser).isEnabled());
        // One stroke gave one snapshot, so undo empties the undo stack.
        assertFalse(activity.findViewById(R.id.lay_main_undo_eraser).isEnabled());

        click(R.id.lay_main_redo_eraser);
        TestSupport.waitFor(() -> Color.alpha(pixel(100, 100)) == 0);
        assertFalse(activity.findViewById(R.id.lay_main_redo_eraser).isEnabled());
    }

    @Test
    public void restoreBringsOriginalBack() throws Exception {
        open();
        eraseStroke();
        click(R.id.lay_main_restore_eraser);
        // Restoring over the same line brings back each original pixel, so x 140 returns dark red,
        // not one flat colour.
        drag(50, 150, 100);
        assertEquals(RED, pixel(100, 100));
        assertEquals(DARK_RED, pixel(140, 100));
    }

    @Test
    public void autoEraseClearsAlikeAreaAndThresholdWidensIt() throws Exception {
        open();
        click(R.id.lay_main_auto_erase);
        bar(R.id.seek_bar_offset_threshold).setProgress(300);
        // Seeded in the red band, the fill reaches (10, 10) because the band is one connected
        // region, and stops at dark red, 40 away.
        touch(eraseView, MotionEvent.ACTION_DOWN, 50, 120);
        touch(eraseView, MotionEvent.ACTION_UP, 50, 120);
        assertEquals(0, Color.alpha(pixel(10, 10)));
        assertEquals(DARK_RED, pixel(150, 120));
        eraseView.undo();

        SeekBar threshold = bar(R.id.seek_bar_threshold);
        threshold.setProgress(60);
        // setProgress does not call onStopTrackingTouch, so the test calls it to make the new
        // value take effect.
        shadowOf(threshold).getOnSeekBarChangeListener().onStopTrackingTouch(threshold);
        touch(eraseView, MotionEvent.ACTION_DOWN, 50, 120);
        touch(eraseView, MotionEvent.ACTION_UP, 50, 120);
        // Dark red is now within the threshold and clears, while blue, 200 off in two channels,
        // stays.
        assertEquals(0, Color.alpha(pixel(150, 120)));
        assertEquals(BLUE, pixel(300, 120));
    }

    @Test
    public void zoomPansWithoutErasingAndSettingsTogglePanels() throws Exception {
        open();
        click(R.id.lay_main_zoom_eraser);
        // In zoom mode a drag on the erase view leaves pixels unchanged.
        drag(50, 150, 100);
        assertEquals(RED, pixel(100, 100));
        View main = activity.findViewById(R.id.main_rel);
        touch(main, MotionEvent.ACTION_DOWN, 100, 100);
        touch(main, MotionEvent.ACTION_MOVE, 140, 100);
        // Dragging on main_rel pans the whole layout through its translation.
        assertNotEquals(0f, main.getTranslationX(), 0.01f);

        View offsetPanel = activity.findViewById(R.id.lay_offset_seek);
        View thresholdPanel = activity.findViewById(R.id.lay_threshold_seek);
        click(R.id.lay_main_manual_erase);
        assertEquals(View.VISIBLE, offsetPanel.getVisibility());
        // The settings button toggles the current panel off and on; the close icons hide it.
        click(R.id.lay_main_setting_eraser);
        assertEquals(View.GONE, offsetPanel.getVisibility());
        click(R.id.lay_main_setting_eraser);
        assertEquals(View.VISIBLE, offsetPanel.getVisibility());
        click(R.id.img_close_offset_seek);
        assertEquals(View.GONE, offsetPanel.getVisibility());
        click(R.id.lay_main_auto_erase);
        assertEquals(View.VISIBLE, thresholdPanel.getVisibility());
        click(R.id.img_close_threshold_seek);
        assertEquals(View.GONE, thresholdPanel.getVisibility());
    }

    @Test
    public void applyWritesErasedPngAndBackCancels() throws Exception {
        open();
        eraseStroke();
        click(R.id.img_applay);
        TestSupport.waitFor(() -> activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File erased = new File(result.getStringExtra("erase_path"));
        // The result names an erased_ PNG with digits in the app's files directory and passes
        // image_path back unchanged.
        assertTrue(erased.getName().matches("erased_\\d+\\.png"));
        assertEquals(activity.getFilesDir(), erased.getParentFile());
        assertEquals(activity.getIntent().getStringExtra("image_path"), result.getStringExtra("image_path"));
        Bitmap png = BitmapFactory.decodeFile(erased.getAbsolutePath());
        // PNG keeps the erased alpha at (100, 100).
        assertEquals(0, Color.alpha(png.getPixel(100, 100)));
        assertEquals(RED, png.getPixel(100, 200));

        open();
        // A fresh activity closed with back reports cancelled.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
