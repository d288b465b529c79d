/*
 * Builds and draws a hexagonal colour wheel. On each size change it lays out density rings of
 * dots, one in the centre and six more per ring, and gives each dot an HSV colour from its angle
 * and its ring. Drawing fills each dot and rings the one whose colour equals the selection. A
 * finger lift picks the nearest dot's colour, redraws and tells the listener. dots and colors are
 * parallel lists, so index i in one matches index i in the other.
 */
package com.jalvirio.creativedesigns.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of colour dots: density rings around a white centre, the hue by the angle and the
 * saturation by the ring. A tap selects the nearest dot.
 */
public class ColorPalette extends View {

    public enum PaletteType {
        /** Dots that grow from the centre outward. */
        FLOWER
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Each entry holds a dot's centre x, centre y and radius, in view pixels.
     */
    private final List<float[]> dots = new ArrayList<>();
    private final List<Integer> colors = new ArrayList<>();
    private final PaletteType type;
    private final int density;
    private int selectedColor;
    private ColorSelectListener listener;

    public ColorPalette(Context context, PaletteType type, int density, int initialColor) {
        super(context);
        this.type = type;
        // At least two rings, since the saturation step divides by density - 1.
        this.density = Math.max(2, density);
        this.selectedColor = initialColor;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4);
        ringPaint.setColor(Color.DKGRAY);
    }

    public void setOnColorSelectedListener(ColorSelectListener listener) {
        this.listener = listener;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public Integer[] getColors() {
        return colors.toArray(new Integer[0]);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height is forced to the width, so the wheel stays round.
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        dots.clear();
        colors.clear();
        float radius = Math.min(w, h) / 2f;
        // Dividing by density - 0.5 leaves half a step at the edge for the outer dots. For
        // example, radius 400 with 8 rings gives a step of about 53.3, which puts the outer ring
        // at about 373.3.
        float step = radius / (density - 0.5f);
        for (int ring = 0; ring < density; ring++) {
            // Ring r holds 6r dots, so 8 rings hold 1 + 6 × (1 + … + 7) = 169 dots.
            int count = ring == 0 ? 1 : ring * 6;
            // Saturation rises from 0 in the centre, which is white, to 1 on the outer ring. With
            // 8 rings, ring 3 gets 3/7, about 0.43.
            float saturation = ring / (float) (density - 1);
            // Flower dots grow from 0.2 of a step in the centre to about 0.42 of a step on the
            // outer ring of 8. Any other type uses a fixed 0.4.
            float dotRadius = type == PaletteType.FLOWER ? step * (0.2f + 0.25f * ring / density) : step * 0.4f;
            for (int k = 0; k < count; k++) {
                float hue = 360f * k / count;
                double angle = Math.toRadians(hue);
                dots.add(new float[]{w / 2f + (float) Math.cos(angle) * ring * step,
                        h / 2f + (float) Math.sin(angle) * ring * step, dotRadius});
                colors.add(Color.HSVToColor(new float[]{hue, saturation, 1f}));
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < dots.size(); i++) {
            float[] dot = dots.get(i);
            paint.setColor(colors.get(i));
            canvas.drawCircle(dot[0], dot[1], dot[2], paint);
            // The selection is matched by colour value, so an initial colour that equals no dot
            // leaves nothing ringed.
            if (colors.get(i) == selectedColor) {
                canvas.drawCircle(dot[0], dot[1], dot[2], ringPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event except ACTION_UP is consumed without effect, so a tap selects when the
        // finger lifts. Returning true keeps the gesture coming to this view.
        if (event.getAction() != MotionEvent.ACTION_UP || dots.isEmpty()) {
            return true;
        }
        int nearest = 0;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < dots.size(); i++) {
            // Plain distance to each dot's centre, so a lift anywhere on the view selects some
            // dot.
            double distance = Math.hypot(event.getX() - dots.get(i)[0], event.getY() - dots.get(i)[1]);
            if (distance < best) {
                best = distance;
                nearest = i;
            }
        }
        selectedColor = colors.get(nearest);
        invalidate();
        if (listener != null) {
            listener.onColorSelected(selectedColor);
        }
        return true;
    }
}
