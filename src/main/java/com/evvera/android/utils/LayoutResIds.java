/*
 * Holds the layout id that buildAlert inflates as a dialog's custom message view.
 */
package com.evvera.android.utils;

public final class LayoutResIds {
    public static int alertMessage = 2131427358;
}
