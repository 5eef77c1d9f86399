/*
 * Robolectric tests of LockScreenActivity in two modes. With IS_MAIN, a correct secret starts
 * MainActivity. With a PACKAGE_NAME, a correct secret stores unlocked status 1 for that package.
 * setUp stores the PIN "12345" and status 0 for the locked package before each test. Single tests
 * set more preferences to select the pattern lock, the hint, the fingerprint path, the ad date or
 * keypad vibration. tearDown removes the keystore provider that the fingerprint test installs.
 */
package com.galnevia.applock.activity;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amnix.materiallockview.MaterialLockView;
import com.galnevia.applock.R;
import com.galnevia.applock.storage.SharedPreferencesStorage;
import com.galnevia.applock.storage.SqlDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import devicekeystore.AndroidKeyStoreProvider;

import static com.galnevia.applock.TestSupport.drawPattern;
import static com.galnevia.applock.TestSupport.enterPin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lock screen opening the app, unlocking an app, its ad and the keypad. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenActivityTest {

    private static final String LOCKED_APP = "com.example.mail";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        SharedPreferencesStorage.setStringValue(app, "PASSWORD", "12345");
        // Status 0 gives each test a known locked state, so reading "1" later can only come from
        // that test's own unlock.
        SqlDatabase.saveUnlockedStatus(app, LOCKED_APP, 0);
    }

    @After
    public void tearDown() {
        // This runs after every test. Security.removeProvider does nothing when the provider was
        // never added, which is the case in every test here except the fingerprint one.
        Security.removeProvider("AndroidKeyStore");
    }

    private LockScreenActivity openForApp() {
        return open(new Intent(app, LockScreenActivity.class).putExtra("PACKAGE_NAME", LOCKED_APP));
    }

    private LockScreenActivity openMain() {
        // IS_MAIN makes the lock screen guard the lock app itself instead of another package, so
        // success starts MainActivity.
        return open(new Intent(app, LockScreenActivity.class).putExtra("IS_MAIN", true));
    }

    private LockScreenActivity open(Intent intent) {
        LockScreenActivity activity = Robolectric.buildActivity(LockScreenActivity.class, intent).setup().get();
        // This runs main-thread work posted during setup, so the views are in their settled state
        // before the tests check them.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private String unlockedStatus() throws Exception {
        // The status is compared as the strings "0" and "1" in the tests below.
        return SqlDatabase.queryUnlockedStatus(app, LOCKED_APP).getString("unlockedStatus");
    }

    @Test
    public void rightPinOpensMainAndEmptyOrWrongPinsAreRefused() {
        LockScreenActivity lock = openMain();
        // With LOCK_TYPE unset (read as 0), the PIN keypad shows and the pattern view is gone.
        assertEquals(View.VISIBLE, lock.findViewById(R.id.password_layout).getVisibility());
        assertEquals(View.GONE, lock.findViewById(R.id.pattern_layout).getVisibility());

        // An empty entry and a wrong one are each answered with their own toast, and the screen
        // stays open.
        enterPin(lock, "");
        assertEquals(app.getString(R.string.please_insert_the_password), ShadowToast.getTextOfLatestToast());
        enterPin(lock, "11111");
        assertEquals(app.getString(R.string.password_not_match), ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());

        lock.findViewById(R.id.number_9).performClick();
        // btn_cancel takes back the stray 9. Otherwise the entry below would read "912345" and be
        // refused.
        lock.findViewById(R.id.btn_cancel).performClick();
        enterPin(lock, "12345");
        // MainActivity must be the first activity started after the right PIN, and the lock screen
        // then finishes.
        assertEquals(MainActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
        assertTrue(lock.isFinishing());
    }

    @Test
    public void rightPatternOpensMainWhenLockTypeIsPattern() {
        // LOCK_TYPE 1 selects the pattern lock. Cells are numbered 1 to 9 row by row, so "1235"
        // runs across the top row and then to the centre, while "1478" runs down the left column
        // and then to the bottom middle.
        SharedPreferencesStorage.setIntValue(app, "LOCK_TYPE", 1);
        SharedPreferencesStorage.setStringValue(app, "PATTERN_PWD", "1235");
        LockScreenActivity lock = openMain();
        assertEquals(View.GONE, lock.findViewById(R.id.password_layout).getVisibility());
        MaterialLockView pattern = lock.findViewById(R.id.pattern);

        drawPattern(pattern, "1478");
        assertEquals(app.getString(R.string.pattern_not_match_please_try_again), ShadowToast.getTextOfLatestToast());
        // A wrong pattern shows a toast and starts nothing.
        assertNull(shadowOf(lock).getNextStartedActivity());

        drawPattern(pattern, "1235");
        assertEquals(MainActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
        assertTrue(lock.isFinishing());
    }

    @Test
    public void hintShowsOnlyAfterThreeWrongPins() {
        SharedPreferencesStorage.setStringValue(app, "PASSWORD_HINT", "five digits");
        LockScreenActivity lock = openMain();
        TextView hint = lock.findViewById(R.id.password_hint_txt);
        enterPin(lock, "00000");
        enterPin(lock, "00000");
        // Two misses keep the hint hidden. The third shows the stored PASSWORD_HINT after the
        // password_hint label and ": ".
        assertEquals(View.GONE, hint.getVisibility());
        enterPin(lock, "00000");
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(app.getString(R.string.password_hint) + ": five digits", hint.getText().toString());
    }

    @Test
    public void rightPinUnlocksTheAppAndBackGoesHome() throws Exception {
        LockScreenActivity lock = openForApp();
        enterPin(lock, "54321");
        // A wrong PIN leaves the status at "0". The right one sets "1" and finishes without
        // starting any activity.
        assertEquals("0", unlockedStatus());
        enterPin(lock, "12345");
        assertEquals("1", unlockedStatus());
        assertTrue(lock.isFinishing());
        assertNull(shadowOf(lock).getNextStartedActivity());

        LockScreenActivity again = openForApp();
        // Back on a screen that guards another app goes to the home screen and closes the lock,
        // without unlocking that app.
        again.onBackPressed();
        assertTrue(shadowOf(again).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(again.isFinishing());
    }

    @Test
    public void recognisedFingerUnlocksAndKeypadButtonTogglesThePin() throws Exception {
        SharedPreferencesStorage.setBooleanValue(app, "FINGERPRINT_LOCK", true);
        // This sets up a device with a working sensor: the preference on, hardware detected, a
        // finger enrolled, USE_FINGERPRINT granted and an AndroidKeyStore provider present.
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        Security.addProvider(new AndroidKeyStoreProvider());

        LockScreenActivity lock = openForApp();
        View pinLayout = lock.findViewById(R.id.password_layout);
        // With the sensor in use, the fingerprint image shows and the keypad starts hidden.
        // btn_keypad shows or hides it on each press.
        assertEquals(View.VISIBLE, lock.findViewById(R.id.fingerprint_img).getVisibility());
        assertEquals(View.GONE, pinLayout.getVisibility());
        lock.findViewById(R.id.btn_keypad).performClick();
        assertEquals(View.VISIBLE, pinLayout.getVisibility());
        lock.findViewById(R.id.btn_keypad).performClick();
        assertEquals(View.GONE, pinLayout.getVisibility());

        // This simulates a recognised finger. The main looper is then run so the effects of the
        // success callback land before the asserts.
        sensor.authenticationSucceeds();
        ShadowLooper.idleMainLooper();
        assertEquals("1", unlockedStatus());
        assertTrue(lock.isFinishing());
    }

    @Test
    public void withoutSensorThePinShows() {
        SharedPreferencesStorage.setBooleanValue(app, "FINGERPRINT_LOCK", true);
        // FINGERPRINT_LOCK alone, with no sensor detected, falls back to the PIN keypad and hides
        // the fingerprint image.
        LockScreenActivity lock = openForApp();
        assertEquals(View.VISIBLE, lock.findViewById(R.id.password_layout).getVisibility());
        assertEquals(View.GONE, lock.findViewById(R.id.fingerprint_img).getVisibility());
    }

    @Test
    public void adStaysHiddenForSevenDaysFromTheFirstShow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar day = Calendar.getInstance();
        String today = format.format(day.getTime());
        // The first open, with no INSTALLED_DATE, stores today's date as yyyy-MM-dd and keeps the
        // ad hidden.
        assertEquals(View.GONE, openMain().findViewById(R.id.footer_ad_view).getVisibility());
        assertEquals(today, SharedPreferencesStorage.getStringValue(app, "INSTALLED_DATE"));

        // Six days back, the ad is still hidden.
        day.add(Calendar.DAY_OF_MONTH, -6);
        SharedPreferencesStorage.setStringValue(app, "INSTALLED_DATE", format.format(day.getTime()));
        assertEquals(View.GONE, openMain().findViewById(R.id.footer_ad_view).getVisibility());

        // One more day back makes seven days, and the ad shows with the text "Ad".
        day.add(Calendar.DAY_OF_MONTH, -1);
        SharedPreferencesStorage.setStringValue(app, "INSTALLED_DATE", format.format(day.getTime()));
        TextView ad = openMain().findViewById(R.id.footer_ad_view);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals("Ad", ad.getText().toString());
    }

    @Test
    public void keypadDigitsVibrateOnlyWithTouchVibrateOn() {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        LockScreenActivity lock = openMain();
        lock.findViewById(R.id.number_3).performClick();
        // TOUCH_VIBRATE is unset and reads as false, so the first digit press must not vibrate.
        assertFalse(shadowOf(vibrator).isVibrating());

        SharedPreferencesStorage.setBooleanValue(app, "TOUCH_VIBRATE", true);
        lock.findViewById(R.id.number_4).performClick();
        // With the setting on, a press vibrates for 100 ms. Both digits still reach the field,
        // giving "34".
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        assertEquals("34", ((EditText) lock.findViewById(R.id.password)).getText().toString());
    }
}
