/*
 * Drives the forgotten-password flow from start to finish under Robolectric. Each test starts from
 * a stored PIN, security question and answer. It opens the reset screen with the intent the lock
 * screen fires, answers the question, and then sets a new secret. The helper first gives a wrong
 * answer, then the right one with different case and padding. Each test then checks what ends up
 * in SharedPreferencesStorage and that the activity finishes.
 */
package com.galnevia.applock.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.amnix.materiallockview.MaterialLockView;
import com.galnevia.applock.R;
import com.galnevia.applock.storage.SharedPreferencesStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static com.galnevia.applock.TestSupport.drawPattern;
import static com.galnevia.applock.TestSupport.enterPin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reset a forgotten password through the security question. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Seeded before each test so the question dialog has a question to show and a stored
        // answer to compare with.
        SharedPreferencesStorage.setStringValue(app, "PASSWORD", "12345");
        SharedPreferencesStorage.setStringValue(app, "SECURITY_QUESTION", "First pet?");
        SharedPreferencesStorage.setStringValue(app, "SECURITY_ANSWER", "Rex");
    }

    /** Opens the reset screen from the lock screen's forgot image and answers the question. */
    private ResetPasswordActivity openAndAnswer() {
        // The reset screen is reached the way a user reaches it: the lock screen's forgot image
        // starts it, and that recorded intent builds the reset activity, so any extras it carries
        // arrive too.
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class,
                new Intent(app, LockScreenActivity.class).putExtra("IS_MAIN", true)).setup().get();
        lock.findViewById(R.id.forgot_img).performClick();
        Intent resetIntent = shadowOf(lock).getNextStartedActivity();
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, resetIntent).setup().get();
        // Runs posted main-looper work, after which the question dialog is expected to be the
        // latest one shown.
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("First pet?", ((EditText) dialog.findViewById(R.id.security_question)).getText().toString());
        EditText answer = dialog.findViewById(R.id.security_answer);
        // A wrong answer must leave the dialog open and show the mismatch toast.
        answer.setText("Tom");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.your_security_answer_not_match_please_try_again), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // " rex " differs from the stored "Rex" in case and surrounding spaces, yet it closes the
        // dialog, so the comparison tolerates both.
        answer.setText(" rex ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        ShadowLooper.idleMainLooper();
        return reset;
    }

    @Test
    public void rightAnswerLetsANewPinBeSetTwice() {
        ResetPasswordActivity reset = openAndAnswer();
        // The same PIN goes in twice, as entry and then confirmation; the stored password is
        // checked only after the second.
        enterPin(reset, "67890");
        enterPin(reset, "67890");
        assertEquals("67890", SharedPreferencesStorage.getStringValue(app, "PASSWORD"));
        assertEquals(app.getString(R.string.password_successfully_changed), ShadowToast.getTextOfLatestToast());
        assertTrue(reset.isFinishing());
    }

    @Test
    public void withPatternLockANewPatternIsDrawnTwice() {
        // With LOCK_TYPE 1 the reset screen offers the two pattern views instead of the PIN pad,
        // and the type is still 1 afterwards.
        SharedPreferencesStorage.setIntValue(app, "LOCK_TYPE", 1);
        ResetPasswordActivity reset = openAndAnswer();
        drawPattern((MaterialLockView) reset.findViewById(R.id.pattern), "7415");
        drawPattern((MaterialLockView) reset.findViewById(R.id.pattern_confirm), "7415");
        assertEquals("7415", SharedPreferencesStorage.getStringValue(app, "PATTERN_PWD"));
        assertEquals(1, SharedPreferencesStorage.getIntValue(app, "LOCK_TYPE"));
        assertTrue(reset.isFinishing());
    }

    @Test
    public void cancelCloses() {
        // Built with no lock-screen intent; cancelling the question leaves the old PIN "12345" in
        // place.
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(reset.isFinishing());
        assertEquals("12345", SharedPreferencesStorage.getStringValue(app, "PASSWORD"));
    }
}
