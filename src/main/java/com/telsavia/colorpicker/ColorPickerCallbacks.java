package com.telsavia.colorpicker;

public interface ColorPickerCallbacks {

    interface OnColorSelectedListener {
        void onColorSelected(int color);
    }
}
