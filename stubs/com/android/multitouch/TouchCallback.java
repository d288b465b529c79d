/* Stand-in for the multi-touch gesture library, which can't be had here. */
package com.android.multitouch;

import android.view.MotionEvent;
import android.view.View;

public interface TouchCallback {
    void onTouchEvent(View view, MotionEvent event);
}
