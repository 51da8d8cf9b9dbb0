/*
 * Builds a dialog whose content is one horizontal row of 32dp color swatches on a gray strip, with
 * the initial color first and the fixed palette after it, leaving out the palette entry equal to
 * the initial color. Each swatch's click handler passes its color to the listener given at
 * construction, then dismisses the dialog.
 */
package obverio.drawonimage;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Shows a row of color swatches on a gray strip, starting with the initial color. Tapping a swatch
 * reports its color to the listener and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {
    /**
     * Palette order after the initial swatch; with initial BLACK the row is the 8 colors here,
     * while an initial color outside the palette, such as rgb(0, 160, 0), gives 9 swatches.
     */
    private static final int[] COLORS = {Color.BLACK, Color.WHITE, Color.RED, Color.GREEN, Color.BLUE,
            Color.YELLOW, Color.CYAN, Color.MAGENTA};

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private OnColorChangedListener mListener;
    private int mInitialColor;

    /**
     * The listener is not checked here; it is first called when a swatch is tapped.
     */
    public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
        super(context);
        this.mListener = listener;
        this.mInitialColor = initialColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout row = new LinearLayout(getContext());
        row.setBackgroundColor(Color.GRAY);
        // The initial color is always at index 0, which callers can rely on to find the current
        // color.
        addSwatch(row, this.mInitialColor);
        for (int color : COLORS) {
            // With initial RED, the row is RED, BLACK, WHITE, GREEN, BLUE, YELLOW, CYAN, MAGENTA.
            if (color != this.mInitialColor) {
                addSwatch(row, color);
            }
        }
        setContentView(row);
    }

    private void addSwatch(LinearLayout row, final int color) {
        // Converts 32dp to pixels, truncating the result; density 2.0 gives 64 px and 1.5 gives 48
        // px.
        int size = (int) (32 * getContext().getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        // Margins are raw pixels and are not scaled by density.
        params.setMargins(2, 2, 2, 2);
        View swatch = new View(getContext());
        swatch.setBackgroundColor(color);
        swatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog.this.mListener.colorChanged(color);
                // Dismissal comes after the callback, so the listener runs while the dialog is
                // still showing.
                dismiss();
            }
        });
        row.addView(swatch, params);
    }
}
