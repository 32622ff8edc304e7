/*
 * Defines log levels ranked from VERBOSE at 1 to ERROR at 5, along with static logging entry
 * points that take a tag and a message. The shared, mutable logLevel starts at the VERBOSE rank.
 * Each entry point has an empty body, so calls such as the scan-decoding error log produce no
 * output.
 */
package com.ixririx.pruksa.doorAccessBt;

public class ZKLog {

    public enum LEVEL {
        VERBOSE(1), DEBUG(2), INFO(3), WARN(4), ERROR(5);
        private int value;
        private LEVEL(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    public static int logLevel = LEVEL.VERBOSE.getValue();

    public static void logVerbose(String tag , String msg) {
    }

    public static void logError(String tag , String msg , Exception e) {
    }

    public static void logDebug(String tag , String msg) {
    }

    public static void logInfo(String tag , String msg) {
    }

    public static void logWarn(String tag , String msg) {
    }
}
