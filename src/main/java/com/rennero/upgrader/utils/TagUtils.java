/*
 * Defines the shared tag prefixed to log and exception messages across these utility classes.
 */
package com.rennero.upgrader.utils;

public class TagUtils {

    public static final String LOG_TAG = "[Webapp-Upgrader]";

}
