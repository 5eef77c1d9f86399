/*
 * Robolectric tests of FakeMessageActivity, started with a package name and an app name. showFor
 * waits for the alert dialog because it appears only after setup has returned. One test checks
 * what a short press and a long press on the OK button do. The other checks that pressing back
 * before the message appears leaves no dialog behind.
 */
package com.galnevia.applock.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.galnevia.applock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static com.galnevia.applock.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The fake "has stopped" message. */
@RunWith(RobolectricTestRunner.class)
public class FakeMessageActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private FakeMessageActivity open(String appName) {
        Intent intent = new Intent(app, FakeMessageActivity.class).putExtra("PACKAGE_NAME", "com.example.mail").putExtra("APP_NAME", appName);
        // setup() drives the activity through create, start and resume. The dialog is not yet
        // there when it returns.
        return Robolectric.buildActivity(FakeMessageActivity.class, intent).setup().get();
    }

    private FakeMessageActivity showFor(String appName) throws InterruptedException {
        FakeMessageActivity activity = open(appName);
        // waitUntil idles the main looper and sleeps between checks, for up to 5 s, until the
        // dialog has been recorded.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return activity;
    }

    @Test
    public void okGoesHomeAndALongPressOpensTheLockScreen() throws Exception {
        FakeMessageActivity fake = showFor("Mail");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message text embeds the APP_NAME extra, here "Mail".
        assertEquals("Unfortunately Mail has stopped", ((TextView) dialog.findViewById(R.id.fake_message)).getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();
        // A short press sends the user to the home screen and closes the fake message.
        assertTrue(shadowOf(fake).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(fake.isFinishing());

        // reset clears the recorded dialogs. Without it, the next showFor would find the old
        // dialog at once instead of waiting for a new one.
        ShadowAlertDialog.reset();
        FakeMessageActivity again = showFor("Mail");
        // A long press on the same button leads past the fake message to LockScreenActivity,
        // passing on the PACKAGE_NAME extra it was given.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ok).performLongClick();
        Intent lock = shadowOf(again).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals("com.example.mail", lock.getStringExtra("PACKAGE_NAME"));
        assertTrue(again.isFinishing());
    }

    @Test
    public void backBeforeTheMessageShowsLeavesNoDialog() throws Exception {
        FakeMessageActivity fake = open("Mail");
        fake.onBackPressed();
        assertTrue(fake.isFinishing());
        // The test waits a real second and then runs the main looper, so work started before back
        // was pressed has had time to post. The check then shows that no dialog appeared after
        // finishing.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
