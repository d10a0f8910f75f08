/*
 * Stores one static ads uid; setUid rejects null or empty values with a RuntimeException.
 */
package com.norvevan.ads;

public class AdsUid {
    private static String uid;

    public static void setUid(String uid) {
        if (uid != null && uid.length() > 0)
            AdsUid.uid = uid;
        else
            throw new RuntimeException("ads uid is zero or empty");
    }
}
