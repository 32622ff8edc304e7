// Stand-in for the eGHL payment SDK's payment parameters (the eGHL Android SDK is not served on
// Maven Central): the Builder collects the gateway's request fields into a Bundle under their
// gateway names.
package com.eghl.sdk.params;

import android.os.Bundle;

public class PaymentParams {
    private PaymentParams() {
    }

    public static class Builder {
        private final Bundle params = new Bundle();

        public Builder() {
            params.putString("TokenType", "");
            params.putString("Token", "");
        }

        private Builder put(String key, String value) {
            params.putString(key, value);
            return this;
        }

        public Builder setServiceId(String value) {
            return put("ServiceID", value);
        }

        public Builder setPassword(String value) {
            return put("Password", value);
        }

        public Builder setAmount(String value) {
            return put("Amount", value);
        }

        public Builder setPaymentDesc(String value) {
            return put("PaymentDesc", value);
        }

        public Builder setCustName(String value) {
            return put("CustName", value);
        }

        public Builder setCustPhone(String value) {
            return put("CustPhone", value);
        }

        public Builder setCustEmail(String value) {
            return put("CustEmail", value);
        }

        public Builder setCustIp(String value) {
            return put("CustIP", value);
        }

        public Builder setMerchantName(String value) {
            return put("MerchantName", value);
        }

        public Builder setPaymentId(String value) {
            return put("PaymentID", value);
        }

        public Builder setOrderNumber(String value) {
            return put("OrderNumber", value);
        }

        public Builder setCurrencyCode(String value) {
            return put("CurrencyCode", value);
        }

        public Builder setLanguageCode(String value) {
            return put("LanguageCode", value);
        }

        public Builder setPageTimeout(String value) {
            return put("PageTimeout", value);
        }

        public Builder setTransactionType(String value) {
            return put("TransactionType", value);
        }

        public Builder setPaymentMethod(String value) {
            return put("PymtMethod", value);
        }

        public Builder setPaymentGateway(String value) {
            return put("PaymentGateway", value);
        }

        public Builder setMerchantReturnUrl(String value) {
            return put("MerchantReturnURL", value);
        }

        public Builder setMerchantCallbackUrl(String value) {
            return put("MerchantCallBackURL", value);
        }

        public Bundle build() {
            return new Bundle(params);
        }
    }
}
