/*
 * Builds a payment record from a JSON object, copying each expected key into a string field and
 * putting "-" where a key is absent. Most getters then turn a stored "null" or empty string into
 * "-" the first time they are called and keep that value, so later calls return it directly.
 * Nested "invoices" are read as a JSON array, and each element becomes an Invoice in a list.
 * getPaymentMonth derives a three-letter upper-case month from the raw payment date, trying two
 * date layouts in turn.
 */
package com.ixririx.pruksa.entity.eBilling;

import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Payment implements Serializable {
    public final String logTag = Payment.class.getSimpleName();
    /**
     * Every value is kept as a string, including the amount and the date. month is not set by the
     * constructor and stays null until getPaymentMonth parses a date successfully.
     */
    private String paymentDate, paidType, paymentType, referenceNo, totalAmount, description, setupOthPayment, subscribed, email, accountName, bankName, accountNo, payerName, payerEmail, month;

    /**
     * Initialised here, so getInvoices returns an empty list rather than null when the JSON has no
     * usable invoices.
     */
    private ArrayList<Invoice> invoices = new ArrayList<>();

    public Payment(JSONObject jsonObject) {

        try {
            // For a key holding JSON null, getString gives the text "null", so it is compared as a
            // string. subscribed and setupOthPayment are the only fields normalised to "-" here;
            // the rest are normalised by their getters.
            if (jsonObject.has("subscribed")) {
                this.subscribed = jsonObject.getString("subscribed");
                if (subscribed.equalsIgnoreCase("null") || subscribed.equalsIgnoreCase("")) {
                    this.subscribed = "-";
                }
            } else {
                this.subscribed = "-";
            }

            if (jsonObject.has("setupOthPayment")) {
                this.setupOthPayment = jsonObject.getString("setupOthPayment");
                if (setupOthPayment.equalsIgnoreCase("null") || setupOthPayment.equalsIgnoreCase("")) {
                    this.setupOthPayment = "-";
                }
            } else {
                this.setupOthPayment = "-";
            }

            if (jsonObject.has("paymentDate")) {
                this.paymentDate = jsonObject.getString("paymentDate");
            } else {
                this.paymentDate = "-";
            }

            if (jsonObject.has("paidType")) {
                this.paidType = jsonObject.getString("paidType");
            } else {
                this.paidType = "-";
            }

            if (jsonObject.has("paymentType")) {
                this.paymentType = jsonObject.getString("paymentType");
            } else {
                this.paymentType = "-";
            }

            if (jsonObject.has("referenceNo")) {
                this.referenceNo = jsonObject.getString("referenceNo");
            } else {
                this.referenceNo = "-";
            }

            if (jsonObject.has("totalAmount")) {
                this.totalAmount = jsonObject.getString("totalAmount");
            } else {
                this.totalAmount = "-";
            }

            if (jsonObject.has("description")) {
                this.description = jsonObject.getString("description");
            } else {
                this.description = "-";
            }

            if (jsonObject.has("email")) {
                this.email = jsonObject.getString("email");
            } else {
                this.email = "-";
            }

            if (jsonObject.has("accountName")) {
                this.accountName = jsonObject.getString("accountName");
            } else {
                this.accountName = "-";
            }

            if (jsonObject.has("bankName")) {
                this.bankName = jsonObject.getString("bankName");
            } else {
                this.bankName = "-";
            }

            if (jsonObject.has("accountNo")) {
                this.accountNo = jsonObject.getString("accountNo");
            } else {
                this.accountNo = "-";
            }
            if (jsonObject.has("payerName")) {
                this.payerName = jsonObject.getString("payerName");
            } else {
                this.payerName = "-";
            }
            if (jsonObject.has("payerEmail")) {
                this.payerEmail = jsonObject.getString("payerEmail");
            } else {
                this.payerEmail = "-";
            }

            if (jsonObject.has("invoices")) {

                // Reading the value as a string accepts both an embedded array and an array
                // serialised into a string, because either text is reparsed below. A "null" or
                // empty value leaves the list empty.
                if (!TextUtils.isEmpty(jsonObject.getString("invoices")) && !jsonObject.getString("invoices").equalsIgnoreCase("null") && !jsonObject.getString("invoices").equalsIgnoreCase("")) {
                    String invoice = jsonObject.getString("invoices");

                    JSONArray invoicesObj = new JSONArray(invoice);
                    // Each element must be an object. A non-object element throws, which ends the
                    // loop but keeps the invoices already added.
                    for (int i = 0; i < invoicesObj.length(); i++) {
                        JSONObject object = invoicesObj.getJSONObject(i);
                        Invoice invoiceObj = new Invoice(object);
                        invoices.add(invoiceObj);
                    }
                }
            }

        } catch (JSONException e) {
            // A JSONException skips every assignment after the failing one, so those fields remain
            // null.
            Log.e(logTag, "exception: ", e);
        }
    }

    /**
     * Replaces a stored "null" or empty value with "-" and writes it back, so the field changes at
     * most once. Most other field getters follow the same pattern, except getSubscribed, whose
     * value is already normalised in the constructor.
     */
    public String getAccountName() {
        if (accountName.equalsIgnoreCase("null") || accountName.equalsIgnoreCase("")) {
            accountName = "-";
        }
        return accountName;
    }

    /**
     * A value set here still passes through the "null"/empty check in getPaymentType.
     */
    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getAccountNo() {
        if (accountNo.equalsIgnoreCase("null") || accountNo.equalsIgnoreCase("")) {
            accountNo = "-";
        }
        return accountNo;
    }

    public String getBankName() {
        if (bankName.equalsIgnoreCase("null") || bankName.equalsIgnoreCase("")) {
            bankName = "-";
        }
        return bankName;
    }

    public String getEmail() {
        if (email.equalsIgnoreCase("null") || email.equalsIgnoreCase("")) {
            email = "-";
        }
        return email;
    }

    public ArrayList<Invoice> getInvoices() {
        return invoices;
    }

    /**
     * Tries the full layout first: "05 Mar 2021, 10:30 AM" gives "MAR". If that fails, it tries
     * the date-only layout, where "05 Mar 2021" also gives "MAR". The English locale keeps month
     * abbreviations independent of the device language. If neither layout parses, as with "-", the
     * method returns whatever month held before, which is null until a parse has succeeded.
     */
    public String getPaymentMonth() {
        DateFormat sdfSource = new SimpleDateFormat("dd MMM yyyy, HH:mm aa", Locale.ENGLISH);
        DateFormat sdfDestination = new SimpleDateFormat("MMM", Locale.ENGLISH);
        DateFormat sdfDestination2 = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        try {
            // Reads the raw field rather than calling getPaymentDate, so a "null" value is parsed
            // as is and fails both layouts.
            Date date = sdfSource.parse(this.paymentDate);
            String destDate = sdfDestination.format(date);
            month = destDate.toUpperCase();

        } catch (ParseException e) {
            Log.e(logTag, "ParseException: ", e);
            try {
                Date date = sdfDestination2.parse(this.paymentDate);
                String destDate2 = sdfDestination.format(date);
                month = destDate2.toUpperCase();
            } catch (ParseException e2) {
                Log.e(logTag, "ParseException1: ", e2);
            }
        }

        return month;
    }

    public String getPaidType() {
        if (paidType.equalsIgnoreCase("null") || paidType.equalsIgnoreCase("")) {
            paidType = "-";
        }
        return paidType;
    }

    public String getPayerEmail() {
        if (payerEmail.equalsIgnoreCase("null") || payerEmail.equalsIgnoreCase("")) {
            payerEmail = "-";
        }
        return payerEmail;
    }

    public String getPayerName() {
        if (payerName.equalsIgnoreCase("null") || payerName.equalsIgnoreCase("")) {
            payerName = "-";
        }
        return payerName;
    }

    public String getPaymentDate() {
        if (paymentDate.equalsIgnoreCase("null") || paymentDate.equalsIgnoreCase("")) {
            paymentDate = "-";
        }
        return paymentDate;

    }

    public String getDescription() {
        if (description.equalsIgnoreCase("null") || description.equalsIgnoreCase("")) {
            description = "-";
        }
        return description;
    }

    public String getPaymentType() {
        if (paymentType.equalsIgnoreCase("null") || paymentType.equalsIgnoreCase("")) {
            paymentType = "-";
        }
        return paymentType;
    }

    public String getReferenceNo() {
        if (referenceNo.equalsIgnoreCase("null") || referenceNo.equalsIgnoreCase("")) {
            referenceNo = "-";
        }
        return referenceNo;
    }

    /**
     * Returns the field without a check, because the constructor already turned "null", "" or a
     * missing key into "-".
     */
    public String getSubscribed() {
        return subscribed;
    }

    public String getTotalAmount() {
        if (totalAmount.equalsIgnoreCase("null") || totalAmount.equalsIgnoreCase("")) {
            totalAmount = "-";
        }
        return totalAmount;
    }
}
