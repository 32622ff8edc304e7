/*
 * Holds one payment line read from JSON, where all five keys are required. A missing key stops the
 * constructor and leaves that field and the ones after it null. normalizeDate and getReference
 * rewrite their fields in place.
 */
package com.ixririx.pruksa.entity.eBilling;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class PaymentDetails implements Serializable {
    public final String logTag = PaymentDetails.class.getSimpleName();
    private String reference, date, paidType, paymentType, paymentAmount;

    public PaymentDetails(JSONObject jsonObject) {
        try {
            this.reference = jsonObject.getString("reference");
            this.date = jsonObject.getString("date");
            this.paidType = jsonObject.getString("paidType");
            this.paymentType = jsonObject.getString("paymentType");
            this.paymentAmount = jsonObject.getString("paymentAmount");
        } catch (Exception e) {
            Log.e(logTag, "exception: ", e);
        }
    }

    /**
     * Upper-cases the meridiem marker in place, so "05 Mar 2021, 10:15 am" becomes "05 Mar 2021,
     * 10:15 AM". Every "am" occurrence is replaced, and "pm" is checked only when no "am" is
     * present. The changed text is stored back, so repeated calls return the same value.
     */
    public String normalizeDate() {
        if (this.date == null) {
            return null;
        }
        if (this.date.contains("am")) {
            this.date = this.date.replace("am", "AM");
        } else if (this.date.contains("pm")) {
            this.date = this.date.replace("pm", "PM");
        }

        return this.date;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getPaymentAmount() {
        return paymentAmount;
    }

    public String getPaymentType() {
        return paymentType;
    }

    /**
     * On the first call, a missing reference, "null" or "" is replaced by "-" and stored.
     */
    public String getReference() {
        if (reference == null || reference.equalsIgnoreCase("null") || reference.equalsIgnoreCase("")) {
            reference = "-";
        }
        return reference;
    }
}
