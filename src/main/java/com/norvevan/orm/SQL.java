/*
 * Offers a static facade for record persistence: each public method finds or creates the
 * DBDataSource for the record's class and passes the query, save, delete or count to it. Sources
 * are cached in one lazily created instance, keyed by the table name from the TABLE annotation or
 * by the class's simple name. save and delete wrap the data source call with the record's
 * lifecycle callbacks and run the post callbacks only when the operation succeeded. Raw statements
 * go straight to the database held by DBManager, which is released after each use.
 */
package com.norvevan.orm;

import android.util.Log;

import com.norvevan.orm.annotations.TABLE;

import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMemberNames;
import proguard.annotation.KeepClassMembers;

@Keep
@KeepClassMemberNames
@KeepClassMembers
public class SQL{


    private static volatile SQL instance;

    @Keep
    private static SQL getInstance() {
        // Double-checked locking: the volatile field lets the unsynchronized first read see a
        // fully built instance, and the second read inside the lock stops two threads from both
        // creating one.
        SQL localInstance = instance;
        if(localInstance == null) {
            synchronized (SQL.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = instance = new SQL();
                }
            }
        }
        return localInstance;
    }

    @Keep
    private static <T extends AbsRecord>DBDataSource<T> getDataSource(Class<T> record){
      return getInstance()._getDataSource(record);
    }

    @Keep
    private static <T extends AbsRecord>DBDataSource<T> getDataSource(T record){
        return getInstance()._getDataSource((Class<T>)record.getClass());
    }

    @Keep
    private TreeMap<String, DBDataSource> dataSourceStorage;
    @Keep
    @SuppressWarnings("unchecked")
    private<T extends AbsRecord>DBDataSource<T> _getDataSource(Class<T> record){
        DBDataSource<T> source = null;
        if(record.isAnnotationPresent(TABLE.class)){
            TABLE table = record.getAnnotation(TABLE.class);
            String name = table.value();
            if(name.equals("NULL"))
                name = record.getSimpleName();

            // Creating the map, lookup and insert share one lock, so two threads never build two
            // sources for the same name.
            synchronized (SQL.class) {
                if (dataSourceStorage == null)
                    dataSourceStorage = new TreeMap<String, DBDataSource>();
                source = dataSourceStorage.get(name);
                if (source == null) {
                    source = new DBDataSource<>(record);
                    dataSourceStorage.put(name, source);
                }
            }
        }else
            throw new RuntimeException("Current class is not present TABLE annotation");


        return source;
    }

    public static <T extends AbsRecord> void dropTable(Class<T> record){
        DBDataSource<T> source = getDataSource(record);
        executeNonQuery("DROP TABLE IF EXISTS "+source.getTableName());
        // After the drop, the cached entry under that table name is removed, so later calls build
        // a fresh source.
        getInstance().dataSourceStorage.remove(source.getTableName());
    }

    public static void executeNonQuery(String sql){
        try {
            DBManager.getDatabase().execSQL(sql);
        } finally {
            // Release runs even when execSQL throws, pairing every getDatabase with one release.
            DBManager.release();
        }
    }

    public static <T extends AbsRecord> boolean save(T data){
        return save(data, true);
    }

    public static <T extends AbsRecord> boolean save(T data, boolean callbacks){
        boolean succeed;
        // Read before saving, so onPostUpdate fires only for records that already had a positive
        // id when the call began.
        boolean isUpdate = data.getId() > 0;

        if(callbacks)
            data.onPreSave();

        succeed = getDataSource(data).save(data);

        // Post callbacks run only after a successful save, while onPreSave runs whatever the
        // outcome.
        if(succeed && callbacks){
            data.onPostSave();
            if(isUpdate)
                data.onPostUpdate();
        }

        return succeed;
    }

    public static <T extends AbsRecord> boolean delete(T data){
        return delete(data, true);
    }


    public static void delete(Class<? extends AbsRecord> clazz, String condition){
        Log.d("SQL", "checking table exist");
        // A delete on a missing table is skipped and only logged, so no SQL error is raised.
        if(isTableExist(clazz)) {
            Log.d("SQL", "exist, preforming request");
            getDataSource(clazz).delete(condition);
        }else {
            Log.d("SQL", "not exist, request was not performed");
        }
    }

    public static <T extends AbsRecord>boolean delete(T data, boolean callbacks){
        boolean succeed;

        if(callbacks)
            data.onPreDelete();

        succeed = getDataSource(data).delete(data);

        if(succeed && callbacks){
            data.onPostDelete();
        }

        return succeed;
    }

    public static <T extends AbsRecord> T getOne(Class<T> clazz, String condition){
        return  getDataSource(clazz).getOne(condition);
    }

    public static <T extends AbsRecord> List<T> selectOrder(Class<T> clazz, String orderBy){
        return getDataSource(clazz).selectOrder(orderBy);
    }

    public static <T extends AbsRecord> List<T> rawQuery(Class<T> clazz, String query){
        return  getDataSource(clazz).performRawQuery(query);
    }

    public static <T extends AbsRecord> List<T> selectWhere(Class<T> clazz, String condition){
        return getDataSource(clazz).select(condition);
    }

    public static <T extends AbsRecord> List<T> selectWhereOrder(Class<T> clazz, String condition, String orderBy){
        return  getDataSource(clazz).selectWhereOrder(condition, orderBy);
    }

    public static <T extends AbsRecord> List<T> selectWhereOrderLimit(Class<T> clazz, String condition, String orderBy, long count){
        return  getDataSource(clazz).selectWhereOrderLimit(condition, orderBy, count);
    }

    public static <T extends AbsRecord> List<T> getAll(Class<T> clazz){
        return getDataSource(clazz).getAll();
    }

    public static <T extends AbsRecord> T getByID(Class<T> clazz, long id){
        return getDataSource(clazz).getByID(id);
    }

    public static <T extends AbsRecord> long count(Class<T> clazz){
        return  getDataSource(clazz).countAll();
    }

    public static <T extends AbsRecord> long countWhere(Class<T> clazz, String condition){
        return  getDataSource(clazz).selectCount(condition);
    }

    public static <T extends AbsRecord> boolean isTableExist(Class<T> clazz){
        // Checks existence through DBDataSource directly, without creating or caching a source.
        return DBDataSource.checkTableExist(clazz);
    }

    public static <T extends AbsRecord> void bulkSave(Class<T> clazz, List<T> list){
        getDataSource(clazz).bulkSave(list);
    }

    public static <T extends AbsRecord> void delete(Class<T> clazz, Collection<? extends T> collection){
        getDataSource(clazz).delete(collection);
    }

}
