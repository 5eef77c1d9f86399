/*
 * Unit checks for three helpers. CalculateDayUtil counts the days between two yyyy-MM-dd dates,
 * JsonArraySortingManager sorts a JSON array of objects by one string key, and PermissionUtil
 * reads the secure setting that lists enabled accessibility services.
 */
package com.galnevia.applock.util;

import android.app.Application;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Day counting for the ad, list sorting and the accessibility check. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void dayDifferenceCountsBothEnds() {
        // Both end days count: the same day gives 1, three January days give 3 and a year boundary
        // gives 2; an end before the start gives 0 and an unparsable date gives -1.
        assertEquals(1, CalculateDayUtil.calculateDayDifference("2024-03-10", "2024-03-10"));
        assertEquals(0, CalculateDayUtil.calculateDayDifference("2024-03-10", "2024-03-09"));
        assertEquals(3, CalculateDayUtil.calculateDayDifference("2020-01-01", "2020-01-03"));
        assertEquals(2, CalculateDayUtil.calculateDayDifference("2019-12-31", "2020-01-01"));
        assertEquals(-1, CalculateDayUtil.calculateDayDifference("yyyy-mm-dd", "2020-01-01"));

        // The spring change to daylight saving makes one of these days 23 hours long.
        TimeZone zone = TimeZone.getDefault();
        // 9 March to 11 March 2024 in this zone is 47 hours rather than 48; dividing that by a
        // 24-hour day and adding 1 would give 2, so the expected 3 needs calendar days.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            assertEquals(3, CalculateDayUtil.calculateDayDifference("2024-03-09", "2024-03-11"));
        } finally {
            // Restored in finally because the default zone is JVM-wide and later tests must not
            // inherit it, even if the assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void sortingOrdersByTheKeyIgnoringCase() throws JSONException {
        JSONArray apps = new JSONArray();
        for (String name : new String[]{"beta", "Alpha", "charlie", "Bravo"}) {
            apps.put(new JSONObject().put("appName", name));
        }
        // Case is ignored, so Alpha, beta, Bravo, charlie, rather than the capitalised names
        // first.
        JSONArray sorted = JsonArraySortingManager.sortJsonArray(apps, "appName");
        String[] expected = {"Alpha", "beta", "Bravo", "charlie"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], sorted.getJSONObject(i).getString("appName"));
        }
        // The input keeps its order, so the sort returns a different array from the one passed in.
        assertEquals("beta", apps.getJSONObject(0).getString("appName"));
    }

    @Test(expected = JSONException.class)
    public void sortingRefusesAnArrayOfNonObjects() throws JSONException {
        // A string element, not an object, makes the sort throw JSONException.
        JsonArraySortingManager.sortJsonArray(new JSONArray().put("Mail"), "appName");
    }

    @Test
    public void accessibilityIsOnOnlyWhenLockAppServiceIsEnabled() {
        Application app = RuntimeEnvironment.getApplication();
        // With the setting unset, the check is false.
        assertFalse(PermissionUtil.isAccessibilitySettingsOn(app));
        String key = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES;
        // The value lists services as package/class joined by colons; another service alone gives
        // false, and only adding this app's LockAppService entry gives true.
        Settings.Secure.putString(app.getContentResolver(), key, "com.other/com.other.Reader");
        assertFalse(PermissionUtil.isAccessibilitySettingsOn(app));
        Settings.Secure.putString(app.getContentResolver(), key, "com.other/com.other.Reader:com.galnevia.applock/com.galnevia.applock.service.LockAppService");
        assertTrue(PermissionUtil.isAccessibilitySettingsOn(app));
    }
}
