/*
 * Robolectric tests of the main screen against a package list made up by installApps before each
 * test: three launchable apps and one without a launcher entry. Helpers find a page's fragment and
 * RecyclerView, lay rows out at 320 by 470 px, and collect instruction overlays from a window
 * manager. Tests cover page contents and sort order, icon loading on reused rows, the menu, hiding
 * the launcher icon with its dial code, the accessibility prompt and its 7 s overlay, and locking
 * and unlocking apps from both pages. SqlDatabase rows are checked each time.
 */
package com.galnevia.applock.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.galnevia.applock.R;
import com.galnevia.applock.fragment.AppListFragment;
import com.galnevia.applock.fragment.AppLockFragment;
import com.galnevia.applock.service.FloatingWindowService;
import com.galnevia.applock.storage.SharedPreferencesStorage;
import com.galnevia.applock.storage.SqlDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.galnevia.applock.TestSupport.touch;
import static com.galnevia.applock.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's two pages, locking and unlocking apps, the menu, hiding the icon. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is set by start() and read by fragment(), so start must run before any page helper is
     * used.
     */
    private MainActivity activity;

    @Before
    public void installApps() {
        // Only a case-insensitive sort puts the lower-case "alpha notes" before "Beta".
        install("com.example.zeta", "Zeta Mail", true);
        install("com.example.alpha", "alpha notes", true);
        install("com.example.beta", "Beta", true);
        // com.example.sync has no launcher entry, so the all-apps page shows three rows, not four.
        install("com.example.sync", "Sync service", false);
        // Most icons since Android 8 are adaptive, not bitmaps.
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.zeta", new AdaptiveIconDrawable(new ColorDrawable(Color.BLUE),
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888))));
    }

    private void install(String packageName, String label, boolean launchable) {
        PackageManager pm = app.getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // installPackage registers the package and its label. Each package also gets a small
        // bitmap icon.
        shadowOf(pm).installPackage(info);
        shadowOf(pm).setApplicationIcon(packageName, new BitmapDrawable(app.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        if (launchable) {
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = packageName;
            launcher.activityInfo.name = packageName + ".Main";
            // Only launchable packages get a resolve entry. It is matched to a MAIN/LAUNCHER
            // intent restricted to that package.
            shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
        }
    }

    private void enableAccessibilityService() {
        // Another service is put first in the colon-separated list, so the check must scan past
        // it. The app's entry uses the short ".service..." form, which unflattenFromString
        // expands.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.Reader:com.galnevia.applock/.service.LockAppService");
    }

    private MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        // getFragments lists what the pager has added. Both pages are present after setup, since a
        // ViewPager keeps one page on each side of the current one by default.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    private RecyclerView list(Class<? extends Fragment> page) {
        return fragment(page).getView().findViewById(R.id.recycler_view);
    }

    /** The row at position, laid out as the screen shows it. */
    private View row(RecyclerView list, int position) throws InterruptedException {
        // The test waits because rows load off the main thread. Measuring and laying out at a
        // fixed 320 by 470 px creates holders for the visible rows. Without that,
        // findViewHolderForAdapterPosition returns null.
        waitUntil(() -> list.getAdapter().getItemCount() > position);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 470);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private View emptyView() {
        return fragment(AppLockFragment.class).getView().findViewById(R.id.empty_view);
    }

    private String rowName(RecyclerView list, int position) throws InterruptedException {
        return ((TextView) row(list, position).findViewById(R.id.app_name)).getText().toString();
    }

    private Switch rowSwitch(RecyclerView list, int position) throws InterruptedException {
        return row(list, position).findViewById(R.id.lock_switch);
    }

    /** The instruction overlays among the windows shown. */
    private static List<View> overlays(WindowManager windowManager) {
        List<View> overlays = new ArrayList<>();
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            // Only windows containing a popup_window view count, so any other window the service
            // adds is ignored.
            if (window.findViewById(R.id.popup_window) != null) {
                overlays.add(window);
            }
        }
        return overlays;
    }

    @Test
    public void mainScreenShowsLockedAndAllAppsPagesAndItsMenu() throws Exception {
        start();
        assertNotNull(activity.getSupportActionBar());
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertTrue(pager.getAdapter() instanceof FragmentPagerAdapter);
        assertEquals(2, pager.getAdapter().getCount());

        View emptyView = emptyView();
        // The empty view becomes visible once the locked-apps load finds no rows.
        waitUntil(() -> emptyView.getVisibility() == View.VISIBLE);

        RecyclerView allApps = list(AppListFragment.class);
        // There are three rows, because com.example.sync has no launcher entry.
        waitUntil(() -> allApps.getAdapter().getItemCount() == 3);
        // The order ignores case: alpha, Beta, Zeta.
        assertEquals("alpha notes", rowName(allApps, 0));
        assertEquals("Beta", rowName(allApps, 1));
        assertEquals("Zeta Mail", rowName(allApps, 2));
        ImageView icon = row(allApps, 2).findViewById(R.id.app_icon);
        // Zeta's icon is adaptive, not a bitmap, and must still appear.
        waitUntil(() -> icon.getDrawable() != null);

        // A row reused for Beta before alpha's icon has loaded keeps Beta's icon.
        List<Runnable> iconTasks = new ArrayList<>();
        // Icon-loading AsyncTasks are collected here instead of being run, so the test chooses the
        // order in which they finish.
        ShadowPausedAsyncTask.overrideExecutor(iconTasks::add);
        RecyclerView.ViewHolder reused = allApps.findViewHolderForAdapterPosition(0);
        allApps.getAdapter().bindViewHolder(reused, 0);
        // Binding positions 0 and 1 to the same holder queues two loads: task 0 for alpha and task
        // 1 for Beta.
        allApps.getAdapter().bindViewHolder(reused, 1);
        iconTasks.get(1).run();
        // Beta's load finishes first and alpha's late one last. The check below shows the late
        // result does not overwrite Beta's icon.
        iconTasks.get(0).run();
        ShadowLooper.idleMainLooper();
        // assertSame requires the exact drawable the package manager returns for Beta, not just an
        // equal one.
        assertSame(app.getPackageManager().getApplicationIcon("com.example.beta"), reused.itemView.<ImageView>findViewById(R.id.app_icon).getDrawable());

        // clickMenuItem goes through onOptionsItemSelected, and the lock settings item starts
        // PasswordSettingsActivity.
        shadowOf(activity).clickMenuItem(R.id.action_lock_settings);
        assertEquals(PasswordSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Places an outgoing call as the phone app does and returns the number that is dialled. */
    private String call(String number) {
        // An array lets the anonymous receiver write the result. The marker text stays only if the
        // final receiver never runs.
        String[] dialled = {"not delivered"};
        Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        // An ordered broadcast starts with the number as its result data. Earlier receivers may
        // rewrite or clear it, and the final receiver reads what is left. A null result means the
        // call was cancelled.
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dialled[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, number, null);
        ShadowLooper.idleMainLooper();
        return dialled[0];
    }

    @Test
    public void hideIconHidesTheLauncherAndTheDialCodeReopensTheAppOnlyWhileHidden() {
        // With the PIN "12345", dialling "#12345" is the code checked below.
        SharedPreferencesStorage.setStringValue(app, "PASSWORD", "12345");
        // The launcher component whose enabled state hiding the icon switches.
        ComponentName launcher = new ComponentName(app, "com.galnevia.applock.Launcher");
        start();
        shadowOf(activity).clickMenuItem(R.id.action_hide_icon);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HideIconActivity.class.getName(), intent.getComponent().getClassName());
        HideIconActivity hideIcon = Robolectric.buildActivity(HideIconActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.hide_icon), ((TextView) hideIcon.findViewById(R.id.toolbar_title)).getText().toString());
        Switch hide = hideIcon.findViewById(R.id.switch_hide_icon);
        assertFalse(hide.isChecked());

        // Switching on disables the launcher entry and asks for PROCESS_OUTGOING_CALLS, which the
        // dial-code check depends on.
        hide.performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(launcher));
        assertArrayEquals(new String[]{Manifest.permission.PROCESS_OUTGOING_CALLS}, shadowOf(hideIcon).getLastRequestedPermission().requestedPermissions);
        // Earlier starts are cleared so that the next check sees only what the dial code starts.
        shadowOf(app).clearNextStartedActivities();
        // An ordinary number passes through unchanged. "#12345" has its result cleared and starts
        // SplashActivity.
        assertEquals("5551234", call("5551234"));
        assertNull(call("#12345"));
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A newly built HideIconActivity shows the switch checked, so the hidden state persists
        // beyond the first screen.
        assertTrue(Robolectric.buildActivity(HideIconActivity.class).setup().get().<Switch>findViewById(R.id.switch_hide_icon).isChecked());

        hide.performClick();
        // Switching off re-enables the launcher. The code is still cleared, but it now starts
        // nothing.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(launcher));
        assertNull(call("#12345"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void lockingWithoutAccessibilityAsksToPermitAndShowsTheInstructionFor7Seconds() throws Exception {
        start();
        // Row 2 of the all-apps page is Zeta Mail. With the accessibility service off, switching
        // it opens a dialog instead of locking.
        rowSwitch(list(AppListFragment.class), 2).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.you_need_to_permit_accessibility_for_app_lock), shadowOf(dialog).getMessage().toString());
        // Two timestamps bracket the button handling, because idling the looper moves the clock.
        // The 7 s limit is checked 6.9 s after the first and 7 s after the second.
        long permitted = SystemClock.uptimeMillis();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        long permitHandled = SystemClock.uptimeMillis();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Permitting only opens accessibility settings. Nothing is saved for Zeta yet.
        assertFalse(SqlDatabase.isPackageExist(app, "com.example.zeta"));

        Intent overlay = shadowOf(app).getNextStartedService();
        assertEquals(FloatingWindowService.class.getName(), overlay.getComponent().getClassName());
        // The service is built from the recorded intent, since Robolectric records startService
        // calls without running the service.
        ServiceController<FloatingWindowService> service = Robolectric.buildService(FloatingWindowService.class, overlay).create();
        WindowManager windowManager = (WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE);
        assertEquals(1, overlays(windowManager).size());

        // The clock is moved to 6.9 s after the click, and the single overlay is still there.
        ShadowLooper.idleMainLooper(permitted + 6900 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        assertEquals(1, overlays(windowManager).size());
        // The clock is moved to 7 s after the handling ended. The overlay is gone and a stop of
        // FloatingWindowService has been recorded.
        ShadowLooper.idleMainLooper(permitHandled + 7000 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        assertEquals(0, overlays(windowManager).size());
        assertEquals(FloatingWindowService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void instructionOverlayGoesOnATouchOutsideIt() {
        // The service is created without an intent, and its onCreate already adds the overlay.
        FloatingWindowService service = Robolectric.buildService(FloatingWindowService.class).create().get();
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        View overlay = overlays(windowManager).get(0);
        // A single ACTION_DOWN at (1, 1) is enough to remove the overlay and make the service stop
        // itself.
        touch(overlay, 0, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(0, overlays(windowManager).size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void lockingWithAccessibilitySavesTheAppAndShowsItOnTheLockedPage() throws Exception {
        enableAccessibilityService();
        start();
        RecyclerView lockedApps = list(AppLockFragment.class);
        // The test waits for the locked page's first load to finish empty, so the later count of 1
        // comes from the refresh after locking.
        waitUntil(() -> emptyView().getVisibility() == View.VISIBLE);
        Switch lockSwitch = rowSwitch(list(AppListFragment.class), 2);
        lockSwitch.performClick();
        // With the accessibility service on, the click locks the app at once and no dialog
        // appears.
        assertTrue(lockSwitch.isChecked());

        JSONArray locked = SqlDatabase.queryAppLockedList(app);
        assertEquals(1, locked.length());
        JSONObject row = locked.getJSONObject(0);
        assertEquals("com.example.zeta", row.getString("packageName"));
        assertEquals("Zeta Mail", row.getString("appName"));
        // appIcon holds the icon as URL-safe Base64, and decoding it to any bytes shows an image
        // was stored.
        assertTrue(Base64.decode(row.getString("appIcon"), Base64.URL_SAFE).length > 0);
        // Locking also stores unlocked status 0 for the package.
        assertEquals("0", SqlDatabase.queryUnlockedStatus(app, "com.example.zeta").getString("unlockedStatus"));

        // This is read right after the click with no wait, so the locked page's adapter already
        // holds the new row.
        assertEquals(1, lockedApps.getAdapter().getItemCount());
        assertEquals("Zeta Mail", rowName(lockedApps, 0));
        ImageView icon = row(lockedApps, 0).findViewById(R.id.app_icon);
        waitUntil(() -> icon.getDrawable() != null);
        assertEquals(View.GONE, emptyView().getVisibility());

        // Switching it off on the all-apps page deletes both rows.
        lockSwitch.performClick();
        // Both the locked-list row and the status row are gone.
        assertEquals(0, SqlDatabase.queryAppLockedList(app).length());
        assertFalse(SqlDatabase.isPackageExist(app, "com.example.zeta"));
        waitUntil(() -> lockedApps.getAdapter().getItemCount() == 0);
    }

    @Test
    public void switchingOffOnTheLockedPageAsksFirst() throws Exception {
        // One locked app and its status are stored before start, so the locked page opens showing
        // Beta.
        SqlDatabase.saveAppLockedList(app, "com.example.beta", "Beta", "aWNvbg==");
        SqlDatabase.saveUnlockedStatus(app, "com.example.beta", 0);
        start();
        RecyclerView lockedApps = list(AppLockFragment.class);
        Switch lockSwitch = rowSwitch(lockedApps, 0);
        assertTrue(lockSwitch.isChecked());

        lockSwitch.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button keeps the lock. The switch returns to checked and the rows stay.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(lockSwitch.isChecked());
        assertTrue(SqlDatabase.isPackageExist(app, "com.example.beta"));

        lockSwitch.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button dismisses the dialog and deletes both rows at once.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(SqlDatabase.isPackageExist(app, "com.example.beta"));
        assertEquals(0, SqlDatabase.queryAppLockedList(app).length());
        waitUntil(() -> lockedApps.getAdapter().getItemCount() == 0);

        // A reload that finds rows again hides the empty view.
        View emptyView = emptyView();
        // The empty view shows once the list is empty. A reload through queryData that finds a row
        // must hide it again.
        waitUntil(() -> emptyView.getVisibility() == View.VISIBLE);
        SqlDatabase.saveAppLockedList(app, "com.example.beta", "Beta", "aWNvbg==");
        fragment(AppLockFragment.class).queryData();
        waitUntil(() -> lockedApps.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, emptyView.getVisibility());
    }
}
