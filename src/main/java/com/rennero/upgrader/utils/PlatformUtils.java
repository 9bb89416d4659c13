/*
 * Tells Linux from Windows by the lower-cased os.name property; a missing property matches
 * neither.
 */
package com.rennero.upgrader.utils;

public class PlatformUtils {

    public static boolean linuxPlatform() {
        return osName().contains("linux");
    }

    public static boolean windowsPlatform() {
        return osName().startsWith("windows");
    }

    private static String osName() {
        return System.getProperty("os.name", "").toLowerCase();
    }

}
