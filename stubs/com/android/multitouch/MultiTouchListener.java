/*
 * Stand-in for the multi-touch gesture library, which can't be had here: one finger moves the
 * view, two fingers scale it by the change of their distance and turn it by the change of their
 * angle. Each gesture can be switched off.
 */
package com.android.multitouch;

import android.view.MotionEvent;
import android.view.View;

public class MultiTouchListener implements View.OnTouchListener {
    private final TouchCallback callback;
    private boolean scaleEnabled = true;
    private boolean rotateEnabled = true;
    private boolean translateEnabled = true;
    private float downX, downY, span, angle;

    public MultiTouchListener(TouchCallback callback) {
        this.callback = callback;
    }

    public boolean isScaleEnabled() { return scaleEnabled; }

    public void setScaleEnabled(boolean enabled) { scaleEnabled = enabled; }

    public boolean isRotateEnabled() { return rotateEnabled; }

    public void setRotateEnabled(boolean enabled) { rotateEnabled = enabled; }

    public boolean isTranslateEnabled() { return translateEnabled; }

    public void setTranslateEnabled(boolean enabled) { translateEnabled = enabled; }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (callback != null) {
            callback.onTouchEvent(view, event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                downX = event.getX(0);
                downY = event.getY(0);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                span = span(event);
                angle = angle(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    float newSpan = span(event);
                    float newAngle = angle(event);
                    if (scaleEnabled && span > 0) {
                        float scale = Math.max(0.1f, Math.min(10f, view.getScaleX() * newSpan / span));
                        view.setScaleX(scale);
                        view.setScaleY(scale);
                    }
                    if (rotateEnabled) {
                        view.setRotation(view.getRotation() + newAngle - angle);
                    }
                    span = newSpan;
                    angle = newAngle;
                } else if (translateEnabled) {
                    float[] delta = {event.getX() - downX, event.getY() - downY};
                    view.getMatrix().mapVectors(delta);
                    view.setTranslationX(view.getTranslationX() + delta[0]);
                    view.setTranslationY(view.getTranslationY() + delta[1]);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private static float span(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
