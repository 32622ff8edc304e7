/*
 * Builds the IntentFilter that matches the four defect report broadcast actions, so one receiver
 * registered with it gets the defect details action and the refresh actions for inquiry progress,
 * report listing and defect item listing.
 */
package com.ixririx.pruksa.entity.DefectReport;

import android.content.IntentFilter;

public class DefectBroadcast {
    public static IntentFilter createIntentFilter(){
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.ixririx.pruksa.defect_report.get_defect_details");
        intentFilter.addAction("com.ixririx.pruksa.defect_report.refresh_inquiry_progress");
        intentFilter.addAction("com.ixririx.pruksa.defect_report.refresh_report_listing");
        intentFilter.addAction("com.ixririx.pruksa.defect_report.refresh_defect_item_listing");

        return intentFilter;
    }
}
