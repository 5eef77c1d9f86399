package com.galnevia.applock.receiver;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.galnevia.applock.activity.SplashActivity;
import com.galnevia.applock.storage.SharedPreferencesStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: dialling "#" and the PIN reopens the app while its icon is hidden. */
@RunWith(RobolectricTestRunner.class)
public class LaunchAppReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String dialled;

    /** Places an outgoing call as the phone app does and returns the number that is dialled. */
    private String call(String number) {
        dialled = "not delivered";
        Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dialled = getResultData();
            }
        }, null, Activity.RESULT_OK, number, null);
        ShadowLooper.idleMainLooper();
        return dialled;
    }

    @Test
    public void theDialCodeIsCancelledAndOpensTheSplashOnlyWhileTheIconIsHidden() {
        SharedPreferencesStorage.setStringValue(app, "PASSWORD", "12345");
        assertEquals("5551234", call("5551234"));

        assertNull(call("#12345"));
        assertNull(shadowOf(app).getNextStartedActivity());

        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, "com.galnevia.applock.Launcher"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        assertNull(call("#12345"));
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
