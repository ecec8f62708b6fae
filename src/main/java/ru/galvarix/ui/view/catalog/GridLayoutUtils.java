/*
 * Divides the screen width in dp by a fixed column width to get the number of grid columns.
 */
package ru.galvarix.ui.view.catalog;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Column count of the tone grids for the screen width.
 */
public class GridLayoutUtils {
    /**
     * Width of one grid column in dp.
     */
    private static final int COLUMN_WIDTH_DP = 160;

    public static int calculateNoOfColumns(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        // Truncates and never returns less than 1: 1080 px at density 3 is 360 dp, giving 2
        // columns, and a 150 dp screen still gets 1.
        return Math.max(1, (int) (dpWidth / COLUMN_WIDTH_DP));
    }
}
