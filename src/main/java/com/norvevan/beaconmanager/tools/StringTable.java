package com.norvevan.beaconmanager.tools;

/**
 * Stands for the strings the code hides from a reader (the store links). They are not included
 * here: no plain text takes their place and nothing decodes them, so every entry is empty.
 */
public class StringTable {

    public static String get(int index) {
        return "";
    }
}
