/*
 * Orders File objects with directories before other files and, within each group, by name using
 * the default locale's Collator.
 */
package com.norvevan.fileselector;

import java.io.File;
import java.text.Collator;
import java.util.Comparator;

public class FileComparator implements Comparator {
    private Collator collator = Collator.getInstance();

    @Override
    public int compare(Object o1, Object o2) {
        // As a raw Comparator, the casts throw ClassCastException for anything but File.
        return compareFiles((File) o1, (File) o2);
    }

    // directories first, then by name
    public int compareFiles(File lhs, File rhs) {
        return (lhs.isDirectory() == rhs.isDirectory())
                ? collator.compare(lhs.getName(), rhs.getName())
                : lhs.isDirectory() ? -1 : 1;
    }
}
