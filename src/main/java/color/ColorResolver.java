package color;

import android.content.res.TypedArray;
import android.view.View;

public final class ColorResolver {

    /**
     * The colour that attr has in the view's theme, or defaultColor when the theme has none.
     */
    public static int resolve(View view, int attr, int defaultColor) {
        TypedArray ta = view.getContext().obtainStyledAttributes(new int[]{attr});
        try {
            return ta.getColor(0, defaultColor);
        } finally {
            ta.recycle();
        }
    }
}
