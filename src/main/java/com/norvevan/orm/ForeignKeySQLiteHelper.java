/*
 * Opens a named database at schema version 1 with no create or upgrade work, leaving table
 * creation to other code, and on each writable open turns on SQLite foreign key enforcement when
 * the constructor flag asks for it.
 */
package com.norvevan.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class ForeignKeySQLiteHelper extends BaseSQLiteHelper {

    private boolean enableForeignKeys = false;

    public ForeignKeySQLiteHelper(Context context, String name, boolean enableForeignKeys) {
        super(context, name, null, 1);
        this.enableForeignKeys = enableForeignKeys;

    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly() && enableForeignKeys)
            db.execSQL("PRAGMA foreign_keys=ON;");
    }


    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }
}
