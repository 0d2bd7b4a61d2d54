/*
 * Scales dp by the display density and rounds: 2 dp at density 2.75 gives 6.
 */
package at.bravalia.anyline.util;

import android.content.Context;

public final class DimensUtil {

    private DimensUtil() {
    }

    public static int getPixFromDp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
