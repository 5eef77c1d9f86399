/*
 * Shows a lock screen in front of a protected app, or in front of MainActivity when started with
 * IS_MAIN, and unlocks it with a numeric password, a drawn pattern or a fingerprint, chosen from
 * stored preferences. onCreate reads the intent extras, wires the keypad and pattern view, and
 * decides which input is visible. onResume starts the fingerprint listener and onPause stops it. A
 * correct password or pattern either opens MainActivity or records the package as unlocked in
 * SqlDatabase, then finishes through killUnlockActivity. A static reference to the latest instance
 * backs getInstance and is cleared when that instance unlocks or is destroyed.
 */
package com.galnevia.applock.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amnix.materiallockview.MaterialLockView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.galnevia.applock.R;
import com.galnevia.applock.storage.SharedPreferencesStorage;
import com.galnevia.applock.storage.SqlDatabase;
import com.galnevia.applock.util.CalculateDayUtil;
import com.galnevia.applock.util.FingerprintHandler;
import com.galnevia.applock.util.TouchVibrateManager;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Acts as its own click listener, so onClick tells the buttons apart by comparing the clicked view
 * with each stored reference.
 */
public class LockScreenActivity extends AppCompatActivity implements View.OnClickListener {

    private View passwordLayout;
    private EditText password;
    private Button btnNo1, btnNo2, btnNo3, btnNo4, btnNo5, btnNo6, btnNo7, btnNo8, btnNo9, btnNo0;
    private ImageView btnCancel, btnConfirm;
    private TextView passwordHintTxt;
    private FloatingActionButton btnShowKeypad;
    /**
     * Package of the locked app, taken from the PACKAGE_NAME extra; it stays null when the extra
     * is absent, as with a screen started through exitApplication.
     */
    private String packageName;
    /**
     * When true, a successful unlock opens MainActivity instead of marking packageName as
     * unlocked.
     */
    private boolean isMain = false;
    /**
     * Same object as this, used as the Context for preferences, toasts and intents, including
     * inside the anonymous pattern listener.
     */
    private LockScreenActivity activity;

    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;
    private KeyStore keyStore;
    /**
     * Key store alias shared by generateKey, which creates the key, and cipherInit, which loads it
     * back.
     */
    private static final String KEY_NAME = "FINGERPRINT_LOCK";
    /**
     * Set by cipherInit and wrapped in the CryptoObject that is handed to FingerprintHandler.
     */
    private Cipher cipher;
    /**
     * Non-null only while a listener started here is registered; startListenFingerprint treats
     * null as the signal to start one, and stopListenFingerprint sets it back to null.
     */
    private FingerprintHandler fingerprintHandler;
    private ImageView fingerprintImg, lockScreenImg, forgotPwdImg;
    private MaterialLockView materialLockView;
    private View patternLayout;
    /**
     * Counts wrong password entries since onCreate; nothing resets it on resume, so the hint
     * threshold in onClick carries across pause and resume. Pattern failures are not counted.
     */
    private int wrongInputCounter;
    /**
     * Latest lock screen created, returned by getInstance; killUnlockActivity and onDestroy set it
     * back to null.
     */
    private static LockScreenActivity lockScreenActivity;
    /**
     * Sets up in a fixed order: read the extras, set the wallpaper, wire the keypad and pattern
     * view, choose the input method, then handle the footer ad.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        System.out.println("---lockSA=1===");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_screen);
        System.out.println("---lockSA====");
        activity = this;
        lockScreenActivity = LockScreenActivity.this;
        // isMain is reset before the extra is read, so a missing IS_MAIN leaves it false.
        isMain = false;
        wrongInputCounter = 0;
        if(getIntent().hasExtra("PACKAGE_NAME")) {
            packageName = getIntent().getStringExtra("PACKAGE_NAME");
        }
        if(getIntent().hasExtra("IS_MAIN")) {
            isMain = getIntent().getBooleanExtra("IS_MAIN", false);
        }

        lockScreenImg = (ImageView)findViewById(R.id.lock_screen_img);
        // SELECTED_WALLPAPER selects one of five backgrounds; a value outside 0 to 4 matches no
        // case and leaves the image from the layout.
        switch (SharedPreferencesStorage.getIntValue(activity, "SELECTED_WALLPAPER")) {
            case 0:
                lockScreenImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.lock_screen));
                break;
            case 1:
                lockScreenImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.lock_screen_1));
                break;
            case 2:
                lockScreenImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.lock_screen_2));
                break;
            case 3:
                lockScreenImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.lock_screen_3));
                break;
            case 4:
                lockScreenImg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.lock_screen_4));
                break;
        }

        fingerprintImg = (ImageView) findViewById(R.id.fingerprint_img);
        fingerprintImg.setVisibility(View.GONE);
        forgotPwdImg = (ImageView) findViewById(R.id.forgot_img);
        forgotPwdImg.setOnClickListener(this);
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // FingerprintManager exists only from API 23. On older versions fingerprintManager stays
        // null, and startListenFingerprint skips all fingerprint work there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
        }

        passwordLayout = findViewById(R.id.password_layout);
        patternLayout = findViewById(R.id.pattern_layout);
        passwordHintTxt = (TextView)findViewById(R.id.password_hint_txt);
        password = (EditText)findViewById(R.id.password);
        btnNo1 = (Button)findViewById(R.id.number_1);
        btnNo2 = (Button)findViewById(R.id.number_2);
        btnNo3 = (Button)findViewById(R.id.number_3);
        btnNo4 = (Button)findViewById(R.id.number_4);
        btnNo5 = (Button)findViewById(R.id.number_5);
        btnNo6 = (Button)findViewById(R.id.number_6);
        btnNo7 = (Button)findViewById(R.id.number_7);
        btnNo8 = (Button)findViewById(R.id.number_8);
        btnNo9 = (Button)findViewById(R.id.number_9);
        btnNo0 = (Button)findViewById(R.id.number_0);
        btnCancel = (ImageView)findViewById(R.id.btn_cancel);
        btnConfirm = (ImageView)findViewById(R.id.btn_confirm);
        btnShowKeypad = (FloatingActionButton) findViewById(R.id.btn_keypad);
        btnNo1.setOnClickListener(this);
        btnNo2.setOnClickListener(this);
        btnNo3.setOnClickListener(this);
        btnNo4.setOnClickListener(this);
        btnNo5.setOnClickListener(this);
        btnNo6.setOnClickListener(this);
        btnNo7.setOnClickListener(this);
        btnNo8.setOnClickListener(this);
        btnNo9.setOnClickListener(this);
        btnNo0.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        // The keypad button toggles the password or pattern input alongside the fingerprint
        // prompt. Below API 23 there is no fingerprint path, so the button is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            btnShowKeypad.setOnClickListener(this);
        }
        else {
            btnShowKeypad.setVisibility(View.GONE);
        }

        materialLockView = (MaterialLockView) findViewById(R.id.pattern);
        // Passes the STEALTH_MODE preference straight to the pattern view.
        if (SharedPreferencesStorage.getBooleanValue(activity, "STEALTH_MODE")) {
            materialLockView.setInStealthMode(true);
        } else {
            materialLockView.setInStealthMode(false);
        }

        materialLockView.setOnPatternListener(new MaterialLockView.OnPatternListener() {
            @Override
            public void onPatternDetected(List<MaterialLockView.Cell> pattern, String SimplePattern) {
                // The view's string form of the drawn pattern is compared exactly with the stored
                // PATTERN_PWD. A mismatch marks the view wrong, clears it and shows a toast, with
                // no limit on retries.
                if (!SimplePattern.equals(SharedPreferencesStorage.getStringValue(activity, "PATTERN_PWD"))) {
                    materialLockView.setDisplayMode(MaterialLockView.DisplayMode.Wrong);
                    materialLockView.clearPattern();
                    Toast.makeText(activity, getString(R.string.pattern_not_match_please_try_again), Toast.LENGTH_SHORT).show();   //"Pattern not match. Please try again"
                } else {
                    materialLockView.setDisplayMode(MaterialLockView.DisplayMode.Correct);
                    // Same success path as the password confirm in onClick: open MainActivity, or
                    // store status 1 for packageName, then finish.
                    if (isMain) {
                        Intent intent = new Intent(activity, MainActivity.class);
                        startActivity(intent);
                        killUnlockActivity();
                    } else {
                        SqlDatabase.saveUnlockedStatus(activity, packageName, 1);
                        killUnlockActivity();
                    }
                }
                super.onPatternDetected(pattern, SimplePattern);
            }
        });


        // With FINGERPRINT_LOCK set, the sensor comes first and the layouts are changed only if
        // startListenFingerprint finds no sensor. Otherwise LOCK_TYPE 0 shows the keypad and 1 the
        // pattern, and any other value changes neither layout.
        if (SharedPreferencesStorage.getBooleanValue(activity, "FINGERPRINT_LOCK")) {
            startListenFingerprint();
        } else {
            switch (SharedPreferencesStorage.getIntValue(activity, "LOCK_TYPE")) {
                case 0:
                    passwordLayout.setVisibility(View.VISIBLE);
                    patternLayout.setVisibility(View.GONE);
                    break;
                case 1:
                    passwordLayout.setVisibility(View.GONE);
                    patternLayout.setVisibility(View.VISIBLE);
                    break;
            }
        }

        // The ad request is made here in every case; the block below only decides whether the view
        // is shown.
        NativeExpressAdView adView = (NativeExpressAdView)findViewById(R.id.footer_ad_view);
        AdRequest request = new AdRequest.Builder()
                .build();
        adView.loadAd(request);

        // Ads stay hidden during the first 7 days after install
        if (SharedPreferencesStorage.getStringValue(activity, "INSTALLED_DATE").length() == 0) {
            adView.setVisibility(View.GONE);
            // When no install date has been stored, the ad stays hidden and today's date is saved
            // as the start of the ad-free period.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Calendar ca = Calendar.getInstance();
            SharedPreferencesStorage.setStringValue(activity, "INSTALLED_DATE", df.format(ca.getTime()));  // stored as yyyy-MM-dd
        }
        else if (SharedPreferencesStorage.getStringValue(activity, "INSTALLED_DATE").length() > 0) {
            String dateA = SharedPreferencesStorage.getStringValue(activity, "INSTALLED_DATE");
            // Uses the same pattern that stored the date, so both strings reach
            // calculateDayDifference in one format.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Calendar ca = Calendar.getInstance();
            String dateB = df.format(ca.getTime());
            // A day difference of 7 or less keeps the ad hidden and more than 7 shows it; for
            // example, 7 takes this branch and 8 takes the next.
            if (CalculateDayUtil.calculateDayDifference(dateA, dateB) < 7 || CalculateDayUtil.calculateDayDifference(dateA, dateB) == 7) {
                adView.setVisibility(View.GONE);
            }
            else if (CalculateDayUtil.calculateDayDifference(dateA, dateB) > 7) {
                adView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs after onCreate and after every return from a pause. On the first resume, onCreate has
     * just set fingerprintHandler, so startListenFingerprint adds nothing; after onPause has
     * cleared it, a new key, cipher and listener are made. The layout choice is repeated so a
     * changed LOCK_TYPE applies on return.
     */
    @Override
    protected void onResume() {
        if (SharedPreferencesStorage.getBooleanValue(activity, "FINGERPRINT_LOCK")) {
            startListenFingerprint();
        } else {
            switch (SharedPreferencesStorage.getIntValue(activity, "LOCK_TYPE")) {
                case 0:
                    passwordLayout.setVisibility(View.VISIBLE);
                    patternLayout.setVisibility(View.GONE);
                    break;
                case 1:
                    passwordLayout.setVisibility(View.GONE);
                    patternLayout.setVisibility(View.VISIBLE);
                    break;
            }
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        System.out.println("----Des======");
        // stopListenFingerprint returns at once when onPause has already cleared the handler, so
        // calling it again here changes nothing in that case.
        stopListenFingerprint();
        // A newer lock screen may already have taken the reference.
        if(lockScreenActivity==this){
            lockScreenActivity=null;
        }
        super.onDestroy();
    }

    /**
     * Returns the current lock screen, or null once it has unlocked or been destroyed, so callers
     * must check for null.
     */
    public static LockScreenActivity getInstance() {
        return lockScreenActivity;
    }

    @Override
    protected void onPause() {
        // Stopping the listener and clearing fingerprintHandler here lets onResume start a fresh
        // one.
        stopListenFingerprint();
        super.onPause();
    }

    /**
     * With fingerprint lock on, Back first hides an opened keypad or pattern input, and only a
     * press with both hidden leaves. Without fingerprint lock, Back always leaves, going to the
     * home screen rather than back to the previous app.
     */
    @Override
    public void onBackPressed() {
        if (SharedPreferencesStorage.getBooleanValue(activity, "FINGERPRINT_LOCK")) {
            if (passwordLayout.getVisibility() == View.VISIBLE) {
                passwordLayout.setVisibility(View.GONE);
            }
            else if (patternLayout.getVisibility() == View.VISIBLE) {
                patternLayout.setVisibility(View.GONE);
            }
            else {
                killActivity();
            }
        }
        else {
            killActivity();
        }
    }

    /**
     * Opens the home screen and closes this lock screen. From API 21, finishAndRemoveTask also
     * drops the task from the recent-apps list; older versions only finish.
     */
    public void killActivity() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }

    /**
     * Clears the static reference before finishing, so getInstance returns null at once instead of
     * after onDestroy.
     */
    public void killUnlockActivity() {
        lockScreenActivity=null;
        finish();

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    // fingerprint auth
    private void startListenFingerprint() {
        // Below API 23 this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Check whether the device has a Fingerprint sensor.
            if (!fingerprintManager.isHardwareDetected()) {
                // Without a sensor, the input for LOCK_TYPE is made visible and the other layout
                // is left as it is.
                switch (SharedPreferencesStorage.getIntValue(activity, "LOCK_TYPE")) {
                    case 0:
                        passwordLayout.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        patternLayout.setVisibility(View.VISIBLE);
                        break;
                }
            } else {
                // The fingerprint icon appears as soon as a sensor exists, even when a check below
                // stops with a toast and no listener starts.
                fingerprintImg.setVisibility(View.VISIBLE);
                /**
                 * An error message will be displayed if the user doesn’t grant permission to access the device’s Fingerprint Reader:
                 */
                //Check whether the user has granted your app the USE_FINGERPRINT permission
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                    // If your app doesn't have this permission, then display the following text
                    Toast.makeText(activity, getString(R.string.fingerprint_permission_not_enable), Toast.LENGTH_LONG).show();   // "Please enable the fingerprint permission
                } else {
                    //Check that the user has registered at least one fingerprint
                    if (!fingerprintManager.hasEnrolledFingerprints()) {
                        // If the user hasn’t configured any fingerprints, then display the following message
                        Toast.makeText(activity, getString(R.string.register_at_least_one_fingerprint), Toast.LENGTH_LONG).show();  // "No fingerprint configured. Register at least one fingerprint in your device's Settings"
                    } else {
                        //Check that the lockscreen is secured
                        if (!keyguardManager.isKeyguardSecure()) {
                            // A device lock that is not secure only triggers a toast; key creation
                            // and listening still go ahead.
                            Toast.makeText(activity, getString(R.string.lock_screen_security_not_enabled), Toast.LENGTH_LONG).show();   //"Lock screen security not enabled in Settings"
                        }
                        // Keeps repeated calls, such as onCreate followed by onResume, to one
                        // listener. A new key is generated under the same alias each time a
                        // listener starts. If cipherInit returns false, no handler is stored, so
                        // the next call tries again.
                        if (fingerprintHandler == null) {
                            generateKey();
                            if (cipherInit()) {
                                FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
                                fingerprintHandler = new FingerprintHandler(this);
                                // FingerprintHandler receives the same isMain and packageName this
                                // screen uses, along with the sensor manager and the cipher-backed
                                // CryptoObject.
                                fingerprintHandler.startAuth(isMain, packageName, fingerprintManager, cryptoObject);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Can be called any number of times; after the first call it finds a null handler and returns.
     */
    private void stopListenFingerprint() {
        if (fingerprintHandler != null) {
            fingerprintHandler.stopListener();
            fingerprintHandler = null;
        }
    }

    /**
     * Creates a symmetric key in the Android Key Store which can only be used after the user has
     * authenticated with fingerprint.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void generateKey() {
        // A KeyStoreException here is only printed. Failures to get the key generator or to
        // generate the key are rethrown as RuntimeException and propagate out of
        // startListenFingerprint.
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException(getString(R.string.failed_to_get_keygenerator_instance), e); // "Failed to get KeyGenerator instance"
        }

        try {
            // The AndroidKeyStore provider is loaded with a null parameter before it is used.
            keyStore.load(null);
            // The key is AES for both encrypt and decrypt, with CBC blocks and PKCS7 padding;
            // cipherInit must request the same mode and padding or its init fails.
            keyGenerator.init(new
                    KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    // Require the user to authenticate with a fingerprint to authorize every use
                    // of the key
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (CertificateException | NoSuchAlgorithmException | IOException | InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true when the cipher is ready to encrypt with the stored key. It returns false when
     * the key is permanently invalidated or an unexpected exception occurs, and rethrows key store
     * and key errors. It relies on generateKey having set keyStore first.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean cipherInit() {
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException(getString(R.string.failed_to_get_cipher), e);   ////"Failed to get Cipher"
        }

        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME,
                    null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException(getString(R.string.failed_to_init_cipher), e);   ////"Failed to init Cipher"
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each digit button appends its digit to the password field and calls TouchVibrateManager with
     * 100; for example, pressing 1, 2 and 3 leaves "123".
     */
    @Override
    public void onClick(View view) {
        if (view == btnNo1) {
            password.setText(password.getText() + "1");
            TouchVibrateManager.touchVibrate(activity, 100);
        }
        else if (view == btnNo2) {
            password.setText(password.getText() + "2");
            TouchVibrateManager.touchVibrate(activity, 100);
        }
        else if (view == btnNo3) {
            password.setText(password.getText() + "3");
            TouchVibrateManager.touchVibrate(activity, 100);
        }
        else if (view == btnNo4) {
            password.setText(password.getText() + "4");
            TouchVibrateManager.touchVibrate(activity, 100);
        }
        else if (view == btnNo5) {
            password.setText(password.getText() + "5");
            TouchVibrateManager.touchVibrate(activity, 100);
        }
        else if (view == btnNo6) {
            password.setText(password.getText() + "6");
            TouchVibrateManager.touchVibrate(activity, 100);
        }
        else if (view == btnNo7) {
            password.setText(password.getText() + "7");
            TouchVibrateManager.touchVibrate(activity, 100);
        }
        else if (view == btnNo8) {
            password.setText(password.getText() + "8");
            TouchVibrateManager.touchVibrate(activity, 100);
        }
        else if (view == btnNo9) {
            password.setText(password.getText() + "9");
            TouchVibrateManager.touchVibrate(activity, 100);
        }
        else if (view == btnNo0) {
            password.setText(password.getText() + "0");
            TouchVibrateManager.touchVibrate(activity, 100);
        }
        else if (view == btnShowKeypad) {
            // Toggles the input for LOCK_TYPE. Hiding the password input also wipes the digits
            // typed so far, while hiding the pattern input leaves the view as it is. Other
            // LOCK_TYPE values do nothing.
            switch (SharedPreferencesStorage.getIntValue(activity, "LOCK_TYPE")) {
                case 0:
                    System.out.println("---showK====");
                    if (passwordLayout.getVisibility() == View.VISIBLE) {
                        passwordLayout.setVisibility(View.GONE);
                        password.setText("");
                    }
                    else {
                        if (passwordLayout.getVisibility() == View.GONE) {
                            passwordLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case 1:
                    if (patternLayout.getVisibility() == View.VISIBLE) {
                        patternLayout.setVisibility(View.GONE);
                    }
                    else {
                        if (patternLayout.getVisibility() == View.GONE) {
                            patternLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }
        }
        else if (view == btnCancel) {
            // Works as backspace and removes only the last character, so "123" becomes "12"; an
            // empty field is left unchanged.
            int pwdLength = password.getText().length();
            if (pwdLength > 0) {
                password.getText().delete(pwdLength - 1, pwdLength);
            }
        }
        else if (view == btnConfirm) {
            // Whitespace is trimmed only for this emptiness check; the comparison below uses the
            // untrimmed text.
            if (password.getText().toString().trim().length() == 0) {
                Toast.makeText(activity, getString(R.string.please_insert_the_password), Toast.LENGTH_LONG).show();  //"Please insert the password"
            }
            else if (password.getText().toString().trim().length() > 0) {
                // Compared with the stored PASSWORD ignoring letter case, which does not affect
                // digits. A match follows the same path as a correct pattern.
                if (password.getText().toString().equalsIgnoreCase(SharedPreferencesStorage.getStringValue(activity, "PASSWORD"))) {
                    if (isMain) {
                        Intent intent = new Intent(activity, MainActivity.class);
                        startActivity(intent);
                        killUnlockActivity();
                    } else {
                        SqlDatabase.saveUnlockedStatus(activity, packageName, 1);
                        killUnlockActivity();
                    }
                }
                else {
                    // Each miss clears the field. From the third miss on, a non-empty
                    // PASSWORD_HINT is shown: counter values 1 and 2 show nothing, and 3 shows the
                    // hint.
                    wrongInputCounter += 1;
                    Toast.makeText(activity, getString(R.string.password_not_match), Toast.LENGTH_SHORT).show();    //"Password not match"
                    password.setText("");
                    if (wrongInputCounter > 2 && SharedPreferencesStorage.getStringValue(activity, "PASSWORD_HINT").length() > 0) {
                        passwordHintTxt.setVisibility(View.VISIBLE);
                        passwordHintTxt.setText(getString(R.string.password_hint) + ": "+ SharedPreferencesStorage.getStringValue(activity, "PASSWORD_HINT"));   //"Password hint"
                    }
                }
            }
        }
        else if (view == forgotPwdImg) {
            // Opens the reset screen without finishing this one, so the lock screen stays in the
            // back stack underneath.
            Intent intent = new Intent(activity, ResetPasswordActivity.class);
            startActivity(intent);

            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }


    /**
     * Starts a new lock screen from any Context. NEW_TASK with CLEAR_TASK clears the existing task
     * first, and EXCLUDE_FROM_RECENTS keeps it out of the recent-apps list. No extras are added,
     * so the new screen has a null packageName and isMain false.
     */
    public static void exitApplication(Context context) {
        Intent intent = new Intent(context, LockScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }



}
