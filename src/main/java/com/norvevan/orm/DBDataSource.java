/*
 * Table access for one AbsRecord subclass. The constructor reads the class's @TABLE name and
 * column mapping and creates the table if it is missing. The methods then build SQL strings, run
 * them, and map rows back into new instances through FieldMapping. Each database use calls
 * DBManager.getDatabase and later DBManager.release, because the connection is reference-counted
 * and closes when the count returns to zero. Loading calls onPreLoad before fields are filled and
 * onPostLoad after. Where and order fragments are pasted into the SQL text as given.
 */
package com.norvevan.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norvevan.orm.annotations.TABLE;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMemberNames;
import proguard.annotation.KeepClassMembers;
import proguard.annotation.KeepImplementations;

@Keep @KeepClassMemberNames @KeepClassMembers @KeepImplementations
public class DBDataSource<T extends AbsRecord>
{

    protected static final String ID = "_id";
    @Keep
    protected Class<T> genericClass;
    /**
     * Column mapping for genericClass, built once and reused for every read and write.
     */
    protected List<FieldMapping> fieldList;
    protected String tableName;

    @Keep
    protected DBDataSource(Class<T> genericClass)
    {
        this.genericClass = genericClass;
        // Only classes carrying @TABLE can be mapped, since the annotation supplies the table
        // name.
        if (genericClass.isAnnotationPresent(TABLE.class))
        {
            TABLE anot = genericClass.getAnnotation(TABLE.class);
            tableName = anot.value();
            fieldList = FieldMapping.getColumns(genericClass);
            prepareTable();
        } else
        {
            throw new RuntimeException("Class not annotated");
        }
    }

    private synchronized void prepareTable()
    {
        if (!checkTableExist(tableName))
        {
            String script = TableSchema.createTableSql(genericClass);
            DBManager.getDatabase().execSQL(script);
            Log.d("SCRIPT", "creating table " + tableName + "\nScript:\n" + script);
            // Each getDatabase here is matched by a release, so the shared open count returns to
            // its earlier value.
            DBManager.release();
        }
        // The second check turns a failed create into an exception at construction time.
        if (!checkTableExist(tableName))
        {
            throw new RuntimeException("Unable to create table for " + genericClass.getSimpleName());
        }
    }

    static boolean checkTableExist(Class<?> clazz)
    {
        if (clazz.isAnnotationPresent(TABLE.class))
        {
            TABLE anot = clazz.getAnnotation(TABLE.class);
            return checkTableExist(anot.value());
        } else
        {
            throw new RuntimeException("Class is not present @Table annotation");
        }
    }

    static boolean checkTableExist(String tableName)
    {
        Log.d("SQL", "checking table " + tableName + " exist");
        boolean result = false;
        // Locking on the class serialises table checks across all instances. The connection itself
        // is counted by DBManager.
        synchronized (DBDataSource.class)
        {
            SQLiteDatabase db = DBManager.getDatabase();
            Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'", null);
            if (cursor != null)
            {
                // sqlite_master holds a row per schema object, so any row with this tbl_name
                // counts as the table existing.
                if (cursor.getCount() > 0)
                {
                    result = true;
                }
                cursor.close();
            }
            DBManager.release();
        }
        return result;
    }

    @Keep
    public T getByID(final long id)
    {
        final String query;
        Cursor cursor;
        T result = null;
        // Ids below 1 skip the query and return null. An id with no matching row also returns
        // null.
        if (id >= 1)
        {
            query = "SELECT * FROM " + tableName + " WHERE " + ID + " = " + String.valueOf(id) + " LIMIT 1";
            SQLiteDatabase db = DBManager.getDatabase();
            cursor = db.rawQuery(query, null);
            if (cursor != null)
            {
                if (cursor.getCount() > 0)
                {
                    // onPreLoad runs on the blank instance before any field is set.
                    result = getNewInstance(genericClass);
                    result.onPreLoad();
                    cursor.moveToFirst();
                    try
                    {
                        // Fields are copied from the first row. A reflection access failure is
                        // rethrown unchecked.
                        FieldMapping.fromCursor(fieldList, cursor, result);
                    } catch (IllegalAccessException e)
                    {
                        throw new RuntimeException(e);
                    }
                    if (id < 1)
                    {
                        throw new RuntimeException("Error during loading from db");
                    }
                    result.onPostLoad();
                }
                cursor.close();
            }
            DBManager.release();
        }
        return result;
    }

    private void cursorToLog(Cursor cursor)
    {
        if (cursor == null)
        {
            Log.v("DB", "Cursor is null");
        } else
        {
            Log.v("DB", "Cursor column names:");
            String[] cols = cursor.getColumnNames();
            for (int i = 0; i < cols.length; i++)
            {
                Log.v("DB", cols[i]);
            }
            Log.v("DB", "Values:");
            cursor.moveToFirst();
            do
            {
                String rs = "";
                for (int i = 0; i < cursor.getColumnCount(); i++)
                {
                    rs += cursor.getString(i) + "\t";
                }
                Log.v("DB", rs);
            } while (cursor.moveToNext());
        }
    }

    /**
     * Needs an accessible no-argument constructor. Reflection's checked exceptions are rethrown as
     * RuntimeException, so this never returns null.
     */
    private static <X> X getNewInstance(Class<X> genericClass)
    {
        try
        {
            return genericClass.newInstance();
        } catch (InstantiationException e)
        {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }

    long __insert(AbsRecord item)
    {
        long id = -1;
        ContentValues values = null;

        try
        {
            // A mapping failure is only printed and leaves values null, so the method returns -1
            // without opening the database.
            values = FieldMapping.toContentValues(fieldList, item);
        } catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        if (values != null)
        {
            SQLiteDatabase db = DBManager.getDatabase();
            try
            {
                db.beginTransaction();
                // SQLiteDatabase.insert returns the new row id, or -1 on error, and that value is
                // stored on the item either way.
                id = db.insert(tableName, null, values);
                db.setTransactionSuccessful();
                item._id = id;
            } catch (Exception ex)
            {
                Log.e("DBERR", ex.toString());
            } finally
            {
                // endTransaction commits only if setTransactionSuccessful was reached. The release
                // balances the getDatabase above.
                db.endTransaction();
                DBManager.release();
            }
        }
        return id;
    }

    @Keep
    public boolean update(T item)
    {
        boolean result = false;
        // A record of an unrelated class is ignored and false is returned. A missing row raises an
        // exception instead.
        if (genericClass.isAssignableFrom(item.getClass()))
        {
            // Loading the current row also runs that copy's load hooks.
            T _old = this.getByID(item.getId());
            if (_old == null)
            {
                throw new RecordNotFoundException("Nothing to update. Record with current id not found");
            } else
            {
                result = __update(item,_old);
            }
        }
        return result;
    }

    private boolean __update(T newValue, T oldValue)
    {
        boolean success = false;
        ContentValues values = null;
        try
        {
            values = FieldMapping.toContentValues(fieldList, newValue);
        } catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        if (values != null)
        {
            // Matches on the stored record's id, which equals the new record's id since it was
            // loaded by it. Returns true when at least one row changed.
            int result = DBManager.getDatabase().update(tableName, values, ID + " = ?", new String[]{String.valueOf(oldValue._id)});
            DBManager.release();
            success = result > 0;
        }
        return success;
    }

    private boolean delete(long id)
    {
        // True when at least one row matched.
        boolean result = DBManager.getDatabase().delete(tableName, ID + " =?", new String[]{String.valueOf(id)}) > 0;
        DBManager.release();
        return result;
    }

    boolean delete(T o)
    {
        return delete(o.getId());
    }

    @Keep
    public List<T> performRawQuery(String sql)
    {
        return _performRawQuery(sql,fieldList,genericClass,true);
    }

    @Keep
    private static<X extends AbsRecord>  List<X> _performRawQuery(String sql, List<FieldMapping> mapping,Class<X> genericType,boolean callEvents)
    {
        List<X> list = null;
        // Null or empty SQL, and a query with no rows, both return null rather than an empty list.
        if (sql != null && !sql.isEmpty())
        {
            SQLiteDatabase db = DBManager.getDatabase();
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null && callEvents)
            {
                if (cursor.moveToFirst())
                {
                    // Sized from the cursor's row count, which matches the number of loop passes.
                    list = new ArrayList<X>(cursor.getCount());
                    do
                    {
                        X item = getNewInstance(genericType);
                        if (item != null)
                        {
                            item.onPreLoad();
                            try
                            {
                                FieldMapping.fromCursor(mapping, cursor, item);
                                // If the mapping left the id unset, it is read from the _id
                                // column, so the select must include that column.
                                if (item._id < 1)
                                {
                                    item._id = cursor.getLong(cursor.getColumnIndex(ID));

                                }
                            } catch (IllegalAccessException e)
                            {
                                throw new RuntimeException(e);
                            }
                            if (item._id == 0)
                            {
                                throw new RuntimeException("id is zero!!!");
                            }
                            list.add(item);
                        } else
                        {
                            throw new RuntimeException("Unable to create new instance of " + genericType.getCanonicalName());
                        }
                    }
                    while (cursor.moveToNext());
                }
                cursor.close();
            }
            // The post-load hooks run only after every row is mapped, the cursor closed and the
            // connection released.
            DBManager.release();
            if (list != null && list.size() > 0)
            {
                for (X item : list)
                {
                    if (item.getId() < 1)
                    {
                        throw new RuntimeException("id is zero!!!");
                    }
                    if(callEvents)item.onPostLoad();
                }
            }
        }
        return list;
    }


    public long countAll()
    {
        long result = 0;
        SQLiteDatabase db = DBManager.getDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + this.tableName, null);
        if (cursor != null)
        {
            cursor.moveToFirst();
            // COUNT(*) yields one row, read as an int and widened to long.
            result = cursor.getInt(0);
            cursor.close();
        }
        DBManager.release();
        return result;
    }

    public long selectCount(String whereClause)
    {
        long result = 0;
        SQLiteDatabase db = DBManager.getDatabase();
        // whereClause is inserted as SQL text and must be a valid condition without the WHERE
        // keyword.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + this.tableName + " WHERE " + whereClause, null);
        if (cursor != null)
        {
            cursor.moveToFirst();
            result = cursor.getInt(0);
            cursor.close();
        }
        DBManager.release();
        return result;
    }

    @Keep
    public List<T> getAll()
    {
        // Returns null, not an empty list, when the table has no rows.
        return select(null);
    }

    public String getTableName()
    {
        return tableName;
    }

    public T getOne(String whereClause)
    {
        T result = null;
        Cursor cursor;
        // A null clause returns null without touching the database.
        if (whereClause != null)
        {
            SQLiteDatabase db = DBManager.getDatabase();
            // LIMIT 1 keeps only the first row matching the clause.
            cursor = db.rawQuery("SELECT * FROM " + tableName + " WHERE " + whereClause + " LIMIT 1", null);
            if (cursor != null)
            {
                if (cursor.getCount() > 0)
                {
                    cursor.moveToFirst();
                    result = instantiateFromCursor(cursor);
                }
                cursor.close();
            }
            DBManager.release();
        }
        return result;
    }


    private T instantiateFromCursor(Cursor cursor)
    {
        T result = null;
        if (cursor != null)
        {
            result = getNewInstance(genericClass);
            if (result != null)
            {
                result.onPreLoad();
                try
                {
                    FieldMapping.fromCursor(fieldList, cursor, result);
                    if (result._id < 1)
                    {
                        result._id = cursor.getLong(cursor.getColumnIndex(ID));
                    }
                } catch (IllegalAccessException e)
                {
                    throw new RuntimeException(e);
                }
                // Zero ids are rejected after mapping, so every returned instance has a non-zero
                // id.
                if (result._id == 0)
                {
                    throw new RuntimeException("id is zero!!!");
                }
                result.onPostLoad();
            } else
            {
                throw new RuntimeException("Unable to create new instance of " + genericClass.getCanonicalName());
            }

        }
        return result;
    }


    public boolean save(T t)
    {
        // Positive ids update the existing row, which throws RecordNotFoundException if the row is
        // gone. Otherwise a row is inserted, and true means SQLite gave a positive id. Neither
        // path calls onPreSave or onPostSave.
        if (t.getId() > 0)
        {
            return update(t);
        } else
        {
            long result = __insert(t);
            return result > 0;
        }
    }


    public List<T> select(String whereClause)
    {
        // A null or empty clause selects the whole table.
        if (whereClause != null && whereClause.length() > 0)
        {
            return performRawQuery("SELECT * FROM " + tableName + " WHERE " + whereClause + " ;");
        } else
        {
            return performRawQuery("SELECT * FROM " + tableName + ";");
        }
    }

    public void delete(String whereClause)
    {
        SQLiteDatabase db = DBManager.getDatabase();
        try
        {
            // The clause is required. The finally block releases the connection even if execSQL
            // throws.
            db.execSQL("DELETE FROM " + tableName + " WHERE " + whereClause);
        } finally
        {
            DBManager.release();
        }
    }

    public List<T> selectOrder(String order)
    {
        if (order != null && !order.isEmpty())
        {
            // order is pasted after ORDER BY, e.g. "name DESC". Empty or null falls back to
            // getAll.
            return performRawQuery("SELECT * FROM " + tableName + " ORDER BY " + order + " ;");
        } else
        {
            return getAll();
        }
    }

    /**
     * Each empty or null argument drops its clause, falling back to select, selectOrder or getAll.
     */
    public List<T> selectWhereOrder(String where, String order)
    {
        if (where != null && !where.isEmpty())
        {
            if (order != null && !order.isEmpty())
            {
                return performRawQuery("SELECT * FROM " + tableName + " WHERE " + where + " ORDER BY " + order + " ;");
            } else
            {
                return select(where);
            }
        } else
        {
            if (order != null && !order.isEmpty())
            {
                return selectOrder(order);
            } else
            {
                return getAll();
            }
        }
    }

    public void bulkSave(List<T> list)
    {
        if(list != null && list.size() != 0)
        {
            List<PendingRecord<T>> itemsToSave = new ArrayList<PendingRecord<T>>(list.size());
            for (T item : list)
            {

                // onPreSave runs before values are built, so changes it makes are written.
                item.onPreSave();

                ContentValues values = null;
                // Existing rows use buildContentValues and new rows use toContentValues. An item
                // whose values come out null is left out of the write and gets no post-save hooks.
                if(item._id > 0)
                {
                    values = FieldMapping.buildContentValues(fieldList,item);
                }
                else
                {
                    try
                    {
                        values = FieldMapping.toContentValues(fieldList, item);
                    } catch (IllegalAccessException e)
                    {
                        e.printStackTrace();
                    }
                }

                if (values != null)
                {
                    PendingRecord<T> record = new PendingRecord<T>();
                    record.record = item;
                    record.values = values;
                    itemsToSave.add(record);
                }

            }


            SQLiteDatabase db = DBManager.getDatabase();
            // All writes share one transaction, committed only if the loop finishes without
            // throwing. An insert or update that just returns 0 or -1 leaves that record unsaved
            // but doesn't stop the rest.
            db.beginTransaction();
            try
            {
                for (PendingRecord<T> pending : itemsToSave)
                {
                    if (pending.record._id > 0)
                    {
                        // Updates match on _id. saved and updated are set only when a row actually
                        // changed.
                        int upd = db.update(tableName, pending.values, "_id=?", new String[]{String.valueOf(pending.record._id)});
                        if (upd > 0)
                        {
                            pending.saved = true;
                            pending.updated = true;
                        }
                    } else
                    {
                        long objectId = db.insert(tableName, null, pending.values);
                        if (objectId > 0)
                        {
                            // The new row id is copied onto the record, so a later save updates
                            // that row.
                            pending.record._id = objectId;
                            pending.saved = true;
                        }
                    }
                }
                db.setTransactionSuccessful();
            } finally
            {
                // Ending the transaction and releasing happen in finally, so a write that throws
                // leaves no transaction open and the open count balanced.
                db.endTransaction();
                DBManager.release();
            }
            // Hooks run after commit and only for rows written: onPostSave for each, plus
            // onPostUpdate for updates. If the transaction threw, the exception skips this loop.
            for (PendingRecord<T> record : itemsToSave)
            {
                if (record.saved)
                {
                    record.record.onPostSave();
                    if(record.updated)
                    {
                        record.record.onPostUpdate();
                    }
                }
            }

        }
    }



    public void delete(Collection<? extends T> list)
    {
        Iterator<? extends T> it = list.iterator();

        // Every item gets onPreDelete before one DELETE removes them all, then every item gets
        // onPostDelete.
        for(T item : list)
        {
            item.onPreDelete();
        }

        String ids = "";
        // Builds the id list. For example, ids 3, 7 and 9 give "3,7,9" and the condition _id IN
        // (3,7,9).
        do
        {
            T item = it.next();
            ids += item._id;
            if(it.hasNext())
            {
                ids+=",";
            }
        }
        while(it.hasNext());
        this.delete("_id IN ("+ids+")");

        for(T item : list)
        {
            item.onPostDelete();
        }

    }

    public List<T> selectWhereOrderLimit(String where, String order, long limit)
    {
        // A limit of zero or less returns null without querying.
        if(limit > 0)
        {

            if (where != null && !where.isEmpty())
            {
                if (order != null && !order.isEmpty())
                {
                    // Uses the same fallbacks as selectWhereOrder, with LIMIT appended in every
                    // branch.
                    return performRawQuery("SELECT * FROM " + tableName + " WHERE " + where + " ORDER BY " + order + " LIMIT "+limit+ ";");
                } else
                {
                    return performRawQuery("SELECT * FROM " + tableName + " WHERE " + where + " LIMIT " + limit + ";");
                }
            } else
            {

                if (order != null && !order.isEmpty())
                {
                    return performRawQuery("SELECT * FROM " + tableName + " ORDER BY " + order + " LIMIT " + limit + ";");
                } else
                {
                    return performRawQuery("SELECT * FROM " + tableName + " LIMIT " + limit + ";");
                }
            }
        }
        return null;
    }

    /**
     * Pairs a record with its prepared values. saved and updated decide which post-save hooks run
     * after commit.
     */
    private static class PendingRecord<T extends AbsRecord>
    {
        private T record;
        private ContentValues values;
        private boolean saved = false;
        private boolean updated = false;
    }
}
