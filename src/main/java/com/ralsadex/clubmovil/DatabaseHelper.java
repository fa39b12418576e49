/*
 * Opens or creates the SQLite database "dboffline" at version 1. Its callbacks only log under the
 * "REST" tag and run no SQL, so this helper defines no tables itself.
 */
package com.ralsadex.clubmovil;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.annotation.Nullable;

public class DatabaseHelper extends  SQLiteOpenHelper {

    public static final String DATABASE_NAME = "dboffline";

    public DatabaseHelper(@Nullable Context context) {
        // The null factory selects default cursors; raising the version to 2 makes
        // SQLiteOpenHelper call onUpgrade on the next open.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
         Log.e("REST", "onCreate db");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("REST", "onUpgrade db");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        Log.e("REST", "onOpen db");
    }
}
