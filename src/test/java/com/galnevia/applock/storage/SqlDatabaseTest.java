/*
 * Checks the static SqlDatabase helpers for the list of locked apps (package, name, icon) and for
 * the unlocked status rows kept per package. The tests show these two sets of rows are
 * independent: listing an app creates no status row, and lockAll or a delete touches only its own
 * kind. Lookups come back as JSON objects read by column name. The tests rely on each one starting
 * with an empty database, as the row counts show.
 */
package com.galnevia.applock.storage;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The locked list and unlocked status rules that locking and enforcement rest on. */
@RunWith(RobolectricTestRunner.class)
public class SqlDatabaseTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Throws JSONException when the package has no status row, since the object then lacks the
     * key.
     */
    private String status(String packageName) throws Exception {
        return SqlDatabase.queryUnlockedStatus(app, packageName).getString("unlockedStatus");
    }

    @Test
    public void savedAppsAreFoundByIdAndByPackage() throws Exception {
        // Inserts return ids that grow row by row, so chat's id exceeds mail's and both are
        // positive.
        int mail = SqlDatabase.saveAppLockedList(app, "com.example.mail", "Mail", "aWNvbg==");
        int chat = SqlDatabase.saveAppLockedList(app, "com.example.chat", "Chat", "aWNvbg==");
        assertTrue(chat > mail && mail > 0);
        JSONObject row = SqlDatabase.querySingleAppById(app, chat);
        assertEquals("com.example.chat", row.getString("packageName"));
        assertEquals("Chat", row.getString("appName"));
        assertEquals("Mail", SqlDatabase.queryAppName(app, "com.example.mail").getString("appName"));
        // Exactly two rows, because this test began with none.
        assertEquals(2, SqlDatabase.queryAppLockedList(app).length());
    }

    @Test
    public void statusIsInsertedOnceThenUpdatedAndIsPackageExistReadsIt() throws Exception {
        SqlDatabase.saveAppLockedList(app, "com.example.mail", "Mail", "aWNvbg==");
        // Listing an app alone makes no status row, so isPackageExist, which reads status rows, is
        // false.
        assertFalse(SqlDatabase.isPackageExist(app, "com.example.mail"));
        // The second save for the same package updates the first instead of adding another, and
        // the status reads back as the string "1".
        SqlDatabase.saveUnlockedStatus(app, "com.example.mail", 0);
        SqlDatabase.saveUnlockedStatus(app, "com.example.mail", 1);
        assertEquals("1", status("com.example.mail"));
        assertTrue(SqlDatabase.isPackageExist(app, "com.example.mail"));
    }

    @Test
    public void lockAllResetsOnlyExistingStatusRows() throws Exception {
        // Mail and chat get status rows without list rows, and maps a list row without a status
        // row.
        SqlDatabase.saveUnlockedStatus(app, "com.example.mail", 1);
        SqlDatabase.saveUnlockedStatus(app, "com.example.chat", 1);
        SqlDatabase.saveAppLockedList(app, "com.example.maps", "Maps", "aWNvbg==");
        SqlDatabase.lockAll(app);
        assertEquals("0", status("com.example.mail"));
        assertEquals("0", status("com.example.chat"));
        // lockAll sets existing status rows to 0 and creates none, so maps, listed only, still has
        // no status row.
        assertFalse(SqlDatabase.isPackageExist(app, "com.example.maps"));
    }

    @Test
    public void deletingRemovesBothRowsOfThatPackageOnly() {
        // Deleting a package that was never saved must not throw.
        SqlDatabase.deleteAppLockedList(app, "com.example.none");
        SqlDatabase.deleteUnlockedStatus(app, "com.example.none");
        for (String packageName : new String[]{"com.example.mail", "com.example.chat"}) {
            SqlDatabase.saveAppLockedList(app, packageName, packageName, "aWNvbg==");
            SqlDatabase.saveUnlockedStatus(app, packageName, 0);
        }
        SqlDatabase.deleteAppLockedList(app, "com.example.mail");
        SqlDatabase.deleteUnlockedStatus(app, "com.example.mail");
        assertFalse(SqlDatabase.isPackageExist(app, "com.example.mail"));
        // With its list row gone, queryAppName gives an object without appName rather than
        // throwing.
        assertFalse(SqlDatabase.queryAppName(app, "com.example.mail").has("appName"));
        assertTrue(SqlDatabase.isPackageExist(app, "com.example.chat"));
        // Only chat's list row is left.
        assertEquals(1, SqlDatabase.queryAppLockedList(app).length());
    }
}
