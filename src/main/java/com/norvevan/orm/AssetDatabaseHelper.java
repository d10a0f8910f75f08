/*
 * Supplies a SQLite database whose starting contents come from an asset file in the app package.
 * On construction it checks whether the file at the app's database path can be opened. If it
 * cannot, it lets the open helper create the file and then overwrites it byte for byte with the
 * asset named after the database. The schema callbacks do nothing, so the asset carries the
 * schema, and each writable open can switch on foreign key enforcement.
 */
package com.norvevan.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetDatabaseHelper extends BaseSQLiteHelper {

    private String databasePath, databaseName;
    private boolean enableForeignKeys = false;

    AssetDatabaseHelper(Context context, String name, boolean enableForeignKeys) {
        super(context, name, null, 1);
        this.databaseName = name;
        // Absolute file path that the existence check opens and the asset copy writes to.
        this.databasePath = context.getDatabasePath(name).getAbsolutePath();
        this.enableForeignKeys = enableForeignKeys;
        // Runs in the constructor, so the file is in place before any caller asks for a database.
        copyFromAssetsIfMissing();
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

    public void copyFromAssetsIfMissing(){
        if(!databaseExists()){
            // open the database once, then overwrite its file with the asset copy
            getReadableDatabase();
            copyFromAssets();
        }
    }

    private boolean databaseExists(){
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
            db.close();
        } catch (SQLiteException ignored) {
            //database doesn't exist yet
        }
        // db is assigned only if openDatabase returned, so a failed read-only open gives false.
        return db != null;
    }

    private void copyFromAssets(){
        InputStream asset;

        int bufferSize = 1024;
        final byte [] buffer = new byte [bufferSize];
        int bytesRead=0;
        int offset = 0;

        try {
            String assetName;
            // The upper-case extension is tried first; if that asset is missing, the lower-case
            // one is opened, and if that is missing too its FileNotFoundException goes to the
            // outer catch.
            assetName = databaseName+".DB";
            try {
                //get capital extension
                asset = context.getAssets().open(assetName);
            } catch (FileNotFoundException ex) {
                //get lowercase extension
                assetName = databaseName+".db";
                asset = context.getAssets().open(assetName);
            }

            File dbFile = new File(databasePath);

            if(!dbFile.exists()){
                dbFile.getParentFile().mkdirs();
                dbFile.createNewFile();
            }

            if(!dbFile.exists())
                throw new RuntimeException("Unable to create file");

            OutputStream file = new FileOutputStream(dbFile);
            try {
                // Copies in 1024-byte chunks until read reports no more bytes.
                while ((bytesRead = asset.read(buffer)) > 0) {
                    file.write(buffer, offset, bytesRead);
                }
            } finally {
                file.close();
                file.flush();
                asset.close();
            }
        } catch (IOException exp){
            // Any I/O failure, including a missing asset, comes out of the constructor as an
            // unchecked exception.
            throw new RuntimeException(exp);
        }

    }

    @Override
    public synchronized void close() {
        super.close();
    }
}
