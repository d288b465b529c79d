/*
 * Tests StickerView on its own: a 100 by 100 white bitmap in a view laid out at 400 by 400, with a
 * listener that records each callback's name in calls. The bitmap starts centred and covers 150 to
 * 250 on both axes. That is why taps at (150, 150) and (250, 150) hit the delete and edit handles
 * and a tap at (200, 200) hits the bitmap. Results are read by drawing the whole view into a
 * bitmap and sampling single pixels.
 */
package com.jalvirio.creativedesigns.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerViewTest {
    private StickerView sticker;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        sticker = new StickerView(activity);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        sticker.setBitmap(bitmap);
        // The view has no size until layout is called here, and every coordinate in the tests
        // below assumes this 400 by 400 frame.
        sticker.layout(0, 0, 400, 400);
        sticker.setInEdit(true);
        sticker.setOperationListener(new StickerView.StickerOperationListener() {
            public void onDeleteClick() { calls.add("delete"); }
            public void onSelected(StickerView view) { calls.add("selected"); }
            public void onBringToFront(StickerView view) { calls.add("front"); }
            public void onEdit(StickerView view) { calls.add("edit"); }
        });
    }

    private boolean touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return sticker.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Returns whether the DOWN event was taken; the UP is sent either way so no gesture is left
     * open.
     */
    private boolean tap(float x, float y) {
        boolean taken = touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        return taken;
    }

    /**
     * Draws the whole 400 by 400 view, so pixels outside the sticker come out fully transparent.
     */
    private int drawnPixel(int x, int y) {
        Bitmap out = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        sticker.draw(new Canvas(out));
        return out.getPixel(x, y);
    }

    @Test
    public void handlesAndBitmapCallTheirListenerAndDragMoves() {
        tap(150, 150);
        tap(250, 150);
        tap(200, 200);
        // A tap on the bitmap itself fires two callbacks, selected and then front; each handle
        // fires only its own.
        assertEquals(java.util.Arrays.asList("delete", "edit", "selected", "front"), calls);

        touch(MotionEvent.ACTION_DOWN, 200, 200);
        // A drag by (60, 30) moves the box to cover x 210 to 310 and y 180 to 280. So (300, 270)
        // now lands on white, and (170, 170), which was inside the box before, is now empty.
        touch(MotionEvent.ACTION_MOVE, 260, 230);
        touch(MotionEvent.ACTION_UP, 260, 230);
        // Leaving edit mode before drawing keeps the handles out of the sampled pixels.
        sticker.setInEdit(false);
        assertEquals(Color.WHITE, drawnPixel(300, 270));
        assertEquals(0, Color.alpha(drawnPixel(170, 170)));

        // A tap at (20, 20) is outside the bitmap and every handle, so the view does not take the
        // DOWN.
        assertFalse(tap(20, 20));
    }

    @Test
    public void tintDrawsTintedPixelsAndUpdateKeepsPlace() {
        sticker.setInEdit(false);
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        // The drag still works after edit mode is off: a move of 40 to the right shifts the box to
        // x 190 to 290.
        touch(MotionEvent.ACTION_MOVE, 240, 200);
        touch(MotionEvent.ACTION_UP, 240, 200);
        sticker.setInSelectedColor(Color.RED);
        assertEquals(Color.RED, drawnPixel(240, 200));
        // The tint is only applied when drawing; the source bitmap stays white.
        assertEquals(Color.WHITE, sticker.getBitmap().getPixel(50, 50));

        Bitmap other = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        other.eraseColor(Color.BLUE);
        // The replacement bitmap keeps the moved position: (285, 245) lies inside x 190 to 290 and
        // y 150 to 250 and shows blue, while (180, 200) to its left stays empty.
        sticker.updateBitmap(other, true, 0);
        assertTrue(sticker.getInTattoo());
        assertEquals(Color.BLUE, drawnPixel(285, 245));
        assertEquals(0, Color.alpha(drawnPixel(180, 200)));
    }
}
