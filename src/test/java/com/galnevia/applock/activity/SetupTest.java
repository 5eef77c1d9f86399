/*
 * Covers first launch and first-run setup. The splash screen asks for overlay permission and then
 * leads to the security question dialog. Setup then takes a PIN entered twice and opens the main
 * screen. Results are read from storage, toasts and started intents. startSetup builds the setup
 * activity and idles the main looper, so its question dialog is already showing before a test
 * fetches it through ShadowAlertDialog. The other tests check the validation rules and the cancel
 * path.
 */
package com.galnevia.applock.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnevia.applock.R;
import com.galnevia.applock.storage.SharedPreferencesStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import static com.galnevia.applock.TestSupport.enterPin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and first-run setup. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SetSecurityQuestionActivity startSetup() {
        Intent intent = new Intent(app, SetSecurityQuestionActivity.class);
        SetSecurityQuestionActivity activity = Robolectric.buildActivity(SetSecurityQuestionActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void firstRunAsksForOverlayThenQuestionThenPinAndOpensMain() {
        // A launcher-category intent naming the Launcher class, like a tap on the home-screen
        // icon.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, "com.galnevia.applock.Launcher");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().windowFocusChanged(true);
        // Without overlay permission the splash screen first opens the system overlay settings.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(splash.get()).getNextStartedActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        // After permission is granted, pausing, resuming and regaining focus lets the splash
        // screen go on to setup and finish itself.
        splash.pause().resume().windowFocusChanged(true);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(SetSecurityQuestionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        SetSecurityQuestionActivity setup = Robolectric.buildActivity(SetSecurityQuestionActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The spinner offers seven questions; left untouched, its selection is stored as the
        // childhood-nickname question.
        assertEquals(7, ((Spinner) dialog.findViewById(R.id.spinner_question)).getAdapter().getCount());
        ((EditText) dialog.findViewById(R.id.security_answer)).setText(" Rex ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(app.getString(R.string.what_was_your_childhood_nickname), SharedPreferencesStorage.getStringValue(app, "SECURITY_QUESTION"));
        // " Rex " is stored as "Rex", so the answer is trimmed before saving.
        assertEquals("Rex", SharedPreferencesStorage.getStringValue(app, "SECURITY_ANSWER"));

        enterPin(setup, "12345");
        enterPin(setup, "12345");
        assertEquals("12345", SharedPreferencesStorage.getStringValue(app, "PASSWORD"));
        assertEquals(0, SharedPreferencesStorage.getIntValue(app, "LOCK_TYPE"));
        // Confirming the PIN stores LOCK_TYPE 0 and starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void questionDialogShowsOtherFieldAndRefusesEmptyValues() {
        startSetup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The spinner's rows share the id security_question, so the field is looked up in its layout.
        View otherLayout = dialog.findViewById(R.id.other_question_layout);
        assertEquals(View.GONE, otherLayout.getVisibility());
        ((Spinner) dialog.findViewById(R.id.spinner_question)).setSelection(6);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, otherLayout.getVisibility());

        ((EditText) dialog.findViewById(R.id.security_answer)).setText("blue");
        // With an answer but a blank custom question, the dialog refuses and stays open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.please_fill_in_the_security_question), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) otherLayout.findViewById(R.id.security_question)).setText("Favourite colour?");
        ((EditText) dialog.findViewById(R.id.security_answer)).setText("  ");
        // An answer of only spaces is refused as empty too.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.please_fill_in_the_security_answer), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.security_answer)).setText("blue");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Favourite colour?", SharedPreferencesStorage.getStringValue(app, "SECURITY_QUESTION"));
    }

    @Test
    public void cancellingTheQuestionGoesHome() {
        SetSecurityQuestionActivity setup = startSetup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(setup.isFinishing());
        // Cancelling finishes setup and launches a home-category intent without saving an answer,
        // which reads back as "".
        assertTrue(shadowOf(setup).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals("", SharedPreferencesStorage.getStringValue(app, "SECURITY_ANSWER"));
    }

    @Test
    public void pinRulesRefuseEmptyShortAndMismatchedPins() {
        SetSecurityQuestionActivity setup = startSetup();
        TextView prompt = setup.findViewById(R.id.password_txt);

        // An empty PIN and "1234" are each refused with their own toast, and the prompt stays on
        // the first step; "12345" is accepted and moves to confirmation.
        enterPin(setup, "");
        assertEquals(app.getString(R.string.please_insert_the_password), ShadowToast.getTextOfLatestToast());
        enterPin(setup, "1234");
        assertEquals(app.getString(R.string.pin_must_at_least_six_digits_please_insert_again), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.please_enter_your_password), prompt.getText().toString());

        enterPin(setup, "12345");
        assertEquals(app.getString(R.string.please_enter_your_pin_again_to_confirm_it), prompt.getText().toString());
        enterPin(setup, "54321");
        // A mismatched confirmation shows a toast and writes no PASSWORD.
        assertEquals(app.getString(R.string.pin_not_match_please_try_again), ShadowToast.getTextOfLatestToast());
        assertEquals("", SharedPreferencesStorage.getStringValue(app, "PASSWORD"));

        // Back on the confirm step returns to the first step; the first PIN is forgotten.
        setup.onBackPressed();
        // Back on the confirm step does not finish the activity.
        assertFalse(setup.isFinishing());
        assertEquals(app.getString(R.string.please_enter_your_password), prompt.getText().toString());
        enterPin(setup, "99999");
        enterPin(setup, "99999");
        assertEquals("99999", SharedPreferencesStorage.getStringValue(app, "PASSWORD"));
    }
}
