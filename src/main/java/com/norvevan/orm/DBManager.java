/*
 * Process-wide holder of one SQLite connection shared by all data sources, opened and closed by
 * reference counting. An init method must run first to choose the helper and database name.
 * getDatabase then raises the count and opens the database only on the step from zero to one.
 * release lowers the count and closes on the step back to zero, so every getDatabase needs exactly
 * one release. Both steps and exportDB lock DBManager.class, so a file copy never overlaps an open
 * or close.
 */
package com.norvevan.orm;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicInteger;

import proguard.annotation.Keep;

@Keep
public class DBManager
{

    private SQLiteDatabase database;
    private boolean debugMode = false;
    /**
     * Counts callers between getDatabase and release. The AtomicInteger is still updated under the
     * class lock, so the count and the open or close change together.
     */
    private AtomicInteger openCount = new AtomicInteger(0);
    private static DBManager instance;
    private static BaseSQLiteHelper helper;
    private static String databaseName;

    @Keep
    public static void init(Context context)
    {
        initDefault(context, "app_database", false);
    }

    @Keep
    public static synchronized void initDefault(Context context, String databaseName, boolean debugMode)
    {
        // Only the first init call takes effect. Later calls with another name or mode are
        // ignored.
        if (instance == null)
        {
            instance = new DBManager();
            DBManager.databaseName = databaseName;
            instance.debugMode = debugMode;
            helper = new ForeignKeySQLiteHelper(context, databaseName, debugMode);
        }
    }

    @Keep
    public static synchronized void initExist(Context context, String databaseName, boolean debugMode)
    {
        if (instance == null)
        {
            instance = new DBManager();
            DBManager.databaseName = databaseName;
            instance.debugMode = debugMode;
            // Same as initDefault, but with AssetDatabaseHelper as the helper.
            helper = new AssetDatabaseHelper(context, databaseName, debugMode);
        }
    }

    private static synchronized DBManager getInstance()
    {
        if (instance == null)
        {
            // Any database use before an init call fails here.
            throw new IllegalStateException(DBManager.class.getSimpleName()
                    + " is not initialized, call DBManager.init(...) method first.");
        }

        return instance;
    }

    private SQLiteDatabase openDatabase()
    {
        synchronized (DBManager.class)
        {
            // Callers after the first get the same open database without reopening it.
            if (openCount.incrementAndGet() == 1)
            {
                // Opening new database
                database = helper.getWritableDatabase();
            }
        }
        return database;
    }


    public static SQLiteDatabase getDatabase()
    {
        return getInstance().openDatabase();
    }

    private void closeDatabase()
    {
        synchronized (DBManager.class)
        {
            // Only the last release closes the database. Earlier ones just lower the count.
            if (openCount.decrementAndGet() == 0)
            {
                // Closing database
                database.close();
            }
        }
    }


    @Keep
    public static void exportDB(Context context)
    {
        File sd = Environment.getExternalStorageDirectory();
        synchronized (DBManager.class)
        {
            File data = context.getDatabasePath(databaseName);
            File savedFile = new File(sd, databaseName + ".db");

            FileChannel src = null;
            FileChannel dst = null;
            try
            {
                // An existing copy is deleted first, so the export writes a fresh file at the root
                // of external storage, named after the database with .db added.
                if (savedFile.exists()) {
                    savedFile.delete();
                    savedFile = new File(sd, databaseName + ".db");
                }

                src = new FileInputStream(data).getChannel();
                dst = new FileOutputStream(savedFile).getChannel();
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();

                notifyMediaScanner(savedFile,context);

            } catch (IOException e)
            {
                // I/O errors are only printed. The finally block closes whichever channels were
                // opened.
                e.printStackTrace();
            } finally
            {
                try
                {
                    if (src != null) src.close();
                    if (dst != null) dst.close();
                } catch (IOException ignored)
                {
                }
            }

        }
    }

    public static void notifyMediaScanner(File file, Context c)
    {
        // Requests a media scan of the file both through MediaScannerConnection and through the
        // scan-file broadcast.
        MediaScannerConnection.scanFile(c, new String[]{file.getPath()}, null,
                null);
        c.sendBroadcast(new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                .fromFile(file)));
    }


    public static void release()
    {
        getInstance().closeDatabase();
    }
}
