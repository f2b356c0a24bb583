/*
 * Robolectric tests for AppUtils, each driving a static helper through shadowed platform state
 * (package manager, configuration, settings, main looper, toasts, dialogs) and asserting the
 * result. setUp takes the application from AppContext.get and clears the touchscreen flag, so no
 * test sees a value left by another. Helpers install fake packages, swap the keyboard
 * configuration and start a resumed activity. Toasts posted from other threads and broadcasts only
 * appear after the test idles the main looper.
 */
package com.evvera.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.evvera.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private AppContext app;
    private ShadowPackageManager packages;

    @Before
    public void setUp() {
        // Relies on the test application being AppContext: get returns the instance stored in its
        // onCreate, and would be null otherwise.
        app = AppContext.get();
        packages = shadowOf(app.getPackageManager());
        // The tests treat hasTouchscreen as a static cache; without clearing it, a result from an
        // earlier test could carry into this one.
        AppUtils.hasTouchscreen = null;
    }

    private void install(String packageName, Signature... signatures) {
        // Each fake package gets versionCode 7; with no signatures passed, the varargs array is
        // empty rather than null.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = 7;
        info.signatures = signatures;
        packages.installPackage(info);
    }

    private void setKeyboard(int keyboard, int hardKeyboardHidden) {
        // Copies the current configuration so only the two keyboard fields change;
        // updateConfiguration applies it to the application's resources at once.
        Configuration configuration = new Configuration(app.getResources().getConfiguration());
        configuration.keyboard = keyboard;
        configuration.hardKeyboardHidden = hardKeyboardHidden;
        app.getResources().updateConfiguration(configuration, null);
    }

    private Activity startActivity() {
        // setup takes the activity through create, start and resume and makes it visible, so it
        // has a window that can host dialogs.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void platformChecks() throws Exception {
        assertTrue(AppUtils.isMainThread());
        // A one-element array lets the lambda write its result back, since captured locals must be
        // effectively final; it starts true so a false proves the call ran.
        boolean[] onOtherThread = {true};
        Thread thread = new Thread(() -> onOtherThread[0] = AppUtils.isMainThread());
        thread.start();
        thread.join();
        assertFalse(onOtherThread[0]);

        // All five must hold, so the SDK level the tests run under must be at least the one
        // isAndroidSOrLater checks for.
        assertTrue(AppUtils.isAndroidOOrLater() && AppUtils.isAndroidPOrLater() && AppUtils.isAndroidQOrLater()
                && AppUtils.isAndroidROrLater() && AppUtils.isAndroidSOrLater());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(AppUtils.isExternalStorageMounted());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(AppUtils.isExternalStorageMounted());

        assertEquals(MediaStore.Files.getContentUri("external"), AppUtils.mediaFilesUri);
        // The directory argument is null, so the filter must decide by name alone: the .nomedia
        // marker is rejected and other files are accepted.
        assertFalse(AppUtils.nomediaFilter.accept(null, ".nomedia"));
        assertTrue(AppUtils.nomediaFilter.accept(null, "photo.jpg"));
    }

    @Test
    public void inputAndSettings() {
        // With no real touchscreen, the fake-touch feature alone is expected to count as having
        // one.
        packages.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        packages.setSystemFeature(PackageManager.FEATURE_FAKETOUCH, true);
        assertTrue(AppUtils.hasTouchscreen());

        // Only an alphabetic keyboard that is not hidden counts as attached; hiding it, or
        // switching to a 12-key pad, gives false.
        setKeyboard(Configuration.KEYBOARD_QWERTY, Configuration.HARDKEYBOARDHIDDEN_NO);
        assertTrue(AppUtils.isHardKeyboardAttached());
        setKeyboard(Configuration.KEYBOARD_QWERTY, Configuration.HARDKEYBOARDHIDDEN_YES);
        assertFalse(AppUtils.isHardKeyboardAttached());
        setKeyboard(Configuration.KEYBOARD_12KEY, Configuration.HARDKEYBOARDHIDDEN_NO);
        assertFalse(AppUtils.isHardKeyboardAttached());

        // Writes the secure setting directly; the test expects 2 to report gesture navigation and
        // 1 not.
        Settings.Secure.putInt(app.getContentResolver(), "navigation_mode", 2);
        assertTrue(AppUtils.isGestureNavigationEnabled());
        Settings.Secure.putInt(app.getContentResolver(), "navigation_mode", 1);
        assertFalse(AppUtils.isGestureNavigationEnabled());

        // False while the setting is absent, true once it is written as 1.
        assertFalse(AppUtils.isDevelopmentSettingsEnabled());
        Settings.Secure.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        assertTrue(AppUtils.isDevelopmentSettingsEnabled());

        // Cleared again because the true result from above would otherwise be reused; with neither
        // kind of touch, gesture navigation reads false even with the setting at 2.
        AppUtils.hasTouchscreen = null;
        packages.setSystemFeature(PackageManager.FEATURE_FAKETOUCH, false);
        Settings.Secure.putInt(app.getContentResolver(), "navigation_mode", 2);
        assertFalse(AppUtils.hasTouchscreen());
        assertFalse(AppUtils.isGestureNavigationEnabled());
    }

    @Test
    public void packageAndVersionQueries() {
        // Looking up a missing package, or passing a null context, gives false or null instead of
        // throwing.
        assertTrue(AppUtils.isPackageInstalled(app, app.getPackageName()));
        assertFalse(AppUtils.isPackageInstalled(app, "com.example.missing"));
        assertNull(AppUtils.getPackageInfoSafely(null, app.getPackageName()));

        // Edits the shadow's stored PackageInfo in place, so the next lookup of this package sees
        // versionCode 3.
        packages.getInternalMutablePackageInfo(app.getPackageName()).versionCode = 3;
        assertEquals(Integer.valueOf(3), AppUtils.getVersionCode(app));
        install("com.example.other");
        assertEquals(Integer.valueOf(3), AppUtils.getPackageVersionCode(app, "com.example.other"));

        // No versionName is set for the test package, so the fallback text Unknown comes back
        // until one is written.
        assertEquals("Unknown", AppUtils.getVersionName(app));
        packages.getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.1";
        assertEquals("2.1", AppUtils.getVersionName(app));

        // Installing a bare PackageInfo under the checked name is enough to flip the result.
        assertFalse(AppUtils.isGreenifyInstalled());
        install("com.oasisfeng.greenify");
        assertTrue(AppUtils.isGreenifyInstalled());

        ApplicationInfo info = app.getApplicationInfo();
        // These are assignments, not ORs: each replaces the whole flags word, so setting the
        // external-storage flag also clears debuggable.
        info.flags = ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(AppUtils.isDebuggable(app));
        assertFalse(AppUtils.hasFlagRequestLegacyExternal(app));
        info.flags = ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        assertFalse(AppUtils.isDebuggable(app));
        assertFalse(AppUtils.hasFlagRequestLegacyExternal(app));
        // The legacy-external result follows privateFlags only; the public external-storage flag
        // alone leaves it false.
        info.privateFlags = ApplicationInfo.PRIVATE_FLAG_REQUEST_LEGACY_EXTERNAL_STORAGE;
        assertTrue(AppUtils.hasFlagRequestLegacyExternal(app));
    }

    @Test
    public void installer() {
        install("com.example.fromstore");
        install("com.example.sideloaded");
        // Gives one package the store installer and the other a different one; isInstalledBy then
        // matches whatever installer name is passed.
        packages.setInstallSourceInfo("com.example.fromstore", "com.android.vending", "com.android.vending");
        packages.setInstallSourceInfo("com.example.sideloaded", "org.example.installer", "org.example.installer");

        assertEquals("com.android.vending", AppUtils.getInstallerPackage("com.example.fromstore"));
        assertTrue(AppUtils.isInstalledFromPlayStore("com.example.fromstore"));
        assertFalse(AppUtils.isInstalledFromPlayStore("com.example.sideloaded"));
        assertTrue(AppUtils.isInstalledBy("com.example.sideloaded", "org.example.installer"));
        // An unknown package yields an empty installer name, not null or an exception, and does
        // not count as installed from the store.
        assertEquals("", AppUtils.getInstallerPackage("com.example.missing"));
        assertFalse(AppUtils.isInstalledFromPlayStore("com.example.missing"));
    }

    @Test
    public void tamperChecks() throws Exception {
        // The fake signature does not pass isSignatureValid, so it reports false; for a missing
        // package, unlike isPackageInstalled, NameNotFoundException comes out of the call.
        install("com.example.signed", new Signature(new byte[]{1, 2, 3, 4}));
        assertFalse(AppUtils.isSignatureValid("com.example.signed"));
        assertThrows(PackageManager.NameNotFoundException.class, () -> AppUtils.isSignatureValid("com.example.missing"));
        // Expected false in the plain test runtime.
        assertFalse(AppUtils.isXposedActive());

        assertFalse(AppUtils.hasPatchedInstall());
        // Each listed package name alone makes hasPatchedInstall true; removing the first before
        // installing the second shows the second is checked on its own.
        install("com.android.vending.billing.InAppBillingService.LUCK");
        assertTrue(AppUtils.hasPatchedInstall());
        packages.removePackage("com.android.vending.billing.InAppBillingService.LUCK");
        install("com.forpda.lp");
        assertTrue(AppUtils.hasPatchedInstall());
    }

    @Test
    public void dialogs() {
        Activity activity = startActivity();
        AlertDialog.Builder builder = AppUtils.createDialogBuilder(activity);
        // The builder's context carries the library dialog theme, where toastBackground resolves
        // to 0xFF424242; the styled attributes are recycled after reading.
        TypedArray themed = builder.getContext().obtainStyledAttributes(new int[]{R.attr.toastBackground});
        assertEquals(0xFF424242, themed.getColor(0, 0));
        themed.recycle();

        // A message containing a URL gets LinkMovementMethod so the link can be clicked; the plain
        // message below does not.
        AlertDialog dialog = AppUtils.buildAndShowDialog(AppUtils.buildAlert(activity, 0, "Title", "first\nsee https://example.org", Gravity.START));
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(ImageResIds.message);
        assertEquals("first\nsee https://example.org", message.getText().toString());
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals("Title", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        dialog = AppUtils.buildAndShowDialog(AppUtils.buildAlertWithMessage(activity, "plain text"));
        message = dialog.findViewById(ImageResIds.message);
        assertEquals("plain text", message.getText().toString());
        assertFalse(message.getMovementMethod() instanceof LinkMovementMethod);

        // With a null title and message no message view exists, and showDialog(null) returns
        // without throwing.
        dialog = AppUtils.buildAndShowDialog(AppUtils.buildAlert(activity, 0, null, null, 0));
        assertNull(dialog.findViewById(ImageResIds.message));
        AppUtils.showDialog(null);
    }

    @Test
    public void keyboardFocusesPositiveButton() {
        // With an alphabetic hardware keyboard attached, showDialog is expected to move focus to
        // the positive button.
        setKeyboard(Configuration.KEYBOARD_QWERTY, Configuration.HARDKEYBOARDHIDDEN_NO);
        AlertDialog dialog = AppUtils.createDialogBuilder(startActivity()).setPositiveButton("OK", null).setNegativeButton("No", null).create();
        AppUtils.showDialog(dialog);
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isFocused());
    }

    @Test
    public void dialogWindowSize() {
        // The activity is only created, not resumed; its window attributes are read straight back
        // after setupDialogWindow.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // Two platform dimensions give known sizes; the window width and height become their pixel
        // values, with a 0.5 dim behind the window.
        AppUtils.setupDialogWindow(activity, android.R.dimen.app_icon_size, android.R.dimen.thumbnail_height);
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        assertEquals(activity.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size), params.width);
        assertEquals(activity.getResources().getDimensionPixelSize(android.R.dimen.thumbnail_height), params.height);
        assertEquals(0.5f, params.dimAmount, 0f);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);
    }

    @Test
    public void toastOnMainThread() {
        AppUtils.showToast(app, "Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // A blank text and a null context each show nothing, so the count stays at the one toast
        // from above.
        AppUtils.showToast(app, "  ");
        AppUtils.showToast(null, "lost");
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void styledToastWhileActivityStarted() {
        // Installs the process-lifecycle provider so that a started activity marks the process as
        // started; under that condition showToast is expected to use its own styled TextView.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.evvera.android.lifecycle-process");
        Activity activity = startActivity();
        AppUtils.showToast(activity, "Styled");
        TextView view = (TextView) ShadowToast.getLatestToast().getView();
        assertEquals("Styled", view.getText().toString());
        // The styled toast uses text 0xFF212121 on a ShapeDrawable filled with 0xFFEEEEEE.
        assertEquals(0xFF212121, view.getCurrentTextColor());
        assertEquals(0xFFEEEEEE, ((ShapeDrawable) view.getBackground()).getPaint().getColor());
    }

    @Test
    public void toastFromOtherThread() throws Exception {
        Thread thread = new Thread(() -> AppUtils.showToast(app, "Later"));
        thread.start();
        thread.join();
        // From a background thread the toast is only posted: nothing shows until the main looper
        // is idled.
        assertEquals(0, ShadowToast.shownToastCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Later", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openUrl() {
        Activity activity = startActivity();
        // On success openUrl returns true after starting an ACTION_VIEW intent for the parsed URL.
        assertTrue(AppUtils.openUrl(activity, "https://example.org/a", true));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.org/a"), started.getData());

        // Makes activity resolution strict, so the next start fails with
        // ActivityNotFoundException; with the last argument false openUrl fails quietly, and with
        // true it also shows a toast naming the exception class.
        shadowOf(app).checkActivities(true);
        assertFalse(AppUtils.openUrl(activity, "https://example.org/b", false));
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(AppUtils.openUrl(activity, "https://example.org/b", true));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot open the link: ActivityNotFoundException"));
    }

    @Test
    public void receiversAndServices() {
        List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        // The broadcast is limited to this package and is delivered only when the main looper is
        // idled.
        AppUtils.registerReceiverSafely(app, receiver, new IntentFilter("com.example.PING"));
        app.sendBroadcast(new Intent("com.example.PING").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());

        // Unregistering twice or with a null context must not throw, and once unregistered the
        // second broadcast is not delivered, so the count stays 1.
        AppUtils.unregisterReceiverSafely(app, receiver);
        AppUtils.unregisterReceiverSafely(app, receiver);
        AppUtils.unregisterReceiverSafely(null, receiver);
        app.sendBroadcast(new Intent("com.example.PING").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());

        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {}

            @Override
            public void onServiceDisconnected(ComponentName name) {}
        };
        // Unbinding a connection that was never bound, repeating it, or passing null must all
        // return quietly.
        AppUtils.unbindServiceSafely(app, connection);
        AppUtils.unbindServiceSafely(app, connection);
        AppUtils.unbindServiceSafely(app, null);

        Intent service = new Intent(app, AppContext.class);
        // createServicePendingIntent is expected to wrap the intent unchanged as a
        // foreground-service PendingIntent.
        PendingIntent pendingIntent = AppUtils.createServicePendingIntent(app, 1, service, PendingIntent.FLAG_IMMUTABLE);
        assertTrue(shadowOf(pendingIntent).isForegroundService());
        assertEquals(service, shadowOf(pendingIntent).getSavedIntent());
    }

    @Test
    public void encodeBytes() {
        // Five bytes encode to eight characters, ending in one padding sign.
        assertEquals("aGVsbG8=", AppUtils.encodeBytes("hello".getBytes()));
    }

    @Test
    public void appStandbyBucketName() {
        UsageStatsManager usageStats = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // Known buckets come back by name; 5 is expected as EXEMPTED, and an unmatched value falls
        // back to UNKNOWN with the number in parentheses.
        shadowOf(usageStats).setCurrentAppStandbyBucket(UsageStatsManager.STANDBY_BUCKET_RARE);
        assertEquals("RARE", AppUtils.getAppStandbyBucketName(app));
        shadowOf(usageStats).setCurrentAppStandbyBucket(5);
        assertEquals("EXEMPTED", AppUtils.getAppStandbyBucketName(app));
        shadowOf(usageStats).setCurrentAppStandbyBucket(15);
        assertEquals("UNKNOWN (15)", AppUtils.getAppStandbyBucketName(app));
    }

    @Test
    public void dexLoaderAndFileUriExposure() throws Exception {
        File dex = new File(app.getCacheDir(), "plugins/extra.dex");
        // The dex file does not exist; in this runtime the call ends in NoSuchFieldException, yet
        // the opt directory beside the dex has already been made by then.
        assertThrows(NoSuchFieldException.class, () -> AppUtils.injectDexClassLoader(app, dex));
        assertTrue(new File(app.getCacheDir(), "plugins/opt").isDirectory());

        // Only checked not to throw.
        AppUtils.disableFileUriExposureDeath();
    }

    /** The README's example, as written there. */
    public static class MainActivity extends Activity {
        void showAbout() {
            AppUtils.showToast(this, "Saved");
            AppUtils.buildAndShowDialog(AppUtils.buildAlert(this, 0, "About",
                    "Version " + AppUtils.getVersionName(this) + "\nhttps://example.org", Gravity.START)
                    .setPositiveButton(android.R.string.ok, null));
            AppUtils.openUrl(this, "https://example.org", true);
        }
    }

    @Test
    public void readmeExample() {
        // The example activity is brought up fully so its toast and dialog can show.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showAbout();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // No versionName is set, so the text reads Version Unknown.
        assertEquals("Version Unknown\nhttps://example.org", ((TextView) dialog.findViewById(ImageResIds.message)).getText().toString());
        assertEquals(Uri.parse("https://example.org"), shadowOf(activity).getNextStartedActivity().getData());
    }
}
