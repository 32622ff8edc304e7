package com.ixririx.pruksa.helper;

/**
 * One emergency history row; the server sends it in the same layout as a notification.
 */
public class Histories extends Notifications {

    public Histories(String[] data, boolean selected, boolean swipeOpen, boolean pullOut) {
        super(data, selected, swipeOpen, pullOut);
    }
}
