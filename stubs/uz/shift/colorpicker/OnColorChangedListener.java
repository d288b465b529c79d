/* Stand-in for the line colour picker library, which can't be had here. */
package uz.shift.colorpicker;

public interface OnColorChangedListener {
    void onColorChanged(int color);
}
