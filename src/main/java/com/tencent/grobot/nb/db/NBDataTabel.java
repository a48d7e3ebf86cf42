/*
 * Stores page data in SQLite, one row per key and timestamp, reads it back in pages going backward
 * in time, and deletes by account prefix. The helper opens grobot_nb.db and creates the table on
 * the first get*Database call. Writes run in one transaction, and a repeated key and timestamp
 * replaces the older row. GRobotApplication.self() must already return a context when this is
 * constructed.
 */
package com.tencent.grobot.nb.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tencent.grobot.GRobotApplication;
import com.tencent.grobot.nb.model.NBStoreModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Page data kept per key ("accountId_group"), one row per timestamp.
 */
public class NBDataTabel {

    private static final String DB_NAME = "grobot_nb.db";
    private static final String TABLE = "nb_store";
    private final SQLiteOpenHelper helper;

    public NBDataTabel() {
        // onUpgrade does nothing, so raising the version number leaves the existing schema
        // unchanged.
        helper = new SQLiteOpenHelper(GRobotApplication.self().getApplicationContext(), DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // ON CONFLICT REPLACE makes a plain insert overwrite the existing row with the
                // same key and timestamp.
                db.execSQL("CREATE TABLE " + TABLE + " (store_key TEXT NOT NULL, timestamp INTEGER NOT NULL, "
                        + "value TEXT, UNIQUE (store_key, timestamp) ON CONFLICT REPLACE)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * The newest count rows of the key that are older than timestamp, newest first.
     */
    public ArrayList<NBStoreModel> getDatasFromDB(String key, long timestamp, int count) {
        ArrayList<NBStoreModel> datas = new ArrayList<>();
        // Example: with rows at 10, 20, 30 and 40, timestamp 35 and count 2 return 30 then 20;
        // passing 20 next gives the following page. In SQLite a count of 0 returns nothing, and a
        // negative LIMIT means no limit.
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT timestamp, value FROM " + TABLE
                        + " WHERE store_key = ? AND timestamp < ? ORDER BY timestamp DESC LIMIT ?",
                new String[]{key, String.valueOf(timestamp), String.valueOf(count)});
        // The cursor is closed even if reading a row throws.
        try {
            while (cursor.moveToNext()) {
                NBStoreModel model = new NBStoreModel();
                model.timestamp = cursor.getLong(0);
                model.value = cursor.getString(1);
                datas.add(model);
            }
        } finally {
            cursor.close();
        }
        return datas;
    }

    public void saveDatasToDB(String key, List<NBStoreModel> datas) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (NBStoreModel model : datas) {
                ContentValues values = new ContentValues();
                values.put("store_key", key);
                values.put("timestamp", model.timestamp);
                values.put("value", model.value);
                db.insert(TABLE, null, values);
            }
            // Without this mark, endTransaction rolls back, so an exception mid-loop stores none
            // of the rows.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes the account's rows of every group ("accountId_*") older than time.
     */
    public void deleteData(String accountId, long time) {
        // Example: accountId 42 gives prefix 42_ of length 3, which matches 42_news but not
        // 421_news. substr compares the prefix literally, whereas a LIKE pattern would treat _ as
        // a wildcard.
        String prefix = accountId + "_";
        helper.getWritableDatabase().delete(TABLE, "substr(store_key, 1, ?) = ? AND timestamp < ?",
                new String[]{String.valueOf(prefix.length()), prefix, String.valueOf(time)});
    }
}
