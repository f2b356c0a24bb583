/*
 * Static helpers for an Android app: SDK-level checks, package, version and installer lookups,
 * receiver and service teardown that logs instead of throwing, dialog and toast display, and
 * tamper checks on signatures, hooking and installed packages. Dialogs go from
 * createDialogBuilder, which is themed through wrapContextWithTheme and StyleResIds, into
 * buildAlert and then showDialog, which moves focus onto a button for keyboard or non-touch users.
 * Toasts all pass through showToastInternal, which reposts itself to the main handler when called
 * off the main thread. Many methods read the application through AppContext.get(), so it must be
 * usable before they run. The lazily filled static caches are not synchronized.
 */
package com.evvera.android.utils;

import me.drakeet.support.toast.ToastCompat;

import utils.FileUtils;
import utils.FlagUtils;

import codec.Base64Encoder;
import exceptions.ExceptionFormatter;
import text.StringUtils;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.logging.Logger;

public class AppUtils {

    private static final Logger logger = Logger.getLogger(AppUtils.class.getName());

    /**
     * Filled by the first successful getPackageVersionCode call. Later calls return it without
     * another lookup, whatever package name they pass.
     */
    private static Integer cachedVersionCode;

    /**
     * Accepts every name except exactly ".nomedia", compared case-sensitively. The directory
     * argument is ignored.
     */
    public static FilenameFilter nomediaFilter = (dir, filename) -> isNotNoMediaFile(dir, filename); // no .nomedia

    /**
     * Makes wrapContextWithTheme pick StyleResIds.styleDark over styleDefault. It starts as true.
     */
    private static boolean useNightTheme = true;

    public static Boolean cachedFlag = null;

    /**
     * Set only by the static initializer below, so it reflects the call stack present when this
     * class was first loaded.
     */
    private static boolean xposedDetected = false;

    /**
     * Stored as raw bytes and turned into text by encodeBytes each time isSignatureValid compares
     * it with a certificate's md5Hex string.
     */
    private static final byte[] signatureFingerprint1 = {90, -71, -51, 85, -63, -60, 93, -105, -34, -93, 30, 7, -67, -25, 43, 90, -17, -21, -17, -57, -22, 31, -15, 52, 124, -125, 27, 19, -69, -119, -43, 44, 8, 32, 50, -39, 38, -65, -103, 96, -59, 99, -63, 35, 100, -97, 90, -66};

    private static final byte[] signatureFingerprint2 = {6, -45, 113, 74, 103, 19, 125, -20, -113, -69, -8, -66, 29, -86, -65, 87, -59, 120, 71, -94, 90, -20, 84, -6, 122, -10, -51, 100, 36, -31, -88, -13, 63, 7, 100, 24, -69, -97, -23, 46, -72, 22, -44, 112, -103, 92, -78, 87};

    // detect Xposed-style hooking frameworks from the call stack
    static {
        // Creating an exception without throwing it captures the current stack, here the stack
        // that triggered class initialization.
        Exception e = new Exception();
        final StackTraceElement[] trace = e.getStackTrace();
        // Walks from the outermost frame inward and stops at the first frame whose class matches
        // the fixed bridge class name or contains either of the two substrings.
        for (int size = trace.length - 1; size >= 0; --size) {
            String className = trace[size].getClassName();
            if ("de.robv.android.xposed.XposedBridge".equals(className) || (className != null && (className.contains("xposedcompat") || className.contains("yahfa")))) {
                xposedDetected = true;
                break;
            }
        }
    }

    /**
     * Null until hasTouchscreen first runs, then cached for the life of the process.
     */
    static Boolean hasTouchscreen;

    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static boolean isAndroidOOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isPackageInstalled(Context context, String pkg) {
        return getPackageInfoSafely(context, pkg) != null;
    }

    public static boolean isAndroidPOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean hasTouchscreen() {
        if (hasTouchscreen == null) {
            PackageManager pm = AppContext.get().getPackageManager();
            // Fake-touch devices also count, so a device that only emulates basic touch input is
            // still treated as having a touchscreen.
            hasTouchscreen = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) || pm.hasSystemFeature(PackageManager.FEATURE_FAKETOUCH);
        }
        return hasTouchscreen;
    }

    /**
     * Returns true as soon as any signing certificate's MD5 matches either stored fingerprint, and
     * false for an empty signer list. It throws NameNotFoundException for an unknown package.
     */
    public static boolean isSignatureValid(String packageName) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {

        PackageManager pm = AppContext.get().getPackageManager();
        PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        Signature[] signatures = pi.signatures;
        for (Signature s: signatures) {
            byte[] b = s.toByteArray();
            String md5 = md5Hex(b);
            // md5 is uppercase hex pairs joined by colons, so encodeBytes must produce exactly
            // that text for a match. The comparison is case-sensitive.
            if (encodeBytes(signatureFingerprint1).equals(md5) || encodeBytes(signatureFingerprint2).equals(md5))
                return true;
        }

        return false;
    }

    public static boolean isXposedActive() {
        return xposedDetected;
    }

    /**
     * Target of the handler post in showToastInternal. Because it runs on the main thread, the
     * repeated thread check passes and the toast is built.
     */
    private static void showToastOnMainThread(Context context, String text, boolean longToast) {
        showToastInternal(context, text, longToast);
    }

    private static boolean isNotNoMediaFile(File dir, String filename) {
        return !".nomedia".equals(filename);
    }

    public static Context wrapContextWithTheme(Context context) {
        return new ContextThemeWrapper(context, useNightTheme ? StyleResIds.styleDark : StyleResIds.styleDefault);
    }

    public static AlertDialog.Builder buildAlert(Activity activity, int icon, String title, String message, int messageGravity) {

        AlertDialog.Builder builder = createDialogBuilder(activity);

        if (message != null) {
            final LayoutInflater inflater = LayoutInflater.from(activity);
            View ll = inflater.inflate(LayoutResIds.alertMessage, null);
            ll.setFocusable(false);
            TextView textView = ll.findViewById(ImageResIds.message);

            // A plain substring test on the raw message, so an anchor tag whose href holds one of
            // these schemes also enables link clicks.
            if (message.contains("http://") || message.contains("https://") || message.contains("intent:#Intent")) {
                textView.setLinksClickable(true);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            textView.setText(Html.fromHtml(message.replaceAll("\n", "<br>")));

            builder.setView(ll);

        }

        if (title != null)
            builder.setTitle(title);

        return builder;
    }

    public static AlertDialog.Builder buildAlertWithMessage(Activity activity, String message) {
        // Produces a titleless alert with a zero icon and zero gravity, so only the message view
        // is set.
        return buildAlert(activity, 0, null, message, 0);
    }

    /**
     * The receiver is registered as not exported, so other apps cannot send to it. Both a
     * registration failure and the absence of a sticky broadcast give null, so callers cannot tell
     * them apart.
     */
    public static Intent registerReceiverSafely(Context context, BroadcastReceiver onBroadcast, IntentFilter filter) {

        try {
            return ContextCompat.registerReceiver(context, onBroadcast, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (RuntimeException e) {
            AppContext.logError(e);
        }
        return null;
    }

    /**
     * Null arguments and any Throwable, such as unbinding a connection that is not bound, are only
     * logged. Repeated calls therefore do not crash.
     */
    public static void unbindServiceSafely(Context context, ServiceConnection serviceConnection) {

        if (context == null || serviceConnection == null) {
            logger.warning("cannot unbind service: null context or serviceConnection");
            return;
        }

        try {
            context.unbindService(serviceConnection);
        } catch (Throwable t) {
            logger.warning("cannot unbind service: " + t);
        }
    }

    /**
     * Same pattern as unbindServiceSafely: an unregistered receiver or null argument is logged and
     * ignored.
     */
    public static void unregisterReceiverSafely(Context context, BroadcastReceiver onBroadcast) {

        if (context == null || onBroadcast == null) {
            logger.warning("cannot unregister receiver: null context or receiver");
            return;
        }

        try {
            context.unregisterReceiver(onBroadcast);
        } catch (Throwable t) {
            logger.warning("cannot unregister receiver: " + t);
        }
    }

    /**
     * requestWindowFeature must run before the activity sets its content view, so call this first
     * in setup. It makes the window opaque (alpha 1) with the background behind dimmed by half,
     * then sizes it from two dimension resources converted to pixels.
     */
    public static void setupDialogWindow(Activity activity, int widthId, int heightId) {
        /* opaque window, dim behind */
        activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        layoutParams.alpha = 1.0f;
        layoutParams.dimAmount = 0.5f;
        activity.getWindow().setAttributes(layoutParams);

        int width = DimenUtils.resToPx(activity, widthId);
        int height = DimenUtils.resToPx(activity, heightId);
        activity.getWindow().setLayout(width, height);
    }

    /**
     * Returns the created dialog even when showDialog caught a failure while showing it.
     */
    public static AlertDialog buildAndShowDialog(AlertDialog.Builder builder) {
        final AlertDialog dialog = builder.create();

        showDialog(dialog);
        return dialog;
    }

    /**
     * A null dialog is ignored. Any Throwable from show, such as a window token that is no longer
     * valid, is logged instead of thrown.
     */
    public static void showDialog(Dialog dialog) {

        if (dialog == null)
            return;

        try {
            dialog.show();

            boolean hasKeyboard = AppUtils.isHardKeyboardAttached();
            // With a hardware keyboard or no touchscreen, focus goes to the first button present,
            // in the order positive, neutral, negative, so key navigation starts on a button.
            if (hasKeyboard || !AppUtils.hasTouchscreen()) {
                if (dialog instanceof AlertDialog) {
                    AlertDialog alertDialog = (AlertDialog) dialog;
                    View focusView = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
                    if (focusView == null) {
                        focusView = alertDialog.getButton(Dialog.BUTTON_NEUTRAL);
                        if (focusView == null)
                            focusView = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);
                    }
                    if (focusView != null) {
                        // Only touch devices keep the button focusable in touch mode, so a touch
                        // device with a keyboard still shows the focus.
                        focusView.setFocusableInTouchMode(AppUtils.hasTouchscreen());
                        focusView.requestFocus();
                    }
                }
            }
        }
        catch (Throwable e) {
            logger.warning("cannot show dialog: " + e);
        }

    }

    private static void showToastInternal(Context context, String text, boolean longToast) {

        // Null context or blank text means no toast, only a log line.
        if (context == null || StringUtils.isBlank(text)) {
            logger.info("toast (not displayed): " + text);
            return;
        }

        if (!isMainThread()) {
            Handler handler = AppContext.get().getMainHandler();
            // Off the main thread the toast is posted to the main handler. Without a handler it is
            // dropped with a warning; either way this call returns without showing anything
            // itself.
            if (handler == null)
                logger.warning("toast (not displayed): not called in the MT and no Handler" + text);
            else
                handler.post(() -> showToastOnMainThread(context, text, longToast));
            return;
        }

        final ToastCompat toast = ToastCompat.makeText(context, text, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        final LifecycleOwner lco = ProcessLifecycleOwner.get();

        // The custom view is used only on Android 12 and later while the process is at least
        // STARTED, since the platform does not show custom-view toasts from the background.
        // Otherwise the default toast appearance is kept.
        if (isAndroidSOrLater() && lco.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {

            TextView tv = new TextView(context);
            tv.setText(text);

            float round = 64;

            // Eight values give an x and y radius of 64 px for each of the four corners. The null
            // inner arrays make the shape a filled rounded rectangle.
            float[] outerR = new float[]{round, round, round, round, round, round, round, round};
            RoundRectShape r = new RoundRectShape(outerR, null, null);
            ShapeDrawable sd = new ShapeDrawable(r);
            // The background comes from a theme attribute and falls back to white when the
            // attribute is missing. The text colour below falls back to black the same way.
            sd.getPaint().setColor(MaterialColors.getColor(tv, theme.ThemeAttrs.toastBackground, Color.WHITE));
            tv.setElevation(DimenUtils.dpToPx(6));
            tv.setBackground(sd);

            // TypedArray can be closed with try-with-resources from Android 12 on, which this
            // branch guarantees. An unset attribute yields id 0, which falls back to 16sp text.
            try (TypedArray ta = tv.getContext().obtainStyledAttributes(new int[]{theme.ThemeAttrs.toastTextAppearance})) {

                int textAppearanceRes = ta.getResourceId(0, 0);

                if (textAppearanceRes == 0) {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                } else {
                    tv.setTextAppearance(textAppearanceRes);
                }
            }
            tv.setTextColor(MaterialColors.getColor(tv, theme.ThemeAttrs.toastTextColor, Color.BLACK));
            // Padding is 16dp on top and bottom and 24dp on left and right, converted to pixels.
            int ptbPadding = DimenUtils.dpToPx(16);
            int lrPadding = DimenUtils.dpToPx(24);
            tv.setPadding(lrPadding, ptbPadding, lrPadding, ptbPadding);

            toast.setView(tv);
        }

        logger.info("toast: " + text);

        try {
            toast.show();
        } catch (Throwable t) {
            logger.warning(String.format("failed to show toast (text: %s): %s", text, t));
        }

    }

    /**
     * Always uses the long toast duration.
     */
    public static void showToast(Context context, String text) {
        showToastInternal(context, text, true);
    }

    /**
     * Returns false when no activity handles the URL or starting it is refused, and then shows a
     * toast with the formatted exception only if toastOnError is set. Other exceptions, such as
     * the NullPointerException Uri.parse throws for a null URL, propagate.
     */
    public static boolean openUrl(Activity activity, String url, boolean toastOnError) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            activity.startActivity(intent);
            return true;
        }
        catch (SecurityException|ActivityNotFoundException e) {
            if (toastOnError)
                showToast(activity, activity.getString(StringResIds.openUrlFailed, ExceptionFormatter.format(e)));
        }

        return false;
    }

    /**
     * Creates the shared encoder on first use, then encodes with it.
     */
    public static String encodeBytes(final byte[] s) {
        initEncoder();
        return encoder.encode(s);
    }

    private static Base64Encoder encoder;

    /**
     * The lazy check is unsynchronized, so concurrent first calls may each create an encoder; the
     * last one assigned is kept.
     */
    private static void initEncoder() {
        if (encoder != null)
            return;
        encoder = Base64Encoder.create(256);
    }

    /**
     * MaterialAlertDialogBuilder throws IllegalArgumentException when the theme is not a Material
     * Components theme. In that case a plain builder is made on the unwrapped context.
     */
    public static AlertDialog.Builder createDialogBuilder(Context context) {

        // fall back to a plain builder if the themed one cannot be created
        try {
            return new MaterialAlertDialogBuilder(wrapContextWithTheme(context));
        } catch (IllegalArgumentException ignored) {}

        return new AlertDialog.Builder(context);
    }

    /**
     * Inserts a loader for the given dex file between the app's class loader and its former
     * parent. The chain becomes app loader, dex loader, old parent, so parent-first delegation
     * finds classes in the dex before the app's own classes. Calling it twice stacks loaders as
     * app, second dex, first dex, old parent. Optimized output goes to an "opt" directory beside
     * the dex file, and native libraries are searched in the app's native library directory.
     */
    public static void injectDexClassLoader(Context context, File dexFile) throws IllegalAccessException, NoSuchFieldException {
        ClassLoader originalClassLoader = context.getClassLoader();
        String libPath = context.getApplicationInfo().nativeLibraryDir;
        File optimizedDirectory = new File(dexFile.getParent(), "opt");
        FileUtils.ensureDirectory(optimizedDirectory);

        DexClassLoader dexClassLoader = new DexClassLoader(dexFile.getAbsolutePath(),
                optimizedDirectory.getAbsolutePath(),
                libPath,
                originalClassLoader.getParent());
        // Writing the private parent field by reflection can fail. The resulting
        // NoSuchFieldException or IllegalAccessException reaches the caller.
        Field parent = ClassLoader.class.getDeclaredField("parent");
        parent.setAccessible(true);
        parent.set(originalClassLoader, dexClassLoader);
    }

    public static void disableFileUriExposureDeath() {

        try {
            Method disableDeathOnFileUriExposure = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
            disableDeathOnFileUriExposure.invoke(null);
        } catch (Exception e) {
            logger.warning("disableDeathOnFileUriExposure: " + e);
        }
    }

    /**
     * Produces 16 uppercase hex pairs joined by colons, 47 characters in all. For example, bytes
     * 0x0A and 0xFF become "0A:FF".
     */
    private static String md5Hex
            (
                    byte[]    data)
            throws NoSuchAlgorithmException {
        MessageDigest md5Digest = MessageDigest.getInstance("MD5");
        md5Digest.update(data);
        data = md5Digest.digest();
        StringBuilder md5Buf = new StringBuilder();
        for (int j = 0; j < data.length; j++) {
            if (j != 0)
                md5Buf.append(":");
            // Masking with 0xff turns the signed byte -1 into 255, giving "ff" instead of a
            // negative hex string.
            int b = data[j] & 0xff;
            String s = Integer.toHexString(b);
            // Single-digit values get a leading zero, so 10 becomes "0a" rather than "a" and every
            // pair keeps two characters.
            if (s.length() == 1)
                md5Buf.append("0");
            md5Buf.append(s);
        }
        return md5Buf.toString().toUpperCase(Locale.US);
    }

    /**
     * Shares the one cache with getPackageVersionCode, keyed by nothing.
     */
    public static Integer getVersionCode(Context context) {
        return getPackageVersionCode(context, context.getPackageName());
    }

    /**
     * Returns null when the lookup fails and nothing is cached yet. It reads the older int
     * versionCode field.
     */
    public static Integer getPackageVersionCode(Context context, String packageName) {
        if (cachedVersionCode != null)
            return cachedVersionCode;

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            cachedVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            logger.warning("failed to get Manifest version code: " + e);
        }

        return cachedVersionCode;
    }

    /**
     * Returns null below Android 9 and "no stats manager" when the service is missing. A bucket
     * value with no case is reported with its number, so 15 gives "UNKNOWN (15)"; Locale.ROOT
     * keeps the digits ASCII.
     */
    public static String getAppStandbyBucketName(Context context) {

        if (!isAndroidPOrLater())
            return null;

        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usageStatsManager == null)
            return "no stats manager";

        int bucket = usageStatsManager.getAppStandbyBucket();

        switch (bucket) {
            case 5: // STANDBY_BUCKET_EXEMPTED
                return "EXEMPTED";
            case UsageStatsManager.STANDBY_BUCKET_ACTIVE:
                return "ACTIVE";
            case UsageStatsManager.STANDBY_BUCKET_WORKING_SET:
                return "WORKING_SET";
            case UsageStatsManager.STANDBY_BUCKET_FREQUENT:
                return "FREQUENT";
            case UsageStatsManager.STANDBY_BUCKET_RARE:
                return "RARE";
            case UsageStatsManager.STANDBY_BUCKET_RESTRICTED:
                return "RESTRICTED";
            case 50: // STANDBY_BUCKET_NEVER
                return "NEVER";
        }

        return String.format(Locale.ROOT, "UNKNOWN (%d)", bucket);
    }

    /**
     * Falls back to "Unknown" when the package lookup fails or the manifest has no version name.
     */
    public static String getVersionName(Context context) {
        String versionName = "Unknown";

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

            if (packageInfo.versionName != null)
                versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}

        return versionName;
    }

    /**
     * On Android 11 and later, a non-null InstallSourceInfo decides the result, including a null
     * installing package, with no fall back to the older call. The result can be a package name,
     * null when the installer is unknown, or "" after a lookup failure.
     */
    public static String getInstallerPackage(String packageName) {

        try {
            PackageManager pm = AppContext.get().getPackageManager();
            if (isAndroidROrLater()) {
                InstallSourceInfo installSourceInfo = pm.getInstallSourceInfo(packageName);
                if (installSourceInfo != null)
                    return installSourceInfo.getInstallingPackageName();
            }
            return pm.getInstallerPackageName(packageName);

        } catch (PackageManager.NameNotFoundException|IllegalArgumentException e) {
            logger.warning("getInstallerPackageName failed: " + e);
        }

        return "";
    }

    /**
     * Any Throwable, including an unknown package, becomes null. GET_ACTIVITIES makes the returned
     * info include the activity list.
     */
    public static PackageInfo getPackageInfoSafely(Context context, String packageName) {

        if (context == null) {
            logger.warning("getPackageInfo: null context");
            return null;
        }
        PackageManager packageManager = context.getPackageManager();

        try {
            return packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (Throwable ignored) {}

        return null;
    }

    /**
     * On Android 8 and later the service is started as a foreground service, so it must call
     * startForeground soon after starting.
     */
    public static PendingIntent createServicePendingIntent(Context context, int requestCode, Intent intent, int flags) {

        if (isAndroidOOrLater())
            return PendingIntent.getForegroundService(context, requestCode, intent, flags);

        return PendingIntent.getService(context, requestCode, intent, flags);
    }

    public static boolean isHardKeyboardAttached() {
        final Configuration cfg = AppContext.get().getResources().getConfiguration();
        // True for a QWERTY keyboard that is not reported hidden; a hidden state of NO or
        // UNDEFINED both count as attached.
        return (cfg.keyboard == Configuration.KEYBOARD_QWERTY) && (cfg.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES);
    }

    public static boolean isAndroidQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isAndroidROrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean isAndroidSOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * Set only on Android 10 and later and null before. The static block runs after the hooking
     * check, in textual order.
     */
    public static Uri mediaFilesUri;
    static {
        if (isAndroidQOrLater())
            mediaFilesUri = MediaStore.Files.getContentUri("external");
    }

    public static boolean isDebuggable(Context context) {

        // Any exception while reading the flags is treated as not debuggable.
        try {
            return FlagUtils.hasFlag(context.getApplicationInfo().flags, ApplicationInfo.FLAG_DEBUGGABLE);
        } catch (Exception ignored) {
        }
        return false;
    }

    public static boolean hasFlagRequestLegacyExternal(Context context) {
        // The short circuit avoids calling hasRequestedLegacyExternalStorage, which only exists
        // from Android 10, on older versions.
        return isAndroidQOrLater() && context.getApplicationInfo().hasRequestedLegacyExternalStorage();
    }

    /**
     * A missing setting reads as 0, which means false.
     */
    public static boolean isDevelopmentSettingsEnabled() {
        return Settings.Secure.getInt(AppContext.get().getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isGestureNavigationEnabled() {
        // Devices without a touchscreen and versions before Android 10 always report false.
        if (!hasTouchscreen() || !isAndroidQOrLater())
            return false;
        ContentResolver contentResolver = AppContext.get().getContentResolver();
        int mode = Settings.Secure.getInt(contentResolver, "navigation_mode", 0);
        // Only the value 2 gives true; a missing setting reads as 0.
        return mode == 2;
    }

    public static boolean isGreenifyInstalled() {
        // Tests one fixed package name through getPackageInfoSafely.
        return isPackageInstalled(AppContext.get(), "com.oasisfeng.greenify");
    }

    public static boolean isInstalledBy(String packageName, String installer) {
        // installer must not be null. A null or "" result from getInstallerPackage simply compares
        // unequal.
        return installer.equals(getInstallerPackage(packageName));
    }

    public static boolean isInstalledFromPlayStore(String packageName) {
	    // Compares the installer with one fixed package name.
	    return isInstalledBy(packageName, "com.android.vending");
    }
    /**
     * True when either of two fixed packages is installed. Only when the startup stack check
     * matched, it also reports true if a directory named after the second package exists under
     * external storage's Android/data.
     */
    public static boolean hasPatchedInstall() {
        if (AppUtils.isPackageInstalled(AppContext.get(), "com.forpda.lp")) {
            return true;
        }

        else if (AppUtils.isPackageInstalled(AppContext.get(), "com.android.vending.billing.InAppBillingService.LUCK")) {
            return true;
        }

        else if (AppUtils.isXposedActive()) {
            File sdcard = Environment.getExternalStorageDirectory();
            File xposedInChargeFile;
            if (sdcard != null) {
                xposedInChargeFile = new File(String.format("%s/Android/data/%s", sdcard, "com.android.vending.billing.InAppBillingService.LUCK"));
                return xposedInChargeFile.isDirectory();
            }
        }
        return false;
    }
}
