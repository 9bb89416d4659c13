/*
 * Declares a private, class-local log tag string.
 */
package com.rennero.upgrader.utils;

public class LogTag {

    private static String LOG_TAG = "[WebApp-Upgrader]";

}
