/*
 * Shows one invoice: it fetches the invoice from the web service, fills a detail block, and lists
 * the invoice's attachments and payments. onCreate must run first, because it reads the session
 * token, the fragment arguments and the accounting-software setting. onCreateView then binds the
 * views and calls loadInvoice, which starts a GetMyInvoiceTask. That task fills the shared fields
 * invoice and attachments on a worker thread, and its onPostExecute binds them into whichever
 * block matches the request action. A tap on a document attachment goes through
 * downloadWithPermission, and maybe a permission or settings callback, to downloadFile.
 * downloadFile enqueues a DownloadManager job, polls it on the handler and opens the finished file
 * through openFile.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.activity.ViewImageVideoActivity;
import com.ixririx.pruksa.entity.eBilling.InvoiceDetails;
import com.ixririx.pruksa.entity.eBilling.PaymentDetails;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects arguments FRAGMENT_FROM, FRAGMENT_FROM_ROOT, subscribed, invoiceId and optionally
 * invoiceStatus; onCreate copies them into fields before any view exists.
 */
public class InvoiceDetailsFragment extends Fragment {

    /**
     * Tag of the calling screen, taken from the arguments. The back button and the make-payment
     * transaction both read it, and the back button calls equalsIgnoreCase on it, so the arguments
     * must carry FRAGMENT_FROM.
     */
    private String fragmentFrom;
    private String fragmentFromRoot;

    /**
     * Session token, replaced in onCreate from the session's "token" entry and sent as sToken with
     * every invoice request.
     */
    private String token = "";
    private String userType = "";
    private String condoId;
    private String companyId;
    private String userId = "";
    private String userName = "";

    private ImageButton backButton;
    private TextView hostName;

    // Elements
    private LinearLayout root;
    /**
     * Header row of the invoice section; tapping it collapses or expands the SQL block or the
     * regular block, whichever accountingSoftware selects.
     */
    private LinearLayout invoiceDetailsTitle;
    /**
     * Regular (non-SQL) detail block. Its label views are shared by all templates and get
     * relabelled for ELECTRICITY and WATER invoices.
     */
    private LinearLayout invoiceDetailsContents;
    /**
     * Block used only when the request action is the SQL one; it has its own five value views.
     */
    private LinearLayout invoiceSqlContents;
    private LinearLayout attachmentLayout;
    /**
     * Payment header and contents are both hidden when the loaded invoice has no payment entries,
     * and both shown otherwise.
     */
    private LinearLayout paymentTitleLayout;
    private LinearLayout paymentContentsLayout;

    /**
     * Indicator pair per section: the vertical image is visible while the section is expanded and
     * the horizontal one while it is collapsed.
     */
    private ImageView invoiceVertIndicator;
    private ImageView invoiceHorzIndicator;
    private ImageView paymentVertIndicator;
    private ImageView paymentHorzIndicator;

    private TextView invoiceDate;
    private TextView invoiceNo;
    /**
     * Label/value pairs named after the default template. ELECTRICITY and WATER overwrite the
     * label text so the same rows carry readings, dates and charges instead.
     */
    private TextView debtorAccountLabel;
    private TextView debtorAccount;
    private TextView dueDateLabel;
    private TextView dueDate;
    private TextView billingItemLabel;
    private TextView billingItem;
    private TextView principleAmountLabel;
    private TextView principleAmount;
    private TextView invoiceAmountLabel;
    private TextView invoiceAmount;
    private TextView balanceAmountLabel;
    private TextView balanceAmount;
    private TextView descriptionLabel;
    private TextView descriptionValue;
    /**
     * The ICPT, tariff and surcharge rows are made visible only for ELECTRICITY and WATER
     * templates, and the payable row only for ELECTRICITY. Other templates leave them at the
     * layout's own visibility.
     */
    private TextView icptLabel;
    private TextView icpt;
    private TextView tariffLabel;
    private TextView tariff;
    private TextView surchargeLabel;
    private TextView surcharge;
    private TextView payableAmountLabel;
    private TextView payableAmount;
    /**
     * Value views of the SQL block: date, number, account code, amount and outstanding balance.
     */
    private TextView invoiceDateSql;
    private TextView invoiceNoSql;
    private TextView accountCode;
    private TextView amount;
    private TextView totalOutstanding;
    private RecyclerView attachmentList;
    private RecyclerView paymentList;
    /**
     * Shown only for a Pending invoice whose subscribed argument is "Y"; a tap opens the payment
     * listing screen.
     */
    private LinearLayout makePaymentLayout;

    // Collapse state
    private boolean invoiceDetailsExpanded = true;
    /**
     * Flipped on every tap of the payment title; while it is false, the next tap shows the
     * contents and the vertical indicator.
     */
    private boolean paymentDetailsExpanded = false;

    private SessionManager sessionManager;
    /**
     * Private preferences file "permissionStatus". Its WRITE_EXTERNAL_STORAGE key records that the
     * storage permission has been asked for at least once.
     */
    private SharedPreferences preferences;

    /**
     * Filled by GetMyInvoiceTask in doInBackground and read by its onPostExecute on the main
     * thread; success decides whether any binding happens.
     */
    private HashMap<String, Object> response;
    private Boolean success;
    private String errorMessage;

    /**
     * Created in onCreate and reused by every GetMyInvoiceTask, which shows it before the request
     * and dismisses it afterwards.
     */
    ProgressDialog progressDialog;
    /**
     * Holds the open-file error dialog so the OK button's listener can dismiss that same instance.
     */
    private AlertDialog alertDialog;

    /**
     * Created with the looper of the thread that constructs the fragment. The download poll is
     * posted here, so it runs on that thread even though the download thread posts it.
     */
    Handler handler = new Handler();
    /**
     * Latest download poll, kept so onDestroy can cancel its pending post. Starting a second
     * download replaces the reference.
     */
    Runnable pollRunnable = null;

    /**
     * Each task run overwrites these: invoice ends up holding only the last array element, while
     * attachments from every element accumulate in the attachments list.
     */
    private JSONArray invoiceArray;
    private InvoiceDetails invoice;

    /**
     * Compared with "Y" only when invoiceStatus is Pending; it comes from the arguments and is not
     * set elsewhere.
     */
    private String subscribed;
    private String invoiceId;
    /**
     * Defaults to "" so the Pending/Paid comparisons never run on a missing argument; a status
     * that is neither leaves the make-payment row as the layout defines it.
     */
    private String invoiceStatus = "";

    /**
     * Sent as sAction. onPostExecute compares the task's action with sqlInvoiceAction to pick the
     * SQL block or the regular one.
     */
    String getInvoiceAction = "getMyInvoice";
    private String sqlInvoiceAction = "getMyInvoiceSQL";
    /**
     * Replaced by a fresh instance at the start of each background request, so parameters never
     * carry over between loads.
     */
    private RequestParams requestParams = new RequestParams();

    /**
     * One map per attachment with keys fileUrl, fileName and fileType. loadInvoice clears it, the
     * background task fills it, and AttachmentAdapter shares the same list object.
     */
    ArrayList<HashMap<String, Object>> attachments = new ArrayList<>();

    private AccountSettingManager accountSettings;
    /**
     * Replaced from the account settings in onCreate(Bundle). Only the exact value "SQL_ACC" switches to
     * the SQL request and block; any other value uses the regular one.
     */
    private String accountingSoftware = "IFCA";

    private GridLayoutManager attachmentLayoutManager;
    private RecyclerView.Adapter attachmentAdapter;
    private RecyclerView.LayoutManager paymentLayoutManager;
    private RecyclerView.Adapter paymentAdapter;

    /**
     * Remember the last tapped document so a permission result, or a return from the app settings
     * screen, can resume its download.
     */
    private String downloadUrl = "";
    private String downloadType = "";

    /**
     * Turns a local file into a content URI through the FileProvider authority, picks a MIME type
     * from the extension and asks another app to view it. If no app accepts the intent, the error
     * dialog appears instead.
     */
    private void openFile(File file, String type){
        // FileProvider throws IllegalArgumentException when the file lies outside the paths
        // configured for this authority. Nothing here catches it, so it reaches the caller.
        Uri path = FileProvider.getUriForFile(getActivity(), "com.ixririx.pruksa.provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setFlags replaces any earlier flags; the read-permission flag is added afterwards with
        // addFlags, so both end up on the intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String mimeType = "";
        // Lowercasing with Locale.US makes "PDF" match "pdf" on every device locale, including
        // locales whose case rules for the letter i differ.
        switch (type.toLowerCase(Locale.US)){
            case "docx":
                mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                intent.setDataAndType(path, mimeType);
                break;
            case "doc":
                mimeType = "application/msword";
                intent.setDataAndType(path, mimeType);
                break;
            case "pdf":
                mimeType = "application/pdf";
                intent.setDataAndType(path, mimeType);
                break;
            case "xlsx":
                mimeType  = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                intent.setDataAndType(path, mimeType);
                break;
            case "xls":
                mimeType  = "application/vnd.ms-excel";
                intent.setDataAndType(path, mimeType);
                break;
            case "pptx":
                mimeType  = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                intent.setDataAndType(path, mimeType);
                break;
            case "ppt":
                mimeType  = "application/vnd.ms-powerpoint";
                intent.setDataAndType(path, mimeType);
                break;
            case "txt":
                mimeType  = "text/plain";
                intent.setDataAndType(path, mimeType);
                break;
            case "jpg":
            case "png":
                intent.setDataAndType(path, "image/*");
                break;
            case "mov":
            case "mp4":
                intent.setDataAndType(path, "video/*");
                break;
            default:
                mimeType  = "application/*";
                intent.setDataAndType(path, mimeType);
                break;
        }
        // Without this grant the receiving app could not read the content URI, since FileProvider
        // exposes files only to apps given explicit permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showOpenFileError();
            Log.e("ERROR", "Error -> " + e.getMessage());
        }
    }

    /**
     * Returns the text after the last dot, or "" when there is none. For example, "bill.v2.pdf"
     * gives "pdf" and "README" gives "". Callers pass a bare file name, so dots in directory names
     * do not count.
     */
    private String getFileExtension(String url) {
        String type = "";
        int i = url.lastIndexOf('.');
        if (i >= 0) {
            type = url.substring(i+1);
        }
        return type;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The appended
     * separator stops a sibling such as ".../Download2/x" from passing as inside ".../Download".
     * Any IOException counts as outside.
     */
    private boolean isInsideDirectory(File file, File dir) {
        try {
            String basePath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Example: with basePath ".../Download", the file ".../Download/a.pdf" starts with
            // ".../Download/" and passes, while ".../Download/../a.pdf" canonicalises to the
            // parent folder and fails.
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The url's last path segment is the file name in the public Downloads folder, both here and as
     * the download destination. A later tap on the same attachment therefore finds the file and
     * opens it without downloading again.
     */
    private void downloadFile(String url, String type) {
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File fileLocation = new File(downloadDir.getPath() + File.separator + url.substring(url.lastIndexOf("/") + 1));
        // Rejects names such as ".." that resolve outside the Downloads folder; the method then
        // returns without a dialog or download.
        if (!isInsideDirectory(fileLocation, downloadDir)) {
            Log.e("ERROR", "Error -> invalid download location");
            return;
        }
        if (fileLocation.exists()) {
            openFile(fileLocation, type);
        } else {
            try {
                final File file = fileLocation;
                final String fileType = type;
                final String fileUrl = url;
                // Indeterminate progress dialog shown on the calling thread before the worker
                // starts. It is dismissed by the poll when the download ends, or by the worker's
                // catch block.
                final ProgressDialog dialog = ProgressDialog.show(getActivity(), getActivity().getResources().getString(R.string.txt_title_downloading), getActivity().getResources().getString(R.string.txt_document_downloading), true);
                // Enqueueing happens on a separate thread; the status checks run on the handler's
                // thread because the poll is posted there.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Creates the public Downloads folder if it is missing so
                            // DownloadManager can write into it; the result is ignored because an
                            // existing folder also returns false.
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();

                            final DownloadManager systemService = (DownloadManager) getActivity().getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
                            // Only spaces are escaped for the request URI: "my bill.pdf" becomes
                            // "my%20bill.pdf". The title and destination use file's name, so the
                            // saved file matches fileLocation.
                            Uri uri = Uri.parse(fileUrl.replace(" ", "%20"));
                            // The DownloadManager.Request constructor throws
                            // IllegalArgumentException for a scheme other than http or https; the
                            // catch below logs it and closes the dialog.
                            DownloadManager.Request request = new DownloadManager.Request(uri)
                                    .setTitle(file.getName())
                                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file.getName())
                                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            // The id is captured as a final local so the poll can query this one
                            // download.
                            final long downloadId = systemService.enqueue(request);

                            // Polls the download status every second until it finishes
                            pollRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    DownloadManager.Query query = new DownloadManager.Query();
                                    query.setFilterById(downloadId);
                                    // The status constants are separate bit flags, so OR-ing all
                                    // five asks for the row in any state.
                                    query.setFilterByStatus(DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED);

                                    Cursor c = systemService.query(query);

                                    // No row means the download no longer exists in
                                    // DownloadManager; the dialog closes and polling stops because
                                    // nothing is posted again.
                                    if (c.moveToFirst()) {
                                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                                        switch (c.getInt(columnIndex)) {
                                            case DownloadManager.STATUS_PAUSED:
                                            case DownloadManager.STATUS_PENDING:
                                            case DownloadManager.STATUS_RUNNING:
                                                // Reposts this same runnable one second later; the
                                                // loop continues only while the status is paused,
                                                // pending or running.
                                                handler.postDelayed(this, 1000);
                                                break;
                                            case DownloadManager.STATUS_SUCCESSFUL: {
                                                // Open downloaded file, then fall through to close the dialog
                                                openFile(file, fileType);
                                            }
                                            // Terminal states end the loop: the dialog closes and
                                            // no further post is made. A failed download shows no
                                            // message.
                                            case DownloadManager.STATUS_FAILED: {
                                                dialog.dismiss();
                                                handler.removeCallbacks(pollRunnable);
                                                break;
                                            }
                                        }
                                    } else {
                                        dialog.dismiss();
                                    }
                                    // Closed on every pass, since each poll opens a new cursor.
                                    c.close();
                                }
                            };
                            // The first status check runs one second after enqueueing; later
                            // checks repost themselves.
                            handler.postDelayed(pollRunnable, 1000);
                        } catch (Exception e) {
                            Log.e("ERROR", "Error -> " + e.getMessage());
                            dialog.dismiss();
                        }
                    }
                };
                thread.start();}
            catch (Exception e){
                Log.e("ERROR", "Error -> " + e.getMessage());
            }
        }
    }

    private void addAttachment(String url) {
        if (!url.isEmpty()) {
            String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
            String fileType = getFileExtension(fileName);
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("fileUrl", url);
            hashMap.put("fileName", fileName);
            hashMap.put("fileType", fileType);
            attachments.add(hashMap);
        }
    }

    /**
     * Non-cancelable alert built from the shared dialog layout, so only its OK button closes it.
     * The window background is transparent so the layout's own background is what shows.
     */
    private void showOpenFileError() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View promptView = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder_confirm = new AlertDialog.Builder(getActivity());
        builder_confirm.setView(promptView);
        builder_confirm.setCancelable(false);

        final LinearLayout layout = (LinearLayout) promptView.findViewById(R.id.layout_root);
        ImageView img_icon = (ImageView) promptView.findViewById(R.id.img_icon);
        Button btn_ok = (Button) promptView.findViewById(R.id.btn_ok);
        TextView tv_msg = (TextView) promptView.findViewById(R.id.tv_msg);

        // The rounded dialog and button drawables are applied only from API 21 up; older devices
        // keep the layout's defaults.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            btn_ok.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // If the icon or text cannot be set, the failure is only logged and the dialog is still
        // shown.
        try {
            img_icon.setImageResource(R.drawable.icon_alert);
            tv_msg.setText(getResources().getString(R.string.txt_file_failed_open_msg));

        } catch (Exception e) {
            Log.e("InvoiceDetailsFragment", "" + e.getMessage());
        }

        alertDialog = builder_confirm.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        alertDialog.show();

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * One request per loadInvoice call. Action, token and id are fixed when the task is created,
     * so later changes to the fragment's fields do not affect a running request. The task writes
     * its results into the fragment's fields, not its own.
     */
    private class GetMyInvoiceTask extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final String invoiceId;
        WebService webService = new WebService();

        GetMyInvoiceTask(String action, String token, String invoiceId) {
            this.action = action;
            this.token = token;
            this.invoiceId = invoiceId;
        }

        /**
         * Shows the shared progress dialog with the loading layout. setContentView runs after show
         * because the dialog installs its default content when it is first shown, which would
         * replace an earlier layout.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The outer requestParams field is replaced here, not inside the constructor, so
            // building a task alone does not change it.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iInvoiceId", invoiceId);

            // sendRequest runs synchronously on the background thread. Both the success and error
            // entries must be present in the returned map, because toString is called on each.
            response = webService.sendRequest(requestParams);

            // Boolean.parseBoolean ignores case and accepts only "true": "TRUE" gives true, while
            // "1" or "yes" give false.
            success = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));

            if(success) {
                try {
                    // Each array element becomes an InvoiceDetails, and invoice keeps only the
                    // last one. An empty array leaves invoice at its earlier value, which is null
                    // on the first load.
                    invoiceArray = new JSONArray(response.get("data").toString());

                    for (int i = 0; i < invoiceArray.length(); i++) {
                        JSONObject obj = invoiceArray.getJSONObject(i);
                        invoice = new InvoiceDetails(obj);

                        // Up to five file slots per element; null slots are skipped here and empty
                        // ones in addAttachment. Two elements with two files each give four
                        // attachments.
                        if (invoice.getFile1() != null) {
                            addAttachment(invoice.getFile1());
                        }
                        if (invoice.getFile2() != null) {
                            addAttachment(invoice.getFile2());
                        }
                        if (invoice.getFile3() != null) {
                            addAttachment(invoice.getFile3());
                        }
                        if (invoice.getFile4() != null) {
                            addAttachment(invoice.getFile4());
                        }
                        if (invoice.getFile5() != null) {
                            addAttachment(invoice.getFile5());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("InvoiceDetailsFragment", "Fail to catch json data. ");
                }
            } else {
                //error
                Log.e("InvoiceDetailsFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            progressDialog.dismiss();

            Log.d("InvoiceDetailsFragment","status: " + String.valueOf(success));

            if(success) {
                try {
                    // The block is chosen by the action the task was built with, matching the
                    // choice loadInvoice made from accountingSoftware.
                    if(action.equals(sqlInvoiceAction)) {
                        invoiceSqlContents.setVisibility(View.VISIBLE);
                        invoiceDateSql.setText(invoice.getInvoiceDate());
                        invoiceNoSql.setText(invoice.getInvoiceNo());
                        accountCode.setText(invoice.getAccountCode());
                        amount.setText(invoice.getInvoiceAmount());
                        totalOutstanding.setText(invoice.getBalance());
                    } else {
                        // templateType is compared case-insensitively. For ELECTRICITY, the debtor
                        // row shows meter type, the due-date row the current reading, the billing
                        // row the previous reading, the principal row consumption, the invoice row
                        // power factor and the balance row consumption charges.
                        if (invoice.getTemplateType().equalsIgnoreCase("ELECTRICITY")) {
                            invoiceDetailsContents.setVisibility(View.VISIBLE);

                            invoiceDate.setText(invoice.getInvoiceDate());
                            invoiceNo.setText(invoice.getInvoiceNo());
                            descriptionValue.setText(invoice.getDescription());
                            debtorAccountLabel.setText(getResources().getString(R.string.txt_meter_type));
                            debtorAccount.setText(invoice.getMeterType());
                            dueDateLabel.setText(getResources().getString(R.string.txt_current_reading));
                            dueDate.setText(invoice.getCurrentReading());
                            billingItemLabel.setText(getResources().getString(R.string.txt_previous_reading));
                            billingItem.setText(invoice.getPreviousReading());
                            principleAmountLabel.setText(getResources().getString(R.string.txt_consumption));
                            principleAmount.setText(invoice.getConsumption());
                            invoiceAmountLabel.setText(getResources().getString(R.string.txt_power_factor));
                            invoiceAmount.setText(invoice.getPowerFactor());
                            balanceAmountLabel.setText(getResources().getString(R.string.txt_consumption_charges));
                            balanceAmount.setText(invoice.getConsumptionCharges());
                            icptLabel.setText(getResources().getString(R.string.txt_ICPT_charges));
                            icptLabel.setVisibility(View.VISIBLE);
                            icpt.setText(invoice.getIcptCharges());
                            icpt.setVisibility(View.VISIBLE);
                            tariffLabel.setText(getResources().getString(R.string.txt_feed_in_tariff));
                            tariffLabel.setVisibility(View.VISIBLE);
                            tariff.setText(invoice.getTariffAmount());
                            tariff.setVisibility(View.VISIBLE);
                            surchargeLabel.setText(getResources().getString(R.string.txt_power_factor_surcharge));
                            surchargeLabel.setVisibility(View.VISIBLE);
                            surcharge.setText(invoice.getPowerFactorCharges());
                            surcharge.setVisibility(View.VISIBLE);
                            payableAmountLabel.setText(getResources().getString(R.string.txt_payable_amount));
                            payableAmountLabel.setVisibility(View.VISIBLE);
                            payableAmount.setText(invoice.getPayableAmount());
                            payableAmount.setVisibility(View.VISIBLE);
                        } else if (invoice.getTemplateType().equalsIgnoreCase("WATER")) {
                            invoiceDetailsContents.setVisibility(View.VISIBLE);

                            invoiceDate.setText(invoice.getInvoiceDate());
                            invoiceNo.setText(invoice.getInvoiceNo());
                            descriptionLabel.setText(getResources().getString(R.string.txt_debtor_account));
                            descriptionValue.setText(invoice.getDebtorAccount());
                            debtorAccountLabel.setText(getResources().getString(R.string.txt_meter_serial_no));
                            debtorAccount.setText(invoice.getMeterType());
                            dueDateLabel.setText(getResources().getString(R.string.txt_previous_reading));
                            dueDate.setText(invoice.getWaterPreviousReading());
                            billingItemLabel.setText(getResources().getString(R.string.txt_previous_billing_date));
                            billingItem.setText(invoice.getWaterPreviousReadingDate());
                            principleAmountLabel.setText(getResources().getString(R.string.txt_current_reading));
                            principleAmount.setText(invoice.getWaterCurrentReading());
                            invoiceAmountLabel.setText(getResources().getString(R.string.txt_meter_usage));
                            invoiceAmount.setText(invoice.getWaterUsageAmount());
                            balanceAmountLabel.setText(getResources().getString(R.string.txt_current_reading_date));
                            balanceAmount.setText(invoice.getWaterCurrentReadingDate());
                            icptLabel.setText(getResources().getString(R.string.txt_description));
                            icptLabel.setVisibility(View.VISIBLE);
                            icpt.setText(invoice.getDescription());
                            icpt.setVisibility(View.VISIBLE);
                            tariffLabel.setText(getResources().getString(R.string.txt_due_date));
                            tariffLabel.setVisibility(View.VISIBLE);
                            tariff.setText(invoice.getDueDate());
                            tariff.setVisibility(View.VISIBLE);
                            surchargeLabel.setText(getResources().getString(R.string.txt_billed_amount));
                            surchargeLabel.setVisibility(View.VISIBLE);
                            surcharge.setText(invoice.getMaintBilledAmount());
                            surcharge.setVisibility(View.VISIBLE);
                        } else {
                            invoiceDetailsContents.setVisibility(View.VISIBLE);

                            invoiceDate.setText(invoice.getInvoiceDate());
                            invoiceNo.setText(invoice.getInvoiceNo());
                            descriptionValue.setText(invoice.getDescription());
                            debtorAccount.setText(invoice.getDebtorAccount());
                            dueDate.setText(invoice.getDueDate());
                            billingItem.setText(invoice.getBillingItem());

                            if (invoice.getTemplateType().equalsIgnoreCase("MAINT")) {
                                //bind billedamount & paidamount
                                principleAmount.setText(invoice.getMaintBilledAmount());
                                principleAmountLabel.setText(getResources().getString(R.string.txt_billing_amount));

                                invoiceAmount.setText(invoice.getMaintPaidAmount());
                                invoiceAmountLabel.setText(getResources().getString(R.string.txt_paid_amount));
                            } else {
                                principleAmount.setText(invoice.getPrincipleAmount());
                                invoiceAmount.setText(invoice.getInvoiceAmount());
                            }
                            balanceAmount.setText(invoice.getBalance());
                        }
                    }

                    // Bind Attachment Data
                    if (attachments.size() > 0) {
                        attachmentLayout.setVisibility(View.VISIBLE);
                        attachmentLayoutManager = new GridLayoutManager(getActivity(), 5);
                        attachmentList.setLayoutManager(attachmentLayoutManager);
                        attachmentAdapter = new AttachmentAdapter(attachments);
                        attachmentAdapter.notifyDataSetChanged();
                        attachmentList.setAdapter(attachmentAdapter);
                    } else {
                        attachmentLayout.setVisibility(View.GONE);
                    }

                    // getPaymentDetails must return a list, since size is called on it; the
                    // payment section shows only when that list has at least one entry.
                    if (invoice.getPaymentDetails().size() > 0) {
                        // Bind Payment Data
                        paymentTitleLayout.setVisibility(View.VISIBLE);
                        paymentContentsLayout.setVisibility(View.VISIBLE);

                        paymentLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                        paymentList.setLayoutManager(paymentLayoutManager);
                        paymentAdapter = new PaymentAdapter(invoice.getPaymentDetails());
                        paymentAdapter.notifyDataSetChanged();
                        paymentList.setAdapter(paymentAdapter);
                    } else {
                        paymentTitleLayout.setVisibility(View.GONE);
                        paymentContentsLayout.setVisibility(View.GONE);
                    }

                    // Pending with subscribed "Y" shows the make-payment row, Pending with any
                    // other value hides it, Paid hides it, and any other status leaves it as it
                    // was.
                    if (invoiceStatus.equalsIgnoreCase("Pending")) {
                        if (subscribed.equalsIgnoreCase("Y")) {
                            makePaymentLayout.setVisibility(View.VISIBLE);
                        } else {
                            makePaymentLayout.setVisibility(View.GONE);
                        }
                    } else if (invoiceStatus.equalsIgnoreCase("Paid")) {
                        makePaymentLayout.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Inflates the layout, hides the action bar, binds views (which also starts the load) and only
     * then attaches click listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_invoice_details, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        bindViews(view);

        setClickListeners();

        return view;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes any pending download poll so it cannot touch the dialog or open a file after the
        // fragment is gone; DownloadManager itself keeps running the download.
        handler.removeCallbacks(pollRunnable);
    }

    /**
     * Code 103 is the return from the app settings screen opened by downloadWithPermission. If
     * storage permission is now granted, the remembered download resumes; otherwise nothing
     * happens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 103) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                downloadFile(downloadUrl, downloadType);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 102 is the runtime request. If it was granted, the download starts. If it was
        // denied but a rationale is still allowed, an explanation dialog offers to ask again. Any
        // other denial only shows a toast.
        if (requestCode == 102) {
            // grantResults is empty when the request was interrupted; that case falls through to
            // the rationale check.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadFile(downloadUrl, downloadType);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                dialog.setCustomTitle(title);
                dialog.setMessage("This lets i-Neighbour store and access information like photos on your phone and its SD card.");
                dialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Asks again with the same code, so the answer comes back to this method.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                dialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                dialog.show();
            } else {
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * If storage permission is already held, the download starts at once. Otherwise there are
     * three routes: a rationale dialog, a direct request on the very first ask, or a dialog
     * pointing to app settings when the system would no longer show the request.
     */
    public void downloadWithPermission(String url, String type) {

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                dialog.setCustomTitle(title);
                dialog.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card."));
                dialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                dialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                dialog.show();
            } else if (!preferences.getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            } else {
                final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                dialog.setCustomTitle(title);
                dialog.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                dialog.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        // Started for a result with code 103 so onActivityResult checks the
                        // permission again when the user comes back.
                        startActivityForResult(intent, 103);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                    }
                });
                dialog.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                dialog.show();
            }
            // Written on every route without the permission, including the first request, so a
            // later call with no rationale lands on the settings dialog. commit writes
            // synchronously.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            editor.commit();
        } else {
            //You already have the permission, just go ahead.
            downloadFile(url, type);
            CommonUtilities.popupShownFlag = true;
        }

    }

    /**
     * Grid adapter for the attachment maps. Each cell shows an icon chosen from the extension and
     * the file name; a tap either downloads the file or opens the in-app media viewer.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder>
    {

        private ArrayList<HashMap<String, Object>> attachments = new ArrayList<HashMap<String, Object>>();

        public class ViewHolder extends RecyclerView.ViewHolder
        {

            LinearLayout attachmentLayout;
            ImageView photo;
            TextView fileName;

            public ViewHolder(View itemView)
            {
                super(itemView);
                attachmentLayout = (LinearLayout) itemView.findViewById(R.id.ll_attachment);
                photo = (ImageView) itemView.findViewById(R.id.iv_photo);
                fileName = (TextView) itemView.findViewById(R.id.tv_file_name);
            }

        }

        public AttachmentAdapter(ArrayList<HashMap<String, Object>> attachments)
        {
            // Keeps the fragment's own list object, so clearing that list in loadInvoice also
            // empties this adapter's data.
            this.attachments = attachments;
        }

        @Override
        public int getItemCount()
        {
            return attachments.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position)
        {
            HashMap<String, Object> data = attachments.get(position);
            Log.d("InvoiceDetailsFragment", "data " + position + ": " + data.toString());
            final String fileUrl = (String) data.get("fileUrl");
            final String fileName = (String) data.get("fileName");
            final String fileType = (String) data.get("fileType");

            // Extensions are matched case-insensitively; avi, flv and wmv get the video icon along
            // with mov and mp4, and anything unlisted gets the generic icon.
            if (fileType.equalsIgnoreCase("doc") || fileType.equalsIgnoreCase("docx")) {
                //set image
                holder.photo.setImageResource(R.drawable.resources_doc);
            } else if (fileType.equalsIgnoreCase("xls") || fileType.equalsIgnoreCase("xlsx")) {
                //set image
                holder.photo.setImageResource(R.drawable.resources_excel);
            } else if (fileType.equalsIgnoreCase("ppt") || fileType.equalsIgnoreCase("pptx")) {
                //set image
                holder.photo.setImageResource(R.drawable.resources_ppt);
            } else if (fileType.equalsIgnoreCase("pdf")) {
                //set image
                holder.photo.setImageResource(R.drawable.resources_pdf);
            } else if (fileType.equalsIgnoreCase("txt")) {
                //set image
                holder.photo.setImageResource(R.drawable.resources_txt);
            } else if (fileType.equalsIgnoreCase("png") || fileType.equalsIgnoreCase("jpg")) {
                //set image
                holder.photo.setImageResource(R.drawable.resources_image);
            } else if (fileType.equalsIgnoreCase("avi") || fileType.equalsIgnoreCase("flv") || fileType.equalsIgnoreCase("wmv") || fileType.equalsIgnoreCase("mov") || fileType.equalsIgnoreCase("mp4")) {
                //set image
                holder.photo.setImageResource(R.drawable.resources_video);
            } else {
                //set image
                holder.photo.setImageResource(R.drawable.resources_other);
            }

            holder.fileName.setText(fileName);

            // Images and videos go to the media viewer with the remote url. Office documents, text
            // files and unknown types go through the permission check and are downloaded.
            holder.attachmentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (fileType.equalsIgnoreCase("doc") ||
                            fileType.equalsIgnoreCase("docx") ||
                            fileType.equalsIgnoreCase("xls") ||
                            fileType.equalsIgnoreCase("xlsx") ||
                            fileType.equalsIgnoreCase("ppt") ||
                            fileType.equalsIgnoreCase("pptx") ||
                            fileType.equalsIgnoreCase("pdf") ||
                            fileType.equalsIgnoreCase("txt") ){
                        downloadWithPermission(fileUrl, fileType);
                        // Stored after the call; if permission is already held, the download has
                        // already started with the passed values, and these fields are used only
                        // by the later permission or settings callbacks.
                        downloadUrl = fileUrl;
                        downloadType = fileType;
                    } else if (fileType.equalsIgnoreCase("png") || fileType.equalsIgnoreCase("jpg") ){
                        openMediaViewer(fileUrl, fileType, fileName, "image");
                    } else if (fileType.equalsIgnoreCase("avi") || fileType.equalsIgnoreCase("flv") || fileType.equalsIgnoreCase("wmv") || fileType.equalsIgnoreCase("mov") || fileType.equalsIgnoreCase("mp4") ){
                        openMediaViewer(fileUrl, fileType, fileName, "video");
                    } else {
                        downloadWithPermission(fileUrl, fileType);
                        downloadUrl = fileUrl;
                        downloadType = fileType;
                    }
                }
            });
        }

        @Override
        public AttachmentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_invoice_details_attachment, parent, false);
            AttachmentAdapter.ViewHolder viewHolder = new AttachmentAdapter.ViewHolder(view);
            return viewHolder;
        }

    }

    /**
     * Opens the viewer activity with the remote url, extension, name and "image" or "video" as
     * extras; nothing is downloaded here.
     */
    public void openMediaViewer(String fileUrl, String fileType, String fileName, String formatType){

        Intent intent = new Intent(getActivity(), ViewImageVideoActivity.class);
        intent.putExtra("attachmentFile", fileUrl);
        intent.putExtra("attachmentType", fileType);
        intent.putExtra("attachmentName", fileName);
        intent.putExtra("formatType", formatType);
        getActivity().startActivity(intent);
    }

    /**
     * Vertical list of the invoice's payment entries showing date, localized payment mode,
     * reference and amount.
     */
    public class PaymentAdapter extends RecyclerView.Adapter<PaymentAdapter.ViewHolder>
    {

        private ArrayList<PaymentDetails> payments = new ArrayList<PaymentDetails>();

        public class ViewHolder extends RecyclerView.ViewHolder
        {

            TextView dateTime;
            TextView paymentMode;
            TextView referenceNo;
            TextView amountPaid;

            public ViewHolder(View itemView)
            {
                super(itemView);
                dateTime = (TextView) itemView.findViewById(R.id.tv_date_time);
                paymentMode = (TextView) itemView.findViewById(R.id.tv_payment_mode);
                referenceNo = (TextView) itemView.findViewById(R.id.tv_reference_no);
                amountPaid = (TextView) itemView.findViewById(R.id.tv_amount_paid);
            }

        }

        public PaymentAdapter(ArrayList<PaymentDetails> payments)
        {
            this.payments = payments;
        }

        @Override
        public int getItemCount()
        {
            return payments.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            // Rewrites the payment type inside the entry to a localized label; "GHL-oth" and
            // "GHL-inv" share one label, and unknown codes are shown as received. Because the
            // entry itself changes, a later rebind finds the label, not the code.
            if (payments.get(position).getPaymentType().equalsIgnoreCase("GHL-oth") || payments.get(position).getPaymentType().equalsIgnoreCase("GHL-inv")) {
               payments.get(position).setPaymentType(InvoiceDetailsFragment.this.getResources().getString(R.string.txt_ghl_gateway));
            } else if (payments.get(position).getPaymentType().equalsIgnoreCase("CASH")) {
                payments.get(position).setPaymentType(InvoiceDetailsFragment.this.getResources().getString(R.string.txt_cash));
            } else if (payments.get(position).getPaymentType().equalsIgnoreCase("CHEQUE")) {
                payments.get(position).setPaymentType(InvoiceDetailsFragment.this.getResources().getString(R.string.txt_cheque));
            } else if (payments.get(position).getPaymentType().equalsIgnoreCase("BANKTRANSFER")) {
                payments.get(position).setPaymentType(InvoiceDetailsFragment.this.getResources().getString(R.string.txt_bank_transfer));
            }

            holder.dateTime.setText(payments.get(position).normalizeDate());
            holder.paymentMode.setText(payments.get(position).getPaymentType());
            holder.referenceNo.setText(payments.get(position).getReference());
            holder.amountPaid.setText(payments.get(position).getPaymentAmount());
        }

        @Override
        public InvoiceDetailsFragment.PaymentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_single_payment_in_invoice_details, parent, false);
            InvoiceDetailsFragment.PaymentAdapter.ViewHolder viewHolder = new InvoiceDetailsFragment.PaymentAdapter.ViewHolder(view);
            return viewHolder;
        }

    }

    /**
     * Binds every view the fragment uses and stops both lists from scrolling on their own inside
     * the page. It ends by calling loadInvoice, so all views exist before the task's onPostExecute
     * touches them.
     */
    public void bindViews(View view) {
        backButton = view.findViewById(R.id.img_navigate_back);
        hostName = view.findViewById(R.id.tv_host_name);

        root = view.findViewById(R.id.ll_root);
        invoiceDetailsTitle = view.findViewById(R.id.ll_invoice_details_title);
        invoiceDetailsContents = view.findViewById(R.id.ll_invoice_details_contents);
        invoiceSqlContents = view.findViewById(R.id.ll_invoice_sql_details_contents);
        attachmentLayout = view.findViewById(R.id.ll_attachment);
        paymentTitleLayout = view.findViewById(R.id.ll_payment_details_title);
        paymentContentsLayout = view.findViewById(R.id.ll_payment_details_contents);

        invoiceVertIndicator = view.findViewById(R.id.iv_indicator_vert_invoice_details);
        invoiceHorzIndicator = view.findViewById(R.id.iv_indicator_horz_invoice_details);
        paymentVertIndicator = view.findViewById(R.id.iv_indicator_vert_payment_details);
        paymentHorzIndicator = view.findViewById(R.id.iv_indicator_horz_payment_details);

        invoiceDate = view.findViewById(R.id.tv_invoice_date);
        invoiceNo = view.findViewById(R.id.tv_invoice_no);
        debtorAccountLabel = view.findViewById(R.id.tv_debtor_account_parent);
        debtorAccount = view.findViewById(R.id.tv_debtor_account);
        dueDateLabel = view.findViewById(R.id.tv_due_date_parent);
        dueDate = view.findViewById(R.id.tv_due_date);
        billingItemLabel = view.findViewById(R.id.tv_billing_item_parent);
        billingItem = view.findViewById(R.id.tv_billing_item);
        principleAmountLabel = view.findViewById(R.id.tv_principle_amount_parent);
        principleAmount = view.findViewById(R.id.tv_principle_amount);
        invoiceAmountLabel = view.findViewById(R.id.tv_invoice_amount_parent);
        invoiceAmount = view.findViewById(R.id.tv_invoice_amount);
        balanceAmountLabel = view.findViewById(R.id.tv_balance_amount_parent);
        balanceAmount = view.findViewById(R.id.tv_balance_amount);
        descriptionLabel = view.findViewById(R.id.txt_description);
        descriptionValue = view.findViewById(R.id.tv_description);
        icptLabel = view.findViewById(R.id.tv_ICPT_parent);
        icpt = view.findViewById(R.id.tv_ICPT);
        tariffLabel = view.findViewById(R.id.tv_tariff_parent);
        tariff = view.findViewById(R.id.tv_tariff);
        surchargeLabel = view.findViewById(R.id.tv_surcharge_parent);
        surcharge = view.findViewById(R.id.tv_surcharge);
        payableAmountLabel = view.findViewById(R.id.tv_payable_amount_parent);
        payableAmount = view.findViewById(R.id.tv_payable_amount);

        invoiceDateSql = view.findViewById(R.id.tv_invoice_date_sql);
        invoiceNoSql = view.findViewById(R.id.tv_invoice_no_sql);
        accountCode = view.findViewById(R.id.tv_account_code);
        amount = view.findViewById(R.id.tv_amount);
        totalOutstanding = view.findViewById(R.id.tv_total_outstanding);

        attachmentList = view.findViewById(R.id.rv_attachment);
        paymentList = view.findViewById(R.id.rv_payments);

        makePaymentLayout = view.findViewById(R.id.linear_make_payment);

        attachmentList.setNestedScrollingEnabled(false);
        paymentList.setNestedScrollingEnabled(false);

        hostName.setText(getResources().getString(R.string.txt_invoice));

        loadInvoice();
    }

    /**
     * Runs the request only when the network is available and the host is reachable; otherwise it
     * closes any common progress dialog and shows a lost-host or no-internet message.
     */
    private void loadInvoice() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()){

                // Cleared before each request so that reloading does not duplicate attachments
                // from the previous load.
                attachments.clear();
                // Exact, case-sensitive match on "SQL_ACC"; any other value sends the regular
                // action.
                if(accountingSoftware.equals("SQL_ACC")) {
                    new GetMyInvoiceTask(sqlInvoiceAction, token, invoiceId).execute();
                } else {
                    new GetMyInvoiceTask(getInvoiceAction, token, invoiceId).execute();
                }
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String text = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), text, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String text = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), text, false);
        }


    }

    /**
     * Runs before onCreateView, so the token, invoiceId, subscribed, invoiceStatus and
     * accountingSoftware used by loadInvoice and onPostExecute are already set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());
        preferences = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        sessionManager = new SessionManager(getActivity().getApplicationContext());

        sessionManager.redirectToLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();

        // Keys read from the session's user map; only the token reaches the request.
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        Log.d("InvoiceDetailsFragment", "usertype: " + userType);

        Bundle bundle = getArguments();
        if(bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            subscribed = bundle.getString("subscribed");
            invoiceId = bundle.getString("invoiceId");

            // invoiceStatus changes only when the key is present, so without it the value stays
            // "".
            if(bundle.containsKey("invoiceStatus")) {
                invoiceStatus = bundle.getString("invoiceStatus");
            }

            Log.d("InvoiceDetailsFragment", "bundle: " + bundle);
        }

        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        // Overwrites the default, so the block chosen for the request and for the collapse toggle
        // follows the stored account setting.
        accountingSoftware = accountSettings.getAccountingValue("accountingSoftwareType");
    }

    /**
     * Wires the back button, both section headers, the make-payment row and the invoice number;
     * bindViews must have run first, because each listener is set on a bound view.
     */
    public void setClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Coming from the payment screens keeps the action bar hidden before popping.
                // Coming from the notification activity delegates to the activity's back handling
                // and skips the pop. Any other origin shows the action bar again and pops.
                if(fragmentFrom.equalsIgnoreCase("PaymentDetailsFragment") || fragmentFrom.equalsIgnoreCase("PaymentInvoiceListingFragment")) {
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                } else if(fragmentFrom.equalsIgnoreCase("NotificationDialogActivity")) {
                    getActivity().onBackPressed();
                    return;
                } else {
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                }

                getActivity().getSupportFragmentManager().popBackStack();

            }
        });

        // Toggles the same block that loadInvoice filled, chosen again from accountingSoftware,
        // and swaps the indicators.
        invoiceDetailsTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (invoiceDetailsExpanded) {
                    if(accountingSoftware.equals("SQL_ACC")) {
                        invoiceSqlContents.setVisibility(View.GONE);
                    } else {
                        invoiceDetailsContents.setVisibility(View.GONE);
                    }

                    invoiceVertIndicator.setVisibility(View.GONE);
                    invoiceHorzIndicator.setVisibility(View.VISIBLE);
                    invoiceDetailsExpanded = false;

                } else {
                    if(accountingSoftware.equals("SQL_ACC")) {
                        invoiceSqlContents.setVisibility(View.VISIBLE);
                    } else {
                        invoiceDetailsContents.setVisibility(View.VISIBLE);
                    }

                    invoiceVertIndicator.setVisibility(View.VISIBLE);
                    invoiceHorzIndicator.setVisibility(View.GONE);
                    invoiceDetailsExpanded = true;
                }
            }
        });

        paymentTitleLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (paymentDetailsExpanded) {
                    paymentContentsLayout.setVisibility(View.GONE);
                    paymentVertIndicator.setVisibility(View.GONE);
                    paymentHorzIndicator.setVisibility(View.VISIBLE);
                    paymentDetailsExpanded = false;

                } else {
                    paymentContentsLayout.setVisibility(View.VISIBLE);
                    paymentVertIndicator.setVisibility(View.VISIBLE);
                    paymentHorzIndicator.setVisibility(View.GONE);
                    paymentDetailsExpanded = true;
                }
            }
        });

        makePaymentLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Hides this fragment, not replacing it, so its views and loaded data survive.
                // Popping the back-stack entry named "InvoiceDetailsFragment" undoes the hide and
                // the add together.
                Fragment fragment = new PaymentInvoiceListingFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "InvoiceDetailsFragment");
                // Passes this screen's own origin on as the root, so the payment listing knows
                // where the chain started.
                bundle.putString("FRAGMENT_FROM_ROOT", fragmentFrom);
                fragment.setArguments(bundle);
                FragmentTransaction ft = fm.beginTransaction();
                ft.hide(InvoiceDetailsFragment.this);
                ft.add(R.id.frame_container, fragment);
                ft.addToBackStack("InvoiceDetailsFragment");
                ft.commit();
            }
        });

        invoiceNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the web invoice through the Google Drive viewer. The link is appended as
                // the url parameter, encoded as a single value.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(invoice.getWebInvoice())));
                getActivity().startActivity(i);
            }
        });
    }
}
