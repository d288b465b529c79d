/*
 * Keeps the bitmap's on-screen rectangle and a crop rectangle in view coordinates, plus the scale
 * between view pixels and bitmap pixels. fit sets both whenever the bitmap or the size changes.
 * Touches then move or resize the crop rectangle inside the image, and getCropRect converts it
 * back to bitmap pixels. Drawing shades the four bands outside the crop and frames it.
 */
package com.jalvirio.creativedesigns.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap fitted to the view with a crop rectangle over it: a drag inside moves the
 * rectangle, a drag from a corner resizes it.
 */
public class CropView extends View {
    /**
     * Half the side, in view pixels, of the square around each corner where a touch starts a
     * resize.
     */
    private static final int CORNER_TOUCH = 48;
    /**
     * The smallest width and height, in view pixels, that resizing allows.
     */
    private static final int MIN_SIZE = 20;
    private final Paint framePaint = new Paint();
    private final Paint shadePaint = new Paint();
    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF();
    private Bitmap bitmap;
    /**
     * View pixels per bitmap pixel, which stays 1 until fit has run.
     */
    private float scale = 1f;
    /**
     * The corner being dragged, numbered as in cornerAt, or -1 when no corner is held.
     */
    private int corner = -1;
    private boolean moving;
    private float lastX, lastY;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4);
        framePaint.setColor(Color.WHITE);
        shadePaint.setColor(0x88000000);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        fit();
        invalidate();
    }

    /** The crop rectangle in the bitmap's own pixels. */
    public Rect getCropRect() {
        // Subtracting the image's offset and dividing by scale maps view pixels to bitmap pixels.
        // With scale 0.5 and imageRect.left at 40, a crop edge at 140 becomes column 200.
        Rect rect = new Rect(Math.round((cropRect.left - imageRect.left) / scale), Math.round((cropRect.top - imageRect.top) / scale),
                Math.round((cropRect.right - imageRect.left) / scale), Math.round((cropRect.bottom - imageRect.top) / scale));
        // Clips to the bitmap, so rounding cannot reach past its edges.
        rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return rect;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        fit();
    }

    private void fit() {
        // There is nothing to fit until both the bitmap and a measured size exist. setBitmap and
        // onSizeChanged each call fit, so whichever comes last does the work.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // The smaller ratio fits the whole bitmap inside the view. A 2000 by 1000 bitmap in a 1000
        // by 1000 view gives 0.5, which shows it at 1000 by 500, centred with 250 above and below.
        scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        imageRect.set((getWidth() - width) / 2, (getHeight() - height) / 2, (getWidth() + width) / 2, (getHeight() + height) / 2);
        // The crop starts 10% in from each image edge, and every fit resets an earlier crop.
        cropRect.set(imageRect);
        cropRect.inset(width / 10, height / 10);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, null, imageRect, null);
        // Four bands around the crop darken the rest of the image without covering the crop
        // itself.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, shadePaint);
        canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, shadePaint);
        canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, shadePaint);
        canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, shadePaint);
        canvas.drawRect(cropRect, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Corners win over moving: a touch within reach of a corner resizes, even if it is
                // inside the rectangle.
                corner = cornerAt(x, y);
                moving = corner < 0 && cropRect.contains(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (corner >= 0) {
                    resize(x, y);
                } else if (moving) {
                    // The shift is clamped so the rectangle stays inside the image. With 10 px
                    // left to the image's right edge, a 30 px drag to the right moves it only 10
                    // px.
                    float dx = Math.max(imageRect.left - cropRect.left, Math.min(imageRect.right - cropRect.right, x - lastX));
                    float dy = Math.max(imageRect.top - cropRect.top, Math.min(imageRect.bottom - cropRect.bottom, y - lastY));
                    cropRect.offset(dx, dy);
                }
                invalidate();
                break;
            default:
                // Up, cancel and any other action end the drag.
                corner = -1;
                moving = false;
                break;
        }
        // Stored on every event, so the next move's delta starts from the latest point.
        lastX = x;
        lastY = y;
        return true;
    }

    /** 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, or -1. */
    private int cornerAt(float x, float y) {
        float[][] corners = {{cropRect.left, cropRect.top}, {cropRect.right, cropRect.top},
                {cropRect.left, cropRect.bottom}, {cropRect.right, cropRect.bottom}};
        for (int i = 0; i < corners.length; i++) {
            // Corners are checked in order, so where the reach of two corners overlaps on a small
            // rectangle, the lower number wins.
            if (Math.abs(x - corners[i][0]) <= CORNER_TOUCH && Math.abs(y - corners[i][1]) <= CORNER_TOUCH) {
                return i;
            }
        }
        return -1;
    }

    private void resize(float x, float y) {
        // The finger is clamped to the image first, so a dragged edge never leaves the image.
        x = Math.max(imageRect.left, Math.min(imageRect.right, x));
        y = Math.max(imageRect.top, Math.min(imageRect.bottom, y));
        if (corner == 0 || corner == 2) {
            // Each edge stops MIN_SIZE short of the opposite edge, so dragging a corner past the
            // other side halts at 20 px instead of flipping the rectangle.
            cropRect.left = Math.min(x, cropRect.right - MIN_SIZE);
        } else {
            cropRect.right = Math.max(x, cropRect.left + MIN_SIZE);
        }
        if (corner == 0 || corner == 1) {
            cropRect.top = Math.min(y, cropRect.bottom - MIN_SIZE);
        } else {
            cropRect.bottom = Math.max(y, cropRect.top + MIN_SIZE);
        }
    }
}
