/*
 * Recycler adapter for the font list: each row is a TextView that shows the font's file name
 * without its extension, drawn in that typeface loaded from assets/Fonts. The list is copied when
 * set, and taps go to one optional listener with the row's current position and view.
 */
package com.jalvirio.creativedesigns.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvirio.creativedesigns.utils.Logger;

import hd.fashion.romancepictures.romanticpictures.lovequotes.R;

import java.util.ArrayList;
import java.util.List;

/** Shows each font's name in that font (from assets/Fonts); each item view's tag is its file name. */
public class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontHolder> {

    public interface FontClickListener {
        void onFontClick(int position, View view);
    }

    private final Context context;
    /**
     * The adapter keeps its own copy, so later changes to the caller's list reach it only through
     * setFonts.
     */
    private final List<String> fonts = new ArrayList<>();
    private FontClickListener listener;

    public FontAdapter(Context context) {
        this.context = context;
    }

    public void setFonts(List<String> fonts) {
        this.fonts.clear();
        this.fonts.addAll(fonts);
        notifyDataSetChanged();
    }

    public void setOnFontClickListener(FontClickListener listener) {
        this.listener = listener;
    }

    @Override
    public FontHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The item layout's root must be a TextView, since binding casts itemView to it.
        return new FontHolder(LayoutInflater.from(context).inflate(R.layout.item_font, parent, false));
    }

    @Override
    public void onBindViewHolder(final FontHolder holder, int position) {
        String font = fonts.get(position);
        TextView textView = (TextView) holder.itemView;
        textView.setTag(font);
        // The regex removes the last dot and everything after it: "Script.ttf" shows "Script",
        // "a.b.otf" shows "a.b", and a name with no dot is shown whole.
        textView.setText(font.replaceFirst("\\.[^.]*$", ""));
        try {
            // A font that cannot be loaded is only logged, and the row keeps whatever typeface it
            // had.
            textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "Fonts/" + font));
        } catch (Exception e) {
            Logger.warn(e);
        }
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // getAdapterPosition gives the position at tap time rather than at bind time.
                    // It can be NO_POSITION while a layout is pending.
                    listener.onFontClick(holder.getAdapterPosition(), view);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return fonts.size();
    }

    static class FontHolder extends RecyclerView.ViewHolder {
        FontHolder(View itemView) {
            super(itemView);
        }
    }
}
