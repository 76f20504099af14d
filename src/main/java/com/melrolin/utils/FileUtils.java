/*
 * Formats byte counts by dividing by 1024 over and over, stopping at TB.
 */
package com.melrolin.utils;

/**
 * File size texts for the downloads list and the episode details.
 */
public class FileUtils {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * Size in 1024-based units without decimals, e.g. 1536000 bytes gives "1 MB".
     */
    public static String humanReadableByteCountNoDecimalPoint(long bytes) {
        int unit = 0;
        long value = bytes;
        // Division truncates: 1536000 becomes 1500 KB, then 1 MB. Values under 1024, negative ones
        // included, stay in B.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return value + " " + UNITS[unit];
    }
}
