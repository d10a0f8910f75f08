/*
 * Stores one Bluetooth LE beacon as a database row and as a Parcelable, with its parsed
 * advertising values kept as BeaconData rows keyed by value type. A scan enters through
 * upsertFromScan or createFromScan. detectType classifies it as Eddystone by service UUID or as
 * iBeacon by a fixed byte prefix. readTxPower and parseScanData then pull out the transmit power
 * and values, and addData files each value into a SparseArray while presentFlags records which
 * types are held. Saving runs onPostSave, which binds each value to the beacon id and writes it;
 * loading, the lazy path in getValue and unparceling all refill the same map through addData, and
 * deleting first removes the beacon's ScanEvent and BeaconData rows.
 */
package com.norvevan.beaconmanager.beacons.newLogic;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.location.Location;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.util.SparseArray;

import com.norvevan.beaconmanager.beacons.BeaconType;
import com.norvevan.beaconmanager.tools.GeoService;
import com.norvevan.orm.AbsRecord;
import com.norvevan.orm.SQL;
import com.norvevan.orm.annotations.FIELD;
import com.norvevan.orm.annotations.TABLE;
import com.norvevan.orm.annotations.UNIQUE;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

@TABLE("Beacon")
public final class Beacon extends AbsRecord implements Parcelable, Cloneable, Iterable<BeaconData> {

    /**
     * Nine bytes an iBeacon scan record must start with; its length sets how many leading bytes
     * detectType copies and that parseScanData's UUID starts at offset 9.
     */
    public static final byte[] IBEACON_PREFIX = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
    /**
     * detectType compares bytes 0–1 of the record with IBEACON_FLAGS and bytes 3–8 with
     * IBEACON_HEADER, leaving byte 2 to be tested on its own.
     */
    private static final byte[] IBEACON_FLAGS = {0x02, 0x01};
    private static final byte[] IBEACON_HEADER = {0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
    /**
     * A scan record listing this service UUID is reported as EDDYSTONE, and the service data under
     * it is the frame that parseEddystoneFrame reads.
     */
    public static final ParcelUuid EDDYSTONE_SERVICE_UUID = ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB");
    public static final Parcelable.Creator<Beacon> CREATOR = new Creator<Beacon>() {
        @Override
        public Beacon createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override
        public Beacon[] newArray(int size) {
            return newBeaconArray(size);
        }

        public Beacon fromParcel(Parcel source) {
            return new Beacon(source);
        }

        public Beacon[] newBeaconArray(int size) {
            return new Beacon[size];
        }
    };

    /**
     * Unique column; upsertFromScan and findByMac find the stored row by this address.
     */
    @FIELD("mac")
    @UNIQUE
    public String mac;

    @FIELD("type")
    public BeaconType type;

    /**
     * Set by buildFromScan from readTxPower, so it is Integer.MIN_VALUE when the scan gave no
     * power.
     */
    @FIELD("tx")
    public int txPower;

    @FIELD("btName")
    public String deviceName;

    /**
     * One BeaconData per value type, keyed by that type's bit; it stays null until the first
     * addData, and the lazy loaders in getValue and getValueByName test for that null.
     */
    private SparseArray<BeaconData> dataByKey;

    // Bit set of the value types held in dataByKey
    private long presentFlags;

    public Beacon() {

    }

    /**
     * Looks the beacon up by MAC. An unknown MAC builds a new beacon from the scan, and a known
     * one is refreshed from it. Both paths end in save(), which also writes the values through
     * onPostSave. An unknown MAC whose scan is neither iBeacon nor Eddystone gives null.
     */
    public static Beacon upsertFromScan(ScanResult scanResult){
        Beacon beacon = SQL.getOne(Beacon.class, "mac = '"+scanResult.getDevice().getAddress()+"'");
        Location loc = GeoService.getLastLocation();
        ScanRecord scanRecord = scanResult.getScanRecord();
        // A known beacon is refreshed even when the scan has no record; updateFromScan then sees
        // type UNKNOWN and adds nothing, but the row is still saved.
        if (beacon == null && scanRecord != null){
            beacon = buildFromScan(scanResult, loc);
        } else if (beacon != null) {
            beacon.updateFromScan(scanResult);
        }

        if (beacon != null) {
            beacon.save();
        }
        return beacon;
    }

    public String getTemperatureCelsius(){
        // The raw value is read in 1/256 degree steps, so raw 6784 gives 26.50 °C; the default -1
        // marks a missing value and shows as "---", and a stored raw -1 shows the same way.
        short temp = getValue(BeaconData.TYPE_TEMP, (short) -1);
        float tempD = temp/256f;
        return temp != -1 ? String.format("%.2f °C", tempD) : "---";
    }

    public String getTemperatureFahrenheit(){
        short temp = getValue(BeaconData.TYPE_TEMP, (short) -1);
        // Same raw value converted: 6784 / 256 = 26.5, times 1.8 plus 32 gives 79.70 °F.
        float tempD = (float) (temp / 256.0 * 1.8 + 32.0);
        return temp != -1 ? String.format("%.2f °F", tempD) : "---";
    }

    public Beacon(String mac, String deviceName, BeaconType type) {
        this.mac = mac;
        this.type = type;
        this.deviceName = deviceName;
    }

    /**
     * Reads fields in the same order writeToParcel writes them, turning the type ordinal back
     * through fromOrdinal.
     */
    protected Beacon(Parcel in) {
        this._id = in.readLong();
        this.mac = in.readString();
        this.type = BeaconType.fromOrdinal(in.readInt());
        this.txPower = in.readInt();
        this.deviceName = in.readString();

        List<BeaconData> data = new ArrayList<>();
        in.readList(data, BeaconData.class.getClassLoader());

        // Values go through addData so that presentFlags, which is not written to the parcel, is
        // rebuilt from them.
        for (BeaconData beaconData : data) {
            addData(beaconData);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor; changing one means changing the
        // other.
        dest.writeLong(_id);
        dest.writeString(mac);
        dest.writeInt(type.ordinal());
        dest.writeInt(txPower);
        dest.writeString(deviceName);
        ArrayList<Parcelable> beaconDataList = new ArrayList<>(dataByKey == null ? 1 : dataByKey.size());
        // Values are written as a plain list in the iterator's ascending value-type order; a
        // beacon with no map writes an empty list.
        if (dataByKey != null){
            for (BeaconData beaconData : this) {
                beaconDataList.add(beaconData);
            }    
        }

        dest.writeList(beaconDataList);
    }

    /**
     * Returns the value stored under a value-type bit, parsed by its saved type name, or def when
     * none is held. A saved beacon whose map is still null first loads its BeaconData rows; while
     * none exist the count query runs again on each call.
     */
    public <T> T getValue(int key, T def){
        if (dataByKey == null && _id > 0 && SQL.countWhere(BeaconData.class, "beaconID = " + getId()) > 0){
            List<BeaconData> beaconDatas = SQL.selectWhere(BeaconData.class, "beaconID = "+getId());
            if (beaconDatas != null){
                for (BeaconData beaconData : beaconDatas) {
                    addData(beaconData);
                }
            }
        }
        if (dataByKey != null) {
            BeaconData data = dataByKey.get(key);
            if (data != null) {
                try {
                    return (T) data.parseValue();
                } catch (ClassCastException ignore) {
                }
            }
        }
        return def;
    }

    @Deprecated()
    public <T> T getValueByName(String key, T def){
        if (dataByKey == null && _id > 0 && SQL.countWhere(BeaconData.class, "beaconID = " + getId()) > 0){
            List<BeaconData> beaconDatas = SQL.selectWhere(BeaconData.class, "beaconID = "+getId());
            if (beaconDatas != null){
                for (BeaconData beaconData : beaconDatas) {
                    addData(beaconData);
                }
            }
        }
        if (dataByKey != null) {
            BeaconData data = dataByKey.get(BeaconData.valueTypeOf(key));
            if (data != null) {
                Object value = data.parseValue();
                // When the default is a String, a non-string value is turned into text: major 258
                // with def "" returns "258".
                if (def instanceof String && !(value instanceof String)){
                    return (T) String.valueOf(value);
                } else {
                    return (T) value;
                }
            }
        }
        return def;
    }

    @Override
    public void onPostSave() {
        super.onPostSave();
        if (dataByKey != null) {
            for (BeaconData beaconData : this) {
                // beaconId must be set before any save, since BeaconData.onPreSave refuses a value
                // with no beacon id.
                beaconData.beaconId = getId();
                // Looks for a stored row of the same type for this beacon so the value takes that
                // row's _id instead of becoming a second row.
                BeaconData storedData = SQL.getOne(BeaconData.class, "valueType = "+beaconData.getValueType()+" AND beaconID ="+getId());
                if (storedData != null){
                    beaconData._id = storedData._id;
                    // Replaceable types (telemetry, name, comment) are written again; a stored
                    // UUID, major, minor, URL, namespace or instance row is left as it is.
                    if ((storedData.getValueType() & (BeaconData.TYPE_TEMP | BeaconData.TYPE_VBATT | BeaconData.TYPE_ADV_CNT | BeaconData.TYPE_SEC_CNT | BeaconData.TYPE_NAME | BeaconData.TYPE_COMMENT)) != 0){
                        beaconData.save();
                    }
                } else {
                    // A type not yet stored for this beacon is written as a new row.
                    beaconData.save();
                }
            }
        }
    }

    @Override
    public void onPreDelete() {
        super.onPreDelete();
        // Removes the scan events and values tied to this beacon's id so none are left pointing at
        // the deleted beacon.
        SQL.delete(ScanEvent.class, "beaconID = "+getId());
        SQL.delete(BeaconData.class, "beaconID = "+getId());
    }

    @Override
    public void onPostLoad() {
        super.onPostLoad();
        // Fills the value map from the BeaconData table each time a beacon row is loaded; addData
        // keeps a stable type that is already present.
        List<BeaconData> beaconDatas = SQL.selectWhere(BeaconData.class, "beaconID = "+getId());
        if (beaconDatas != null){
            for (BeaconData beaconData : beaconDatas) {
                addData(beaconData);
            }
        }
    }



    /**
     * Builds an unsaved beacon without looking the MAC up; returns null for a scan that is neither
     * iBeacon nor Eddystone.
     */
    public static Beacon createFromScan(ScanResult scanResult, Location location) {
        return buildFromScan(scanResult, location);
    }

    /**
     * The Eddystone service UUID is checked first, then the record's leading bytes are tested for
     * the iBeacon layout; anything else, a null scan or a null record is UNKNOWN.
     */
    public static BeaconType detectType(ScanResult scanResult) {
        if (scanResult == null) {
            return BeaconType.UNKNOWN;
        }


        ScanRecord scanRecord = scanResult.getScanRecord();
        if (scanRecord == null) {
            return BeaconType.UNKNOWN;
        }

        List<ParcelUuid> uuids = scanRecord.getServiceUuids();
        if (uuids != null && uuids.contains(EDDYSTONE_SERVICE_UUID)) {
            return BeaconType.EDDYSTONE;
        }
        byte[] scanBytes = scanRecord.getBytes();
        byte[] prefix = new byte[IBEACON_PREFIX.length];
        // A record shorter than the nine-byte prefix cannot match the iBeacon layout.
        if (scanBytes == null || scanBytes.length < prefix.length) {
            return BeaconType.UNKNOWN;
        }

        System.arraycopy(scanBytes, 0, prefix, 0, prefix.length);

        // Byte 2 may be 0x04, 0x05 or 0x06, so it is left out of both comparison arrays and tested
        // here instead.
        byte type = prefix[2];
        if (type == 0x05 || type == 0x06 || type == 0x04) {
            byte[] flags = new byte[IBEACON_FLAGS.length];
            flags[0] = prefix[0];
            flags[1] = prefix[1];
            byte[] header = new byte[IBEACON_HEADER.length];
            System.arraycopy(prefix, 3, header, 0, header.length);

            // The length of at least 30 makes sure bytes 25–29, read later for major, minor and tx
            // power, exist.
            return Arrays.equals(flags, IBEACON_FLAGS) && Arrays.equals(header, IBEACON_HEADER) && scanBytes.length >= 30 ? BeaconType.IBEACON : BeaconType.UNKNOWN;
        }
        return BeaconType.UNKNOWN;
    }

    /**
     * Returns Integer.MIN_VALUE whenever no power can be read.
     */
    private static int readTxPower(ScanResult scanResult) {
        switch (detectType(scanResult)) {
            case EDDYSTONE:
                byte[] serviceData = scanResult.getScanRecord().getServiceData(EDDYSTONE_SERVICE_UUID);
                // A frame needs at least 2 bytes, and when byte 1 is zero the power comes from
                // byte 3, so 4 bytes are needed.
                if (serviceData == null || serviceData.length < 2 || (serviceData[1] == 0 && serviceData.length < 4)) {
                    return Integer.MIN_VALUE;
                }
                // With byte 1 non-zero, 41 is subtracted from it as a signed byte: 0xEC reads as
                // -20 and gives -61.
                return serviceData[1] == 0 ? serviceData[3] : serviceData[1] - 41;
            case IBEACON:
                byte[] bytes = scanResult.getScanRecord().getBytes();
                // Byte 29 is read signed, so 0xC5 gives -59; detectType already ensured the record
                // has at least 30 bytes.
                return bytes[29];
            case UNKNOWN:
            default:
                return Integer.MIN_VALUE;
        }
    }

    private static Beacon buildFromScan(ScanResult scanResult, Location location) {
        BeaconType beaconType = detectType(scanResult);
        if (beaconType == BeaconType.UNKNOWN) {
            return null;
        }

        ScanRecord scanRecord = scanResult.getScanRecord();
        // deviceName is the name carried in the scan record and can be null.
        Beacon beacon = new Beacon(scanResult.getDevice().getAddress(), scanRecord.getDeviceName(), beaconType);
        beacon.txPower = readTxPower(scanResult);
        List<BeaconData> data = parseScanData(scanResult);
        for (BeaconData beaconData : data) {
            beacon.addData(beaconData);
        }
        return beacon;
    }

    /**
     * Returns the Eddystone frame's fields or the iBeacon UUID, major and minor; for UNKNOWN it
     * returns null, which updateFromScan checks for.
     */
    private static List<BeaconData> parseScanData(ScanResult scanResult){
        switch (detectType(scanResult)){
            case EDDYSTONE:
                return parseEddystoneFrame(scanResult.getScanRecord().getServiceData(EDDYSTONE_SERVICE_UUID));
            case IBEACON:
                byte[] bytes = scanResult.getScanRecord().getBytes();
                byte[] uuidBytes = new byte[16];
                byte[] majorBytes = new byte[2];
                byte[] minorBytes = new byte[2];
                // The UUID is bytes 9–24, right after the prefix; major is bytes 25–26 and minor
                // 27–28, both high byte first.
                System.arraycopy(bytes, IBEACON_PREFIX.length, uuidBytes, 0, uuidBytes.length);
                System.arraycopy(bytes, 25, majorBytes, 0, majorBytes.length);
                // Masking with 0xff reads each byte unsigned: 0x01, 0x02 gives 258, and 0xFF, 0xFF
                // gives 65535 rather than a negative number.
                final int major = (majorBytes[0] & 0xff) * 0x100 + (majorBytes[1] & 0xff);
                System.arraycopy(bytes, 27, minorBytes, 0, minorBytes.length);
                final int minor = (minorBytes[0] & 0xff) * 0x100 + (minorBytes[1] & 0xff);
                List<BeaconData> beaconDatas = new ArrayList<>(3);
                beaconDatas.add(new BeaconData(BeaconData.KEY_UUID, bytesToHex(uuidBytes)));
                beaconDatas.add(new BeaconData(BeaconData.KEY_MAJOR, major));
                beaconDatas.add(new BeaconData(BeaconData.KEY_MINOR, minor));
                return beaconDatas;
        }
        return null;
    }

    /**
     * Two lowercase hex digits per byte, negative bytes included: {0x0A, (byte) 0xFF} gives
     * "0aff".
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : bytes) {
            stringBuilder.append(String.format("%02x", b));
        }
        return stringBuilder.toString();
    }

    /**
     * Always returns a list, empty for a null, empty or unlisted frame or one of the wrong size;
     * byte 0 selects the layout.
     */
    private static List<BeaconData> parseEddystoneFrame(byte[] frame) {
        List<BeaconData> beaconDatas = new ArrayList<>();
        if (frame == null || frame.length == 0) {
            return beaconDatas;
        }
        byte frameType = frame[0];
        switch (frameType) {
            case 0x10: // URL frame
                if (frame.length < 3) {
                    break;
                }
                byte urlScheme = frame[2];
                byte[] urlBytes = new byte[frame.length - 3];
                System.arraycopy(frame, 3, urlBytes, 0, urlBytes.length);
                String scheme = "";
                switch (urlScheme) {
                    case 0:
                        scheme = "http://www.";
                        break;
                    case 1:
                        scheme = "https://www.";
                        break;
                    case 2:
                        scheme = "http://";
                        break;
                    case 3:
                        scheme = "https://";
                        break;
                }
                String urlStr = scheme + new String(urlBytes);
                beaconDatas.add(new BeaconData(BeaconData.KEY_URL, urlStr));
                break;
            case 0x20: // TLM frame
                // Only a frame of exactly 14 bytes is read; ByteBuffer is big-endian by default,
                // so battery is bytes 2–3, temperature 4–5 and the two counters 6–9 and 10–13.
                if (frame.length == 14) {
                    ByteBuffer tlmBuffer = ByteBuffer.wrap(frame);
                    short temp = tlmBuffer.getShort(4);
                    short vBatt = tlmBuffer.getShort(2);
                    int advCnt = tlmBuffer.getInt(6);
                    int secCnt = tlmBuffer.getInt(10);

                    beaconDatas.add(new BeaconData(BeaconData.KEY_TEMP, temp));
                    beaconDatas.add(new BeaconData(BeaconData.KEY_VBATT, vBatt));
                    beaconDatas.add(new BeaconData(BeaconData.KEY_ADV_CNT, advCnt));
                    beaconDatas.add(new BeaconData(BeaconData.KEY_SEC_CNT, secCnt));
                }
                break;
            case 0x00: // UID frame
                // Namespace is bytes 2–11 and instance 12–17, so 18 bytes are needed; both are
                // stored as hex strings.
                if (frame.length >= 18) {
                    byte[] namespaceBytes = new byte[10];
                    System.arraycopy(frame, 2, namespaceBytes, 0, namespaceBytes.length);
                    String namespace = bytesToHex(namespaceBytes);
                    byte[] instanceBytes = new byte[6];
                    System.arraycopy(frame, 2+namespaceBytes.length, instanceBytes, 0, instanceBytes.length);
                    String instance = bytesToHex(instanceBytes);
                    beaconDatas.add(new BeaconData(BeaconData.KEY_NAMESPACE, namespace));
                    beaconDatas.add(new BeaconData(BeaconData.KEY_INSTANCE, instance));
                }
                break;
        }
        return beaconDatas;
    }

    public BeaconType getType() {
        return type;
    }

    /**
     *  Get human readable string describing beacon.
     * @return user defined name of beacon or empty string
     */
    public String getName(){
        // The flag test guards the map lookup, since a set bit means addData stored that type and
        // the map exists.
        if ((presentFlags & BeaconData.TYPE_NAME) > 0){
            return dataByKey.get(BeaconData.TYPE_NAME).parseValue(String.class);
        } else {
            return "";
        }
    }

    public String getComment(){
        if ((presentFlags & BeaconData.TYPE_COMMENT) > 0){
            return dataByKey.get(BeaconData.TYPE_COMMENT).parseValue(String.class);
        } else {
            return "";
        }
    }

    public static Beacon findByName(String name){
        // Single quotes in the name are doubled to fit inside the SQL literal, and the beacon is
        // then loaded by the value row's beaconId.
        BeaconData beaconData = SQL.getOne(BeaconData.class, "valueType = "+BeaconData.TYPE_NAME+" AND value = '"+String.valueOf(name).replace("'", "''")+"'");
        if (beaconData != null){
            return SQL.getByID(Beacon.class, beaconData.beaconId);
        }
        return null;
    }

    /**
     * Name is a replaceable type, so this overwrites any earlier name in memory; it reaches the
     * database on the next save.
     */
    public void setName(String name){
        addData(new BeaconData(BeaconData.KEY_NAME, name));
    }

    public void setComment(String comment){
        addData(new BeaconData(BeaconData.KEY_COMMENT, comment));
    }

    public int getTxPower(){
        return txPower;
    }

    public void setTxPower(int txPower){
        this.txPower = txPower;
    }



    public static Beacon findByMac(String mac) {
        // Single quotes are doubled to fit inside the quoted SQL literal; a null MAC becomes the
        // text "null".
        return SQL.getOne(Beacon.class, "mac = '"+String.valueOf(mac).replace("'", "''")+"'");
    }

    public List<ScanEvent> getEventsForSession(ScanSession session) {
        // Events for this beacon within the given session, oldest scan first.
        return SQL.selectWhereOrder(ScanEvent.class, "beaconID = "+getId()+" AND scanSessionID = "+session.getId(), " scanTime ASC");
    }

    /**
     * Returns 0 when rssi is at least txPower + 41, otherwise rssi / txPower: with txPower -59,
     * rssi -70 gives about 1.19 and rssi -10 gives 0. A txPower of Integer.MIN_VALUE makes every
     * rssi return 0.
     */
    public double computeDistance(int rssi) {
        int txPower = getTxPower();
        if (rssi >= txPower + 41){
            return 0;
        } else {
            return rssi * 1d / txPower;
        }
    }


    public void updateFromScan(ScanResult scanResult) {
        // Only Eddystone beacons take new values from a scan; telemetry replaces earlier readings,
        // while URL or UID values already held stay as addData decides.
        if (scanResult != null && getType() == BeaconType.EDDYSTONE) {
            List<BeaconData> beaconDatas = parseScanData(scanResult);
            if (beaconDatas != null){
                for (BeaconData beaconData : beaconDatas) {
                    addData(beaconData);
                }
            }
        }
    }


    /**
     * With no values of its own, this beacon takes a copy of the other beacon's values and their
     * flags. Otherwise each value goes through addData.
     */
    public void merge(Beacon beacon) {
        if (beacon != null) {
            if (dataByKey == null && beacon.dataByKey != null) {
                dataByKey = beacon.dataByKey.clone();
                presentFlags = beacon.presentFlags;
            } else {
                for (BeaconData beaconData : beacon) {
                    addData(beaconData);
                }
            }
        }
    }

    private void addData(BeaconData beaconData) {
        if (beaconData != null){
            // The map is created on first use, so a null dataByKey means the beacon holds no
            // values yet.
            if (dataByKey == null){
                dataByKey = new SparseArray<>();
            }
            // New value types are always added; telemetry, name and comment get replaced
            if ((presentFlags & beaconData.getValueType()) == 0 || (beaconData.getValueType() & (BeaconData.TYPE_TEMP | BeaconData.TYPE_VBATT | BeaconData.TYPE_ADV_CNT | BeaconData.TYPE_SEC_CNT | BeaconData.TYPE_NAME | BeaconData.TYPE_COMMENT)) != 0){
                dataByKey.put(beaconData.getValueType(), beaconData);
                presentFlags |= beaconData.getValueType();
            }
        }

    }

    @Override
    public Iterator<BeaconData> iterator() {
        // Each call gets a new cursor starting at position 0.
        return new BeaconDataIterator(this);
    }

    /**
     * Walks dataByKey by index, so values come out in ascending value-type order; it reads the
     * live map on each call rather than a snapshot.
     */
    private static class BeaconDataIterator implements Iterator<BeaconData>{
        private Beacon beacon;
        private int position;

        public BeaconDataIterator(Beacon beacon) {
            this.beacon = beacon;
            position = 0;
        }

        @Override
        public boolean hasNext() {
            return beacon.dataByKey != null && position < beacon.dataByKey.size();
        }

        public BeaconData nextData(){
            BeaconData beaconData = null;
            // Past the end it returns null rather than throwing NoSuchElementException.
            if (hasNext()){
                int key = beacon.dataByKey.keyAt(position);
                beaconData = beacon.dataByKey.get(key);
                position++;
            }
            return beaconData;
        }

        @Override
        public BeaconData next() {
            return nextData();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("removing not supported");
        }
    }

}
