/*
 * Holds one invoice from the billing list, plus the user's choices on it: whether it is selected,
 * the amount to pay and whether it is payable. The constructor fills each text field from JSON or
 * falls back to "-"; balance and invoiceAmount fall back to an empty string instead. Account reads
 * isSelected, getAmount, getInvoiceId and getInvoiceNo to build payment strings, and calls
 * isAmountValid to check the entered amount against the balance.
 */
package com.ixririx.pruksa.entity.eBilling;

import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

public class Invoice implements Serializable {

    public final String logTag = Invoice.class.getSimpleName();

    private String accountId;
    private String invoiceId;
    private String invoiceNo;
    private String description;
    private String balance;
    private String invoiceDate;
    private String dueDate;
    private String status;
    private String templateType;
    private String invoiceMonth;
    private String invoiceAmount;
    /**
     * Set by the caller through setAmount, never read from JSON; it stays 0 until set, which
     * isAmountValid rejects.
     */
    private float amount;
    private boolean selected;
    private boolean amountValid;
    private boolean payable;
    private String amountText;

    /**
     * Any exception while reading is logged and skips the remaining assignments, leaving those
     * fields null.
     */
    public Invoice(JSONObject json) {
        try {
            if (json.has("accountId"))
                this.accountId = json.getString("accountId");
            else
                this.accountId = "-";

            if (json.has("invoiceId"))
                this.invoiceId = json.getString("invoiceId");
            else
                this.invoiceId = "-";

            if (json.has("invoiceNo"))
                this.invoiceNo = json.getString("invoiceNo");
            else
                this.invoiceNo = "-";

            if (json.has("description"))
                this.description = json.getString("description");
            else
                this.description = "-";

            // isAmountValid parses balance with Float.parseFloat and treats this empty default
            // or any non-numeric text as an invalid amount.
            if (json.has("balance"))
                this.balance = json.getString("balance");
            else
                this.balance = "";

            if (json.has("invoiceDate"))
                this.invoiceDate = json.getString("invoiceDate");
            else
                this.invoiceDate = "-";

            if (json.has("dueDate"))
                this.dueDate = json.getString("dueDate");
            else
                this.dueDate = "-";

            if (json.has("status"))
                this.status = json.getString("status");
            else
                this.status = "-";

            if (json.has("templateType"))
                this.templateType = json.getString("templateType");
            else
                this.templateType = "-";

            // invoiceAmount is kept as raw text and is never parsed in this class.
            if (json.has("invoiceAmount")) {
                this.invoiceAmount = json.getString("invoiceAmount");
            } else this.invoiceAmount = "";

        } catch (Exception e) {
            Log.e(logTag, "exception: ", e);
        }
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public void setPayable(boolean payable) {
        this.payable = payable;
    }

    public float getAmount() {
        return amount;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Two decimals in an English locale; for example, 3 becomes "3.00". The text is stored apart
     * from the float amount.
     */
    public void setAmountText(float amount) {
        amountText = String.format(Locale.ENGLISH, "%.2f", amount);
        amountText = amountText.replaceAll(",", "");
    }

    public String getInvoiceAmount() {
        return invoiceAmount;
    }

    public String getBalance() {
        return balance;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public String getDescription() {
        return description;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Derives an upper-case three-letter month from invoiceDate, trying "dd MMM yyyy" first and
     * "yyyy-MM-dd" second. "05 Mar 2020" and "2020-03-05" both give "MAR".
     */
    public String getInvoiceMonth() {
        SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("MMM", Locale.ENGLISH);
        SimpleDateFormat dateFormat3 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        try {

            invoiceMonth = dateFormat2.format(dateFormat1.parse(invoiceDate)).toUpperCase();

        } catch (ParseException e) {
            Log.e(logTag, "ParseException: ", e);

            try {

                invoiceMonth = dateFormat2.format(dateFormat3.parse(invoiceDate)).toUpperCase();

            } catch (ParseException e1) {
                Log.e(logTag, "ParseException1: ", e1);
            }
        }
        // If neither pattern parses, both failures are logged and the method returns the last
        // month it computed, or null if none. The "-" default for a missing date always ends here.
        return invoiceMonth;
    }

    public String getAmountText() {
        return amountText;
    }

    public String getTemplateType() {
        return templateType;
    }

    public boolean isPayable() {
        return payable;
    }

    /**
     * Valid when amount is above zero and not above the balance parsed as a float. Example: with
     * balance "50.00", amounts of 50 and 0.5 pass, while 0 and 50.01 fail.
     */
    public boolean isAmountValid() {
        try {
            amountValid = !(amount <= 0.0) && !(amount > Float.parseFloat(balance));
        } catch (NumberFormatException e) {
            amountValid = false;
        }
        return amountValid;
    }

    public boolean isSelected() {
        return selected;
    }
}
