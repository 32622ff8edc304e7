/*
 * Offers a sleep helper that pauses the calling thread and prints, rather than rethrows, any
 * exception it raises, such as an interruption.
 */
package com.ixririx.pruksa.doorAccessBt;

import android.util.DisplayMetrics;

public class ZKTool {

    private static DisplayMetrics dm = new DisplayMetrics();
    public static void sleep(int millis){
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
