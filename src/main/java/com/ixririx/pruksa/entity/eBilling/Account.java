/*
 * Represents one billing account and its invoices, and turns the user's invoice selection into
 * payment request strings. The constructor builds an HTML display label from name, bank and
 * account number. The invoices, amounts and text fields are filled later through setters. The
 * selection getters, isAllSelectedValid and isPaymentValid recompute their cached fields from the
 * current invoices and amounts on every call, so they always reflect the latest selection.
 */
package com.ixririx.pruksa.entity.eBilling;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Account implements Serializable {

    public final String logTag = Account.class.getSimpleName();

    private String id;
    private String accountName;
    private String bankName;
    private String bankNo;
    private String currency;
    private ArrayList<Invoice> invoices;
    private String displayText;

    private String amountText;
    private String balanceText;
    private String selectedInvoices;
    private String selectedInvoiceNos;
    private float totalAmount;
    private float previousAmount;
    private float paymentAmount;

    private boolean allSelectedValid;
    private boolean paymentValid;

    public Account(JSONObject json) {
        // Starts with an empty invoice list so the selection loops work before setInvoices is
        // called.
        invoices = new ArrayList<>();

        try {
            if (json.has("id"))
                this.id = json.getString("id");

            if (json.has("accountName")) {
                this.accountName = json.getString("accountName");

                // The label is built in pieces: accountName "abc", bankName "xyz" and bankNo "123"
                // give "ABC: <b><font color="black">XYZ 123</font></b>", an HTML fragment whose
                // bank part is bold and black.
                this.displayText = this.accountName.toUpperCase() + ": "
                        + "<b><font color=\"black\">";
            }

            if (json.has("bankName")) {
                this.bankName = json.getString("bankName");

                this.displayText += this.bankName.toUpperCase() + " ";
            }

            if (json.has("bankNo")) {
                this.bankNo = json.getString("bankNo");

                this.displayText += this.bankNo + "</font></b>";

            }

            // Currency is set to "RM" and is not read from JSON.
            this.currency = "RM";

        } catch (JSONException e) {
            Log.e(logTag, "exception: ", e);
        }
    }

    public String getId() {
        return id;
    }

    public void setTotalAmount(float totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setInvoices(ArrayList<Invoice> invoices) {
        this.invoices = invoices;
    }

    public float getTotalAmount() {
        return totalAmount;
    }

    public void setPaymentAmount(float paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    /**
     * Each selected invoice adds "invoiceId,amount", followed by "||" unless it is the last
     * invoice in the list. Example: three invoices with the first and third selected give
     * "id1,50.0||id3,20.0".
     */
    public String getSelectedInvoices() {
        selectedInvoices = "";
        for (int i = 0; i < invoices.size(); i++) {
            Invoice invoice = invoices.get(i);
            if (invoice.isSelected()) {
                selectedInvoices += invoice.getInvoiceId() + "," + invoice.getAmount();
                if (i != invoices.size() - 1)
                    selectedInvoices += "||";
            }
        }
        return selectedInvoices;
    }

    /**
     * Formats with two decimals in an English locale, so the decimal mark is a dot; for example,
     * 12.5 becomes "12.50".
     */
    public void setAmountText(float paymentAmount) {
        amountText = String.format(Locale.ENGLISH, "%.2f", paymentAmount);
        amountText = amountText.replaceAll(",", "");
    }

    public float getPaymentAmount() {
        return paymentAmount;
    }

    public void setPreviousAmount(float previousAmount) {
        this.previousAmount = previousAmount;
    }

    public String getAmountText() {
        return amountText;
    }

    public void setBalanceText(float totalAmount) {
        balanceText = String.format(Locale.ENGLISH, "%.2f", totalAmount);
        balanceText = balanceText.replaceAll(",", "");
    }

    /**
     * Walks the invoices the same way as getSelectedInvoices, joining the selected invoice numbers
     * with commas.
     */
    public String getSelectedInvoiceNos() {
        selectedInvoiceNos = "";
        for (int i = 0; i < invoices.size(); i++) {
            Invoice invoice = invoices.get(i);
            if (invoice.isSelected()) {
                selectedInvoiceNos += invoice.getInvoiceNo();
                if (i != invoices.size() - 1)
                    selectedInvoiceNos += ",";
            }
        }
        return selectedInvoiceNos;
    }

    public String getDisplayText() {
        return displayText;
    }

    public ArrayList<Invoice> getInvoices() {
        return invoices;
    }

    public String getCurrency() {
        return currency;
    }

    public String getBalanceText() {
        return balanceText;
    }

    /**
     * True only when at least one invoice is selected and every selected one passes isAmountValid.
     * With none selected it returns false, and the first invalid one ends the loop with false.
     */
    public boolean isAllSelectedValid() {
        allSelectedValid = false;
        for (int i = 0; i < invoices.size(); i++) {
            if (invoices.get(i).isSelected()) {

                if (invoices.get(i).isAmountValid()) {
                    allSelectedValid = true;
                } else {
                    allSelectedValid = false;
                    break;
                }

            }
        }
        return allSelectedValid;
    }

    /**
     * Valid when paymentAmount is above zero and not above totalAmount. With a total of 100,
     * payments of 100 and 0.01 pass, while 0 and 100.01 fail.
     */
    public boolean isPaymentValid() {
        paymentValid = !(paymentAmount <= 0.0) && !(paymentAmount > totalAmount);
        return paymentValid;
    }
}
