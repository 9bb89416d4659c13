package com.rennero.upgrader.utils;

public class CommonUtils {

    private static final int VERSION_PARTS = 4;
    private static final long PART_BASE = 1000;

    /**
     * Turns a version such as "1.2.3" into a number that grows with the version: the first four
     * numeric parts, missing ones counted as 0, each taking three digits (1.2.3 gives 1002003000).
     * Anything that is not a digit separates parts.
     */
    public static long parseVersion(String version) {
        String[] parts = version.trim().replaceFirst("^\\D+", "").split("\\D+");
        long value = 0;
        for (int i = 0; i < VERSION_PARTS; i++) {
            value = value * PART_BASE + (i < parts.length && !parts[i].isEmpty() ? Long.parseLong(parts[i]) : 0);
        }
        return value;
    }

}
