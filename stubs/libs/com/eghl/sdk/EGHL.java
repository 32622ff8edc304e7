// Stand-in for the eGHL payment SDK's entry point (the eGHL Android SDK is not served on Maven
// Central). executePayment opens the SDK's payment screen (the tree's PaymentActivity) for result;
// the screen ends with the gateway's answer in the "TxnStatus" and "TxnMessage" extras, and the
// payment gateway stand-in (gateway.client.core.PaymentUrlProvider) answers unpaid.
package com.eghl.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obsaria.sdk.payment.PaymentActivity;

public class EGHL {
    public static final int REQUEST_PAYMENT = 321;

    private static final EGHL INSTANCE = new EGHL();

    private EGHL() {
    }

    public static EGHL getInstance() {
        return INSTANCE;
    }

    public void executePayment(Bundle params, Activity activity) {
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtras(params);
        activity.startActivityForResult(intent, REQUEST_PAYMENT);
    }
}
