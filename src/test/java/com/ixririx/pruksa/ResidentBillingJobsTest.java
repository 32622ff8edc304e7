package com.ixririx.pruksa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixririx.pruksa.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.pruksa.Tab_PageViewer.TabPaymentFragment;
import com.ixririx.pruksa.activity.ChooseLoginProfileActivityNew;
import com.ixririx.pruksa.fragment.Residence.AccountStatementListingFragment;
import com.ixririx.pruksa.fragment.Residence.EAccountStatementFragment;
import com.ixririx.pruksa.fragment.Residence.InvoiceDetailsFragment;
import com.ixririx.pruksa.fragment.Residence.OtherPaymentFragment;
import com.ixririx.pruksa.fragment.Residence.PaymentDetailsFragment;
import com.ixririx.pruksa.fragment.Residence.PaymentInvoiceListingFragment;
import com.ixririx.pruksa.fragment.Residence.PaymentNoSubscribeFragment;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.obsaria.sdk.payment.PaymentActivity;

import gateway.client.core.PaymentUrlProvider;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import server.Rec;

public class ResidentBillingJobsTest extends ResidentJobSteps {
    /** INV-0001 falls due 20 days after the seeded today. */
    private static final String DUE_ON = "Due on " + LocalDate.now().plusDays(20).format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH));

    @Before
    public void gatewayKnowsNoPayment() {
        PaymentUrlProvider.getInstance().reset();
    }

    /** Pay the pending invoice; the gateway reports it paid (the test pays it there). */
    @Test
    public void ownerPaysInvoice() throws Exception {
        Activity home = payInvoice();
        PaymentUrlProvider.getInstance().markPaid(last("payments").s("id"));
        finishPayment(home);
        textView(app().getString(R.string.txt_transaction_success));
        Rec p = last("payments");
        assertEquals("150.00", p.s("totalAmount"));
        assertEquals("[1]", String.valueOf(p.get("invoices")));
    }

    /** The gateway answers unpaid: the app tells the payment failed. */
    @Test
    public void unpaidInvoicePaymentFails() throws Exception {
        finishPayment(payInvoice());
        textView(app().getString(R.string.txt_transaction_fail));
    }

    /** An invoice unticked while its amount box holds only "." and ticked again pays its balance. */
    @Test
    public void invoiceTickedAgainAfterAStrayPointPaysItsBalance() throws Exception {
        openInvoicePayment();
        tapOn(R.id.cb_confirm);
        typeIn(R.id.edt_amount_to_pay, ".");
        tapOn(R.id.cb_confirm);
        tapOn(R.id.cb_confirm);
        assertEquals("RM 150.00", textOf(R.id.tv_total_amount));
        tapOn(R.id.btn_pay_now);
        follow(PaymentActivity.class);
        assertEquals("150.00", last("payments").s("totalAmount"));
    }

    /** An ad-hoc payment for a described amount; the gateway reports it paid. */
    @Test
    public void ownerMakesOtherPayment() throws Exception {
        openOtherPayment();
        typeIn(R.id.edt_description, "Parking sticker");
        typeIn(R.id.edt_amount, "25.5");
        typeIn(R.id.edt_email, OWNER);
        tapOn(R.id.btn_continue);
        Activity home = current;
        follow(PaymentActivity.class);
        Rec p = last("payments");
        PaymentUrlProvider.getInstance().markPaid(p.s("id"));
        finishPayment(home);
        textView(app().getString(R.string.txt_transaction_success));
        assertEquals("OTHER", p.s("type"));
        assertEquals("25.50", p.s("totalAmount"));
        tapInDialog(R.id.btn_ok);
        waitFor(TabPaymentFragment.class);
        tapView((View) textView(app().getString(R.string.txt_payments)).getParent());
        tapText(app().getString(R.string.txt_reference_no_) + ": " + p.s("referenceNo"));
        waitFor(PaymentDetailsFragment.class);
        assertEquals("Parking sticker", textOf(R.id.tv_description));
    }

    /** An ad-hoc payment with a large amount: the payment is recorded with the cents typed. */
    @Test
    public void otherPaymentKeepsTheCentsOfALargeAmount() throws Exception {
        openOtherPayment();
        typeIn(R.id.edt_description, "Renovation deposit");
        typeIn(R.id.edt_amount, "1234567.89");
        typeIn(R.id.edt_email, OWNER);
        tapOn(R.id.btn_continue);
        follow(PaymentActivity.class);
        assertEquals("1234567.89", last("payments").s("totalAmount"));
    }

    /** The other-payment form refuses a missing description, a zero amount and a bad e-mail, and sends nothing. */
    @Test
    public void otherPaymentRefusesIncompleteForm() throws Exception {
        openOtherPayment();
        typeIn(R.id.edt_amount, "10");
        typeIn(R.id.edt_email, OWNER);
        tapOn(R.id.btn_continue);
        assertEquals(app().getString(R.string.txt_empty_payment_description), String.valueOf(((TextView) view(R.id.edt_description)).getError()));
        typeIn(R.id.edt_description, "Parking sticker");
        typeIn(R.id.edt_amount, "0");
        tapOn(R.id.btn_continue);
        assertEquals(app().getString(R.string.txt_empty_payment_amount), String.valueOf(((TextView) view(R.id.edt_amount)).getError()));
        typeIn(R.id.edt_amount, "10");
        typeIn(R.id.edt_email, "owner at home");
        tapOn(R.id.btn_continue);
        assertEquals(app().getString(R.string.txt_invalid_email_address), String.valueOf(((TextView) view(R.id.edt_email)).getError()));
        settle();
        assertTrue(!server.actions().contains("addOtherPayment"));
    }

    /** The pending invoice's details, then its printable invoice from the list. */
    @Test
    public void ownerReadsPendingInvoice() throws Exception {
        more(OWNER, "E billing");
        String balance = ((TextView) rowOf(textView("Maintenance fee")).findViewById(R.id.tv_balance)).getText().toString();
        assertTrue(balance, balance.endsWith(DUE_ON));
        tapText("Maintenance fee");
        waitFor(InvoiceDetailsFragment.class);
        waitUntil("the invoice", () -> "INV-0001".equals(textOf(R.id.tv_invoice_no)));
        assertEquals("A-01-01", textOf(R.id.tv_debtor_account));
        assertEquals("150.00", textOf(R.id.tv_balance_amount));
        tapView(view(R.id.img_navigate_back));
        tapText("INV-0001");
        Intent[] viewer = new Intent[1];
        waitUntil("the invoice viewer", () -> (viewer[0] = shadowOf(app()).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(viewer[0].getAction()));
        String invoice = viewer[0].getData().getQueryParameter("url");
        assertTrue(viewer[0].getDataString(), invoice.startsWith("http") && invoice.endsWith("/uploads/invoices/INV-0001.html"));
    }

    /** The invoices tab refuses a start date without an end date, then finds none today, and only the paid one by status. */
    @Test
    public void invoicesSearchByDateAndStatus() throws Exception {
        more(OWNER, "E billing");
        waitContains("INV-0001");
        tapOn(R.id.ll_arrow_down);
        pickDate(R.id.edt_first_date);
        tapOn(R.id.btn_search);
        assertEquals(app().getString(R.string.error_field_required), String.valueOf(((TextView) view(R.id.edt_last_date)).getError()));
        pickDate(R.id.edt_last_date);
        tapOn(R.id.btn_search);
        textView(app().getString(R.string.txt_no_invoice_found_msg));
        tapOn(R.id.ll_arrow_down);
        Spinner status = (Spinner) view(R.id.spin_filterby);
        showing(status).setSelection(2);
        assertEquals(app().getString(R.string.txt_paid_filter), status.getSelectedItem());
        tapOn(R.id.btn_search);
        waitContains("INV-0002");
        assertTrue(texts().toString(), !texts().toString().contains("INV-0001"));
    }

    /** A unit with no invoice: the invoices tab says so, and paying goes straight to the other-payment form. */
    @Test
    public void unitWithoutInvoicesPaysOtherPayment() throws Exception {
        more(NEIGHBOUR, "E billing");
        textView(app().getString(R.string.txt_no_invoice_yet));
        tapView(current.findViewById(R.id.toolbar_icon));
        waitFor(OtherPaymentFragment.class);
    }

    /** A neighbourhood without online payment: paying shows the no-subscription screen instead of a form. */
    @Test
    public void unsubscribedNeighbourhoodCannotPay() throws Exception {
        signIn("multi@greenpark.test");
        follow(ChooseLoginProfileActivityNew.class);
        tapText("Lakeside Villas");
        follow(ResidenceHomeActivityBM.class);
        settle();
        showing(CommonUtilities.bottomNavigation).setCurrentItem(4);
        settle();
        tapText("E billing");
        textView(app().getString(R.string.txt_no_invoice_yet));
        tapView(current.findViewById(R.id.toolbar_icon));
        waitFor(PaymentNoSubscribeFragment.class);
    }

    /** The payments tab lists the paid payment; its receipt shows the transaction and the invoice it paid, whose details show its amounts. */
    @Test
    public void ownerReadsPaymentReceipt() throws Exception {
        more(OWNER, "E billing");
        tapView((View) textView(app().getString(R.string.txt_payments)).getParent());
        waitContains("ORD00000001");
        tapText(app().getString(R.string.txt_reference_no_) + ": ORD00000001");
        PaymentDetailsFragment receipt = waitFor(PaymentDetailsFragment.class);
        assertEquals("ORD00000001", textOf(R.id.tv_transaction_no));
        assertEquals(app().getString(R.string.txt_ghl_gateway), textOf(R.id.tv_payment_mode));
        assertEquals("12.40", textOf(R.id.tv_total_amount_paid));
        View paid = findText(receipt.getView(), "INV-0002");
        while (!paid.hasOnClickListeners()) paid = (View) paid.getParent();
        tapView(paid);
        waitFor(InvoiceDetailsFragment.class);
        waitUntil("the invoice", () -> "INV-0002".equals(textOf(R.id.tv_invoice_no)));
        // a water invoice: debtor account (from the unit), meter, usage and billed amount
        assertEquals("A-01-01", textOf(R.id.tv_description));
        assertEquals("WM-0101", textOf(R.id.tv_debtor_account));
        assertEquals("12.40", textOf(R.id.tv_invoice_amount));
        assertEquals("12.40", textOf(R.id.tv_surcharge));
    }

    /** The resident buzzes the management about payment; the buzz is stored and the management notified. */
    @Test
    public void residentBuzzesManagementAboutPayment() throws Exception {
        more(RESIDENT, "E billing");
        waitContains("INV-0001");
        tapOn(R.id.btn_buzz_management);
        Dialog confirm = dialog();
        tapInDialog(R.id.btn_positive);
        waitUntil("the buzz", () -> !server.table("paymentBuzzes").isEmpty());
        settle();
        assertTrue(!confirm.isShowing());
        assertEquals("PAYMENT_BUZZ", last("notifications").s("type"));
    }

    /** The unit's account statement opens in the app's viewer. */
    @Test
    public void ownerReadsAccountStatement() throws Exception {
        WebView web = openStatement();
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("/uploads/statements/soa-1.html"));
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(app().getString(R.string.txt_document_downloading), ShadowToast.getTextOfLatestToast());
        // the statement is saved in Downloads under its own name, extension included
        android.app.DownloadManager downloads = (android.app.DownloadManager) app().getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        assertEquals("soa-1.html", new java.io.File(shadowOf(shadowOf(downloads).getRequest(0)).getDestination().getPath()).getName());
    }

    /** The owner goes back before the statement page has finished loading: the statement list stays. */
    @Test
    public void ownerLeavesAccountStatementBeforeItLoads() throws Exception {
        WebView web = openStatement();
        tapOn(R.id.img_navigate_back);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        waitFor(AccountStatementListingFragment.class);
    }

    /** A statement search without a match says so, and hides the list it had. */
    @Test
    public void statementSearchWithoutMatch() throws Exception {
        more(OWNER, app().getString(R.string.txt_account_statements));
        waitFor(AccountStatementListingFragment.class);
        textView("Statement of account");
        typeIn(R.id.edt_input_search, "water");
        tapOn(R.id.btn_search);
        textView(app().getString(R.string.txt_no_result_account_statement));
        assertTrue(findText(current.getWindow().getDecorView(), "Statement of account") == null);
    }

    /** A statement search by dates, then one with the date fields left empty, finds the statement again. */
    @Test
    public void statementSearchWithoutDatesAfterDateSearch() throws Exception {
        more(OWNER, app().getString(R.string.txt_account_statements));
        waitFor(AccountStatementListingFragment.class);
        textView("Statement of account");
        pickDate(R.id.edt_first_date);
        pickDate(R.id.edt_last_date);
        tapOn(R.id.btn_search);
        textView(app().getString(R.string.txt_no_result_account_statement));
        tapOn(R.id.ll_arrow_down);
        tapOn(R.id.btn_search);
        textView("Statement of account");
    }

    /** Taps the date field and accepts the day its picker offers (today). */
    private void pickDate(int field) {
        tapOn(field);
        waitUntil("the date picker", () -> dialog() instanceof DatePickerDialog);
        tapView(((DatePickerDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        settle();
    }

    /** Account statements, the unit's statement: its page starts loading in the viewer. */
    private WebView openStatement() throws Exception {
        more(OWNER, app().getString(R.string.txt_account_statements));
        waitFor(AccountStatementListingFragment.class);
        tapText("Statement of account");
        waitFor(EAccountStatementFragment.class);
        WebView web = (WebView) view(R.id.wv_account_statement);
        waitUntil("the statement page", () -> shadowOf(web).getLastLoadedUrl() != null);
        return web;
    }

    /** E-billing, other payment: the form opens. */
    private void openOtherPayment() throws Exception {
        more(OWNER, "E billing");
        waitContains("INV-0001");
        tapView(current.findViewById(R.id.toolbar_icon));
        tapInDialog(R.id.btn_other_payment);
        waitFor(OtherPaymentFragment.class);
    }

    /** E-billing, the toolbar's chooser, Invoice payment: the invoice list with INV-0001. */
    private void openInvoicePayment() throws Exception {
        more(OWNER, "E billing");
        waitContains("INV-0001");
        tapView(current.findViewById(R.id.toolbar_icon));
        tapInDialog(R.id.btn_invoice_payment);
        waitFor(PaymentInvoiceListingFragment.class);
        waitContains("INV-0001");
    }

    /**
     * E-billing, the toolbar's chooser, Invoice payment (offered when the first invoice listed, the
     * newest by date, is pending), ticks INV-0001 and pays: the gateway's page opens.
     */
    private Activity payInvoice() throws Exception {
        openInvoicePayment();
        assertTrue(textOf(R.id.tv_balance), textOf(R.id.tv_balance).endsWith(DUE_ON));
        showing((CheckBox) view(R.id.cb_confirm)).setChecked(true);
        tapOn(R.id.btn_pay_now);
        Activity home = current;
        follow(PaymentActivity.class);
        return home;
    }

    /** The gateway's page finishes loading in the SDK's WebView; the SDK's result goes back to the home. */
    private void finishPayment(Activity home) {
        WebView web = ((PaymentActivity) current).getWebView();
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        waitUntil("the payment screen to close", () -> current.isFinishing());
        ShadowActivity payment = shadowOf(current);
        Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(started, payment.getResultCode(), payment.getResultIntent());
        current = home;
    }
}
