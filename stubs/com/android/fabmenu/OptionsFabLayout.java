/*
 * Stand-in for the floating options button library, which can't be had here: a main button that
 * opens the mini buttons (the layout's children) and a listener that gets the tapped mini button
 * as a MenuItem with its id.
 */
package com.android.fabmenu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

public class OptionsFabLayout extends LinearLayout {

    /** Gets the tapped mini button. */
    public interface OnMiniFabSelectedListener {
        void onMiniFabSelected(MenuItem item);
    }

    private final TextView mainFab;
    private View.OnClickListener mainListener;
    private OnMiniFabSelectedListener miniListener;
    private boolean open;

    public OptionsFabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
        mainFab = new TextView(context);
        mainFab.setText("Menu");
        mainFab.setTextColor(Color.WHITE);
        mainFab.setBackgroundColor(Color.rgb(194, 24, 91));
        mainFab.setPadding(32, 24, 32, 24);
        mainFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!open) {
                    setOpen(true);
                } else if (mainListener != null) {
                    mainListener.onClick(view);
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        final Menu menu = new PopupMenu(getContext(), this).getMenu();
        for (int i = 0; i < getChildCount(); i++) {
            final View mini = getChildAt(i);
            final MenuItem item = menu.add(Menu.NONE, mini.getId(), i, "");
            mini.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (miniListener != null) {
                        miniListener.onMiniFabSelected(item);
                    }
                }
            });
        }
        addView(mainFab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setOpen(false);
    }

    public void setMiniFabsColors(int... colorResIds) {
        for (int i = 0; i < colorResIds.length && i < getChildCount() - 1; i++) {
            getChildAt(i).setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(colorResIds[i])));
        }
    }

    public void setMainFabOnClickListener(View.OnClickListener listener) {
        mainListener = listener;
    }

    public void setMiniFabSelectedListener(OnMiniFabSelectedListener listener) {
        miniListener = listener;
    }

    /** Closes the mini buttons. */
    public void closeOptionsMenu() {
        setOpen(false);
    }

    /** Whether the mini buttons are open. */
    public boolean isOptionsMenuOpen() {
        return open;
    }

    private void setOpen(boolean open) {
        this.open = open;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mainFab) {
                child.setVisibility(open ? VISIBLE : GONE);
            }
        }
    }
}
