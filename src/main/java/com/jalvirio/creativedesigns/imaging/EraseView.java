/*
 * Edits a mutable ARGB_8888 copy of the given bitmap and shows that copy, never drawing into the
 * bitmap passed in. Each touch point is shifted up by the brush offset and mapped through the
 * inverse image matrix into bitmap pixels. Strokes then draw round lines that either clear pixels
 * or repaint them from a shader of the original, while mode 103 flood-fills once on touch-down.
 * Every touch-down first pushes a full snapshot for undo, and undo and redo move snapshots between
 * the two stacks.
 */
package com.jalvirio.creativedesigns.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * An image whose pixels a finger erases (mode 101), restores from the original (102) or erases by
 * similar colour from the touched pixel (103). Mode 0 is idle. The brush sits offset pixels above
 * the finger; strokes and fills can be undone and redone.
 */
public class EraseView extends ImageView {

    public interface UndoRedoListener {
        void onUndoStateChanged(boolean canUndo);

        void onRedoStateChanged(boolean canRedo);
    }

    private Bitmap original;
    /**
     * Strokes, fills and undo all draw into this copy through canvas; it is both shown and
     * returned by getFinalBitmap.
     */
    private Bitmap working;
    private Canvas canvas;
    /**
     * CLEAR makes touched pixels fully transparent; SRC with the original's shader writes the
     * original's pixels back at the same bitmap coordinates.
     */
    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint restorePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * SRC makes a snapshot overwrite every pixel; with normal blending, transparent snapshot
     * pixels drawn over opaque ones would change nothing, so undoing a restore would not work.
     */
    private final Paint copyPaint = new Paint();
    /**
     * Push and pop work at the head, so the newest snapshot comes back first.
     */
    private final Deque<Bitmap> undoStack = new ArrayDeque<>();
    private final Deque<Bitmap> redoStack = new ArrayDeque<>();
    private UndoRedoListener undoRedoListener;
    private boolean erasing;
    private int eraseMode;
    private int radius = 30;
    private int offset = 0;
    private int threshold = 30;
    private float zoom = 1f;
    private float lastX, lastY;
    private boolean touching;

    public EraseView(Context context) {
        super(context);
        // Round caps turn the zero-length line drawn on touch-down into a dot, and round joins
        // keep consecutive segments free of notches.
        for (Paint paint : new Paint[]{erasePaint, restorePaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        restorePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        copyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeWidth(3);
        brushPaint.setColor(Color.RED);
    }

    /**
     * Expects a non-null bitmap; old snapshots belong to the previous image, so both stacks are
     * emptied.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        original = bitmap;
        working = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        canvas = new Canvas(working);
        restorePaint.setShader(new BitmapShader(original, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        undoStack.clear();
        redoStack.clear();
        super.setImageBitmap(working);
    }

    public void setErasing(boolean erasing) {
        this.erasing = erasing;
    }

    public void setEraseMode(int eraseMode) {
        this.eraseMode = eraseMode;
    }

    public int getEraseMode() {
        return eraseMode;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getRadiusErase() {
        return radius;
    }

    public void setOffsetErase(int offset) {
        this.offset = offset;
    }

    public int getOffsetErase() {
        return offset;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom > 0 ? zoom : 1f;
    }

    public void setUndoRedoListener(UndoRedoListener listener) {
        undoRedoListener = listener;
        notifyUndoRedo();
    }

    public Bitmap getFinalBitmap() {
        // Returns the live bitmap, not a copy, so later edits change what callers hold.
        return working;
    }

    public void undo() {
        swap(undoStack, redoStack);
    }

    public void redo() {
        swap(redoStack, undoStack);
    }

    /**
     * The current state goes onto the opposite stack before the popped snapshot is drawn in, so
     * undo then redo returns the same pixels; an empty source stack changes nothing.
     */
    private void swap(Deque<Bitmap> from, Deque<Bitmap> to) {
        if (!from.isEmpty()) {
            to.push(working.copy(Bitmap.Config.ARGB_8888, true));
            canvas.drawBitmap(from.pop(), 0, 0, copyPaint);
            invalidate();
            notifyUndoRedo();
        }
    }

    private void saveForUndo() {
        // Runs before any drawing on touch-down, so one undo removes a whole stroke or fill; any
        // new edit drops the redo history.
        undoStack.push(working.copy(Bitmap.Config.ARGB_8888, true));
        redoStack.clear();
        notifyUndoRedo();
    }

    private void notifyUndoRedo() {
        if (undoRedoListener != null) {
            undoRedoListener.onUndoStateChanged(!undoStack.isEmpty());
            undoRedoListener.onRedoStateChanged(!redoStack.isEmpty());
        }
    }

    /** The bitmap point under the brush: the touch shifted up by the offset, in bitmap pixels. */
    private float[] brushPoint(MotionEvent event) {
        // The offset is divided by zoom, e.g. offset 60 at zoom 2 moves a touch at y 200 to y 170;
        // padding comes off because the image matrix starts at the content origin. If the matrix
        // can't be inverted, inverse stays identity.
        float[] point = {event.getX(), event.getY() - offset / zoom};
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        point[0] -= getPaddingLeft();
        point[1] -= getPaddingTop();
        inverse.mapPoints(point);
        return point;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch go to other handlers while erasing is off, no image is
        // set or the mode is idle.
        if (!erasing || working == null || eraseMode == 0) {
            return false;
        }
        float[] point = brushPoint(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                saveForUndo();
                touching = true;
                if (eraseMode == 103) {
                    fillSimilar((int) point[0], (int) point[1]);
                } else {
                    stroke(point[0], point[1], point[0], point[1]);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Fill mode acts on touch-down only; moves just update the last point.
                if (eraseMode != 103) {
                    stroke(lastX, lastY, point[0], point[1]);
                }
                break;
            default:
                touching = false;
                break;
        }
        lastX = point[0];
        lastY = point[1];
        invalidate();
        return true;
    }

    private void stroke(float fromX, float fromY, float toX, float toY) {
        Paint paint = eraseMode == 102 ? restorePaint : erasePaint;
        // The width is a diameter scaled by zoom: radius 30 at zoom 1.5 gives a 40-pixel line in
        // bitmap space.
        paint.setStrokeWidth(2f * radius / zoom);
        canvas.drawLine(fromX, fromY, toX, toY, paint);
    }

    /** Clears the area connected to (x, y) whose colours differ from its colour by at most the threshold. */
    private void fillSimilar(int x, int y) {
        int width = working.getWidth();
        int height = working.getHeight();
        // Points mapped outside the bitmap, including ones the offset pushed above it, do nothing.
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return;
        }
        int[] pixels = new int[width * height];
        working.getPixels(pixels, 0, width, 0, 0, width, height);
        int seed = pixels[y * width + x];
        if (Color.alpha(seed) == 0) {
            return;
        }
        // Each pixel is cleared as it is queued and cleared pixels fail the alpha test, so no
        // index is queued twice and width × height slots suffice.
        int[] queue = new int[width * height];
        int head = 0;
        int tail = 0;
        queue[tail++] = y * width + x;
        pixels[y * width + x] = Color.TRANSPARENT;
        while (head < tail) {
            int index = queue[head++];
            int px = index % width;
            int py = index / width;
            // Four neighbours; -1 marks a side that would wrap to another row or leave the bitmap.
            int[] neighbours = {px > 0 ? index - 1 : -1, px < width - 1 ? index + 1 : -1,
                    py > 0 ? index - width : -1, py < height - 1 ? index + width : -1};
            for (int next : neighbours) {
                // Neighbours are compared with the seed, not with each other, so a slow gradient
                // can't carry the fill past the threshold. Example: seed (200,0,0) against
                // (160,0,0) differs by 40, so threshold 30 stops there.
                if (next >= 0 && Color.alpha(pixels[next]) != 0 && alike(seed, pixels[next])) {
                    pixels[next] = Color.TRANSPARENT;
                    queue[tail++] = next;
                }
            }
        }
        working.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    private boolean alike(int a, int b) {
        // Alpha is ignored; each colour channel must differ by at most threshold, inclusive.
        return Math.abs(Color.red(a) - Color.red(b)) <= threshold
                && Math.abs(Color.green(a) - Color.green(b)) <= threshold
                && Math.abs(Color.blue(a) - Color.blue(b)) <= threshold;
    }

    @Override
    protected void onDraw(Canvas viewCanvas) {
        super.onDraw(viewCanvas);
        if (touching && eraseMode != 103) {
            float[] point = {lastX, lastY};
            // Maps the brush point forward and adds the padding back, the reverse of brushPoint
            // without the offset, so the circle sits at the brush and not under the finger.
            getImageMatrix().mapPoints(point);
            viewCanvas.drawCircle(point[0] + getPaddingLeft(), point[1] + getPaddingTop(), radius / zoom, brushPaint);
        }
    }
}
