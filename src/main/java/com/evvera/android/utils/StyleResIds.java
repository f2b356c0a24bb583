/*
 * Holds the two theme ids that wrapContextWithTheme chooses between, using styleDark while
 * useNightTheme is set.
 */
package com.evvera.android.utils;

public final class StyleResIds {
    public static int styleDefault = 2131886856;
    public static int styleDark = 2131886857;
}
