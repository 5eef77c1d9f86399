/*
 * Returns the current display's width in pixels, taken from the Context's resource display
 * metrics.
 */
package com.galnevia.applock.util;

import android.content.Context;

public class DisplayManager {

    public static int getScreenWidthInPX(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
