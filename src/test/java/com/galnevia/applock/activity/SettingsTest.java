/*
 * Exercises the settings screens through clicks, dialogs, typed text and synthetic touches. It
 * then reads back SharedPreferencesStorage keys, view visibility, toasts and the next started
 * intent. Storage is the state the screens share. Writing a key such as LOCK_TYPE or STEALTH_MODE
 * before an activity is built changes what that activity shows. So several tests build a fresh
 * activity after changing a value. The wallpaper test ends by building the splash and lock screens
 * to see the saved choice there.
 */
package com.galnevia.applock.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.amnix.materiallockview.MaterialLockView;
import com.galnevia.applock.R;
import com.galnevia.applock.storage.SharedPreferencesStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static com.galnevia.applock.TestSupport.drawPattern;
import static com.galnevia.applock.TestSupport.enterPin;
import static com.galnevia.applock.TestSupport.touch;
import static com.galnevia.applock.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Lock settings, setting a PIN or a pattern, choosing a wallpaper. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private PasswordSettingsActivity openSettings() {
        // windowFocusChanged(true) delivers window focus on top of the lifecycle that setup()
        // runs, so the screen is in the focused state a user would see.
        return Robolectric.buildActivity(PasswordSettingsActivity.class).setup().windowFocusChanged(true).get();
    }

    private String nextStarted(android.app.Activity activity) {
        // getNextStartedActivity removes the intent it returns, so back-to-back calls read
        // successive launches, not the same one twice.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void lockBehaviourDialogSavesTheChoiceAndUpdatesTheSummary() {
        PasswordSettingsActivity settings = openSettings();
        TextView summary = settings.findViewById(R.id.selected_lock_behaviour);
        // With nothing stored, the summary shows the main-screen-and-screen-off behaviour and the
        // dialog's matching radio starts checked.
        assertEquals(app.getString(R.string.lock_when_at_main_screen_and_screen_off), summary.getText().toString());

        settings.findViewById(R.id.lock_time_layout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((RadioButton) dialog.findViewById(R.id.radio_main_and_screen)).isChecked());
        ((RadioButton) dialog.findViewById(R.id.radio_screen_off_lock)).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // Screen-off-only is stored as 2, and main-screen-only as 1 further down; the summary text
        // changes without reopening the screen.
        assertEquals(2, SharedPreferencesStorage.getIntValue(app, "LOCK_BEHAVIOUR"));
        assertEquals(app.getString(R.string.lock_when_screen_off), summary.getText().toString());

        settings.findViewById(R.id.lock_time_layout).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) dialog.findViewById(R.id.radio_main_screen_lock)).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(1, SharedPreferencesStorage.getIntValue(app, "LOCK_BEHAVIOUR"));
        assertEquals(app.getString(R.string.lock_when_at_main_screen), summary.getText().toString());
    }

    @Test
    public void lockTypeDialogOpensThePinOrPatternScreen() {
        PasswordSettingsActivity settings = openSettings();
        assertEquals(app.getString(R.string.pin_lock), ((TextView) settings.findViewById(R.id.selected_lock_type)).getText().toString());
        settings.findViewById(R.id.lock_type_selected_layout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) dialog.findViewById(R.id.radio_pattern)).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Picking pattern opens SetPatternLockActivity but stores no type yet.
        assertEquals(SetPatternLockActivity.class.getName(), nextStarted(settings));

        settings.findViewById(R.id.lock_type_selected_layout).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The reopened dialog is confirmed untouched and opens the PIN screen, so PIN is still
        // preselected because nothing was saved.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(SetPasswordActivity.class.getName(), nextStarted(settings));
    }

    @Test
    public void settingsRowsSaveWhatIsTypedAndSwitchedAndOpenTheirScreens() {
        // The shadowed FingerprintManager decides whether hardware is reported; the first screen,
        // built before the flag is set, hides the fingerprint row.
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        assertEquals(View.GONE, openSettings().findViewById(R.id.fingerprint_layout).getVisibility());
        sensor.setIsHardwareDetected(true);
        // Visibility of the fingerprint row is decided when the screen is built, so a new screen
        // is opened after setting the flag.
        PasswordSettingsActivity settings = openSettings();

        ((EditText) settings.findViewById(R.id.pwd_hint)).setText("my cat");
        // Setting the text is enough; the hint is written to storage as it changes, with no save
        // step.
        assertEquals("my cat", SharedPreferencesStorage.getStringValue(app, "PASSWORD_HINT"));

        SharedPreferencesStorage.setIntValue(app, "LOCK_TYPE", 1); // with a pattern the hint row is hidden and nothing has focus
        settings = openSettings();
        assertEquals(View.GONE, settings.findViewById(R.id.pin_settings_layout).getVisibility());
        // Each switch click toggles its value and stores it at once; vibrate is clicked twice to
        // show both true and false are written.
        settings.findViewById(R.id.switch_stealth_mode).performClick();
        assertTrue(SharedPreferencesStorage.getBooleanValue(app, "STEALTH_MODE"));
        settings.findViewById(R.id.switch_vibrate).performClick();
        assertTrue(SharedPreferencesStorage.getBooleanValue(app, "TOUCH_VIBRATE"));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.fingerprint_layout).getVisibility());
        settings.findViewById(R.id.switch_fingerprint).performClick();
        assertTrue(SharedPreferencesStorage.getBooleanValue(app, "FINGERPRINT_LOCK"));
        settings.findViewById(R.id.switch_vibrate).performClick();
        assertFalse(SharedPreferencesStorage.getBooleanValue(app, "TOUCH_VIBRATE"));

        // Only the answer is filled in here; confirming stores it and closes the dialog.
        settings.findViewById(R.id.forgot_pwd_selected_layout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.security_answer)).setText("Paris");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Paris", SharedPreferencesStorage.getStringValue(app, "SECURITY_ANSWER"));

        settings.findViewById(R.id.change_wallpaper_layout).performClick();
        assertEquals(ChooseWallpaperActivity.class.getName(), nextStarted(settings));
        settings.findViewById(R.id.fake_message_layout).performClick();
        assertEquals(FakeMessageSettingsActivity.class.getName(), nextStarted(settings));

        // The home item is handled by finishing the screen.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void pinIsSetAfterTwoEqualEntries() {
        // LOCK_TYPE is preset to 1 to show that saving a PIN sets the type back to 0.
        SharedPreferencesStorage.setIntValue(app, "LOCK_TYPE", 1);
        SetPasswordActivity setPin = Robolectric.buildActivity(SetPasswordActivity.class).setup().get();
        enterPin(setPin, "24680");
        enterPin(setPin, "24680");
        assertEquals("24680", SharedPreferencesStorage.getStringValue(app, "PASSWORD"));
        assertEquals(0, SharedPreferencesStorage.getIntValue(app, "LOCK_TYPE"));
        assertTrue(setPin.isFinishing());
    }

    @Test
    public void patternNeedsFourCellsTwiceAndAMismatchGoesBackToTheFirstStep() {
        SetPatternLockActivity setPattern = Robolectric.buildActivity(SetPatternLockActivity.class).setup().get();
        MaterialLockView first = setPattern.findViewById(R.id.pattern);
        View confirmLayout = setPattern.findViewById(R.id.pattern_confirm_layout);

        // Three cells are too few: a toast appears and the confirm step stays hidden.
        drawPattern(first, "123");
        assertEquals(app.getString(R.string.failed_to_draw_pattern_please_try_again), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, confirmLayout.getVisibility());

        // Four cells "1236" pass and reveal the confirm grid.
        drawPattern(first, "1236");
        assertEquals(View.VISIBLE, confirmLayout.getVisibility());
        // A different pattern "1239" hides the confirm grid and shows the first one again, so the
        // whole pattern is drawn anew.
        drawPattern((MaterialLockView) setPattern.findViewById(R.id.pattern_confirm), "1239");
        assertEquals(app.getString(R.string.pattern_not_match_please_try_again), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, confirmLayout.getVisibility());
        assertEquals(View.VISIBLE, setPattern.findViewById(R.id.pattern_layout).getVisibility());

        drawPattern(first, "1236");
        drawPattern((MaterialLockView) setPattern.findViewById(R.id.pattern_confirm), "1236");
        // Only after a matching confirmation is the pattern stored under PATTERN_PWD with
        // LOCK_TYPE 1.
        assertEquals("1236", SharedPreferencesStorage.getStringValue(app, "PATTERN_PWD"));
        assertEquals(1, SharedPreferencesStorage.getIntValue(app, "LOCK_TYPE"));
        assertTrue(setPattern.isFinishing());
    }

    /** The colour halfway between the first two cells while the finger is still down on the third. */
    private int pathColourWhileDrawing() {
        MaterialLockView view = Robolectric.buildActivity(SetPatternLockActivity.class).setup().get().findViewById(R.id.pattern);
        // Splits the width into three columns. With a 300-pixel-wide view, cell is 100: the touch
        // goes down at (50, 50) in the first cell and moves to (250, 50) in the third. The sampled
        // pixel (100, 50) lies on the path between the first two cell centres.
        float cell = view.getWidth() / 3f;
        // Every event of the gesture uses this down time so the view treats them as one touch.
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, cell / 2, cell / 2);
        touch(view, down, MotionEvent.ACTION_MOVE, cell * 2.5f, cell / 2);
        // No ACTION_UP is sent, so the path is rendered in its still-drawing state.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel((int) cell, (int) (cell / 2));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void stealthModeHidesTheDrawnPath() {
        // Native graphics mode lets view.draw produce real pixels. Normally the path leaves some
        // alpha at the sample point, and with STEALTH_MODE true the same pixel is fully
        // transparent.
        assertTrue(Color.alpha(pathColourWhileDrawing()) > 0);
        SharedPreferencesStorage.setBooleanValue(app, "STEALTH_MODE", true);
        assertEquals(0, Color.alpha(pathColourWhileDrawing()));
    }

    @Test
    @Config(qualifiers = "w320dp-h1200dp")
    public void chosenWallpaperIsSavedMarkedAndShownOnSplashAndLockScreen() throws Exception {
        // The qualifiers fix a 320dp-wide, 1200dp-tall screen. The test expects two columns at
        // that width and needs a view holder for each of the five items.
        ActivityController<ChooseWallpaperActivity> controller = Robolectric.buildActivity(ChooseWallpaperActivity.class).setup();
        // After idling, the loading view is expected to be gone.
        ShadowLooper.idleMainLooper();
        RecyclerView grid = controller.get().findViewById(R.id.recycler_view);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(5, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, controller.get().findViewById(R.id.loading_view).getVisibility());

        // Clicking item 3 stores 3 as SELECTED_WALLPAPER, and only that item's mark stays visible.
        grid.findViewHolderForAdapterPosition(3).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, SharedPreferencesStorage.getIntValue(app, "SELECTED_WALLPAPER"));
        for (int i = 0; i < 5; i++) {
            View mark = grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.btn_choose);
            assertEquals(i == 3 ? View.VISIBLE : View.GONE, mark.getVisibility());
        }

        SwipeRefreshLayout swiper = controller.get().findViewById(R.id.swiper);
        long down = SystemClock.uptimeMillis();
        // One continuous drag from y 10 to y 400 in 40-pixel steps, then a release, is far enough
        // to start a refresh.
        touch(swiper, down, MotionEvent.ACTION_DOWN, 100, 10);
        for (int y = 40; y <= 400; y += 40) {
            touch(swiper, down, MotionEvent.ACTION_MOVE, 100, y);
        }
        touch(swiper, down, MotionEvent.ACTION_UP, 100, 400);
        assertTrue(swiper.isRefreshing());
        // The spinner's animation, whose end calls the listener, needs frames Robolectric doesn't draw.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swiper)).onRefresh();
        // Runs main-looper work due in the next 500 ms, then waits for the refresh indicator to
        // clear.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        waitUntil(() -> !swiper.isRefreshing());

        ImageView splash = Robolectric.buildActivity(SplashActivity.class).setup().get().findViewById(R.id.main_bg_img);
        // Stored index 3 is shown as lock_screen_3 behind both the splash and the lock screen.
        assertEquals(R.drawable.lock_screen_3, shadowOf(splash.getDrawable()).getCreatedFromResId());
        ImageView lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get().findViewById(R.id.lock_screen_img);
        assertEquals(R.drawable.lock_screen_3, shadowOf(lock.getDrawable()).getCreatedFromResId());
    }
}
