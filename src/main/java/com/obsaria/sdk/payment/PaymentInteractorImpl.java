/*
 * Decides the payment outcome once the hosted page hands control back. It reads the outcome from
 * one of three sources: a query string on the merchant return URL, JSON or HTML form content taken
 * from the page, or a server status query sent through PaymentUrlProvider. When none of these
 * yields a status, it falls back to verifyStatus, which the presenter answers by calling
 * startPayment. awaitingReturn stops checkPageStarted from issuing a second query while one is
 * pending. For MPE tokens, cancelPending makes the next cancelPayment report a buyer cancellation.
 */
package com.obsaria.sdk.payment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import gateway.client.core.PaymentUrlProvider;
import gateway.client.core.SdkLogger;
import gateway.client.core.SdkUtils;
import com.eghl.sdk.params.PaymentParams;

public class PaymentInteractorImpl implements PaymentInteractor {
    /**
     * Set before a status query is issued, and cleared by reset or when polling gives up; it is
     * package-private so StatusCallback can clear it.
     */
    boolean awaitingReturn = false;
    private boolean isMpe = false;
    private boolean cancelPending = false;
    /**
     * Counts the re-queries StatusPollTimer makes while the status is still 2; StatusCallback
     * stops at 12 and resets the count to zero.
     */
    int pollCount = 0;
    private Context context;
    private Bundle params;
    private String merchantReturnUrl;

    final boolean triggerReturnUrl;
    private PaymentUrlProvider sdkInstance;

    public PaymentInteractorImpl(Context context, Bundle params) {
        this.context = context;
        this.params = params;
        sdkInstance = PaymentUrlProvider.getInstance();
        merchantReturnUrl = sdkInstance.buildUrl(context, params);
        // TokenType must be present, because a missing key gives null and this call then throws;
        // the comparison ignores case.
        isMpe = params.getString("TokenType").equalsIgnoreCase("MPE");
        triggerReturnUrl = params.getBoolean("TriggerReturnURL");
    }

    private void parseJsonResult(String responseJson, HostView view) {
        try {
            SdkLogger.debug("PaymentInteractorImpl", "returnJSONResult: " + responseJson);

            JSONObject result = new JSONObject(responseJson);

            // Any failure here, whether malformed JSON, a missing key or a non-numeric TxnStatus,
            // lands in the catch and falls back to a server status query.
            int statusCode = Integer.parseInt(result.getString("TxnStatus"));
            String message = result.getString("TxnMessage");

            SdkLogger.debug("PaymentInteractorImpl", "result " + result.toString());

            view.showResult(statusCode,
                    SdkUtils.buildResultIntent(statusCode, message, result.toString()),
                    triggerReturnUrl);

        } catch (Exception e) {
            view.verifyStatus();
        }
    }

    @Override
    public void reset() {
        awaitingReturn = false;
    }

    @Override
    public void startPayment(final Bundle params,
                             final HostView callback) {
        // Only the seven fields below go into the status request; StatusCallback keeps the full
        // params and the view so it can poll again.
        final PaymentUrlProvider sdk = PaymentUrlProvider.getInstance();
        PaymentParams.Builder paymentRequestBuilder = new PaymentParams.Builder();
        paymentRequestBuilder.setAmount(params.getString("Amount"));
        paymentRequestBuilder.setCurrencyCode(params.getString("CurrencyCode"));
        paymentRequestBuilder.setPaymentId(params.getString("PaymentID"));
        paymentRequestBuilder.setServiceId(params.getString("ServiceID"));
        paymentRequestBuilder.setPaymentMethod(params.getString("PymtMethod"));
        paymentRequestBuilder.setPaymentGateway(params.getString("PaymentGateway"));
        paymentRequestBuilder.setPassword(params.getString("Password"));
        Bundle paymentRequest = paymentRequestBuilder.build();
        sdk.
                requestStatus(this.context, paymentRequest, new StatusCallback(this,
                        params, callback));
    }

    @Override
    public void cancelPayment(HostView callback) {
        // Clearing isMpe sends later page starts down the normal status path.
        isMpe = false;
        // cancelPending is set only by checkPageStarted on an MPE return, so the -999 cancellation
        // is reported at most once per such return.
        if (cancelPending) {
            callback.showResult(-999,
                    SdkUtils.buildResultIntent(-999, "Buyer cancelled", ""),
                    false);
            cancelPending = false;
        }
    }

    @Override
    public void checkPageStarted(HostView view, String pageUrl, String txnQueryString) {
        // MPE token flows skip status parsing: the view is told, and the next cancelPayment
        // reports a cancellation.
        if (isMpe) {
            view.onMpeReturn();
            cancelPending = true;
        } else if (!awaitingReturn) {
            // With no query string, a blank page URL or the merchant return URL means the buyer
            // left without a result, which is reported as -999; any other page falls through to a
            // status query.
            if (TextUtils.isEmpty(txnQueryString)) {
                if (TextUtils.isEmpty(pageUrl) || pageUrl.contains(merchantReturnUrl)) {
                    view.showResult(-999, SdkUtils.buildResultIntent(-999, "Buyer cancelled", ""),
                            false);
                    return;
                }
            } else if (pageUrl.contains(merchantReturnUrl) && !TextUtils.isEmpty(txnQueryString)) {
                // The query string is parsed as a full URI; an all-digit TxnStatus is final, and
                // anything else on the return URL counts as a cancellation.
                Uri uriResponse = Uri.parse(txnQueryString);
                if (uriResponse.getEncodedQuery() != null &&
                        !TextUtils.isEmpty(uriResponse.getQueryParameter("TxnStatus")) &&
                        TextUtils.isDigitsOnly(uriResponse.getQueryParameter("TxnStatus"))) {
                    // With TriggerReturnURL set, the view is redirected to that URL instead of the
                    // status being reported now.
                    if (triggerReturnUrl)
                        view.onRedirect(txnQueryString);
                    else {
                        SdkLogger.debug("PaymentInteractorImpl",
                                "onPageStarted: Query params exist");
                        int statusCode = Integer.parseInt(uriResponse.getQueryParameter("TxnStatus"));
                        view.showResult(statusCode,
                                SdkUtils.buildResultIntent(statusCode,
                                        uriResponse.getQueryParameter("TxnMessage"),
                                        SdkUtils.toQueryJson(uriResponse)), false);
                    }
                } else {
                    view.showResult(-999,
                            SdkUtils.buildResultIntent(-999, "Buyer cancelled", ""), false);
                }
                return;
            }
            // Set before the query, so a page start during the query only shows progress.
            awaitingReturn = true;
            view.verifyStatus();
        } else {
            view.showProgress();
        }
    }

    public void parseFormContent(String data, HostView view) {
        SdkLogger.debug("PaymentInteractorImpl", "parseContent " + data);
        try {
            // The first line is skipped, and each later line is searched for a name="..." followed
            // by value="..." pair; a later duplicate name overwrites an earlier one. For example,
            // the line <input name="TxnStatus" value="0"> adds TxnStatus = "0".
            String[] cntt = data.split("\n");
            Pattern pattern = Pattern.compile("name=\"(.+)\".+value=\"(.*)\"");

            JSONObject result = new JSONObject();

            Matcher m;
            for (int i = 1; i < cntt.length; i++) {
                String ds = cntt[i].trim();
                m = pattern.matcher(ds);
                if (m.find()) {
                    SdkLogger.debug("PaymentInteractorImpl",
                            ds + " matches true");
                    result.put(m.group(1), m.group(2));
                }
            }

            // Same fallback as the JSON path: a missing TxnStatus or TxnMessage, or a non-numeric
            // status, ends in verifyStatus.
            int statusCode = Integer.parseInt(result.getString("TxnStatus"));
            String message = result.getString("TxnMessage");

            SdkLogger.debug("PaymentInteractorImpl", "result " + result.toString());

            view.showResult(statusCode,
                    SdkUtils.buildResultIntent(statusCode, message, result.toString()),
                    triggerReturnUrl);
        } catch (Exception e) {
            view.verifyStatus();
        }
    }

    @Override
    public void handleResponse(String responseJson, String fullHtmlContent, HostView view) {
        // JSON wins when both kinds of content are given; with neither, the server is queried.
        if (!TextUtils.isEmpty(responseJson))
            parseJsonResult(responseJson, view);
        else if (!TextUtils.isEmpty(fullHtmlContent))
            parseFormContent(fullHtmlContent, view);
        else
            view.verifyStatus();
    }

    @Override
    public void markAwaitingReturn() {
        // Called by the presenter on timeout, so that page starts after the status query only show
        // progress.
        awaitingReturn = true;
    }
}
