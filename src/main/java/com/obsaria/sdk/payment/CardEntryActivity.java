/*
 * Collects card details on a native form before a hosted card payment. PaymentActivity starts it
 * with its own extras. When those extras carry both Token and TokenType, onCreate sends a hashed
 * GET request through Volley, and GetCardInfoCallback writes the saved card back into extras and
 * calls fillCardDetails to lock the fields. CardNumberWatcher groups the typed number into
 * dash-separated fours and checks it once it is complete. The exit dialog ends with result -999
 * through ExitConfirmListener, while finishWithResult returns the extras with code 0, which
 * PaymentActivity treats as the signal to start payment.
 */
package com.obsaria.sdk.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import gateway.client.core.CardValidator;
import gateway.client.core.PaymentUrlProvider;
import gateway.client.core.SdkLogger;
import gateway.client.core.SdkUtils;
import gateway.client.core.TlsSocketFactory;
import gateway.client.resources.R;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Form fields and flags are package-private so that the listener classes in this package, which
 * receive the activity in their constructors, can read them.
 */
public class CardEntryActivity extends AppCompatActivity {

    private ImageView visaImage;
    private ImageView mastercardImage;

    EditText cardHolderEdit;
    EditText cardNumberEdit;
    EditText cvvEdit;
    Spinner monthSpinner;
    Spinner yearSpinner;
    private CheckBox checkBox;
    Button proceedButton;

    private List<String> monthItems;
    private List<String> yearItems;

    private int currentYear;
    private int currentMonth;

    /**
     * Copied from the CVVOptional extra; when it is true, onCreate hides the CVV field.
     */
    boolean cvvOptional;
    private boolean isDirectPaymentUrl;
    /**
     * Copied from the TokenizeRequired extra in onCreate and not read again within this class.
     */
    boolean tokenizeRequired;

    /**
     * Created only when hasToken is true, and dismissed by GetCardInfoCallback after a parsed
     * reply; otherwise it stays null.
     */
    ProgressDialog loadingDialog;
    /**
     * The launching intent's extras, which are both read and written: GetCardInfoCallback adds
     * CardNo, CardExp, CardHolder and CardType, fillCardDetails reads them back, and they also
     * feed the query and hash.
     */
    Bundle extras;

    com.android.volley.RequestQueue requestQueue;

    /**
     * True when both the TokenType and Token extras are non-empty; the number field then holds a
     * masked saved number, and CardNumberWatcher skips validation.
     */
    boolean hasToken;

    /**
     * Extras copied one by one as query parameters, in this order, by buildGatewayUrl.
     */
    private static final String[] queryKeys = new String[]{
            "CustEmail",
            "CustPhone",
            "ServiceID",
            "sdk",
            "Token",
            "TokenType"
    };

    /**
     * Extras joined in this order between Password and the timestamp in computeHash; reordering
     * them changes the hash value.
     */
    private static final String[] hashKeys = new String[]{
            "ServiceID",
            "CustEmail",
            "CustPhone",
            "Token"
    };

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Non-empty ExitTitle and ExitMessage extras take precedence over the resource defaults. The
     * dialog is not cancelable, so only Exit (finish with -999) or Cancel (log and dismiss) closes
     * it.
     */
    public void showExitDialog() {
        String title = extras.getString("ExitTitle");
        String message = extras.getString("ExitMessage");
        title = !TextUtils.isEmpty(title) ? title : getResources().getString(R.string.eghl_cancel_dialog_title);
        message = !TextUtils.isEmpty(message) ? message : getResources().getString(R.string.eghl_cancel_dialog_message);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton("Exit", new ExitConfirmListener(this));
        dialogBuilder.setNegativeButton("Cancel", new CancelConfirmListener(this));
        dialogBuilder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card);

        extras = getIntent().getExtras();
        // Both getString calls are dereferenced, so the launcher must always put TokenType and
        // Token, as empty strings when no saved card is used; a missing key makes this line throw.
        hasToken = extras.getString("TokenType").length() > 0
                && extras.getString("Token").length() > 0;
        if (hasToken) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setTitle("Loading");
            loadingDialog.setMessage("Fetching card information...");
            loadingDialog.setCancelable(false);
            loadingDialog.show();

            // Sending the request before bindViews works because Volley delivers responses on the
            // main thread after onCreate returns, so fillCardDetails finds the views already
            // bound.
            fetchCardInfo();
        }

        tokenizeRequired = extras.getBoolean("TokenizeRequired");
        // True only when the URL built from the extras equals a fixed payment URL, ignoring case;
        // CardNumberWatcher uses it to decide whether the two test numbers are accepted.
        isDirectPaymentUrl = PaymentUrlProvider.getInstance().buildUrl(this, extras).toLowerCase().equalsIgnoreCase("https://pay.example/ipg/payment.aspx");

        // initCurrentDate must run before bindViews, because populateYears builds the year list
        // from currentYear.
        initCurrentDate();
        bindViews();
        setListeners();

        cvvOptional = extras.getBoolean("CVVOptional");
        if (cvvOptional) {
            cvvEdit.setVisibility(View.GONE);
        }
    }

    /**
     * The queue exists only when a card lookup was started; stopping it halts Volley's dispatch
     * threads for this activity.
     */
    @Override
    protected void onDestroy() {
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        super.onDestroy();
    }

    private void fetchCardInfo() {
        // Up to API 19 the queue gets a stack with its own socket factory for TLS v1.2
        if (Build.VERSION.SDK_INT <= 19) {
            com.android.volley.toolbox.HttpStack httpStack = createHttpStack();
            requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(getApplicationContext(), httpStack);
        } else {
            requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(getApplicationContext());
        }
        // The PaymentGateway extra is the base URL; buildGatewayUrl appends the query parameters
        // and the hash to it.
        String requestUrl = buildGatewayUrl(extras.getString("PaymentGateway"));

        // Method 0 is Volley's GET. Success goes to GetCardInfoCallback and failure to
        // CardInfoErrorListener, and both hold this activity.
        com.android.volley.toolbox.StringRequest requestReturnObject = new com.android.volley.toolbox.StringRequest(
                0,
                requestUrl,
                new GetCardInfoCallback(this),
                new CardInfoErrorListener(this));
        requestQueue.add(requestReturnObject);
    }

    /**
     * Shows the saved card from extras and locks the holder and number fields. A CardNo such as
     * 1234567812345678 becomes 1234-5678-1234-5678, and a non-empty number shorter than 12
     * characters makes substring throw. CardExp is read as YYYYMM, so 202712 selects month 12 and
     * year 2027 in the spinners.
     */
    final void fillCardDetails() {
        cardHolderEdit.setText(extras.getString("CardHolder"));
        cardHolderEdit.setEnabled(false);

        String cardNo = extras.getString("CardNo");
        if (cardNo.length() > 0) {
            cardNo = String.format("%s-%s-%s-%s", cardNo.substring(0, 4), cardNo.substring(4, 8), cardNo.substring(8, 12), cardNo.substring(12));
            cardNumberEdit.setText(cardNo);
            // CardType here is the leading digit set by GetCardInfoCallback, which is the form
            // updateCardLogo switches on.
            updateCardLogo(extras.getString("CardType"));
        }
        cardNumberEdit.setEnabled(false);

        String cardExp = extras.getString("CardExp");
        if (cardExp.length() == 6) {
            monthSpinner.setSelection(monthItems.indexOf(cardExp.substring(4)));
            yearSpinner.setSelection(yearItems.indexOf(cardExp.substring(0, 4)));
        }

        checkBox.setVisibility(View.GONE);

        cardHolderEdit.clearFocus();
        cardNumberEdit.clearFocus();
        checkBox.clearFocus();

        cardHolderEdit.setFocusable(false);
        cardNumberEdit.setFocusable(false);
        checkBox.setFocusable(false);
    }

    /**
     * Builds an HttpURLConnection stack with TlsSocketFactory; if the factory cannot be built, it
     * falls back to a default stack so the request is still sent.
     */
    private com.android.volley.toolbox.HttpStack createHttpStack() {
        com.android.volley.toolbox.HurlStack stack;
        try {
            stack = new com.android.volley.toolbox.HurlStack(null, new TlsSocketFactory());
        } catch (KeyManagementException e) {
            e.printStackTrace();
            SdkLogger.debug("CardEntryActivity", "Could not create new stack for TLS v1.2");
            stack = new com.android.volley.toolbox.HurlStack();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            SdkLogger.debug("CardEntryActivity", "Could not create new stack for TLS v1.2");
            stack = new com.android.volley.toolbox.HurlStack();
        }
        return stack;
    }

    /**
     * The timestamp is whole seconds since the epoch, and the same string goes into both the
     * DateTime parameter and the hash input. The queryKeys loop already adds sdk from extras, and
     * another sdk parameter carrying the version code is appended after it.
     */
    private String buildGatewayUrl(String gatewayUrl) {
        String timestamp = Long.valueOf(System.currentTimeMillis() / 1000).toString();
        String hashValue = computeHash(timestamp);

        Uri.Builder uriBuilder = Uri.parse(gatewayUrl).buildUpon();
        for (String key : queryKeys) {
            uriBuilder.appendQueryParameter(key, extras.getString(key));
        }
        uriBuilder.appendQueryParameter("TransactionType", "SOPCard");
        uriBuilder.appendQueryParameter("DateTime", timestamp);
        uriBuilder.appendQueryParameter("sdk", getApplicationContext().getString(R.string.version_code));
        uriBuilder.appendQueryParameter("HashValue", hashValue);

        return uriBuilder.build().toString();
    }

    /**
     * The hash input is Password, then the hashKeys extras, then the timestamp, joined with no
     * separator; StringBuilder appends a null extra as the text null.
     */
    private String computeHash(String timestamp) {
        StringBuilder builder = new StringBuilder();
        builder.append(extras.getString("Password"));
        for (String key : hashKeys) {
            builder.append(extras.getString(key));
        }
        builder.append(timestamp);
        return SdkUtils.hash(builder.toString());
    }

    /**
     * Returns the extras to PaymentActivity with result code 0; its onActivityResult treats any
     * code other than -999 as a request to start payment with these extras. The activity argument
     * only serves as the Intent's context.
     */
    void finishWithResult(Bundle extras, Activity activity) {
        Intent data = new Intent(activity, PaymentActivity.class);
        data.putExtras(extras);
        setResult(0, data);
        finish();
    }

    /**
     * Looks only at the first character: 4 lights the Visa logo, 5 or 2 lights Mastercard, and
     * anything else, such as the "0" used as a reset, dims both. A null type sets an error on the
     * number field instead. An empty string would throw in substring, which is why callers pass
     * "0" for empty text.
     */
    private void updateCardLogo(String digit1) {
        if (digit1 == null) {
            try {
                cardNumberEdit.setError("Invalid Card");
            } catch (RuntimeException ignored) {
            }
        } else {
            boolean visa = false, mastercard = false;
            switch (digit1.substring(0, 1)) {
                case "5":
                    mastercard = true;
                    break;
                case "4":
                    visa = true;
                    break;
                case "2":
                    mastercard = true;
                    break;
            }

            visaImage.setImageResource(visa ? R.drawable.visa : R.drawable.visa_in);
            mastercardImage.setImageResource(mastercard ? R.drawable.mastercard : R.drawable.mastercard_in);
        }
    }

    private void initCurrentDate() {
        // Current date in a UTC+8 time zone
        String[] ids = TimeZone.getAvailableIDs(28800000);
        if (ids.length == 0) {
            System.exit(0);
        }
        SimpleTimeZone tz = new SimpleTimeZone(28800000, ids[0]);
        Calendar cal = new GregorianCalendar(tz);
        currentYear = cal.get(Calendar.YEAR);
        currentMonth = cal.get(Calendar.MONTH);
    }

    private void bindViews() {
        visaImage = (ImageView) findViewById(R.id.visaImageView);
        mastercardImage = (ImageView) findViewById(R.id.mastercardImageView);
        // Both logos start dimmed until a number is typed or a saved card is filled in.
        updateCardLogo("0");

        cardHolderEdit = (EditText) findViewById(R.id.cardHolderNameEditText);
        // Length caps: 30 for the holder name, 22 for the number including dashes (16 grouped
        // digits take 19), and 5 for the CVV.
        cardHolderEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});

        cardNumberEdit = (EditText) findViewById(R.id.cardNumberEditText);
        cardNumberEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(22)});

        cvvEdit = (EditText) findViewById(R.id.cardCVVEditText);
        cvvEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});

        monthSpinner = (Spinner) findViewById(R.id.monthSpinner);
        // Index 0 of each spinner is a placeholder label from resources, so months sit at
        // positions 1 to 12 and years at 1 to 16.
        populateMonths();

        yearSpinner = (Spinner) findViewById(R.id.yearSpinner);
        populateYears();

        checkBox = (CheckBox) findViewById(R.id.checkBox);
        checkBox.setChecked(true);

        proceedButton = (Button) findViewById(R.id.proceedButton);
    }

    private void setListeners() {
        cardNumberEdit.addTextChangedListener(new CardNumberWatcher());
        monthSpinner.setOnItemSelectedListener(new CardFirstSpinnerListener(this));
        yearSpinner.setOnItemSelectedListener(new CardSecondSpinnerListener(this));
        checkBox.setOnCheckedChangeListener(new CardCheckChangeListener(this));
        proceedButton.setOnClickListener(new CardSubmitClickListener(this));
    }

    /**
     * Months are zero-padded 01 to 12 after the placeholder; fillCardDetails relies on this exact
     * form to find a CardExp month with indexOf.
     */
    private void populateMonths() {
        monthItems = new ArrayList<>();
        monthItems.add(getString(R.string.eghl_card_exp_date_mm));
        for (int i = 1; i < 13; i++) {
            monthItems.add(String.format("%02d", i));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, monthItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        monthSpinner.setAdapter(adapter);
    }

    /**
     * Sixteen years starting at the current year; a saved expiry year outside this range is not
     * found by indexOf.
     */
    private void populateYears() {
        yearItems = new ArrayList<>();
        yearItems.add(getString(R.string.eghl_card_exp_date_yy));
        for (int i = 0; i < 16; i++) {
            yearItems.add(String.valueOf(currentYear + i));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, yearItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearSpinner.setAdapter(adapter);
    }

    /**
     * Returns false while either spinner still shows its placeholder at position 0; otherwise it
     * compares the parsed selections with the values stored by initCurrentDate.
     */
    final boolean isSelectedExpiryCurrent() {
        if (monthSpinner.getSelectedItemPosition() <= 0 || yearSpinner.getSelectedItemPosition() <= 0) {
            return false;
        }
        int selectedMonth = Integer.parseInt(monthSpinner.getSelectedItem().toString());
        int selectedYear = Integer.parseInt(yearSpinner.getSelectedItem().toString());
        return currentYear == selectedYear && currentMonth == selectedMonth;
    }

    /**
     * Runs after each edit of the number field: it updates the logo from the first character,
     * normalizes the dashes, then validates a full-length number. Edits made to s here call
     * afterTextChanged again, and already-grouped text passes through both loops unchanged, so the
     * re-entry stops.
     */
    public class CardNumberWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() == 0) {
                updateCardLogo("0");
            } else if (s.length() == 1) {
                updateCardLogo(s.toString());
            } else {
                updateCardLogo(String.valueOf(s.charAt(0)));
            }

            // Drop dashes that are not at every fifth position or that end the text
            int i = 0;
            // Example: typing 12345 becomes 1234-5 in the insert loop; deleting the 5 leaves
            // 1234-, and that trailing dash is removed here; a stray dash, as in 12-34, also goes.
            while (i < s.length()) {
                if ('-' == s.charAt(i)) {
                    int next = i + 1;
                    if (next % 5 != 0 || next == s.length()) {
                        s.delete(i, next);
                        // There is no i++ after a delete, because the next character has shifted
                        // into index i.
                        continue;
                    }
                }
                i++;
            }
            // Put a dash after each group of four digits
            for (int j = 4; j < s.length(); j += 5) {
                // The split count caps the dashes at three, giving four groups;
                // 1234-5678-9012-34567 already splits into four parts, so no fifth dash is added.
                if (Character.isDigit(s.charAt(j)) && TextUtils.split(s.toString(), String.valueOf('-')).length <= 3)
                    s.insert(j, "-");
            }

            // A saved card shows a masked number, so the validation below is skipped.
            if (hasToken)
                return;

            // 19 characters is 16 digits plus three dashes; shorter input is not checked yet.
            if (s.length() >= 19) {
                String cardNo = s.toString().replaceAll(String.valueOf('-'), "");
                // The test card numbers pass only when the payment URL is not the direct one
                boolean valid = (!isDirectPaymentUrl)
                        && (cardNo.equals("5555444433332222") || cardNo.equals("4444333322221414"))
                        || CardValidator.isValidCardNumber(cardNo);
                // A failing number only gets an error message on the field.
                if (!valid) {
                    cardNumberEdit.setError(getResources().getString(R.string.eghl_card_no_error));
                }
            }
        }
    }
}
