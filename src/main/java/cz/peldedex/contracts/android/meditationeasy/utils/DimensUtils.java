package cz.peldedex.contracts.android.meditationeasy.utils;

import android.content.Context;

public class DimensUtils {

    /**
     * Converts dp to pixels with the display density, e.g. 22 dp at density 2.0 gives 44.0.
     */
    public static float pxFromDp(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
