/*
 * Drives the accessibility service with window-change events under Robolectric and checks which
 * activity it starts and what unlocked status it leaves in the database. Every test begins from
 * setUp, which lists the mail package as locked with status 0, answers the home intent with a
 * launcher package, and creates and connects the service. The helper windowOf feeds one event in
 * and status reads a stored status back. Together the tests cover the lock screen, the fake
 * message screen after its switch is turned on, and relocking on reaching the launcher or on
 * screen off under each LOCK_BEHAVIOUR value.
 */
package com.galnevia.applock.service;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.accessibility.AccessibilityEvent;

import com.galnevia.applock.R;
import com.galnevia.applock.activity.FakeMessageActivity;
import com.galnevia.applock.activity.FakeMessageSettingsActivity;
import com.galnevia.applock.activity.LockScreenActivity;
import com.galnevia.applock.storage.SharedPreferencesStorage;
import com.galnevia.applock.storage.SqlDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import static com.galnevia.applock.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Lock enforcement by the accessibility service, and the fake message setting. */
@RunWith(RobolectricTestRunner.class)
public class LockAppServiceTest {

    private static final String MAIL = "com.example.mail";
    private static final String CHAT = "com.example.chat";
    private static final String LAUNCHER = "com.example.launcher";
    private final Application app = RuntimeEnvironment.getApplication();
    private LockAppService service;
    private Intent started;

    @Before
    public void setUp() {
        // Mail is listed with status 0, which these tests treat as locked; chat is never listed
        // here, so its windows must start nothing.
        SqlDatabase.saveAppLockedList(app, MAIL, "Mail", "aWNvbg==");
        SqlDatabase.saveUnlockedStatus(app, MAIL, 0);
        // Answers the MAIN/HOME intent with the LAUNCHER package, which is what makes LAUNCHER
        // windows count as reaching the home screen in the relocking tests.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = LAUNCHER;
        home.activityInfo.name = LAUNCHER + ".Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        // The system binds the service once the user has enabled it.
        service = Robolectric.setupService(LockAppService.class);
        service.onServiceConnected();
    }

    /**
     * Sends one window-state-changed event for the package, as when that app's window comes to the
     * front.
     */
    private void windowOf(String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
    }

    /**
     * Throws JSONException if the returned object has no unlockedStatus, as getString does on a
     * missing key, so a package without a status row fails the test.
     */
    private String status(String packageName) throws Exception {
        return SqlDatabase.queryUnlockedStatus(app, packageName).getString("unlockedStatus");
    }

    @Test
    public void lockedAppOpensTheLockScreenAndUnlockedOrUnlistedAppsOpenNothing() throws Exception {
        // The chat window comes first so that an unlisted app is seen to start nothing before mail
        // must start the lock screen.
        windowOf(CHAT);
        windowOf(MAIL);
        // The start is polled for rather than read at once, so a start made after a delay is still
        // seen; getNextStartedActivity also removes the intent it returns, so the later null check
        // sees only newer starts.
        waitUntil(() -> (started = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(LockScreenActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(MAIL, started.getStringExtra("PACKAGE_NAME"));

        // Status 1 marks mail unlocked, so switching to chat and back to mail must start nothing.
        SqlDatabase.saveUnlockedStatus(app, MAIL, 1);
        windowOf(CHAT);
        windowOf(MAIL);
        // An absence cannot be awaited, so a fixed 200 ms pause gives any late start time to show
        // up before the null check.
        Thread.sleep(200);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void fakeMessageSettingShowsTheFakeMessageInstead() {
        // setup() takes the activity through create, start and resume, so its switch exists and
        // can be clicked.
        FakeMessageSettingsActivity settings = Robolectric.buildActivity(FakeMessageSettingsActivity.class).setup().get();
        settings.findViewById(R.id.switch_fake_message).performClick();
        assertTrue(SharedPreferencesStorage.getBooleanValue(app, "FAKE_MESSAGE"));
        // Home in the action bar must finish the settings screen.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());

        // With the setting on, mail's window starts the fake message screen instead, carrying the
        // package and the app name from the list row saved in setUp.
        windowOf(MAIL);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(FakeMessageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(MAIL, intent.getStringExtra("PACKAGE_NAME"));
        assertEquals("Mail", intent.getStringExtra("APP_NAME"));
    }

    @Test
    public void reachingTheLauncherLocksAgainWithBehaviour0Or1() throws Exception {
        // expected[i] is mail's status after the launcher under LOCK_BEHAVIOUR i: behaviours 0 and
        // 1 reset it to 0, and behaviour 2 leaves it at 1.
        String[] expected = {"0", "0", "1"};
        for (int behaviour = 0; behaviour < 3; behaviour++) {
            SharedPreferencesStorage.setIntValue(app, "LOCK_BEHAVIOUR", behaviour);
            // Each pass unlocks mail and opens it before the launcher, so a reset can only come
            // from the launcher event.
            SqlDatabase.saveUnlockedStatus(app, MAIL, 1);
            windowOf(MAIL);
            windowOf(LAUNCHER);
            assertEquals("behaviour " + behaviour, expected[behaviour], status(MAIL));
        }
    }

    @Test
    public void screenOffLocksEveryListedAppWithBehaviour0Or2() throws Exception {
        // Chat is listed but given no status row, so the last check can show that screen off adds
        // one.
        SqlDatabase.saveAppLockedList(app, CHAT, "Chat", "aWNvbg==");
        windowOf(LAUNCHER);
        // Screen off relocks under behaviours 0 and 2 and leaves mail at 1 under 1; with the
        // launcher test this makes 0 lock on both triggers, 1 on the launcher only and 2 on screen
        // off only.
        String[] expected = {"0", "1", "0"};
        for (int behaviour = 0; behaviour < 3; behaviour++) {
            SharedPreferencesStorage.setIntValue(app, "LOCK_BEHAVIOUR", behaviour);
            SqlDatabase.saveUnlockedStatus(app, MAIL, 1);
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            // The broadcast reaches receivers only when the main looper runs, so the looper is
            // idled before the status is read.
            ShadowLooper.idleMainLooper();
            assertEquals("behaviour " + behaviour, expected[behaviour], status(MAIL));
        }
        // Unlike reaching the launcher, this also gives listed apps without a status a locked one.
        assertEquals("0", status(CHAT));
    }
}
