/*
 * Draws a tinted copy of a bitmap through one matrix that maps bitmap pixels to view pixels; the
 * frame, handles and hit tests all derive from that matrix's corners. Touch-down picks the gesture
 * by testing, in order, the delete, edit and scale-and-turn handles (edit mode only) and then the
 * bitmap body. Moves then translate, or scale and rotate about the centre. The first placement
 * waits until both a bitmap and a view size exist.
 */
package com.jalvirio.creativedesigns.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.jalvirio.creativedesigns.utils.AppUtils;

/**
 * A bitmap on the editor's canvas, tinted with its colour, that a finger moves, and that the
 * corner handle scales and turns; in edit mode it shows a frame with a delete handle (top left),
 * an edit handle (top right) and the scale-and-turn handle (bottom right). Touches outside the
 * bitmap and its handles are not taken.
 */
public class StickerView extends View {

    public interface StickerOperationListener {
        void onDeleteClick();

        void onSelected(StickerView view);

        void onBringToFront(StickerView view);

        void onEdit(StickerView view);
    }

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int SCALE_TURN = 2;

    private final Matrix matrix = new Matrix();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 16 dp; touches within 1.5 times this, 24 dp, count as handle hits.
     */
    private final float handleRadius;
    private Bitmap bitmap;
    /**
     * The tinted copy that is drawn, rebuilt by refresh whenever the bitmap or colour changes.
     */
    private Bitmap shown;
    private boolean inTattoo;
    private int inSelectedColor;
    private boolean inEdit;
    /**
     * Set once by fit, so later bitmaps and size changes keep the user's placement.
     */
    private boolean fitted;
    private StickerOperationListener listener;
    private int touchMode = NONE;
    private float lastX, lastY;

    public StickerView(Context context) {
        super(context);
        handleRadius = 16 * getResources().getDisplayMetrics().density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        framePaint.setColor(Color.WHITE);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        refresh();
        // fit waits for a view size; onSizeChanged completes it.
        fit();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setInTattoo(boolean inTattoo) {
        this.inTattoo = inTattoo;
    }

    public boolean getInTattoo() {
        return inTattoo;
    }

    public void setInSelectedColor(int color) {
        inSelectedColor = color;
        refresh();
    }

    public int getInSelectedColor() {
        return inSelectedColor;
    }

    /** Replaces the bitmap, tattoo flag and colour, keeping place, size and angle. */
    public void updateBitmap(Bitmap bitmap, boolean inTattoo, int color) {
        // preScale acts in bitmap space, so the top left corner stays put and the on-screen width
        // is kept: old width 200 and new width 400 give ratio 0.5.
        if (this.bitmap != null && bitmap.getWidth() != this.bitmap.getWidth()) {
            float ratio = this.bitmap.getWidth() / (float) bitmap.getWidth();
            matrix.preScale(ratio, ratio);
        }
        this.bitmap = bitmap;
        this.inTattoo = inTattoo;
        this.inSelectedColor = color;
        refresh();
    }

    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();
    }

    public void setOperationListener(StickerOperationListener listener) {
        this.listener = listener;
    }

    private void refresh() {
        shown = bitmap == null ? null : AppUtils.tintBitmap(bitmap, inSelectedColor);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        fit();
    }

    /** Centres the bitmap at first, shrunk to fit in 60% of the view when it is larger. */
    private void fit() {
        if (fitted || bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Example: a 2000×1000 bitmap in a 1000×800 view gets min(0.5, 0.8) × 0.6 = 0.3, drawn
        // 600×300 at (200, 250); a 100×100 bitmap gets min(1, 4.8) = 1 and keeps its size.
        float scale = Math.min(1f, 0.6f * Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight()));
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2);
        fitted = true;
    }

    /** The bitmap's corners on the view: top left, top right, bottom right, bottom left. */
    private float[] corners() {
        float[] points = {0, 0, bitmap.getWidth(), 0, bitmap.getWidth(), bitmap.getHeight(), 0, bitmap.getHeight()};
        matrix.mapPoints(points);
        return points;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shown == null) {
            return;
        }
        canvas.drawBitmap(shown, matrix, null);
        if (inEdit) {
            float[] c = corners();
            for (int i = 0; i < 4; i++) {
                // (2i+2) % 8 wraps the last edge back to the first corner.
                canvas.drawLine(c[2 * i], c[2 * i + 1], c[(2 * i + 2) % 8], c[(2 * i + 3) % 8], framePaint);
            }
            // Handles sit on corners 0 to 2: delete, edit, then scale-and-turn.
            int[] colors = {Color.RED, Color.BLUE, Color.GREEN};
            for (int i = 0; i < 3; i++) {
                handlePaint.setColor(colors[i]);
                canvas.drawCircle(c[2 * i], c[2 * i + 1], handleRadius, handlePaint);
            }
        }
    }

    private boolean onCorner(float[] c, int corner, float x, float y) {
        return Math.hypot(x - c[2 * corner], y - c[2 * corner + 1]) <= handleRadius * 1.5f;
    }

    private boolean onBitmap(float x, float y) {
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] point = {x, y};
        // Testing in bitmap space follows the sticker's real outline even when it is turned or
        // scaled.
        inverse.mapPoints(point);
        return point[0] >= 0 && point[1] >= 0 && point[0] <= bitmap.getWidth() && point[1] <= bitmap.getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float[] c = corners();
                touchMode = NONE;
                // Handles are tested before the body, so a handle overlapping the bitmap wins.
                if (inEdit && onCorner(c, 0, x, y)) {
                    // Delete and edit leave the mode at NONE; the gesture is still taken, so its
                    // moves do nothing.
                    if (listener != null) {
                        listener.onDeleteClick();
                    }
                } else if (inEdit && onCorner(c, 1, x, y)) {
                    if (listener != null) {
                        listener.onEdit(this);
                    }
                } else if (inEdit && onCorner(c, 2, x, y)) {
                    touchMode = SCALE_TURN;
                } else if (onBitmap(x, y)) {
                    touchMode = DRAG;
                    if (listener != null) {
                        listener.onSelected(this);
                        listener.onBringToFront(this);
                    }
                } else {
                    // Declining the down event lets the touch reach views beneath and keeps the
                    // rest of this gesture away from this view.
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == DRAG) {
                    matrix.postTranslate(x - lastX, y - lastY);
                } else if (touchMode == SCALE_TURN) {
                    scaleAndTurn(x, y);
                }
                invalidate();
                break;
            default:
                touchMode = NONE;
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    private void scaleAndTurn(float x, float y) {
        float[] c = corners();
        // The midpoint of opposite corners 0 and 2 is the bitmap's centre on screen at any angle.
        float cx = (c[0] + c[4]) / 2;
        float cy = (c[1] + c[5]) / 2;
        double before = Math.hypot(lastX - cx, lastY - cy);
        // Avoids dividing by zero when the last point was exactly on the centre.
        if (before > 0) {
            float factor = (float) (Math.hypot(x - cx, y - cy) / before);
            matrix.postScale(factor, factor, cx, cy);
        }
        // Example: last point 100 right of the centre, new point 150 below it, gives factor 1.5
        // and a 90° turn. Crossing the negative x axis gives nearly ±360° less the small step,
        // which turns the same way.
        float turn = (float) Math.toDegrees(Math.atan2(y - cy, x - cx) - Math.atan2(lastY - cy, lastX - cx));
        matrix.postRotate(turn, cx, cy);
    }
}
