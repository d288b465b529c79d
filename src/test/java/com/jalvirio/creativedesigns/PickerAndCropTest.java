/*
 * Exercises the picker, body-gallery and crop screens on their own, each built directly by
 * Robolectric with no editor behind it. Each picker is started bare, its first row tapped, and the
 * result code and path extra read back from its shadow. The crop test draws an image whose every
 * pixel colour encodes its own position, moves and resizes the crop rectangle by touch, and then
 * compares the written PNG pixel by pixel with the matching region.
 */
package com.jalvirio.creativedesigns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

import com.jalvirio.creativedesigns.imaging.CropView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import hd.fashion.romancepictures.romanticpictures.lovequotes.R;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickerAndCropTest {

    /**
     * `setup` lays out the list, so row 0's view holder exists to be clicked; the caller waits if
     * the screen finishes later.
     */
    private Activity tapFirst(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        RecyclerView list = activity.findViewById(R.id.list_texture);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        return activity;
    }

    @Test
    public void pickersReturnTappedItem() {
        // Rows are screen class, result extra key, and the asset address the first row must
        // return.
        Object[][] pickers = {{BorderActivity.class, "border_path", "assets://borders/border_01.png"},
                {BackgroundActivity.class, "background_path", "assets://backgrounds/background_01.png"},
                {TattoosActivity.class, "tattoos_path", "assets://tattoos/tattoo_01.png"},
                {StickerActivity.class, "sticker_path", "assets://stickers/sticker_01.png"}};
        for (Object[] picker : pickers) {
            @SuppressWarnings("unchecked")
            Activity activity = tapFirst((Class<? extends Activity>) picker[0]);
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertEquals(picker[2], shadowOf(activity).getResultIntent().getStringExtra((String) picker[1]));
        }
        Activity canceled = Robolectric.buildActivity(StickerActivity.class).setup().get();
        // The cancel button finishes with `RESULT_CANCELED`.
        canceled.findViewById(R.id.img_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(canceled).getResultCode());
    }

    @Test
    public void bodyGalleryWritesPickedImageAsPng() throws Exception {
        final Activity activity = tapFirst(BodyGalleryActivity.class);
        // The body gallery finishes only after writing its file, so the test waits before reading
        // the result.
        TestSupport.waitFor(activity::isFinishing);
        File file = new File(shadowOf(activity).getResultIntent().getStringExtra("body_parts_path"));
        // The written file sits in the app's files folder, is 120 pixels wide, and holds a fixed
        // colour at (60, 80).
        assertEquals(activity.getFilesDir(), file.getParentFile());
        Bitmap png = BitmapFactory.decodeFile(file.getAbsolutePath());
        assertEquals(120, png.getWidth());
        assertEquals(Color.rgb(0xFF, 0xCC, 0xBC), png.getPixel(60, 80));
    }

    /**
     * All three events share one timestamp; coordinates are in view pixels, so callers convert
     * from image pixels first.
     */
    private static void drag(CropView view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void cropWritesExactlyTheMovedAndResizedRegion() throws Exception {
        Bitmap original = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 150; y++) {
                // Red is x and green is y, both within 0..255 because the image is 200×150, so
                // each pixel's colour identifies its position.
                original.setPixel(x, y, Color.rgb(x, y, 128));
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            original.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, new Intent().putExtra("image_path", file.getAbsolutePath())).setup().get();
        CropView view = activity.findViewById(R.id.crop_view);
        Rect before = view.getCropRect();
        // Assumes the image is fitted to the view's width and centred vertically. For a 400×600
        // view: scale 2, image 300 tall, top 150, so image point (100, 75) sits at view (200,
        // 300).
        float scale = view.getWidth() / 200f;
        float top = (view.getHeight() - 150 * scale) / 2;
        drag(view, 100 * scale, top + 75 * scale, 110 * scale, top + 80 * scale);
        Rect moved = view.getCropRect();
        // Dragging the inside by 10 and 5 image pixels moves the rectangle by exactly that, so the
        // crop rectangle is kept in image pixels.
        assertEquals(before.left + 10, moved.left);
        assertEquals(before.top + 5, moved.top);
        // Dragging the bottom-right corner inward by 30 and 20 shrinks the rectangle by the same
        // amounts.
        drag(view, moved.right * scale, top + moved.bottom * scale, (moved.right - 30) * scale, top + (moved.bottom - 20) * scale);
        Rect rect = view.getCropRect();
        assertEquals(moved.width() - 30, rect.width());
        assertEquals(moved.height() - 20, rect.height());

        activity.findViewById(R.id.img_applay).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        // The result keeps the source path in `image_path` and names a new `crop_<digits>.png` in
        // `crop_path`.
        assertEquals(file.getAbsolutePath(), result.getStringExtra("image_path"));
        File cropped = new File(result.getStringExtra("crop_path"));
        assertTrue(cropped.getName().matches("crop_\\d+\\.png"));
        Bitmap png = BitmapFactory.decodeFile(cropped.getAbsolutePath());
        assertEquals(rect.width(), png.getWidth());
        assertEquals(rect.height(), png.getHeight());
        for (int x = 0; x < png.getWidth(); x++) {
            for (int y = 0; y < png.getHeight(); y++) {
                // Any offset or scaling in the written crop would show here as a colour mismatch.
                assertEquals(original.getPixel(rect.left + x, rect.top + y), png.getPixel(x, y));
            }
        }

        CropActivity other = Robolectric.buildActivity(CropActivity.class, new Intent().putExtra("image_path", file.getAbsolutePath())).setup().get();
        // Leaving the crop screen with back gives `RESULT_CANCELED`.
        other.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
    }
}
