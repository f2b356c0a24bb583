/*
 * Holds the view id that buildAlert looks up inside its inflated message layout.
 */
package com.evvera.android.utils;

public final class ImageResIds {
    public static int message = 2131231143;
}
