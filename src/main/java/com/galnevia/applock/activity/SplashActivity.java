/*
 * Entry screen that shows the chosen wallpaper, makes sure overlay drawing is allowed, then routes
 * to either setup or the lock screen. onCreate only sets the background, and routing waits for
 * onWindowFocusChanged, which repeats its check each time the window regains focus, such as on
 * return from the system settings page. checking() reads stored values to pick
 * SetSecurityQuestionActivity or LockScreenActivity and finishes this activity in both cases.
 */
package com.galnevia.applock.activity;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.galnevia.applock.R;
import com.galnevia.applock.storage.SharedPreferencesStorage;


public class SplashActivity extends AppCompatActivity {

    private static final int OVERLAY_REQUEST_CODE = 91;
    private SplashActivity activity;
    private static final ComponentName LAUNCHER_NAME = new ComponentName("com.galnevia.applock", "com.galnevia.applock.Launcher");
    private ImageView mainBackgroundImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);



        activity = this;
        mainBackgroundImg = (ImageView) findViewById(R.id.main_bg_img);
        // SELECTED_WALLPAPER values 0 to 4 pick one of five drawables; any other value leaves the
        // image set by the layout.
        switch (SharedPreferencesStorage.getIntValue(activity, "SELECTED_WALLPAPER")) {
            case 0:
                mainBackgroundImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.lock_screen));
                break;
            case 1:
                mainBackgroundImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.lock_screen_1));
                break;
            case 2:
                mainBackgroundImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.lock_screen_2));
                break;
            case 3:
                mainBackgroundImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.lock_screen_3));
                break;
            case 4:
                mainBackgroundImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.lock_screen_4));
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus gain. On Android M and later without overlay permission it opens the
        // settings page for this package, and returning refocuses this window and repeats the
        // test, so routing starts only once permission is granted; older versions route straight
        // away.
        if (hasFocus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(activity)) {
                    Intent settingIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivity(settingIntent);
                } else {
                    checking();
                }
            } else {
                checking();
            }
        }
    }

    public void checking() {
        // Java binds && before ||, so setup opens when both question and answer are empty, or when
        // the PIN is empty; otherwise the lock screen opens with IS_MAIN set to true.
        if (SharedPreferencesStorage.getStringValue(activity, "SECURITY_QUESTION").length() == 0 && SharedPreferencesStorage.getStringValue(activity, "SECURITY_ANSWER").length() == 0 || SharedPreferencesStorage.getStringValue(activity, "PASSWORD").length() == 0) {
            Intent securityIntent = new Intent(activity, SetSecurityQuestionActivity.class);
            startActivity(securityIntent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            // finish() in both branches removes the splash from the back stack, so Back from the
            // next screen does not return here.
            finish();
        } else {

            Intent lockIntent = new Intent(activity, LockScreenActivity.class);
            lockIntent.putExtra("IS_MAIN", true);
            startActivity(lockIntent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
    }
    /**
     * Checks the usage-stats app-op for this package's uid. On KITKAT and earlier the mode stays
     * 0, the value of MODE_ALLOWED, so the result is true there; a failed package lookup returns
     * false.
     */
    private boolean isAccessGranted() {
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            int mode = 0;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        applicationInfo.uid, applicationInfo.packageName);
            }
            return (mode == AppOpsManager.MODE_ALLOWED);

        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
