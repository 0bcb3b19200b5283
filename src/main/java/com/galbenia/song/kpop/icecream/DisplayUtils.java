package com.galbenia.song.kpop.icecream;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Display facts that the grids size their columns by.
 */
public class DisplayUtils {

    /**
     * Whether grids raise their column count to fit wider screens.
     */
    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /**
     * The width the base span count is meant for: the display's width in portrait, in pixels.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
