package com.jalvirio.creativedesigns.colorpicker;

public interface ColorSelectListener {
    void onColorSelected(int color);
}
