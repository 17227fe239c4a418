/*
 * Stand-in for the colour picker library org.xdty.preference:color-picker (see ColorPickerDialog):
 * one round swatch of a colour, ringed when it is the selected one.
 */
package org.xdty.preference.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

public class ColorPickerSwatch extends View implements View.OnClickListener {
    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final int color;
    private final OnColorSelectedListener listener;

    public ColorPickerSwatch(Context context, int color, boolean selected, OnColorSelectedListener listener) {
        super(context);
        this.color = color;
        this.listener = listener;
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        if (selected)
            shape.setStroke((int) (4 * context.getResources().getDisplayMetrics().density), Color.BLACK);
        setBackground(shape);
        setSelected(selected);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // A null listener makes a click throw here, whereas the library's swatch checks for null
        // and then does nothing.
        listener.onColorSelected(color);
    }
}
