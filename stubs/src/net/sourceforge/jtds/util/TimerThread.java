package net.sourceforge.jtds.util;

/**
 * Stand-in for jTDS's timer thread. The stand-in driver hands connections on to H2 and starts no
 * timer thread, so stopping it has nothing to do.
 */
public class TimerThread {

    public static void stopTimer() {
    }
}
