/*
 * Stores one beacon sighting as a database row: signal strength, capture time and an optional
 * position, linked by cascading foreign keys to a beacon row and a scan session row. Events built
 * from live scan data copy both ids and keep the beacon object in memory. Events read back from
 * the database fetch their beacon lazily by beaconID on first use. onPreSave blocks saving until
 * both ids are positive. Events travel between components as Parcelables that carry the beacon but
 * not the session, and formatLine turns one event into a delimited text line whose trailing
 * columns depend on the beacon type.
 */
package com.norvevan.beaconmanager.beacons.newLogic;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvevan.orm.AbsRecord;
import com.norvevan.orm.RecordNotFoundException;
import com.norvevan.orm.SQL;
import com.norvevan.orm.annotations.FIELD;
import com.norvevan.orm.annotations.FK;
import com.norvevan.orm.annotations.ForeignKeyAction;
import com.norvevan.orm.annotations.NOT_NULL;
import com.norvevan.orm.annotations.TABLE;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.List;

@TABLE("ScanEvent")
public class ScanEvent extends AbsRecord implements Parcelable {

    /**
     * Must point at a saved beacon; values below 1 are rejected by onPreSave.
     */
    @FK(FK = Beacon.class, OnDelete = ForeignKeyAction.CASCADE, OnUpdate = ForeignKeyAction.CASCADE)
    @FIELD("beaconID")
    @NOT_NULL public long beaconID;

    @FK(FK = ScanSession.class, OnDelete = ForeignKeyAction.CASCADE, OnUpdate = ForeignKeyAction.CASCADE)
    @FIELD("scanSessionID")
    @NOT_NULL public long scanSessionID;

    @FIELD("rssi")
    public int rssi;

    @FIELD("scanTime")
    public long scanTime;

    /**
     * When false, the four position fields keep their defaults and formatLine writes empty columns
     * in their place.
     */
    @FIELD("hasGeo")
    public boolean hasGeo;
    @FIELD("lat")
    public double latitude;
    @FIELD("lon")
    public double longitude;
    @FIELD("alt")
    public double altitude;
    @FIELD("acc")
    public float accuracy;

    /**
     * In-memory beacon, filled by the live-data constructor, setBeacon, the parcel, or lazily by
     * getBeacon.
     */
    private Beacon beacon;
    /**
     * Held softly so an event does not by itself keep its session object alive.
     */
    private Reference<ScanSession> session;

    /**
     * The -1 markers make onPreSave fail until real ids are assigned.
     */
    public ScanEvent() {
        beaconID = -1;
        scanSessionID = -1;
    }

    /**
     * Can hit the database through getBeacon and throws RecordNotFoundException when the beacon
     * row is gone.
     */
    public double getDistance() {
        return getBeacon().computeDistance(rssi);
    }

    /**
     * Every column, including the last, ends with the delimiter. For an iBeacon with no position
     * and ";" the line is "mac;name;time;;;rssi;tx;IBEACON;;;uuid;major;minor;;;;;" plus a
     * newline.
     */
    public static String formatLine(SimpleDateFormat sdf, ScanEvent event, String delimiter) {

        Beacon b = event.getBeacon();


        StringBuilder builder = new StringBuilder();

        builder.append(b.mac).append(delimiter)
                .append(b.getName()).append(delimiter)
                .append(sdf.format(event.scanTime)).append(delimiter);

        if (event.hasGeo) {
            builder.append(event.latitude).append(delimiter)
                    .append(event.longitude).append(delimiter);
        } else {
            // Two empty columns keep latitude and longitude in place, so later fields stay
            // aligned.
            builder.append(delimiter).append(delimiter);
        }

        builder.append(event.rssi).append(delimiter)
                .append(b.txPower).append(delimiter)
                .append(b.getType().name()).append(delimiter);
        // Both branches fill the same nine columns in the order namespace, instance, uuid, major,
        // minor, url, vbatt, adv count and sec count, leaving the other type's columns empty. Any
        // other type ends the line after the type name.
        switch (b.getType()) {
            case IBEACON:
                builder.append(delimiter).append(delimiter)
                        .append(b.getValueByName(BeaconData.KEY_UUID, "")).append(delimiter)
                        .append(b.getValueByName(BeaconData.KEY_MAJOR, "")).append(delimiter)
                        .append(b.getValueByName(BeaconData.KEY_MINOR, "")).append(delimiter)
                        .append(delimiter).append(delimiter).append(delimiter)
                        .append(delimiter)
                ;
                break;
            case EDDYSTONE:
                builder.append(b.getValueByName(BeaconData.KEY_NAMESPACE, "")).append(delimiter)
                        .append(b.getValueByName(BeaconData.KEY_INSTANCE, "")).append(delimiter)
                        .append(delimiter).append(delimiter).append(delimiter)
                        .append(b.getValueByName(BeaconData.KEY_URL, "")).append(delimiter)
                        .append(b.getValueByName(BeaconData.KEY_VBATT, "")).append(delimiter)
                        .append(b.getValueByName(BeaconData.KEY_ADV_CNT, "")).append(delimiter)
                        .append(b.getValueByName(BeaconData.KEY_SEC_CNT, "")).append(delimiter)
                ;
                break;
        }
        builder.append("\n");
        return builder.toString();
    }

    /**
     * This constructor does not set the -1 markers, so a null beacon or session leaves that id at
     * 0, which onPreSave still rejects. scanTime is taken from the wall clock when the object is
     * built.
     */
    public ScanEvent(ScanSession scanSession, Beacon beacon, int rssi, Location location) {
        if (beacon != null) {
            this.beaconID = beacon.getId();
            this.beacon = beacon;
        }
        if (scanSession != null) {
            setSession(scanSession);
            this.scanSessionID = scanSession.getId();
        }
        this.rssi = rssi;
        this.scanTime = System.currentTimeMillis();
        if (location != null) {
            setLocation(location);
        } else {
            this.hasGeo = false;
        }
    }

    /**
     * The location must be non-null. hasGeo is set here, so any caller gets the position written
     * out.
     */
    public void setLocation(Location location) {
        hasGeo = true;
        this.accuracy = location.getAccuracy();
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.altitude = location.getAltitude();
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them. The session reference is
     * not restored, and a null beacon is loaded again later by getBeacon.
     */
    protected ScanEvent(Parcel in) {
        this._id = in.readLong();
        this.scanSessionID = in.readLong();
        this.beaconID = in.readLong();
        this.rssi = in.readInt();
        this.scanTime = in.readLong();
        this.hasGeo = in.readByte() > 0;
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.altitude = in.readDouble();
        this.accuracy = in.readFloat();
        this.beacon = in.readParcelable(Beacon.class.getClassLoader());
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this._id);
        dest.writeLong(this.scanSessionID);
        dest.writeLong(this.beaconID);
        dest.writeInt(this.rssi);
        dest.writeLong(this.scanTime);
        dest.writeByte((byte) (this.hasGeo ? 1 : 0));
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.altitude);
        dest.writeFloat(this.accuracy);
        dest.writeParcelable(this.beacon, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ScanEvent> CREATOR = new Parcelable.Creator<ScanEvent>() {
        @Override
        public ScanEvent createFromParcel(Parcel source) {
            return new ScanEvent(source);
        }

        @Override
        public ScanEvent[] newArray(int size) {
            return new ScanEvent[size];
        }
    };

    /**
     * The id is put into the where clause as a number, with no quoting.
     */
    public static List<ScanEvent> findBySession(long sessionID) {
        return SQL.selectWhere(ScanEvent.class, "scanSessionID = " + sessionID);
    }

    /**
     * Loads the beacon only once. After that the cached object is returned even if the row
     * changes.
     */
    public Beacon getBeacon() {
        if (beacon == null) {
            beacon = loadBeacon();
        }
        return beacon;
    }

    /**
     * The beacon must be non-null. Its id is copied at call time, so it should already be saved.
     */
    public void setBeacon(Beacon beacon) {
        this.beaconID = beacon.getId();
        this.beacon = beacon;
    }

    public void setSession(ScanSession scanSession) {
        this.scanSessionID = scanSession.getId();
        this.session = new SoftReference<>(scanSession);
    }

    /**
     * "Below 1" covers both the -1 marker and the default 0 left by the live-data constructor.
     */
    @Override
    public void onPreSave() {
        super.onPreSave();
        if (scanSessionID < 1 || beaconID < 1) {
            throw new RuntimeException("beaconID or scanSessionID was not initialized");
        }
    }

    private Beacon loadBeacon() {
        Beacon beacon = SQL.getByID(Beacon.class, beaconID);
        if (beacon == null) {
            throw new RecordNotFoundException("beacon marked as required object, but it not found in database");
        }
        return beacon;
    }

    /**
     * Deletes events whose beaconID matches no Beacon row. It is skipped when the Beacon table is
     * missing, because the subquery would fail.
     */
    public static void  deleteOrphans(){
        if(SQL.isTableExist(Beacon.class)) {
            SQL.delete(ScanEvent.class, "beaconID NOT IN (SELECT DISTINCT _id FROM Beacon);");
        }
    }
}
