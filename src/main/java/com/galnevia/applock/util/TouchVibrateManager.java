/*
 * Vibrates the device for the given number of milliseconds, but only when the stored TOUCH_VIBRATE
 * preference read through the activity is true.
 */
package com.galnevia.applock.util;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

import com.galnevia.applock.storage.SharedPreferencesStorage;

public class TouchVibrateManager {
    public static void touchVibrate(Activity activity, int milliseconds){
        if( SharedPreferencesStorage.getBooleanValue(activity,"TOUCH_VIBRATE")){
            Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(milliseconds);
        }

    }
}
