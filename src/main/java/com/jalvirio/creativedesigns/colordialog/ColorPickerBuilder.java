/*
 * Fluent builder for the colour dialog: the setters store the palette options and buttons. build
 * creates a ColorPalette from them, sets it as the dialog's view, and wires the positive button to
 * read the palette's selection at press time. Title and negative button pass straight to the
 * wrapped AlertDialog.Builder, so only build depends on the order of calls and has to come last.
 */
package com.jalvirio.creativedesigns.colordialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.jalvirio.creativedesigns.colorpicker.ColorPalette;
import com.jalvirio.creativedesigns.colorpicker.ColorSelectListener;

/** Builds the colour wheel dialog. */
public class ColorPickerBuilder {
    private final AlertDialog.Builder builder;
    /**
     * Defaults to 0, which is fully transparent and equals no dot, so nothing is ringed until a
     * tap.
     */
    private int initialColor;
    private ColorPalette.PaletteType wheelType = ColorPalette.PaletteType.FLOWER;
    /**
     * Becomes the palette's ring count, which ColorPalette raises to at least 2.
     */
    private int density = 8;
    private ColorSelectListener selectListener;
    private int positiveText;
    private ColorPickListener positiveListener;

    private ColorPickerBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public static ColorPickerBuilder with(Context context) {
        return new ColorPickerBuilder(context);
    }

    public ColorPickerBuilder setTitle(int titleRes) {
        builder.setTitle(titleRes);
        return this;
    }

    public ColorPickerBuilder initialColor(int color) {
        initialColor = color;
        return this;
    }

    public ColorPickerBuilder wheelType(ColorPalette.PaletteType type) {
        wheelType = type;
        return this;
    }

    public ColorPickerBuilder density(int density) {
        this.density = density;
        return this;
    }

    public ColorPickerBuilder setOnColorSelectedListener(ColorSelectListener listener) {
        selectListener = listener;
        return this;
    }

    public ColorPickerBuilder setPositiveButton(int textRes, ColorPickListener listener) {
        positiveText = textRes;
        positiveListener = listener;
        return this;
    }

    public ColorPickerBuilder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(textRes, listener);
        return this;
    }

    public AlertDialog build() {
        final ColorPalette palette = new ColorPalette(builder.getContext(), wheelType, density, initialColor);
        palette.setOnColorSelectedListener(selectListener);
        builder.setView(palette);
        // The positive button exists only when setPositiveButton was given a listener.
        if (positiveListener != null) {
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The selection is read at press time, so it is the last tapped colour, or the
                    // initial colour if there was no tap.
                    positiveListener.onClick(dialog, palette.getSelectedColor(), palette.getColors());
                }
            });
        }
        return builder.create();
    }
}
