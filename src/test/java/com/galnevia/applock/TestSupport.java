package com.galnevia.applock;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.amnix.materiallockview.MaterialLockView;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a user's fingers and a device's clock do, for the tests. */
public class TestSupport {

    private static final int[] DIGITS = {R.id.number_0, R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_4,
            R.id.number_5, R.id.number_6, R.id.number_7, R.id.number_8, R.id.number_9};

    /** Types the PIN on the keypad and presses confirm. */
    public static void enterPin(Activity activity, String pin) {
        for (char digit : pin.toCharArray()) {
            activity.findViewById(DIGITS[digit - '0']).performClick();
        }
        activity.findViewById(R.id.btn_confirm).performClick();
    }

    /** Draws through the cells (1 to 9, row by row) with one finger, then lifts it. */
    public static void drawPattern(MaterialLockView view, String cells) {
        assertTrue("the pattern view is laid out", view.getWidth() > 0 && view.isShown());
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length(); i++) {
            int cell = cells.charAt(i) - '1';
            float x = (cell % 3 + 0.5f) * view.getWidth() / 3f;
            float y = (cell / 3 + 0.5f) * view.getHeight() / 3f;
            touch(view, down, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
            if (i == cells.length() - 1) {
                touch(view, down, MotionEvent.ACTION_UP, x, y);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void touch(View view, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Runs the main looper until work done on other threads shows, or fails after 5 s. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
