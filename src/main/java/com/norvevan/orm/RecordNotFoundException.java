/*
 * Unchecked exception for a lookup that found no record; the id, string and no-argument
 * constructors build a readable message, and a null or empty string falls back to the default
 * text.
 */
package com.norvevan.orm;

import proguard.annotation.Keep;

@Keep
public class RecordNotFoundException extends RuntimeException {

    @Keep
    public RecordNotFoundException(long id) {
        super("Record with current id not found id: " + id);
    }

    @Keep
    public RecordNotFoundException() {
        super("Record with current id not found");
    }

    @Keep
    public RecordNotFoundException(String s) {
        super(s == null || s.isEmpty() ? "Record with current id not found":s);
    }

    @Keep
    public RecordNotFoundException(String s, Throwable throwable) {
        super(s, throwable);
    }

    @Keep
    public RecordNotFoundException(Throwable throwable) {
        super(throwable);
    }
}
