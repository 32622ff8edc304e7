/*
 * Holds one payment history row as strings taken by position from the server array. Nothing is
 * parsed or checked, so amount and dates keep their original text.
 */
package com.ixririx.pruksa.helper;

/**
 * One payment history row. paymentInfo holds, in order: id, paymentdate, paymentmonth,
 * referenceno, unitno, invoiceno, description, remark, amount, createdtime, sharelink.
 */
public class Payments {
    private String paymentDate;
    private String paymentMonth;
    private String referenceNo;
    private String unitNo;
    private String invoiceNo;
    private String description;
    private String remark;
    private String amount;
    private String shareLink;

    /**
     * Entries 0 and 9 are skipped and entry 10 is read, so the array needs at least eleven entries
     * or ArrayIndexOutOfBoundsException is thrown.
     */
    public Payments(String[] paymentInfo) {
        this.paymentDate = paymentInfo[1];
        this.paymentMonth = paymentInfo[2];
        this.referenceNo = paymentInfo[3];
        this.unitNo = paymentInfo[4];
        this.invoiceNo = paymentInfo[5];
        this.description = paymentInfo[6];
        this.remark = paymentInfo[7];
        this.amount = paymentInfo[8];
        this.shareLink = paymentInfo[10];
    }

    public String getPaymentDate() {
        return paymentDate;
    }

    public String getPaymentMonth() {
        return paymentMonth;
    }

    public String getReferenceNo() {
        return referenceNo;
    }

    public String getUnitNo() {
        return unitNo;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public String getDescription() {
        return description;
    }

    public String getRemark() {
        return remark;
    }

    public String getAmount() {
        return amount;
    }

    public String getShareLink() {
        return shareLink;
    }
}
