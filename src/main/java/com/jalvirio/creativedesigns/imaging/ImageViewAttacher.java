/*
 * Drives an image view's matrix for pinch zoom and one-finger pan. The shown matrix is the fit
 * matrix followed by the zoom matrix, so pinch and drag act in view coordinates on top of the fit.
 * The fit is recomputed when the view's size changes or update is called, and zoom and pan are
 * kept.
 */
package com.jalvirio.creativedesigns.imaging;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Gives an image view pinch zoom and drag through its image matrix; at zoom 1 the image is fitted
 * by the chosen scale type.
 */
public class ImageViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {
    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    /**
     * Pinch and drag accumulate here in view pixels; resetDisplay empties it.
     */
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    private float lastX, lastY;

    public ImageViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        // Without MATRIX the view ignores setImageMatrix.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scaling about the focus point keeps the spot between the fingers still.
                zoomMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
        update();
    }

    /** Fits the image again, after the drawable changed. */
    public void update() {
        Drawable drawable = imageView.getDrawable();
        int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        baseMatrix.reset();
        // Before layout, or without an intrinsic size, the base stays identity.
        if (drawable != null && viewWidth > 0 && viewHeight > 0 && drawable.getIntrinsicWidth() > 0) {
            RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF target = new RectF(0, 0, viewWidth, viewHeight);
            // Example: a 100×50 image in 400×300 with CENTER_INSIDE is centred at natural size,
            // translated by (150, 125); otherwise, e.g. FIT_CENTER, it scales by 4 to 400×200 and
            // is centred at y 50.
            if (scaleType == ImageView.ScaleType.CENTER_INSIDE && source.width() <= viewWidth && source.height() <= viewHeight) {
                baseMatrix.setTranslate((viewWidth - source.width()) / 2, (viewHeight - source.height()) / 2);
            } else {
                baseMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
            }
        }
        apply();
    }

    /** Returns to zoom 1. */
    public void resetDisplay() {
        zoomMatrix.reset();
        apply();
    }

    private void apply() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        imageView.setImageMatrix(drawMatrix);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Pan runs only with one pointer while no pinch is in progress.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
            zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            apply();
        }
        // Recorded on every event, down included, so each move's delta starts from the previous
        // event.
        lastX = event.getX();
        lastY = event.getY();
        // Returning true consumes every event, so the view's own onTouchEvent does not run while
        // this listener is set.
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only size changes refit; a view that merely moves keeps its matrix.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            update();
        }
    }
}
