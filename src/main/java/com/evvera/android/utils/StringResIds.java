/*
 * Holds non-final static int string resource ids as plain fields. openUrl in AppUtils passes
 * openUrlFailed to getString with one format argument, the text of the caught exception.
 */
package com.evvera.android.utils;

public final class StringResIds {
    public static int stringResA = 2131820573;
    public static int stringResB = 2131820584;
    public static int stringResC = 2131820585;
    public static int stringResD = 2131820586;
    public static int stringResE = 2131820597;
    public static int stringResF = 2131820599;
    public static int stringResG = 2131820612;
    public static int openUrlFailed = 2131820613;
    public static int stringResI = 2131820633;
    public static int stringResJ = 2131820739;
    public static int stringResK = 2131820765;
}
