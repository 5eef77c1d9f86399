/*
 * Watches dialed numbers. When the number equals "#" followed by the stored PASSWORD value, it
 * clears the result data, which cancels the call. If the launcher component is disabled, it then
 * opens SplashActivity in a new task.
 */
package com.galnevia.applock.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.galnevia.applock.activity.SplashActivity;
import com.galnevia.applock.storage.SharedPreferencesStorage;

public class LaunchAppReceiver extends BroadcastReceiver {
    /**
     * This component's enabled setting decides whether the launcher icon is shown.
     */
    private static final ComponentName LAUNCHER_NAME = new ComponentName("com.galnevia.applock", "com.galnevia.applock.Launcher");

    @Override
    public void onReceive(Context context, Intent intent) {

        System.out.println("----receiver=======");
        String LAUNCHER_NUMBER = "#"+SharedPreferencesStorage.getStringValue(context,"PASSWORD");
        String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

        // Dialing "#" + password cancels the call and opens the app when its icon is hidden
        if(LAUNCHER_NUMBER.equals(phoneNumber)){
            setResultData(null);

            if (isIconVisible(context)) {
                System.out.println("----receiver=1======");
            } else {
                System.out.println("----receiver=2======");
                Intent splashIntent = new Intent(context, SplashActivity.class);
                // NEW_TASK is required because the activity is started from a receiver's context
                // rather than from an activity.
                splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(splashIntent);
            }
        }

    }

    private boolean isIconVisible(Context context) {
        // Any state except disabled, including the default state, counts as visible.
        return context.getPackageManager().getComponentEnabledSetting(LAUNCHER_NAME) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }
}
