/*
 * Robolectric test that walks the app from its launcher activity to the screen it stops on. start
 * resolves the launcher intent and builds that activity through startActivity, then loops. An
 * overlay-permission request is answered by granting it and resuming the same activity. A started
 * activity inside this package becomes the current one. Anything else ends the loop. report then
 * prints and renders the last activity, and the AndroidKeyStore provider installed at the start is
 * removed in finally.
 */
package com.galnevia.applock;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.FileOutputStream;
import java.security.Security;

import devicekeystore.AndroidKeyStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: `mvn -q test -Dtest=Launch`. Plays Android's part only: launches what the manifest's
 * MAIN/LAUNCHER entry names, grants the overlay permission as a user does in system settings, gives
 * each window focus and follows every activity the app starts. For the screen it ends on it prints
 * the activity, the texts shown (an open dialog's included) and writes target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // The provider is registered before any activity runs, so code that asks for
        // "AndroidKeyStore" finds one. The finally block removes it by that name, even if the run
        // fails.
        Security.addProvider(new AndroidKeyStoreProvider());
        try {
            String packageName = RuntimeEnvironment.getApplication().getPackageName();
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
            // get(0) throws when the package declares no launcher activity. When there are several
            // matches, the first one is used.
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
            ActivityInfo info = launcher.activityInfo;
            intent.setClassName(packageName, info.name);
            // For an activity-alias, name is the alias and targetActivity is the real class.
            // Class.forName in startActivity needs the real class.
            String activityClass = info.targetActivity != null ? info.targetActivity : info.name;

            ActivityController<? extends Activity> controller = startActivity(activityClass, intent);
            while (true) {
                // getNextStartedActivity removes the intent it returns, so each pass of the loop
                // sees each start only once.
                Intent next = shadowOf(controller.get()).getNextStartedActivity();
                if (next != null && Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(next.getAction())) {
                    // The user grants the permission in system settings and comes back.
                    ShadowSettings.setCanDrawOverlays(true);
                    // Pausing and resuming re-runs the activity's resume path with the permission
                    // now granted. Focus is given again, as when a user returns from settings.
                    controller.pause().resume().windowFocusChanged(true);
                    ShadowLooper.idleMainLooper();
                    // The loop does not build the settings screen, because it belongs to the
                    // system. It checks the same activity again for what it starts next.
                    continue;
                }
                // The loop ends when nothing new was started, when the intent has no explicit
                // component, or when the component belongs to another package.
                if (next == null || next.getComponent() == null || !packageName.equals(next.getComponent().getPackageName())) {
                    break;
                }
                // The followed activity gets the intent that started it, so its extras reach it as
                // they would on a device.
                controller = startActivity(next.getComponent().getClassName(), next);
            }
            report(controller.get());
        } finally {
            Security.removeProvider("AndroidKeyStore");
        }
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> startActivity(String className, Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(className);
        // setup() runs create, start, postCreate, resume and visible. Window focus is then given,
        // as the system does once the window shows.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true);
        // This runs main-thread work that is already due, so anything the activity posts during
        // setup happens before the caller looks for the next started activity.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static void report(Activity activity) throws Exception {
        System.out.println("Screen: " + activity.getClass().getName());
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is considered, and only while it is still showing. A
        // dismissed dialog is neither printed nor drawn.
        View dialogView = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        if (dialogView != null) {
            System.out.println("Dialog:");
            printTexts(dialogView);
        }
        // The decor view must already be laid out. A width or height of 0 would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialogView != null) {
            // A half-transparent black scrim is drawn over the screen, then the dialog is centred
            // on top, approximating how a dialog window sits over its activity.
            canvas.drawColor(0x80000000, PorterDuff.Mode.SRC_OVER);
            // For example, a 320 px wide dialog on a 1080 px wide screen is shifted right by (1080
            // - 320) / 2 = 380 px.
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // The path is relative, so it resolves against the working directory, and the target
        // folder must already exist there.
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/launch.png");
    }

    private static void printTexts(View view) {
        // A hidden or gone view skips its whole subtree, since the children of a view that is not
        // shown do not appear either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty field falls back to its hint, so input boxes print what they prompt for.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        // The walk is depth-first in child order, so texts print in view-tree order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
