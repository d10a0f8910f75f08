/*
 * Common base for the open helpers, keeping the Context passed at construction in a protected
 * field so subclasses can reach assets and paths.
 */
package com.norvevan.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class BaseSQLiteHelper extends SQLiteOpenHelper{

    protected Context context;

    public BaseSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }


}
