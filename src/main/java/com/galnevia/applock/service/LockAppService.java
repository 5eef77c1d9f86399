/*
 * Watches accessibility window-state events to tell when another app comes to the front, and
 * covers protected apps with a lock screen. For each new foreground package, once SERVICE_STATUS
 * is set, it relocks everything if the package is a home launcher and LOCK_BEHAVIOUR allows it. It
 * then reads the package's status from SqlDatabase: status 0 starts FakeMessageActivity or
 * LockScreenActivity, and any other value clears isLocked and finishes an open lock screen. A
 * screen on/off receiver writes status 0 for every listed app when LOCK_BEHAVIOUR allows it.
 */
package com.galnevia.applock.service;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.view.accessibility.AccessibilityEvent;

import com.galnevia.applock.activity.FakeMessageActivity;
import com.galnevia.applock.activity.LockScreenActivity;
import com.galnevia.applock.storage.SharedPreferencesStorage;
import com.galnevia.applock.storage.SqlDatabase;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LockAppService extends AccessibilityService {

    private String packageName;
    /**
     * Set when a lock screen has been launched, and cleared when an unlocked package other than
     * com.galnevia.applock comes forward. While it is set, the lock screen is not started again.
     */
    private boolean isLocked = false;

    /**
     * Last status read for the foreground package. 0 means lock, and a package with no status row
     * counts as 1.
     */
    private int unlockedStatus = -1;
    /**
     * Package from the last handled window event; further events from the same package are
     * ignored.
     */
    private String previousActivePackage;
    private boolean isScreenOff;

    private LockAppService service;

    private boolean isHomeScreen;
    private boolean isReceiverRegistered;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            // Registers the screen on/off receiver once, on the first event; onDestroy
            // unregisters it.
            if(!isReceiverRegistered) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                intentFilter.addAction(Intent.ACTION_SCREEN_ON);
                registerReceiver(receiver, intentFilter);
                isReceiverRegistered = true;
            }

            // A null package name throws here, and the outer catch ends handling of the event.
            final String packageName = event.getPackageName().toString();
            if(event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                if(previousActivePackage == null || !previousActivePackage.equals(packageName)) {
                    previousActivePackage = packageName;
                    if(SharedPreferencesStorage.getBooleanValue(getApplicationContext(), "SERVICE_STATUS")) {
                        isHomeScreen = false;
                        // Every activity that answers the HOME intent is a launcher, so a match
                        // marks this event as a return to the home screen.
                        Intent intent = new Intent(Intent.ACTION_MAIN, null);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        List<ResolveInfo> appList = getPackageManager().queryIntentActivities(intent, 0);
                        for(int i=0; i<appList.size(); i++) {
                            ResolveInfo resolveInfo = appList.get(i);
                            if(packageName.equals(resolveInfo.activityInfo.packageName)) {
                                System.out.println("--homeScreen====");
                                isHomeScreen = true;
                            }
                        }

                        // LOCK_BEHAVIOUR 0 or 1 relocks on going home, and 0 or 2 relocks on
                        // screen off. So 0 does both, 1 does only home and 2 does only screen off.
                        if (isHomeScreen && (SharedPreferencesStorage.getIntValue(getApplicationContext(), "LOCK_BEHAVIOUR") == 0
                                || SharedPreferencesStorage.getIntValue(getApplicationContext(), "LOCK_BEHAVIOUR") == 1)) {
                            SqlDatabase.lockAll(getApplicationContext());
                        }

                        JSONObject unlockJsonObject = SqlDatabase.queryUnlockedStatus(getApplicationContext(), packageName);
                        // queryUnlockedStatus gives an empty object when the package has no row,
                        // so unlisted apps fall to status 1 and are not locked. The stored value
                        // comes back as a string such as "0", which getInt parses to 0.
                        if(!unlockJsonObject.isNull("unlockedStatus")) {
                           unlockedStatus = unlockJsonObject.getInt("unlockedStatus");
                        } else {
                            unlockedStatus = 1;
                        }

                        if(unlockedStatus == 0) {
                            if(!isLocked) {
                                isLocked = true;
                                JSONObject appNameJsonObject = SqlDatabase.queryAppName(getApplicationContext(), packageName);
                                // getString throws when no listed row supplies a name, and the
                                // outer catch then drops the event.
                                final String sAppName = appNameJsonObject.getString("appName");
                                // With FAKE_MESSAGE set, FakeMessageActivity is shown instead of
                                // the lock screen and is given both the package and the app name.
                                if (SharedPreferencesStorage.getBooleanValue(getApplicationContext(), "FAKE_MESSAGE")) {
                                    System.out.println("---lockIntent====");
                                    Intent lockIntent = new Intent(getApplicationContext(), FakeMessageActivity.class);
                                    lockIntent.putExtra("PACKAGE_NAME", packageName);
                                    lockIntent.putExtra("APP_NAME", sAppName);
                                    // NEW_TASK is required because the start comes from a service
                                    // context, not from an activity.
                                    lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getApplication().startActivity(lockIntent);
                                } else {
                                    System.out.println("---lockIntent=1===" + packageName);

                                    // The launch runs on its own thread, so the 500 ms wait for
                                    // com.whatsapp does not block the accessibility callback.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if(packageName.equalsIgnoreCase("com.whatsapp")) {
                                                    Thread.sleep(500);
                                                }
                                                Intent lockIntent = new Intent(getApplicationContext(), LockScreenActivity.class);
                                                lockIntent.putExtra("PACKAGE_NAME", packageName);
                                                // CLEAR_TASK and CLEAR_TOP start the lock screen in
                                                // a fresh task rather than on top of an earlier one.
                                                lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(lockIntent);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).start();
                                }
                            }
                        } else {
                            System.out.println("----unlock=====" + packageName);
                            // Foreground events from com.galnevia.applock neither clear isLocked
                            // nor finish the lock screen; any other unlocked package does both.
                            if(!packageName.equals("com.galnevia.applock")) {
                                System.out.println("----unlock=1====");
                                isLocked = false;
                            }

                            if (LockScreenActivity.getInstance() != null && !packageName.equals("com.galnevia.applock")) {
                                System.out.println("----unlock=2====");
                                isLocked = false;
                                LockScreenActivity.getInstance().finish();
                            }
                        }

                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    public void onDestroy() {
        // Unregistering a receiver that was never registered throws, so this call follows the flag
        // set on the first event.
        if(isReceiverRegistered) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    /**
     * The system calls this once the user has enabled the service; from then on window events
     * are acted on.
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        SharedPreferencesStorage.setBooleanValue(getApplicationContext(), "SERVICE_STATUS", true);
    }

    /**
     * Tracks the screen state. On screen off with LOCK_BEHAVIOUR 0 or 2, it sets status 0 for
     * every package in the locked list, so each one must be unlocked again.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any screen change clears the home-screen flag, and the next window event sets it
            // again.
            isHomeScreen = false;
            System.out.println("---receiver=====");
            if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                System.out.println("---receiver=off====");
                isScreenOff = true;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                System.out.println("---receiver=on====");
                isScreenOff = false;
            }

            if(isScreenOff) {
                if(SharedPreferencesStorage.getIntValue(getApplicationContext(), "LOCK_BEHAVIOUR") == 0
                        || SharedPreferencesStorage.getIntValue(getApplicationContext(), "LOCK_BEHAVIOUR") == 2) {
                    try {
                        JSONArray jsonArray = SqlDatabase.queryAppLockedList(getApplicationContext());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            String packageName = jsonObject.getString("packageName");
                            // saveUnlockedStatus updates an existing status row or inserts a new
                            // one, so listed apps that had no row also become locked.
                            SqlDatabase.saveUnlockedStatus(getApplicationContext(), packageName, 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

}
