/*
 * Sits between the payment screen and the two interactors, and implements HostView so both
 * interactors report back through it. Page, error and result events from the screen go to
 * HostPaymentInteractor for the hosted page and to PaymentInteractorImpl for status checks. Their
 * outcomes are then forwarded to PaymentView. Both interactors are built from the same extras
 * bundle in the constructor.
 */
package com.obsaria.sdk.payment;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import gateway.client.core.SdkUtils;
import gateway.client.core.callback.PaymentHandler;

public class PaymentPresenter implements HostView {
    private PaymentView paymentView;
    private PaymentInteractor interactor;
    private PaymentHandler<HostView> hostInteractor;

    private Bundle extras;

    public PaymentPresenter(PaymentView paymentView, Context context, Bundle extras) {
        this.paymentView = paymentView;

        this.extras = extras;
        this.interactor = new PaymentInteractorImpl(context, extras);
        this.hostInteractor = new HostPaymentInteractor(context, extras);
    }

    @Override
    public void onNoNetwork() {
        paymentView.resetView();

        // -5454 is the no-network result code; resetView runs before the result is shown.
        final Intent resultIntent = SdkUtils.buildResultIntent(-5454,
                "No Internet connection", "");
        paymentView.displayResult(-5454, resultIntent, false);
    }

    @Override
    public void showResult(int statusCode, Intent resultIntent, boolean b) {
        paymentView.displayResult(statusCode,resultIntent, b);
    }

    @Override
    public void onReturnUrl(WebView view) {
        paymentView.onPageFinished2(view);
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Every received WebView error is passed on, but HostPaymentInteractor only acts on a
        // failed SSL handshake.
        hostInteractor.handleSslError(view, errorCode, description,failingUrl,extras, this);
    }

    public void onSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The handler is passed to the view, so the choice between proceeding and cancelling rests
        // with the view's dialog.
        paymentView.showSslError(handler);
    }

    /**
     * The second argument is the page URL; after the host page logic runs, any pending MPE
     * cancellation is reported.
     */
    public void onPageFinished(WebView view, String txnQueryString) {
        hostInteractor.onPageFinished(view, txnQueryString,extras, this);
        interactor.cancelPayment(this);
    }

    @Override
    public void onPageFinished(WebView view) {
        paymentView.onReturnUrl(view);
    }

    public void onPageStarted(WebView view, String txnQueryString) {
        hostInteractor.handlePageStarted(view, txnQueryString,extras, this);
    }

    @Override
    public void onRedirect(String url) {
        paymentView.onRedirect(url);
    }

    public void checkResult(String pageUrl, String txnQueryString) {
        interactor.checkPageStarted(this, pageUrl, txnQueryString);
    }

    public void handleResponse(String responseJson, String fullHtmlContent) {
        interactor.handleResponse(responseJson, fullHtmlContent, this);
    }

    @Override
    public void onBackPressed() {
        paymentView.onBackPressed2();
    }

    @Override
    public void showProgress() {
        paymentView.showProgress();
    }

    @Override
    public void verifyStatus() {
        interactor.startPayment(extras, this);
        paymentView.onStatusChecked();
    }

    @Override
    public void onTimeout() {
        interactor.markAwaitingReturn();
        verifyStatus();
        paymentView.onTimeout();
    }

    @Override
    public void hideProgress() {
        paymentView.hideProgress();
    }

    @Override
    public void onMpeReturn() {
        paymentView.onMpeReturn();
    }

    /**
     * Clears the awaiting-return flag and stops any running timeout timer.
     */
    public void resetInteractors() {
        interactor.reset();
        hostInteractor.reset();
    }

    public void cancelPayment(){
        paymentView.onCancelPayment();
    }

    public void startHostPayment() {
        hostInteractor.fetchResult(this);
    }
}
