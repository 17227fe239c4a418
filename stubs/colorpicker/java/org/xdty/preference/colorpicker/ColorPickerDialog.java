/*
 * Stand-in for the colour picker library org.xdty.preference:color-picker, which Maven does not
 * serve here. Written from the search form's calls only: a dialog that shows the given colours as
 * a grid of swatches and hands the picked one to its listener.
 */
package org.xdty.preference.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.GridLayout;

public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {
    private ColorPickerSwatch.OnColorSelectedListener listener;

    /**
     * size divides the swatch side: 1 gives 96dp swatches, 2 gives 48dp.
     */
    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor, int columns, int size) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt("title", titleResId);
        args.putIntArray("colors", colors);
        args.putInt("selected", selectedColor);
        args.putInt("columns", columns);
        args.putInt("size", size);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        GridLayout grid = new GridLayout(getActivity());
        grid.setColumnCount(args.getInt("columns"));
        int side = (int) (96 * getResources().getDisplayMetrics().density) / Math.max(1, args.getInt("size"));
        for (int color : args.getIntArray("colors")) {
            ColorPickerSwatch swatch = new ColorPickerSwatch(getActivity(), color, color == args.getInt("selected"), this);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = side;
            params.height = side;
            params.setMargins(side / 8, side / 8, side / 8, side / 8);
            grid.addView(swatch, params);
        }
        return new AlertDialog.Builder(getActivity()).setTitle(args.getInt("title")).setView(grid).create();
    }

    @Override
    public void onColorSelected(int color) {
        if (listener != null)
            listener.onColorSelected(color);
        dismiss();
    }
}
