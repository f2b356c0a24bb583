/*
 * Converts sizes to pixels: resource dimensions through the context's resources, and dp values
 * rounded using the system display density.
 */
package com.evvera.android.utils;

import android.content.Context;
import android.content.res.Resources;

public final class DimenUtils {

    public static int resToPx(Context context, int dimenId) {
        return context.getResources().getDimensionPixelSize(dimenId);
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
