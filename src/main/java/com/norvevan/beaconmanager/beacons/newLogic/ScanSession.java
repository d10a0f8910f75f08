/*
 * Saves a recording session with start and end times, a required recording type and an optional
 * comment. Its events are ScanEvent rows that point back to its id. The event list is loaded by
 * query and cached behind a soft or weak reference, so the collector can drop it and the next
 * getEvents reloads it. Counts and beacon lookups run as SQL over ScanEvent rather than through
 * that cache. Deleting a session first deletes its events, and static helpers remove the oldest
 * session or sessions with no events.
 */
package com.norvevan.beaconmanager.beacons.newLogic;

import com.norvevan.beaconmanager.R;
import com.norvevan.orm.AbsRecord;
import com.norvevan.orm.SQL;
import com.norvevan.orm.annotations.FIELD;
import com.norvevan.orm.annotations.NOT_NULL;
import com.norvevan.orm.annotations.TABLE;
import com.norvevan.universaladapters.annotations.LayoutContainer;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

@TABLE("ScanSession")
@LayoutContainer(R.layout.item_scan_session)
public class ScanSession extends AbsRecord implements Iterable<ScanEvent> {

    @FIELD("startTime")
    public long startTime;

    @FIELD("endTime")
    public long endTime;

    @FIELD("recordingType")
    @NOT_NULL public
    RecordingType recordingType;

    @FIELD("comment")
    public String comment;

    /**
     * This is a soft reference after getEvents and a weak one after onPostLoad. Its list may
     * vanish at any time, so it is read only through getEvents.
     */
    private Reference<List<ScanEvent>> eventCache;

    @Override
    public void onPreSave() {
        super.onPreSave();
        if (this.recordingType == null) {
            throw new RuntimeException("type is not specified");
        }
    }

    /**
     * Its scan events are removed before the session row they reference.
     */
    @Override
    public void onPreDelete() {
        super.onPreDelete();
        List<ScanEvent> events = ScanEvent.findBySession(getId());
        if (events != null) {
            SQL.delete(ScanEvent.class, events);
        }
    }

    /**
     * The first call queries and caches. Later calls return the same list object until the
     * collector clears it, so changes made through the iterator are seen by every holder.
     */
    public List<ScanEvent> getEvents() {
        List<ScanEvent> result;
        if (eventCache == null) {
            result = ScanEvent.findBySession(getId());
            eventCache = new SoftReference<>(result);

        } else {
            result = eventCache.get();
            if (result == null) {
                result = ScanEvent.findBySession(getId());
                eventCache.clear();
                eventCache = new SoftReference<List<ScanEvent>>(result);
            }
        }
        return result;
    }

    /**
     * Counts rows in the database rather than the cached list, so events saved after caching are
     * included. The long count is narrowed to int.
     */
    public int countEvents() {
        return (int) SQL.countWhere(ScanEvent.class, "scanSessionID = " + getId());
    }

    /**
     * Counts distinct beacons that have at least one event in this session.
     */
    public int countBeacons(){
        return (int) SQL.countWhere(Beacon.class, "_id IN ("
                + "SELECT DISTINCT beaconID FROM ScanEvent"
                + " WHERE scanSessionID = " + getId() + ")");
    }

    /**
     * Preloads events right after the row loads, but only weakly held, so the list can be
     * reclaimed once no caller holds it.
     */
    @Override
    public void onPostLoad() {
        super.onPostLoad();
        if (eventCache != null) {
            eventCache.clear();
        }
        List<ScanEvent> result = ScanEvent.findBySession(getId());
        eventCache = new WeakReference<List<ScanEvent>>(result);
    }

    public List<Beacon> getBeacons() {
        return SQL.selectWhere(Beacon.class, "_id IN ("
                + "SELECT DISTINCT beaconID FROM ScanEvent"
                + " WHERE scanSessionID = " + getId() + ")");
    }

    /**
     * Returns a single beacon from the same set getBeacons lists.
     */
    public Beacon getBeacon() {
        return SQL.getOne(Beacon.class, "_id IN ("
                + "SELECT DISTINCT beaconID FROM ScanEvent"
                + " WHERE scanSessionID = " + getId() + ")");
    }

    /**
     * A null comment is returned as "", so callers never get null.
     */
    public String getComment() {
        return this.comment == null ? "" : this.comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public Iterator<ScanEvent> iterator() {
        // Takes the list once when created. next returns null instead of throwing when the list is
        // used up.
        return new Iterator<ScanEvent>() {

            List<ScanEvent> events = ScanSession.this.getEvents();
            int index = 0;

            @Override
            public boolean hasNext() {
                return events != null && index < events.size();
            }

            @Override
            public ScanEvent next() {
                ScanEvent result = null;
                if (hasNext()) {
                    result = events.get(index);
                    index++;
                }
                return result;
            }

            @Override
            public void remove() {
                // Removes the event the last next() returned.
                if (index > 0) {
                    // Stepping index back keeps the following event in place after the list shifts
                    // down. delete also removes the row.
                    events.remove(--index).delete();
                }
            }
        };
    }

    /**
     * Matches events whose hasGeo was stored as 1.
     */
    public boolean hasGeoEvents() {
        return SQL.countWhere(ScanEvent.class, "scanSessionID = " + getId() + " and hasGeo = 1") > 0;
    }

    /**
     * Picks the session with the earliest startTime. If there are no sessions, nothing happens.
     */
    public static void deleteFirst(){
        ScanSession session = SQL.getOne(ScanSession.class, "_id IN (SELECT _id from ScanSession ORDER BY ScanSession.startTime ASC LIMIT 1)");
        if(session != null) {
            session.delete();
        }
    }

    /**
     * Removes sessions that no event references. It is skipped when the ScanEvent table is
     * missing, since the subquery needs it.
     */
    public static void deleteOrphanSessions() {
        if(SQL.isTableExist(ScanEvent.class)) {
            SQL.delete(ScanSession.class, "_id NOT IN (SELECT DISTINCT scanSessionID FROM ScanEvent);");
        }
    }
}
