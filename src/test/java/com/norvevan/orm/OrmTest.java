package com.norvevan.orm;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.norvevan.beaconmanager.Fixtures;
import com.norvevan.orm.annotations.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrmTest {
    @TABLE("Shelf")
    public static class Shelf extends AbsRecord {
        @FIELD("name") public String name;
    }

    @TABLE("Book")
    public static class Book extends AbsRecord {
        /**
         * Cascade is only seen to act in the schema test, which turns foreign keys on; there,
         * deleting the shelf leaves no books.
         */
        @FK(FK = Shelf.class, OnDelete = ForeignKeyAction.CASCADE)
        @FIELD("shelfID") @NOT_NULL public Long shelfId;
        /**
         * A duplicate or null title makes save return false, while the same clash inside bulkSave
         * throws SQLiteConstraintException.
         */
        @FIELD("title") @UNIQUE @NOT_NULL public String title;
        @FIELD("pages") public int pages;
    }

    public enum Kind {A, B}

    /**
     * One column per Java type the mapper is expected to handle; the boxed, String, array and enum
     * fields can hold null, the primitives cannot.
     */
    @TABLE("AllTypes")
    public static class AllTypes extends AbsRecord {
        @FIELD("i") public int i; @FIELD("bi") public Integer bi; @FIELD("s") public short s;
        @FIELD("b") public byte b; @FIELD("l") public long l; @FIELD("bl") public Long bl;
        @FIELD("f") public float f; @FIELD("d") public double d; @FIELD("z") public boolean z;
        @FIELD("bz") public Boolean bz; @FIELD("str") public String str; @FIELD("blob") public byte[] blob;
        @FIELD("kind") public Kind kind;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by shelve to its newly saved shelf, so the schema test can reuse its id and later delete
     * it.
     */
    private Shelf shelf;

    @Before
    public void setUp() throws Exception {
        Fixtures.resetProcess();
    }

    private Book book(Long shelfId, String title, int pages) {
        Book b = new Book();
        b.shelfId = shelfId;
        b.title = title;
        b.pages = pages;
        return b;
    }

    /**
     * Titles are "book" plus the page count, so repeating a count, as in shelve(10, 10), would
     * break Book's unique title. The shelf is saved before the books copy its id, and the tests
     * later read getId() from the returned books, so bulkSave is expected to give them their ids.
     */
    private List<Book> shelve(int... pages) {
        shelf = new Shelf();
        assertTrue(shelf.save());
        List<Book> books = new ArrayList<>();
        for (int p : pages) {
            books.add(book(shelf.getId(), "book" + p, p));
        }
        SQL.bulkSave(Book.class, books);
        return books;
    }

    /**
     * Keeps the list's order, so the asserts also check the order a query returned.
     */
    private static List<Integer> pages(List<Book> books) {
        List<Integer> result = new ArrayList<>();
        for (Book b : books) {
            result.add(b.pages);
        }
        return result;
    }

    /** Forgets DBManager and SQL, so the test's own init call is the first. */
    private static void forgetDatabase() throws Exception {
        for (String cls : new String[]{"com.norvevan.orm.DBManager", "com.norvevan.orm.SQL"}) {
            Field f = Class.forName(cls).getDeclaredField("instance");
            f.setAccessible(true);
            // On a static field the target argument is ignored, so the first null stands for no
            // object and the second is the new value of instance.
            f.set(null, null);
        }
    }

    @Test
    public void recordsAreStoredQueriedAndDeleted() {
        List<Book> books = shelve(10, 30, 20, 40);
        Book b = books.get(0);
        assertEquals("book10", SQL.getByID(Book.class, b.getId()).title);
        // Pages are now 50, 30, 20 and 40, and the expectations below are worked from these.
        b.pages = 50;
        assertTrue(b.save());
        assertEquals(50, SQL.getByID(Book.class, b.getId()).pages);
        assertEquals(4, SQL.count(Book.class));
        // pages > 20 matches 50, 30 and 40; descending order gives 50, 40, 30 and the limit keeps
        // the first two.
        assertEquals(asList(50, 40), pages(SQL.selectWhereOrderLimit(Book.class, "pages > 20", "pages DESC", 2)));
        // the limit holds without a condition or without an order too
        assertEquals(asList(50, 40), pages(SQL.selectWhereOrderLimit(Book.class, null, "pages DESC", 2)));
        // An empty order string is passed like no order; 20, 30 and 40 all match, but the limit
        // leaves one.
        assertEquals(1, SQL.selectWhereOrderLimit(Book.class, "pages > 10", "", 1).size());
        assertEquals(asList(20, 30), pages(SQL.selectWhereOrder(Book.class, "pages < 40", "pages")));
        assertEquals("book20", SQL.getOne(Book.class, "pages = 20").title);
        assertEquals(2, SQL.countWhere(Book.class, "pages >= 40"));

        // b is the 50-page book, so after this and the conditional delete of 40 only 20 and 30
        // remain.
        b.delete();
        assertNull(SQL.getByID(Book.class, b.getId()));
        SQL.delete(Book.class, "pages = 40");
        assertEquals(asList(20, 30), pages(SQL.selectOrder(Book.class, "pages")));
        SQL.delete(Book.class, SQL.getAll(Book.class));
        assertEquals(0, SQL.count(Book.class));
        SQL.dropTable(Book.class);
        assertFalse(SQL.isTableExist(Book.class));
        // Shelf's table still exists; this save after the drop succeeds, so Book's table is
        // expected to be made again on demand.
        shelve(5);
        assertEquals(1, SQL.count(Book.class));
    }

    @Test
    public void everyFieldTypeMapsToItsColumnAndBack() {
        AllTypes full = new AllTypes();
        // 300 is outside byte range and 1L << 40 (1099511627776) outside int range, so a narrower
        // column would show; 1.5f and 2.25 are exact in binary, so plain equality holds.
        full.i = -7; full.bi = 8; full.s = 300; full.b = -2; full.l = 1L << 40; full.bl = -5L;
        full.f = 1.5f; full.d = 2.25; full.z = true; full.bz = false; full.str = "x"; full.blob = new byte[]{1, 2};
        full.kind = Kind.B;
        assertTrue(full.save());
        AllTypes empty = new AllTypes();
        assertTrue(empty.save());

        AllTypes got = SQL.getByID(AllTypes.class, full.getId());
        // The casts box 300 as Short and -2 as Byte; uncast they would box as Integer and never
        // equal the read-back fields.
        assertEquals(asList(-7, 8, (short) 300, (byte) -2, 1L << 40, -5L, 1.5f, 2.25, true, false, "x", Kind.B),
                asList(got.i, got.bi, got.s, got.b, got.l, got.bl, got.f, got.d, got.z, got.bz, got.str, got.kind));
        assertArrayEquals(new byte[]{1, 2}, got.blob);
        // stored nulls come back as nulls (an enum too), not as 0 or a failure
        got = SQL.getByID(AllTypes.class, empty.getId());
        // Only reference fields are checked, since the empty record's primitives have no null to
        // return.
        assertEquals(asList(null, null, null, null, null, null), asList(got.bi, got.bl, got.bz, got.str, got.blob, got.kind));

        // Sorted by name so toString is fixed whatever the column order; "_id" comes first because
        // '_' sorts before lowercase letters.
        Map<String, String> types = new TreeMap<>();
        // Each table_info row holds the column name at index 1 and its declared type at index 2.
        Cursor c = DBManager.getDatabase().rawQuery("PRAGMA table_info(AllTypes)", null);
        while (c.moveToNext()) {
            types.put(c.getString(1), c.getString(2));
        }
        c.close();
        DBManager.release();
        // _id comes from AbsRecord; booleans and every integral type map to INTEGER, float and
        // double to REAL, the enum to TEXT.
        assertEquals("{_id=INTEGER, b=INTEGER, bi=INTEGER, bl=INTEGER, blob=BLOB, bz=INTEGER, d=REAL, f=REAL, i=INTEGER,"
                + " kind=TEXT, l=INTEGER, s=INTEGER, str=TEXT, z=INTEGER}", types.toString());
    }

    @Test
    public void schemaKeepsUniqueNotNullAndCascadingForeignKeys() throws Exception {
        forgetDatabase();
        DBManager.initDefault(app, "fk_database", true);   // foreign keys on
        List<Book> books = shelve(10, 20);
        assertFalse(book(shelf.getId(), "book10", 1).save());   // unique
        assertFalse(book(shelf.getId(), null, 1).save());       // not null
        assertFalse(book(null, "none", 1).save());
        // Refused only because foreign keys are on: just one shelf was saved, and no shelf has id
        // 999.
        assertFalse(book(999L, "lost", 1).save());              // no such shelf
        assertEquals(2, SQL.count(Book.class));
        // Renaming the second saved book to the first one's title makes the bulk save an update
        // that clashes on the unique title.
        books.get(1).title = "book10";
        try {
            SQL.bulkSave(Book.class, books);
            fail("a unique clash in a bulk update must throw");
        } catch (SQLiteConstraintException expected) {
        }
        // the failed bulk save ended its transaction
        assertFalse(DBManager.getDatabase().inTransaction());
        DBManager.release();
        Book ghost = book(shelf.getId(), "ghost", 1);
        // The test expects a set _id to make save an update, and a missing row to throw
        // RecordNotFoundException rather than insert.
        ghost._id = 12345;
        try {
            ghost.save();
            fail("an update of a missing row must be refused");
        } catch (RecordNotFoundException expected) {
        }
        // The cascade removes both books along with the shelf.
        shelf.delete();
        assertEquals(0, SQL.count(Book.class));
    }

    @Test
    public void initExistCopiesTheShippedDatabase() throws Exception {
        // the app ships none: this one is packed as assets/shipped.db into an extra asset path
        File db = new File(app.getCacheDir(), "source.db");
        SQLiteDatabase src = SQLiteDatabase.openOrCreateDatabase(db, null);
        // Built with plain SQLiteDatabase in the shape Shelf maps to: an AUTOINCREMENT _id and a
        // name TEXT column.
        src.execSQL("CREATE TABLE Shelf (_id INTEGER PRIMARY KEY AUTOINCREMENT, 'name' TEXT)");
        src.execSQL("INSERT INTO Shelf (name) VALUES ('shipped')");
        src.close();
        File apk = new File(app.getCacheDir(), "assets.apk");
        // Closing the stream in try-with-resources writes the zip's central directory before the
        // archive is added as an asset path.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/shipped.db"));
            zip.write(Files.readAllBytes(db.toPath()));
        }
        // AssetManager's constructor and addAssetPath are hidden from the public SDK, so both are
        // reached by reflection; the ContextWrapper hands only this manager to initExist.
        final AssetManager assets = AssetManager.class.newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        ContextWrapper context = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };

        forgetDatabase();
        // The name "shipped" is expected to find assets/shipped.db.
        DBManager.initExist(context, "shipped", false);
        assertEquals("shipped", SQL.getAll(Shelf.class).get(0).name);
        // A second row appears, so the copied file is the database being written to.
        assertTrue(new Shelf().save());
        assertEquals(2, SQL.count(Shelf.class));
    }

    @Test
    public void exportDBCopiesTheDatabaseToExternalStorage() {
        shelve(10, 20);
        DBManager.exportDB(app);
        File copy = new File(Environment.getExternalStorageDirectory(), "app_database.db");
        // Opened read-only from the exported path; two books show the shelved rows were copied.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(2, android.database.DatabaseUtils.queryNumEntries(db, "Book"));
        db.close();
        // Action and URI path are joined so one assert checks both: a media-scanner broadcast for
        // the exported file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE + copy, scan.getAction() + scan.getData().getPath());
    }
}
