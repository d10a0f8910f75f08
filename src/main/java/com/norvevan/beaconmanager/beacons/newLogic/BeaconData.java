/*
 * Holds one parsed beacon value as its own row: a value-type bit, the lowercased simple class name
 * of the original value, and the value as text, tied to a beacon by beaconId. The name constructor
 * maps a key such as "major" to its bit with valueTypeOf and records the type name. parseValue
 * later uses that name to rebuild a Byte, Short, Integer, Long, Float, Double, Boolean, String or
 * byte array. Beacon fills beaconId before saving, since onPreSave rejects unbound values, and
 * deleteOrphans clears rows whose beacon no longer exists.
 */
package com.norvevan.beaconmanager.beacons.newLogic;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvevan.orm.AbsRecord;
import com.norvevan.orm.SQL;
import com.norvevan.orm.annotations.FIELD;
import com.norvevan.orm.annotations.NOT_NULL;
import com.norvevan.orm.annotations.TABLE;

@TABLE("BeaconData")
public class BeaconData extends AbsRecord implements Parcelable {
    /**
     * Each type constant is a distinct single bit, so Beacon can OR them into presentFlags and
     * test groups of them with one mask.
     */
    public static final int TYPE_TEMP = 0x200;
    public static final int TYPE_VBATT = 0x400;
    public static final int TYPE_ADV_CNT = 0x80;
    public static final int TYPE_SEC_CNT = 0x100;
    public static final int TYPE_NAME = 0x1000;
    public static final int TYPE_COMMENT = 0x2000;
    /**
     * Key names accepted by valueTypeOf and returned by getValueTypeName.
     */
    public static final String KEY_UUID = "uuid";
    public static final String KEY_MAJOR = "major";
    public static final String KEY_MINOR = "minor";
    public static final String KEY_URL = "url";
    public static final String KEY_TEMP = "temp";
    public static final String KEY_VBATT = "vbatt";
    public static final String KEY_ADV_CNT = "advCnt";
    public static final String KEY_SEC_CNT = "secCnt";
    public static final String KEY_NAMESPACE = "namespace";
    public static final String KEY_INSTANCE = "instance";
    public static final String KEY_NAME = "name";
    public static final String KEY_COMMENT = "comment";
    /**
     * Returned by valueTypeOf for an unrecognised key; the name constructor throws on it, so no
     * constructed value carries this type.
     */
    public static final int TYPE_UNKNOWN = 0x800;
    public static final int TYPE_UUID = 0x2;
    public static final int TYPE_MAJOR = 0x4;
    public static final int TYPE_MINOR = 0x8;
    public static final int TYPE_URL = 0x40;
    public static final int TYPE_NAMESPACE = 0x10;
    public static final int TYPE_INSTANCE = 0x20;
    public static final Parcelable.Creator<BeaconData> CREATOR = new Creator<BeaconData>() {
        @Override
        public BeaconData createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override
        public BeaconData[] newArray(int size) {
            return createArray(size);
        }

        public BeaconData fromParcel(Parcel source) {
            return new BeaconData(source);
        }


        public BeaconData[] createArray(int size) {
            return new BeaconData[size];
        }
    };
    /**
     * One of the TYPE_ bits; Beacon uses it as the map key and in its queries by beacon and type.
     */
    @FIELD("valueType")
    public int valueType;

    @FIELD("typeName")
    @NOT_NULL
    public String typeName;

    @FIELD("value")
    public String value;

    @FIELD("beaconID")
    @NOT_NULL
    public long beaconId;

    public BeaconData() {

    }

    /**
     * Example: new BeaconData("major", 258) gives valueType 0x4, typeName "integer" and value
     * "258"; an unknown key throws before the value is read.
     */
    public <T> BeaconData(String name, T value){
        this.valueType = valueTypeOf(name);
        if (valueType == TYPE_UNKNOWN){
            throw new RuntimeException("unknown type");
        }
        this.typeName = value.getClass().getSimpleName().toLowerCase();
        // A byte array is kept as its text, which parseValue turns back into the same bytes.
        this.value = value instanceof byte[] ? new String((byte[]) value) : value.toString();
    }

    /**
     * Reads in the order writeToParcel writes: id, beacon id, value type, type name, value.
     */
    protected BeaconData(Parcel in) {
        this._id = in.readLong();
        this.beaconId = in.readLong();
        this.valueType = in.readInt();
        this.typeName = in.readString();
        this.value = in.readString();
    }

    @Override
    public void onPreSave() {
        super.onPreSave();
        // Values are bound in Beacon.onPostSave, which sets beaconId before calling save.
        if (beaconId < 1){
            throw new RuntimeException("Attempt to save BeaconData without Beacon bound");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeLong(beaconId);
        dest.writeInt(valueType);
        dest.writeString(typeName);
        dest.writeString(value);
    }

    /**
     * The class argument only fixes T for the caller; parsing still goes by typeName.
     */
    public <T> T parseValue(Class<T> type){
        return parseValue();
    }

    /**
     * "int" and "integer" both give an Integer; a bad number or an unlisted type name ends in a
     * RuntimeException.
     */
    public <T> T parseValue(){
        try{
            switch (typeName){
                case "byte":
                    return (T) (Byte) Byte.parseByte(value);
                case "short":
                    return (T) (Short) Short.parseShort(value);
                case "int":
                case "integer":
                    return (T) (Integer) Integer.parseInt(value);
                case "long":
                    return (T) (Long) Long.parseLong(value);

                case "float":
                    return (T) (Float) Float.parseFloat(value);
                case "double":
                    return (T) (Double) Double.parseDouble(value);
                case "boolean":
                    return (T) (Boolean) Boolean.parseBoolean(value);
                case "string":
                    return (T) value;
                case "byte[]":
                    return (T) value.getBytes();
                case "string[]":
                    throw new RuntimeException("Unsupported format");
                default:
                    throw new RuntimeException("Unsupported action: " + typeName);
            }
        } catch (NumberFormatException e){
            throw new RuntimeException(e);
        }
    }


    public String toString(){
        // Calls parseValue, so it throws for any type name parseValue does not handle.
        return "name: "+getValueTypeName()+" type: "+typeName+" val: "+parseValue().toString();
    }

    /**
     * Inverse of valueTypeOf; any unlisted bit gives "unknown".
     */
    public String getValueTypeName(){
        switch (valueType){
            case TYPE_UUID:
                return KEY_UUID;
            case TYPE_MAJOR:
                return KEY_MAJOR;
            case TYPE_MINOR:
                return KEY_MINOR;
            case TYPE_URL:
                return KEY_URL;
            case TYPE_TEMP:
                return KEY_TEMP;
            case TYPE_VBATT:
                return KEY_VBATT;
            case TYPE_NAMESPACE:
                return KEY_NAMESPACE;
            case TYPE_INSTANCE:
                return KEY_INSTANCE;
            case TYPE_ADV_CNT:
                return KEY_ADV_CNT;
            case TYPE_SEC_CNT:
                return KEY_SEC_CNT;
            case TYPE_NAME:
                return KEY_NAME;
            case TYPE_COMMENT:
                return KEY_COMMENT;
            case TYPE_UNKNOWN:
            default:
                return "unknown";
        }
    }

    public int getValueType() {
        return valueType;
    }

    public static int valueTypeOf(String name) {
        switch (name){
            case KEY_UUID:
                return TYPE_UUID;
            case KEY_MAJOR:
                return TYPE_MAJOR;
            case KEY_MINOR:
                return TYPE_MINOR;
            case KEY_URL:
                return TYPE_URL;
            case KEY_TEMP:
                return TYPE_TEMP;
            case KEY_VBATT:
                return TYPE_VBATT;
            case KEY_NAMESPACE:
                return TYPE_NAMESPACE;
            case KEY_INSTANCE:
                return TYPE_INSTANCE;
            case KEY_ADV_CNT:
                return TYPE_ADV_CNT;
            case KEY_SEC_CNT:
                return TYPE_SEC_CNT;
            case KEY_NAME:
                return TYPE_NAME;
            case KEY_COMMENT:
                return TYPE_COMMENT;
        }
        return TYPE_UNKNOWN;
    }

    public static void deleteOrphans() {
        // Runs only when the Beacon table exists, since the subquery reads Beacon._id; it then
        // deletes every value whose beaconID matches no beacon.
        if (SQL.isTableExist(Beacon.class)){
            SQL.delete(BeaconData.class, "beaconID NOT IN (SELECT DISTINCT Beacon._id FROM Beacon);");
        }
    }
}
