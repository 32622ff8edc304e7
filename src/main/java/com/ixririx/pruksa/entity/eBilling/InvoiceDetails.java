/*
 * Holds the full detail of one invoice for display: amounts, dates, attached file references,
 * electricity and water meter readings and charges, and a list of payments. The constructor copies
 * each key present in the JSON. Only invoiceNo, invoiceDate, invoiceAmount and balance get a "-"
 * default when their key is absent; the rest stay null. Most text getters replace an empty string
 * with "-" and write it back. The file, water-reading and template getters return values
 * untouched.
 */
package com.ixririx.pruksa.entity.eBilling;

import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvoiceDetails implements Serializable {

    public final String logTag = InvoiceDetails.class.getSimpleName();

    private String accountCode;
    private String billingItem;
    private String debtorAccount;
    private String description;
    private String invoiceAmount;
    private String principleAmount;
    private String invoiceDate;
    private String invoiceNo;
    private String dueDate;
    private String balance;
    private String file1;
    private String file2;
    private String file3;
    private String file4;
    private String file5;
    private String meterType;
    private String consumption;
    private String icptCharges;
    private String tariffAmount;
    private String powerFactorCharges;
    private String consumptionCharges;
    private String currentReading;
    private String previousReading;
    private String payableAmount;
    private String powerFactor;
    private String maintBilledAmount;
    private String maintPaidAmount;
    private String templateType;
    private String webInvoice;
    private String waterPreviousReading;
    private String waterPreviousReadingDate;
    private String waterCurrentReading;
    private String waterUsageAmount;
    private String waterCurrentReadingDate;

    /**
     * Initialized at declaration, before the constructor body runs, so getPaymentDetails returns a
     * list even when no payments were parsed or parsing failed.
     */
    private ArrayList<PaymentDetails> paymentDetails = new ArrayList<>();

    public InvoiceDetails(JSONObject json) {
        try {
            // Keys are read in this fixed order inside one try block. An exception on any key is
            // logged and leaves every later field unassigned, while earlier fields keep their
            // values.
            if (json.has("invoiceNo"))
                this.invoiceNo = json.getString("invoiceNo");
            else
                this.invoiceNo = "-";

            if (json.has("description"))
                this.description = json.getString("description");

            if (json.has("invoiceDate"))
                this.invoiceDate = json.getString("invoiceDate");
            else
                this.invoiceDate = "-";

            if (json.has("dueDate"))
                this.dueDate = json.getString("dueDate");

            if (json.has("debtorAccount"))
                this.debtorAccount = json.getString("debtorAccount");

            if (json.has("billingItem"))
                this.billingItem = json.getString("billingItem");

            if (json.has("principleAmount"))
                this.principleAmount = json.getString("principleAmount");

            if (json.has("invoiceAmount"))
                this.invoiceAmount = json.getString("invoiceAmount");
            else
                this.invoiceAmount = "-";

            if (json.has("balance"))
                this.balance = json.getString("balance");
            else
                this.balance = "-";

            if (json.has("webInvoice"))
                this.webInvoice = json.getString("webInvoice");

            if (json.has("file1"))
                this.file1 = json.getString("file1");

            if (json.has("file2"))
                this.file2 = json.getString("file2");

            if (json.has("file3"))
                this.file3 = json.getString("file3");

            if (json.has("file4"))
                this.file4 = json.getString("file4");

            if (json.has("file5"))
                this.file5 = json.getString("file5");

            if (json.has("meterType"))
                this.meterType = json.getString("meterType");

            if (json.has("currentReading"))
                this.currentReading = json.getString("currentReading");

            if (json.has("previousReading"))
                this.previousReading = json.getString("previousReading");

            if (json.has("consumption"))
                this.consumption = json.getString("consumption");

            if (json.has("powerFactor"))
                this.powerFactor = json.getString("powerFactor");

            if (json.has("consumptionCharges"))
                this.consumptionCharges = json.getString("consumptionCharges");

            // The JSON key is upper-case ICPTCharges, while the field is icptCharges.
            if (json.has("ICPTCharges"))
                this.icptCharges = json.getString("ICPTCharges");

            if (json.has("tariffAmount"))
                this.tariffAmount = json.getString("tariffAmount");

            if (json.has("powerFactorCharges"))
                this.powerFactorCharges = json.getString("powerFactorCharges");

            if (json.has("payableAmount"))
                this.payableAmount = json.getString("payableAmount");

            if (json.has("templateType"))
                this.templateType = json.getString("templateType");

            if (json.has("maintBilledAmount"))
                this.maintBilledAmount = json.getString("maintBilledAmount");

            if (json.has("maintPaidAmount"))
                this.maintPaidAmount = json.getString("maintPaidAmount");

            if (json.has("accountCode"))
                this.accountCode = json.getString("accountCode");

            if (json.has("waterPreviousReading"))
                this.waterPreviousReading = json.getString("waterPreviousReading");

            if (json.has("waterPreviousReadingDate"))
                this.waterPreviousReadingDate = json.getString("waterPreviousReadingDate");

            if (json.has("waterCurrentReading"))
                this.waterCurrentReading = json.getString("waterCurrentReading");

            if (json.has("waterUsageAmount"))
                this.waterUsageAmount = json.getString("waterUsageAmount");

            if (json.has("waterCurrentReadingDate"))
                this.waterCurrentReadingDate = json.getString("waterCurrentReadingDate");

            // The payment value must be present, non-empty and not the literal text "null" before
            // it is parsed.
            if (json.has("payment")
                    && !TextUtils.isEmpty(json.getString("payment"))
                    && !json.getString("payment").equalsIgnoreCase("null")
                    && !json.getString("payment").equalsIgnoreCase("")) {

                String paymentJSON = json.getString("payment");
                // The value is taken as text and parsed as a JSONArray, and each element becomes a
                // PaymentDetails in array order.
                JSONArray arrPayment = new JSONArray(paymentJSON);
                for (int i = 0; i < arrPayment.length(); i++) {
                    JSONObject detailsJSON = arrPayment.getJSONObject(i);

                    PaymentDetails paymentDetails = new PaymentDetails(detailsJSON);

                    // A failure on one element leaves the loop through the outer catch, but
                    // payments already added stay in the list.
                    this.paymentDetails.add(paymentDetails);
                }
            }

        } catch (Exception e) {
            Log.e(logTag, "exception: ", e);
        }
    }

    /**
     * Empty text becomes "-" and is stored back, so later calls and any serialized copy also see
     * "-". For example, principleAmount "" returns "-", while "0.00" is returned as is.
     */
    public String getPrincipleAmount() {
        if (this.principleAmount.equalsIgnoreCase(""))
            this.principleAmount = "-";
        return principleAmount;
    }

    public String getTariffAmount() {
        if (this.tariffAmount.equalsIgnoreCase(""))
            this.tariffAmount = "-";
        return tariffAmount;
    }

    /**
     * Returned raw, with no "-" substitution, and null when the key was absent.
     */
    public String getTemplateType() {
        return templateType;
    }

    /**
     * Water readings, dates and usage are returned as received, so an empty value stays empty
     * here, unlike the meter getters below.
     */
    public String getWaterCurrentReading() {
        return waterCurrentReading;
    }

    public String getWaterCurrentReadingDate() {
        return waterCurrentReadingDate;
    }

    public String getWaterPreviousReading() {
        return waterPreviousReading;
    }

    public String getWaterPreviousReadingDate() {
        return waterPreviousReadingDate;
    }

    public String getWaterUsageAmount() {
        return waterUsageAmount;
    }

    /**
     * The web invoice reference follows the same empty-to-"-" rule as the amount getters.
     */
    public String getWebInvoice() {
        if (this.webInvoice.equalsIgnoreCase(""))
            this.webInvoice = "-";
        return webInvoice;
    }

    public String getAccountCode() {
        if (this.accountCode.equalsIgnoreCase(""))
            this.accountCode = "-";
        return accountCode;
    }

    /**
     * A balance of "-" can come either from the missing-key default or from a key present with
     * empty text.
     */
    public String getBalance() {
        if (this.balance.equalsIgnoreCase(""))
            this.balance = "-";
        return balance;
    }

    public String getBillingItem() {
        if (this.billingItem.equalsIgnoreCase(""))
            this.billingItem = "-";
        return billingItem;
    }

    public String getConsumption() {
        if (this.consumption.equalsIgnoreCase(""))
            this.consumption = "-";
        return consumption;
    }

    public String getConsumptionCharges() {
        if (this.consumptionCharges.equalsIgnoreCase(""))
            this.consumptionCharges = "-";
        return consumptionCharges;
    }

    /**
     * Readings are kept as text and never parsed, so "-" can replace a blank reading without a
     * number format error.
     */
    public String getCurrentReading() {
        if (this.currentReading.equalsIgnoreCase(""))
            this.currentReading = "-";
        return currentReading;
    }

    public String getDebtorAccount() {
        if (this.debtorAccount.equalsIgnoreCase(""))
            this.debtorAccount = "-";
        return debtorAccount;
    }

    public String getDescription() {
        if (this.description.equalsIgnoreCase(""))
            this.description = "-";
        return description;
    }

    public String getDueDate() {
        if (this.dueDate.equalsIgnoreCase(""))
            this.dueDate = "-";
        return dueDate;
    }

    /**
     * File references skip the "-" substitution, so callers see empty or null values as received.
     */
    public String getFile1() {
        return file1;
    }

    public String getFile2() {
        return file2;
    }

    public String getFile3() {
        return file3;
    }

    public String getFile4() {
        return file4;
    }

    public String getFile5() {
        return file5;
    }

    public String getIcptCharges() {
        if (this.icptCharges.equalsIgnoreCase(""))
            this.icptCharges = "-";
        return icptCharges;
    }

    /**
     * invoiceAmount already defaults to "-" for a missing key; this check also covers a key
     * present with empty text.
     */
    public String getInvoiceAmount() {
        if (this.invoiceAmount.equalsIgnoreCase(""))
            this.invoiceAmount = "-";
        return invoiceAmount;
    }

    /**
     * Together, the constructor default and this check make an absent or empty invoice date read
     * as "-".
     */
    public String getInvoiceDate() {
        if (this.invoiceDate.equalsIgnoreCase(""))
            this.invoiceDate = "-";
        return invoiceDate;
    }

    public String getInvoiceNo() {
        if (this.invoiceNo.equalsIgnoreCase(""))
            this.invoiceNo = "-";
        return invoiceNo;
    }

    /**
     * The maintenance billed and paid amounts follow the same rule and are not compared or summed
     * in this class.
     */
    public String getMaintBilledAmount() {
        if (this.maintBilledAmount.equalsIgnoreCase(""))
            this.maintBilledAmount = "-";
        return maintBilledAmount;
    }

    public String getMaintPaidAmount() {
        if (this.maintPaidAmount.equalsIgnoreCase(""))
            this.maintPaidAmount = "-";
        return maintPaidAmount;
    }

    public String getMeterType() {
        if (this.meterType.equalsIgnoreCase(""))
            this.meterType = "-";
        return meterType;
    }

    public String getPayableAmount() {
        if (this.payableAmount.equalsIgnoreCase(""))
            this.payableAmount = "-";
        return payableAmount;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it show up in this object.
     */
    public ArrayList<PaymentDetails> getPaymentDetails() {
        return paymentDetails;
    }

    /**
     * Power factor and its charges are display text only; nothing in this class computes charges
     * from readings or tariff.
     */
    public String getPowerFactor() {
        if (this.powerFactor.equalsIgnoreCase(""))
            this.powerFactor = "-";
        return powerFactor;
    }

    public String getPowerFactorCharges() {
        if (this.powerFactorCharges.equalsIgnoreCase(""))
            this.powerFactorCharges = "-";
        return powerFactorCharges;
    }

    /**
     * Like currentReading, a blank previous reading shows as "-" rather than zero.
     */
    public String getPreviousReading() {
        if (this.previousReading.equalsIgnoreCase(""))
            this.previousReading = "-";
        return previousReading;
    }

}
