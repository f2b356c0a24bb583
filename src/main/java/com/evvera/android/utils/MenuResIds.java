/*
 * Holds a single mutable static int resource id in a field named menu.
 */
package com.evvera.android.utils;

public final class MenuResIds {
    public static int menu = 2131755008;
}
