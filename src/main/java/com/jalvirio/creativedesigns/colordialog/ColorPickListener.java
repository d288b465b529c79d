/*
 * Receives a press of the colour dialog's positive button, with the selected colour and every
 * colour on the wheel.
 */
package com.jalvirio.creativedesigns.colordialog;

import android.content.DialogInterface;

public interface ColorPickListener {
    void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
