/*
 * Base class for stored records. It holds the _id primary key, offers empty lifecycle hooks that
 * subclasses override, and routes save and delete through SQL, with or without firing those hooks.
 */
package com.norvevan.orm;

import com.norvevan.orm.annotations.FIELD;
import com.norvevan.orm.annotations.PK;

import proguard.annotation.Keep;
import proguard.annotation.KeepImplementations;

@Keep @KeepImplementations
public abstract class AbsRecord
{

    @FIELD("_id")
    @PK
    @Keep
    public long _id = -1L;

    @Keep
    public AbsRecord()
    {
    }

    @Keep
    public AbsRecord(long _id)
    {
        this._id = _id;
    }

    @Keep
    public final long getId()
    {
        return _id;
    }

    /**
     * DBDataSource calls this before mapping cursor columns onto the instance, and calls
     * onPostLoad afterwards.
     */
    @Keep
    public void onPreLoad()
    {

    }

    @Keep
    public void onPostLoad()
    {

    }

    @Keep
    public void onPreSave()
    {

    }

    @Keep
    public void onPostSave()
    {

    }

    @Keep
    public void onPostUpdate()
    {

    }

    @Keep
    public void onPreDelete()
    {

    }

    @Keep
    public void onPostDelete()
    {

    }

    @Keep
    public final void delete()
    {
        delete(true);
    }

    @Keep
    public final void delete(boolean fireEvents)
    {
        SQL.delete(this, fireEvents);
    }

    @Keep
    public final boolean save()
    {
        return save(true);
    }

    @Keep
    public final boolean save(boolean fireEvents)
    {
        return SQL.save(this, fireEvents);
    }
}
