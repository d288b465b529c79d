/*
 * Stand-in for the progress overlay library, which can't be had here: a dialog holding a spinning
 * progress bar.
 */
package com.android.progressview;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

public class ProgressView extends Dialog {
    private final ProgressBar progressBar;

    public ProgressView(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressBar = new ProgressBar(context);
        setContentView(progressBar);
        setCancelable(false);
    }

    public void run() {
        show();
    }

    public void setVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setColor(int colorRes) {
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(getContext().getResources().getColor(colorRes)));
    }
}
