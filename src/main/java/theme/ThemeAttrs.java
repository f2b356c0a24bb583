package theme;

import com.evvera.android.R;

/**
 * Theme attributes that style showToast's view, given values in both library styles.
 */
public final class ThemeAttrs {
    public static int toastBackground = R.attr.toastBackground;
    public static int toastTextColor = R.attr.toastTextColor;
    public static int toastTextAppearance = R.attr.toastTextAppearance;
}
