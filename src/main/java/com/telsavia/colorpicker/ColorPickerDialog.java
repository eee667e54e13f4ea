package com.telsavia.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * The colour grid of ColorPickerPopup as a dialog; a tap reports the colour and dismisses it.
 * size 1 gives small swatches, 2 large ones.
 */
public class ColorPickerDialog extends DialogFragment {

    private ColorPickerCallbacks.OnColorSelectedListener listener;
    private int selectedColor;

    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor, int columns, int size) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt("title", titleResId);
        args.putIntArray("colors", colors);
        args.putInt("columns", columns);
        args.putInt("size", size);
        dialog.setArguments(args);
        dialog.selectedColor = selectedColor;
        return dialog;
    }

    public void setOnColorSelectedListener(ColorPickerCallbacks.OnColorSelectedListener listener) {
        this.listener = listener;
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (args.getInt("title") != 0) builder.setTitle(args.getInt("title"));
        builder.setView(ColorPickerPopup.buildGrid(getActivity(), args.getIntArray("colors"),
                args.getInt("columns"), args.getInt("size") == 2 ? 56 : 40, selectedColor,
                new ColorPickerCallbacks.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        selectedColor = color;
                        if (listener != null) listener.onColorSelected(color);
                        dismiss();
                    }
                }));
        return builder.create();
    }
}
