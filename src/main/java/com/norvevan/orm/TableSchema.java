/*
 * Builds the CREATE TABLE statement for a record class from its public @FIELD fields. Every table
 * gets an autoincrementing `_id` INTEGER primary key, then one column definition per annotated
 * field, then any FOREIGN KEY clauses from @FK fields. Column types come from each field's Java
 * type, with NOT NULL and UNIQUE added when those annotations are present. A field named _id is
 * left out so it never repeats the built-in key. The table name is the TABLE annotation value
 * unless that holds the "NULL" default, in which case the class's simple name is used.
 */
package com.norvevan.orm;

import com.norvevan.orm.annotations.FIELD;
import com.norvevan.orm.annotations.FK;
import com.norvevan.orm.annotations.FK_REF;
import com.norvevan.orm.annotations.NOT_NULL;
import com.norvevan.orm.annotations.TABLE;
import com.norvevan.orm.annotations.UNIQUE;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class TableSchema {

    public static String createTableSql(Class<? extends AbsRecord> clazz){
        // Both helpers scan the class's fields separately, and each throws if it finds no public
        // @FIELD fields.
        String fk = ColumnDefinition.getForeignKeyClauses(clazz);
        String def = ColumnDefinition.getColumnDefinitions(clazz);
        // The separator is added only when there is at least one foreign key; for a class Note
        // with one @FIELD String title the result is CREATE TABLE IF NOT EXISTS Note ( `_id`
        // INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, 'title' TEXT ); across lines.
        if(!fk.isEmpty())
            fk = ",\n"+fk;
        StringBuilder builder = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(getTableName(clazz))
                .append(" (\n")
                .append("`_id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n")
                .append(def)
                .append(fk == null ? "" : fk)
                .append("\n);");

        return builder.toString();
    }

    private static String getTableName(Class<? extends AbsRecord> clazz){
        TABLE t =  clazz.getAnnotation(TABLE.class);
        String name = clazz.getSimpleName();
        if(t!=null) {
            if (!t.value().equals("NULL")) // default value keeps the class name
                name = t.value();
        }
        return name;
    }

    /**
     * Column-level view of one annotated field, holding the annotations that shape its SQL
     * definition and foreign key clause; an annotation that is absent leaves its field null.
     */
    private static class ColumnDefinition{

        Field field;

        UNIQUE unique = null;
        NOT_NULL notNull = null;
        FIELD fieldAnnotation;
        FK foreignKey;
        FK_REF foreignKeyRef;

        private ColumnDefinition(Field field){
            this.field = field;
            fieldAnnotation = field.getAnnotation(FIELD.class);
            if(field.isAnnotationPresent(FK.class))
                foreignKey = field.getAnnotation(FK.class);
            if(field.isAnnotationPresent(FK_REF.class))
                foreignKeyRef = field.getAnnotation(FK_REF.class);
            if(field.isAnnotationPresent(UNIQUE.class)){
                unique = field.getAnnotation(UNIQUE.class);
             }
            if(field.isAnnotationPresent(NOT_NULL.class)){
                notNull = field.getAnnotation(NOT_NULL.class);
            }
        }

        public static String getColumnDefinitions(Class<? extends AbsRecord> clazz){
            List<ColumnDefinition> def = getColumns(clazz);
            StringBuilder builder = new StringBuilder();
            // Definitions are tab-indented and joined with a comma and newline, with no separator
            // after the last one.
            for (int i = 0, ul = def.size(); i < ul; i++){
                ColumnDefinition dt = def.get(i);
                builder.append("\t").append(dt.getDefinition());
                if(i<ul-1)
                    builder.append(",\n");
            }

            return builder.toString();
        }

        public static List<ColumnDefinition> getColumns(Class<? extends AbsRecord> clazz){
            List<ColumnDefinition> list = null;
            Field [] fields = clazz.getFields();
            if (fields != null && fields.length > 0) {
                list = new ArrayList<>();
                for (Field field : fields) {
                    // _id is skipped because createTableSql always writes that column itself.
                    if(!field.getName().equals("_id")) {
                        ColumnDefinition cd = fromField(field);
                        if (cd != null)
                            list.add(cd);
                    }
                }
            }

            // Fields without @FIELD give null from fromField and are dropped; if none remain, this
            // fails instead of building a table with only _id.
            if(list==null || list.size()==0)
                throw new RuntimeException("Class does not contain any public fields with @FIELD annotation");

            return list;
        }

        public static String getForeignKeyClauses(Class<? extends AbsRecord> clazz){
            List<ColumnDefinition> columns = getColumns(clazz);
            List<String> fkList = new ArrayList<>();
            for (ColumnDefinition cd : columns){
                String fkDef = cd.getForeignKeyClause();
                if(fkDef != null && !fkDef.isEmpty())
                    fkList.add(fkDef);
            }
            StringBuilder builder = new StringBuilder();
            if(fkList.size()>0) {
                for (int i = 0; i < fkList.size(); i++) {
                    String fk = fkList.get(i);
                    builder.append(fk);
                    if (i < fkList.size()-1)
                        builder.append(",\n");
                }
            }
            return builder.toString();
        }

        private static ColumnDefinition fromField(Field field){
            ColumnDefinition cd = null;
            if (field.isAnnotationPresent(FIELD.class)) {
                cd = new ColumnDefinition(field);
            }
            return cd;
        }

        private String getColumnName(){
            return fieldAnnotation.value().equals("NULL") ? field.getName() : fieldAnnotation.value();
        }

        private String getForeignTableName(){
             return getTableName(foreignKey.FK());
        }

        private String getDefinition(){

            StringBuilder builder = new StringBuilder();

            builder.append("'").append(getColumnName()).append("'");
            String ft;
            final Class<?> type = field.getType();

            // Type keys match those in FieldMapping: an enum is stored by name as TEXT, booleans
            // and all integral types as INTEGER, float and double as REAL, and byte[] as BLOB; for
            // example, an Integer field count gives 'count' INTEGER.
            if(type.isEnum())
                ft = "enum";
            else
                ft = type.getSimpleName().toLowerCase();

            switch (ft) {
                case "byte[]":
                    builder.append(" BLOB");
                    break;
                case "enum":
                case "string":
                    builder.append(" TEXT");
                    break;
                case "integer":
                case "short":
                case "boolean":
                case "int":
                case "byte":
                case "long":
                    builder.append(" INTEGER");
                    break;
                case "float":
                case "double":
                    builder.append(" REAL");
                    break;
                default:
                    // Unsupported types fail here at table creation, before any save is tried.
                    throw new RuntimeException("Unsupported saving type: " + field.getType().getSimpleName().toLowerCase());

            }
           // Constraints follow the type in a fixed order, so a @NOT_NULL @UNIQUE String email
           // gives 'email' TEXT NOT NULL UNIQUE.
           if(this.notNull!=null){
               builder.append(" NOT NULL");
           }

           if(this.unique!=null)
               builder.append(" UNIQUE");

            return builder.toString();
        }

        private String getForeignKeyClause(){
            String fkDef = null;
            if(foreignKey!=null){
                // label supplies the SQL action text for each rule.
                String ondelete = "ON DELETE "+foreignKey.OnDelete().label;
                String onupdate = "ON UPDATE "+foreignKey.OnUpdate().label;
                // The referenced table's name comes from the class given in FK, using the same
                // TABLE naming rule, and the reference always points at that table's _id column.
                fkDef =  "FOREIGN KEY('"+getColumnName()+"') REFERENCES '"+getForeignTableName()+"'('_id')"+onupdate+ " "+ ondelete;
            }
            // Null when the field has no FK annotation; getForeignKeyClauses skips null and empty
            // results.
            return fkDef;
        }

    }

}
