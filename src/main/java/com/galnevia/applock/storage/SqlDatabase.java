/*
 * Stores lock data in a private SQLite database through static helpers. One table lists the
 * protected apps with name and icon, and the other keeps an integer status per package. Each
 * helper opens the database, and most first create the table they use if it is missing. Each then
 * runs its statements and closes statement, cursor and database in finally, so no connection
 * outlives a call. Exceptions are printed rather than thrown, leaving -1, a possibly empty
 * JSONArray or JSONObject, or false as the result, and every column is read back as a string.
 */
package com.galnevia.applock.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONObject;

public class SqlDatabase {

    private static final String DATABASE_NAME = "APP_LOCK";
    private static final String APP_LOCKED_LIST_TABLE = "APP_LOCKED_LIST";
    /**
     * There is no unique constraint on packageName, so the same app can be listed more than once.
     */
    private static final String CREATE_APP_LOCKED_LIST_TABLE = "CREATE TABLE IF NOT EXISTS " + APP_LOCKED_LIST_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, packageName VARCHAR, appName varchar, appIcon varchar, createdDate DATETIME DEFAULT CURRENT_TIMESTAMP);";

    private static final String UNLOCKED_STATUS_TABLE = "UNLOCKED_STATUS";
    /**
     * Status rows are keyed only by id as well; saveUnlockedStatus looks for an existing row
     * before it inserts.
     */
    private static final String CREATE_UNLOCKED_STATUS = "CREATE TABLE IF NOT EXISTS " + UNLOCKED_STATUS_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, packageName VARCHAR, unlockedStatus INTEGER DEFAULT 0);";


    /**
     * Creates the file on first use. Each caller owns the returned handle and closes it itself.
     */
    public static SQLiteDatabase openDatabase(Context context) {
        return context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
    }

    /**
     * Returns the new row id, or -1 if any step fails, for example when a bound value is null,
     * which bindString rejects.
     */
    public static int saveAppLockedList(Context context, String packageName, String appName, String appIcon) {
        SQLiteDatabase db = openDatabase(context);
        String stmt = "";
        SQLiteStatement sqLiteStmt = null;
        // Stays -1 when the insert or the row id lookup fails.
        int id = -1;
        Cursor cursor = null;
        try {
            db.execSQL(CREATE_APP_LOCKED_LIST_TABLE);
            // createdDate is set to local time here, replacing the column's UTC CURRENT_TIMESTAMP
            // default.
            stmt = "INSERT INTO " + APP_LOCKED_LIST_TABLE + " (packageName, appName, appIcon, createdDate) VALUES (?, ?, ?, datetime('now', 'localtime'))";
            sqLiteStmt = db.compileStatement(stmt);
            sqLiteStmt.bindString(1, packageName);
            sqLiteStmt.bindString(2, appName);
            sqLiteStmt.bindString(3, appIcon);
            sqLiteStmt.executeInsert();
            sqLiteStmt.close();

            // LAST_INSERT_ROWID is per connection, so it must run on this handle before the close
            // in finally. For the first row in a new table it gives 1.
            stmt = "SELECT LAST_INSERT_ROWID() as last_insert_id";
            sqLiteStmt = db.compileStatement(stmt);
            cursor = db.rawQuery(stmt, null);
            if (cursor.moveToFirst()) {
                id = cursor.getInt(cursor.getColumnIndex("last_insert_id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sqLiteStmt != null) {
                sqLiteStmt.close();
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // Closed on every path, including after an error, so the next helper call opens a
            // fresh connection.
            if(db.isOpen()) {
                db.close();
            }
        }
        return id;
    }

    /**
     * Returns every listed app, newest first by createdDate. An empty table gives an empty array.
     */
    public static JSONArray queryAppLockedList(Context context) {
        SQLiteDatabase db = openDatabase(context);
        String stmt = "";
        SQLiteStatement sqLiteStmt = null;
        Cursor cursor = null;
        JSONArray jsonArray = new JSONArray();
        try {
            db.execSQL(CREATE_APP_LOCKED_LIST_TABLE);
            stmt = "SELECT * FROM " + APP_LOCKED_LIST_TABLE + " ORDER BY createdDate DESC";
            cursor = db.rawQuery(stmt, new String[]{});
            // moveToFirst is false on an empty result, which skips the do-while that would
            // otherwise read a row that is not there.
            if (cursor.moveToFirst()) {
                do {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", cursor.getString(cursor.getColumnIndex("id")));
                    jsonObject.put("packageName", cursor.getString(cursor.getColumnIndex("packageName")));
                    jsonObject.put("appName", cursor.getString(cursor.getColumnIndex("appName")));
                    jsonObject.put("appIcon", cursor.getString(cursor.getColumnIndex("appIcon")));
                    jsonArray.put(jsonObject);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sqLiteStmt != null) {
                sqLiteStmt.close();
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if(db.isOpen()) {
                db.close();
            }
        }
        return jsonArray;
    }

    /**
     * Each matching row overwrites appName, so with duplicates the last row read wins. With no
     * match, the object has no appName key.
     */
    public static JSONObject queryAppName(Context context, String packageName) {
        SQLiteDatabase db = openDatabase(context);
        String stmt = "";
        SQLiteStatement sqLiteStmt = null;
        Cursor cursor = null;
        JSONObject jsonObject = new JSONObject();
        try {
            db.execSQL(CREATE_APP_LOCKED_LIST_TABLE);
            stmt = "SELECT appName FROM " + APP_LOCKED_LIST_TABLE + " WHERE packageName = ?";
            cursor = db.rawQuery(stmt, new String[]{packageName});
            if (cursor.moveToFirst()) {
                do {
                    jsonObject.put("appName", cursor.getString(cursor.getColumnIndex("appName")));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sqLiteStmt != null) {
                sqLiteStmt.close();
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if(db.isOpen()) {
                db.close();
            }
        }
        return jsonObject;
    }

    /**
     * The id is passed as text, and SQLite converts it to match the INTEGER column, so 7 is sent
     * as "7" and still finds row 7. An unknown id gives an empty object.
     */
    public static JSONObject querySingleAppById(Context context, int id) {
        SQLiteDatabase db = openDatabase(context);
        String stmt = "";
        SQLiteStatement sqLiteStmt = null;
        Cursor cursor = null;
        JSONObject jsonObject = new JSONObject();
        try {
            db.execSQL(CREATE_APP_LOCKED_LIST_TABLE);
            stmt = "SELECT * FROM " + APP_LOCKED_LIST_TABLE + " WHERE id = ?";
            cursor = db.rawQuery(stmt, new String[]{String.valueOf(id)});
            if (cursor.moveToFirst()) {
                do {
                    jsonObject.put("id", cursor.getString(cursor.getColumnIndex("id")));
                    jsonObject.put("packageName", cursor.getString(cursor.getColumnIndex("packageName")));
                    jsonObject.put("appName", cursor.getString(cursor.getColumnIndex("appName")));
                    jsonObject.put("appIcon", cursor.getString(cursor.getColumnIndex("appIcon")));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sqLiteStmt != null) {
                sqLiteStmt.close();
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if(db.isOpen()) {
                db.close();
            }
        }
        return jsonObject;
    }

    /**
     * Removes every row for the package. The table is not created first, so on a database without
     * it the statement fails and the error is only printed.
     */
    public static void deleteAppLockedList(Context context, String packageName) {
        SQLiteDatabase db = openDatabase(context);
        String stmt = "";
        SQLiteStatement sqLiteStmt = null;
        Cursor cursor = null;
        try {
            stmt = "DELETE FROM " + APP_LOCKED_LIST_TABLE + " WHERE packageName = ? ";
            sqLiteStmt = db.compileStatement(stmt);
            sqLiteStmt.bindString(1, packageName);
            sqLiteStmt.executeUpdateDelete();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sqLiteStmt != null) {
                sqLiteStmt.close();
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if(db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Works as an upsert: if a row for the package exists, all its rows get the new status;
     * otherwise one row is inserted. The status is bound as text and stored as an integer through
     * the column's type, so 0 is sent as "0" and kept as 0.
     */
    public static void saveUnlockedStatus(Context context, String packageName, int unlockedStatus) {
        SQLiteDatabase db = openDatabase(context);
        String stmt = "";
        SQLiteStatement sqLiteStmt = null;
        Cursor cursor = null;
        try {
            db.execSQL(CREATE_UNLOCKED_STATUS);
            stmt = "SELECT packageName FROM " + UNLOCKED_STATUS_TABLE + " WHERE packageName = ?";
            cursor = db.rawQuery(stmt, new String[]{packageName});
            if (cursor.moveToFirst()) {
                stmt = "UPDATE " + UNLOCKED_STATUS_TABLE + " SET unlockedStatus = ? WHERE packageName = ?";
                sqLiteStmt = db.compileStatement(stmt);
                sqLiteStmt.bindString(1, String.valueOf(unlockedStatus));
                sqLiteStmt.bindString(2, packageName);
                sqLiteStmt.executeUpdateDelete();
            } else {
                stmt = "INSERT INTO " + UNLOCKED_STATUS_TABLE + " (packageName, unlockedStatus) VALUES(?, ?)";
                sqLiteStmt = db.compileStatement(stmt);
                sqLiteStmt.bindString(1, packageName);
                sqLiteStmt.bindString(2, String.valueOf(unlockedStatus));
                sqLiteStmt.executeInsert();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sqLiteStmt != null) {
                sqLiteStmt.close();
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if(db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Returns id, packageName and unlockedStatus for the package, with the last matching row
     * winning. No row gives an empty object, which LockAppService reads as unlocked.
     */
    public static JSONObject queryUnlockedStatus(Context context, String packageName) {
        SQLiteDatabase db = openDatabase(context);
        String stmt = "";
        SQLiteStatement sqLiteStmt = null;
        Cursor cursor = null;
        JSONObject jsonObject = new JSONObject();
        try {
            db.execSQL(CREATE_UNLOCKED_STATUS);
            stmt = "SELECT * FROM " + UNLOCKED_STATUS_TABLE + " WHERE packageName = ?";
            cursor = db.rawQuery(stmt, new String[]{packageName});
            if (cursor.moveToFirst()) {
                do {
                    jsonObject.put("id", cursor.getString(cursor.getColumnIndex("id")));
                    jsonObject.put("packageName", cursor.getString(cursor.getColumnIndex("packageName")));
                    // getString turns the stored integer into text, so callers get "0" rather than
                    // 0.
                    jsonObject.put("unlockedStatus", cursor.getString(cursor.getColumnIndex("unlockedStatus")));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sqLiteStmt != null) {
                sqLiteStmt.close();
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if(db.isOpen()) {
                db.close();
            }
        }
        return jsonObject;
    }

    /**
     * Deletes the package's status rows; like deleteAppLockedList, it does not create the table
     * first.
     */
    public static void deleteUnlockedStatus(Context context, String packageName) {
        SQLiteDatabase db = openDatabase(context);
        String stmt = "";
        SQLiteStatement sqLiteStmt = null;
        Cursor cursor = null;
        try {
            stmt = "DELETE FROM " + UNLOCKED_STATUS_TABLE + " WHERE packageName = ? ";
            sqLiteStmt = db.compileStatement(stmt);
            sqLiteStmt.bindString(1, packageName);
            sqLiteStmt.executeUpdateDelete();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sqLiteStmt != null) {
                sqLiteStmt.close();
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if(db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * True when any status row exists for the package. The return inside try still runs finally,
     * so cursor and database are closed before the result leaves. An error gives false.
     */
    public static boolean isPackageExist(Context context, String packageName) {
        SQLiteDatabase db = openDatabase(context);
        String stmt = "";
        SQLiteStatement sqLiteStmt = null;
        Cursor cursor = null;
        try {
            db.execSQL(CREATE_UNLOCKED_STATUS);
            stmt = "SELECT unlockedStatus FROM " + UNLOCKED_STATUS_TABLE + " WHERE packageName = ?";
            cursor = db.rawQuery(stmt, new String[]{packageName});
            if (cursor.moveToFirst()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sqLiteStmt != null) {
                sqLiteStmt.close();
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if(db.isOpen()) {
                db.close();
            }
        }
        return false;
    }

    /**
     * Sets status 0 on every existing row at once. Packages without a row still have none
     * afterwards, so they are unaffected.
     */
    public static void lockAll(Context context) {
        SQLiteDatabase db = openDatabase(context);
        String stmt = "";
        SQLiteStatement sqLiteStmt = null;
        try {
            db.execSQL(CREATE_UNLOCKED_STATUS);
            stmt = "UPDATE " + UNLOCKED_STATUS_TABLE + " SET unlockedStatus = 0";
            db.execSQL(stmt);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sqLiteStmt != null) {
                sqLiteStmt.close();
            }
            if(db.isOpen()) {
                db.close();
            }
        }
    }

}
