/*
 * Maps the public @FIELD-annotated fields of a record class to table columns by reflection and
 * moves values between record instances, ContentValues and Cursor rows. getColumns builds the
 * mapping list for a class. toContentValues walks that list to fill a row for saving, leaving out
 * primary-key fields, and fromCursor walks it to fill an instance from the current cursor row.
 * Both directions pick the conversion from the lower-cased simple name of the field's type, so
 * putValue and readColumn must support the same set of types.
 */
package com.norvevan.orm;

import android.content.ContentValues;
import android.database.Cursor;

import com.norvevan.orm.annotations.FIELD;
import com.norvevan.orm.annotations.PK;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import proguard.annotation.Keep;

public class FieldMapping {
    private Field field;
    private boolean primaryKey;
    /**
     * Taken from the annotation or, when the annotation holds its "NULL" default, from the field
     * name.
     */
    private String columnName;


    public FieldMapping(Field field, String columnName){
        this.field = field;
        this.columnName = columnName;
    }

    public static List<FieldMapping> getColumns(Class<? extends AbsRecord> clazz){
        List<FieldMapping> list = null;
        // getFields returns only public fields, including inherited ones, so non-public annotated
        // fields are never mapped; the result is null, not empty, when the class has no public
        // fields.
        Field [] fields = clazz.getFields();
        if (fields != null && fields.length > 0) {
            list = new ArrayList<>();
            for (Field field : fields) {
                if (field.isAnnotationPresent(FIELD.class)) {
                    FieldMapping mapping;
                    FIELD annotation = field.getAnnotation(FIELD.class);
                    String columnName = annotation.value();
                    // "NULL" marks an unset annotation value; for example, a field count annotated
                    // without a name maps to column count.
                    if (columnName.equals("NULL")) {
                        columnName = field.getName();
                    }
                    mapping = new FieldMapping(field, columnName);
                    if (field.isAnnotationPresent(PK.class))
                        mapping.primaryKey = true;
                    else
                        mapping.primaryKey = false;

                    list.add(mapping);
                }
            }
        }
        return list;
    }

    private <T extends AbsRecord>void putValue(ContentValues values, T instance) throws IllegalAccessException{
        Object val = field.get(instance);
        if(val!=null) {
            String ft; // field type
            Class<?> fieldType = field.getType();
            // Enums collapse to one key, while other types use the lower-cased simple name, so
            // Integer and int give "integer" and "int", and Boolean and boolean both give
            // "boolean".
            if(fieldType.isEnum())
                ft = "enum";
            else
                ft = fieldType.getSimpleName().toLowerCase();
            switch (ft) {
                case "byte[]":
                    values.put(columnName, (byte[]) val);
                    break;
                case "string":
                    values.put(columnName, (String) val);
                    break;
                case "integer":
                case "int":
                    values.put(columnName, (Integer) val);
                    break;
                case "short":
                    values.put(columnName, (Short) val);
                    break;
                case "byte":
                    values.put(columnName, (Byte) val);
                    break;
                case "float":
                    values.put(columnName, (Float) val);
                    break;
                case "boolean":
                    values.put(columnName, (Boolean) val);
                    break;
                case "enum":
                    // Enums are stored by constant name, which setValueFromCursor later turns back
                    // into a constant with Enum.valueOf.
                    values.put(columnName, ((Enum<?>) val).name());
                    break;
                case "long":
                    values.put(columnName, (Long) val);
                    break;
                case "double":
                    values.put(columnName, (Double) val);
                    break;
                default:
                    // Any type not listed, such as char, stops the save with an exception.
                    throw new RuntimeException("Unsupported saving type: " + field.getType().getSimpleName().toLowerCase());

            }
        }else{
            // A null reference is written as an explicit SQL NULL rather than being left out of
            // the row.
            values.putNull(columnName);
        }

    }

    @Keep
    public static <T extends AbsRecord>ContentValues toContentValues(List<FieldMapping> list, T data)throws IllegalAccessException{
        ContentValues values = new ContentValues();
        // Primary-key fields are skipped, so the key column is never part of the values written.
        for (FieldMapping field : list)
            if(!field.primaryKey)
                field.putValue(values, data);
        return values;
    }

    @Keep
    public static<T extends AbsRecord> void fromCursor(List<FieldMapping> list, Cursor cursor, T instance)throws IllegalAccessException {
        for (FieldMapping mapping : list)
            mapping.setValueFromCursor(cursor, instance);
    }

    private<T extends AbsRecord> void setValueFromCursor(Cursor cursor, T instance) throws IllegalAccessException{
        Object value =  readColumn(cursor);
        Class fieldType = field.getType();

        if(fieldType.isEnum() && value != null){
            // The stored name must match a constant exactly, because Enum.valueOf throws
            // otherwise.
            value = Enum.valueOf(fieldType, (String)value);
            field.set(instance, value);
        }else {
            // value is null only for non-primitive fields, so this set never receives null for a
            // primitive.
            field.set(instance, value);
        }
    }

    // must support every type that putValue saves
    private Object readColumn(Cursor cursor){
        Object value;
        String fieldType;
        Class<?> type = field.getType();
        if(type.isEnum())
            fieldType = "enum";
        else
            fieldType = type.getSimpleName().toLowerCase();
        int index = cursor.getColumnIndex(columnName);
        // A mapped column that is missing from the cursor's projection is an error, not a skipped
        // field.
        if(index==-1)
            throw new RuntimeException("unable to find column index for column name: "+columnName);
        if(cursor.isNull(index) && !type.isPrimitive())
            return null; // a stored NULL reads back as null for boxed, String, byte[] and enum fields
        switch (fieldType) {
            case "int":
            case "integer":
                value = cursor.getInt(index);
                break;
            case "short":
                value = cursor.getShort(index);
                break;
            case "byte":
                int bitValue = cursor.getInt(index);
                // Narrows to byte, so a stored 300 reads back as 44.
                value = (byte) bitValue;
                break;
            case "float":
                value = cursor.getFloat(index);
                break;
            case "long":
                value = cursor.getLong(index);
                break;
            case "double":
                value = cursor.getDouble(index);
                break;
            case "string":
                value = cursor.getString(index);
                break;
            case "enum":
                value = cursor.getString(index);
                break;
            case "byte[]":
                value = cursor.getBlob(index);
                break;
            case "boolean":
                // Any positive integer reads as true; 0 and negative values read as false.
                value = cursor.getInt(index) > 0;
                break;
            default:
                throw new RuntimeException("Wrong field type: " + field.getType().getSimpleName().toLowerCase());
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof FieldMapping){
            FieldMapping cd = (FieldMapping)o;
            // Equality looks only at the column name, so mappings from different classes that
            // share a column name are equal.
            return columnName.equals(cd.columnName);
        }
        return false;
    }

    public static<T extends AbsRecord> ContentValues buildContentValues(List<FieldMapping> columns, T instance){
        ContentValues values = new ContentValues();
        try {
            values = toContentValues(columns, instance);
        }catch (IllegalAccessException e){
            // A reflection failure is reported as a null result rather than an exception, so
            // callers must check for null.
            values = null;
            e.printStackTrace();
        }

        return values;
    }


}
