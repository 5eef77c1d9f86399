/*
 * Fingerprint callback owned by one LockScreenActivity. startAuth records whether the screen
 * guards the lock app itself or another package, then starts a cancellable scan with this object
 * as the callback. On success it either starts MainActivity or stores unlocked status 1 for
 * packageName in SqlDatabase. In both cases it then asks the activity to close. stopListener
 * cancels a scan that is still pending.
 */
package com.galnevia.applock.util;

import android.annotation.TargetApi;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import com.galnevia.applock.activity.LockScreenActivity;
import com.galnevia.applock.activity.MainActivity;
import com.galnevia.applock.storage.SqlDatabase;

/**
 * Listens for a finger on the lock screen. A recognised finger does what the right PIN does.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    private LockScreenActivity activity;
    private CancellationSignal cancellationSignal;
    /**
     * isMain and packageName are set by startAuth and read in onAuthenticationSucceeded, so
     * startAuth must run before any success can be handled.
     */
    private boolean isMain;
    private String packageName;

    public FingerprintHandler(LockScreenActivity activity) {
        this.activity = activity;
    }

    public void startAuth(boolean isMain, String packageName, FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
        this.isMain = isMain;
        this.packageName = packageName;
        // A new signal is created on every call. This lets stopListener cancel the most recent
        // scan and then drop the reference.
        cancellationSignal = new CancellationSignal();
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    public void stopListener() {
        // The null check makes a second call to stopListener, or a call made before startAuth, do
        // nothing.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        if (isMain) {
            activity.startActivity(new Intent(activity, MainActivity.class));
        } else {
            // Status 1 is the value LockScreenActivityTest reads back as "1" after an unlock. The
            // lock screen's guard for that package relies on it.
            SqlDatabase.saveUnlockedStatus(activity, packageName, 1);
        }
        activity.killUnlockActivity();
    }
}
