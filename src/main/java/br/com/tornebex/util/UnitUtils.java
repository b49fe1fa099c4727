/*
 * setup must run before dipToPx, because scale stays 0 until then and every result is 0. Adding
 * 0.5 rounds: 3 dip at density 1.5 gives 4.5 + 0.5, so 5 px.
 */
package br.com.tornebex.util;

import android.content.Context;

public class UnitUtils {

    private static float scale;

    public static void setup(Context context) {
        UnitUtils.scale = context.getApplicationContext().getResources().getDisplayMetrics().density;
    }

    public static int dipToPx(int dip) {
        return (int) (dip * UnitUtils.scale + 0.5f);
    }
}
