/*
 * Collects a visitor's name, optional ID or licence number, car plate and group size, sends the
 * invitation to the web service in a background task, and then offers to share the returned link
 * or cancel the invitation. onCreate reads the token, company and unit from the session and the
 * visit details from the fragment arguments; onCreateView binds the views, the spinner and the
 * listeners. The save button checks the name and calls sendInvitation, whose task stores the
 * returned share link, visitor token and visitor id in fields. The success dialog, the share text
 * and the cancel request later read those fields. When the cancel reason prompt or the cancelled
 * confirmation closes, or the share chooser returns RESULT_OK, the back stack is cleared and the
 * frame is replaced with the favourite listing or the calendar, chosen by rootFavourite.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all form input and server results in instance fields, so the dialogs, listeners and both
 * AsyncTask subclasses share state through the enclosing fragment rather than through parameters
 * or return values.
 */
public class InviteGuestFragment extends Fragment {

    private EditText nameEdit, idLicenseEdit, vehicleNoEdit;
    /**
     * Visit details come from the arguments in onCreate, session values from onCreate, visitor
     * input from the save click, and qrCode, shareLink, visitorToken and visitorId from a
     * successful send response. cancelReason is set by the reason prompt just before the cancel
     * request. fragmentFrom and companyId start empty, but onCreate can overwrite them with null
     * when the bundle or session lacks the key.
     */
    private String fragmentFrom = "", visitType, visitPurpose, arrivalDateTime, departDateTime, visitorList, invitationType,
            visitorName, idLicenseNo, vehicleNo, prefilledName, companyName, companyId = "",
            unitNo, token,
            qrCode, shareLink, visitorToken,
            visitorId, cancelReason;
    private Button saveButton;
    private Spinner visitorNumSpinner;
    private RelativeLayout favouriteLayout;
    private ImageButton backButton;
    private TextView favouriteText, titleText;
    private SessionManager session;
    /**
     * Filled by setupSpinner with the labels "1" to "10"; stays null until bindViews runs.
     */
    private String[] spinnerItems = null;
    private TextInputLayout nameLayout, idLicenseLayout, carPlateLayout;
    /**
     * A single RequestParams object is shared by both tasks. Each task puts its keys into it and
     * neither removes any, so a later request still holds keys an earlier one set.
     */
    RequestParams request = new RequestParams();
    private ScrollView visitorScrollView;
    private LinearLayout visitorNumLayout, visitorLayout;
    private ImageView exitImage;
    /**
     * Starts at 1 to match spinner position 0, and is sent to the server as the string
     * sTotalVisitor.
     */
    private int visitorCount = 1;
    /**
     * Holds whichever of the two prompt dialogs was shown last; onActivityResult and the prompt
     * listeners dismiss through this reference.
     */
    private AlertDialog dialog;
    /**
     * success, response, errorMessage and dataArray are written in doInBackground off the main
     * thread and read afterwards in onPostExecute on the main thread.
     */
    Boolean success;
    HashMap<String, Object> response;
    String errorMessage;
    JSONArray dataArray;
    /**
     * The two action names are sent as sAction by the send task and the status update task
     * respectively.
     */
    private String extraValue = "", extraText = "", sendInvitationAction = "sendInvitationToVisitor3",
            updateVisitorStatusAction = "updtVisitorStatus2", rootFavourite = "";
    /**
     * Request code for the share chooser; onActivityResult acts only on results carrying this
     * code.
     */
    private final int constantOne = 1;


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; all
     * inputs arrive through setArguments instead.
     */
    public InviteGuestFragment() {

    }

    /**
     * Wraps the text in a plain-text ACTION_SEND intent with a subject and opens a chooser for
     * result, so onActivityResult learns whether sharing finished. If no activity can handle the
     * chooser, the exception is only logged and the sent dialog stays open as it was.
     */
    private void shareText(String shareLink) {
        try {
            Intent sendIntent = new Intent()
                    .setAction(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_share_link))
                    .putExtra(Intent.EXTRA_TEXT, shareLink);

            startActivityForResult(Intent.createChooser(sendIntent, getResources().getString(R.string.txt_share_link)), constantOne);
        } catch (ActivityNotFoundException anfe) {
            Log.d("InviteGuestFragment", "Activity Not found: " + anfe.getMessage());
        }
    }

    /**
     * Looks up the id of the back stack entry at index i and pops inclusively, removing that entry
     * and every entry above it; with i = 0 the whole stack is emptied. An empty stack is left
     * untouched, and i must be below the entry count.
     */
    private void popBackStackTo(int i) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            String id = fm.getBackStackEntryAt(i).getId() + "";
            fm.popBackStack(Integer.valueOf(id), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Reuses the two-button prompt layout: the left button (btn_check_in1) is relabelled to cancel
     * the invitation and the right one (btn_check_in_cancel) to share it. The exit icon starts
     * hidden and is shown only when the share chooser returns without RESULT_OK, so the user must
     * share or cancel before leaving. The created dialog is kept in the dialog field.
     */
    private void showInvitationSentDialog() {
        View mView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_prompt_two_btn, null);
        android.app.AlertDialog.Builder mBuilder = new android.app.AlertDialog.Builder(getActivity());
        mBuilder.setView(mView);
        mBuilder.setCancelable(false);

        exitImage = (ImageView) mView.findViewById(R.id.img_exit2);

        Button shareButton = (Button) mView.findViewById(R.id.btn_check_in1);
        Button cancelButton = (Button) mView.findViewById(R.id.btn_check_in_cancel);
        TextView dialogTitle = (TextView) mView.findViewById(R.id.tv_title_dialog);
        ImageView iconImage = (ImageView) mView.findViewById(R.id.img_icon);
        LinearLayout visitorPassLayout = (LinearLayout) mView.findViewById(R.id.ll_visitor_pass);
        final EditText editText = (EditText) mView.findViewById(R.id.edt_txt_dialog);

        // The rounded dialog and button drawables are applied only on API 21 and above; older
        // versions keep the layout's default backgrounds.
        if (Build.VERSION.SDK_INT >= 21) {
            visitorPassLayout.setBackgroundResource(R.drawable.common_dialog);
            shareButton.setBackgroundResource(R.drawable.common_dialog_button_left);
            cancelButton.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        // Text and icon setup is guarded so a missing resource only logs and the dialog still
        // appears with the layout defaults.
        try {
            exitImage.setVisibility(View.GONE);
            shareButton.setText(getResources().getString(R.string.txt_cancel_invitation));
            editText.setVisibility(View.GONE);
            iconImage.setVisibility(View.VISIBLE);
            iconImage.setImageResource(R.drawable.dialog_icon_thick);
            cancelButton.setAllCaps(true);
            shareButton.setAllCaps(true);
            cancelButton.setText(getResources().getString(R.string.txt_send_invitation));
            dialogTitle.setText(getResources().getString(R.string.txt_success_invitation_share_qr2));
        } catch (Exception e) {
            Log.e("InviteGuestFragment", "" + e.getMessage());
        }

        // The window background is made transparent so only the layout's own rounded background is
        // visible around the content.
        dialog = mBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        // Dismisses the dialog and leaves the invitation flow without contacting the server.
        exitImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // rootFavourite decides where the flow returns: the favourite listing or the
                // calendar. The comparison ignores case, and the field is never null after onCreate()
                // runs on a bundle without the key.
                if (rootFavourite.equalsIgnoreCase("FavouriteVisitor")) {
                    // Clearing the back stack first means the new listing becomes the only screen
                    // in the frame and back does not return to this form.
                    popBackStackTo(0);
                    Fragment select = new FavouriteVisitorListingFragment();
                    FragmentManager fmSelect = getActivity().getSupportFragmentManager();
                    Bundle extras = new Bundle();
                    extras.putString("FRAGMENT_FROM", "InviteGuestFragment");
                    select.setArguments(extras);
                    FragmentTransaction ftSelect = fmSelect.beginTransaction();
                    ftSelect.replace(R.id.frame_container, select);
                    ftSelect.commit();
                } else {
                    popBackStackTo(0);
                    Fragment select = new MyCalendarFragment();
                    FragmentManager fmSelect = getActivity().getSupportFragmentManager();
                    Bundle extras = new Bundle();
                    extras.putString("FRAGMENT_FROM", "InviteGuestFragment");
                    select.setArguments(extras);
                    FragmentTransaction ftSelect = fmSelect.beginTransaction();
                    ftSelect.replace(R.id.frame_container, select);
                    ftSelect.commit();
                    // The calendar branch re-registers the toolbar, while the favourite branch
                    // leaves the action bar as it is.
                    setupActionBar();
                }

            }
        });

        // Despite its id, this right-hand button shares the invitation: it fills the share
        // template and opens the chooser, leaving the dialog open until onActivityResult handles
        // the result.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // arrivalDateTime is expected in the first pattern (day-abbreviated month-year,
                // comma, 12-hour time with AM/PM); it is split into a day-month-year date for the
                // text and a separate 12-hour time. English locale keeps month and AM/PM words
                // parsable regardless of device language.
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
                SimpleDateFormat serverFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                SimpleDateFormat displayFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

                String dateWithMonthWord = "";
                String dateTime = "";
                String url = getResources().getString(R.string.txt_share_text_url);
                try {
                    Date date = sdf.parse(arrivalDateTime);
                    dateWithMonthWord = serverFormat.format(date);
                    dateTime = displayFormat.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Each bracketed placeholder in the template is replaced literally. The
                // replacement values (visitorName, unitNo, companyName, shareLink) must be
                // non-null, since String.replace throws on a null replacement.
                String shareText = url.replace("[visitor name]", visitorName);
                shareText = shareText.replace("[unit no., street name]", unitNo);
                shareText = shareText.replace("[neighbourhood name]", companyName);
                shareText = shareText.replace("[arrival date, arrival time]", dateWithMonthWord + ", " + dateTime);
                shareText = shareText.replace("[formlink]", shareLink);

                shareText(shareText);
            }
        });

        // The left button closes this dialog and opens the reason prompt; the invitation is only
        // cancelled once a reason is confirmed there.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                hideKeyboard(v);
                showCancelReasonDialog();
            }
        });

    }

    /**
     * Hides the activity's action bar while the form is visible. bindViews must run before
     * setupListeners because the listeners attach to the fields it assigns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_invite_guest, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();


        //set up views
        bindViews(rootView);
        setupListeners();

        return rootView;
    }

    /**
     * Only the share chooser's request code is handled. RESULT_OK dismisses the sent dialog and
     * navigates away like the exit icon; any other result, for example closing the chooser,
     * reveals the exit icon so the user can leave the dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("InviteGuestFragment", "request code: " + requestCode + " resultcode: " + resultCode + " data: " + data);

        if (requestCode == constantOne) {
            if (resultCode == getActivity().RESULT_OK) {
                dialog.dismiss();

                if (rootFavourite.equalsIgnoreCase("FavouriteVisitor")) {
                    popBackStackTo(0);
                    Fragment select = new FavouriteVisitorListingFragment();
                    FragmentManager fmSelect = getActivity().getSupportFragmentManager();
                    Bundle extras = new Bundle();
                    extras.putString("FRAGMENT_FROM", "InviteGuestFragment");
                    select.setArguments(extras);
                    FragmentTransaction ftSelect = fmSelect.beginTransaction();
                    ftSelect.replace(R.id.frame_container, select);
                    ftSelect.commit();
                } else {
                    popBackStackTo(0);
                    Fragment select = new MyCalendarFragment();
                    FragmentManager fmSelect = getActivity().getSupportFragmentManager();
                    Bundle extras = new Bundle();
                    extras.putString("FRAGMENT_FROM", "InviteGuestFragment");
                    select.setArguments(extras);
                    FragmentTransaction ftSelect = fmSelect.beginTransaction();
                    ftSelect.replace(R.id.frame_container, select);
                    ftSelect.commit();
                    setupActionBar();
                }
            } else {
                exitImage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Confirms a successful cancellation. It builds its own local dialog from the given activity
     * rather than using the dialog field, and its OK button clears the back stack and opens the
     * favourite listing or the calendar.
     */
    public void showCancelledDialog(Activity activity) {

        View mView = LayoutInflater.from(activity).inflate(R.layout.dialog_common, null);
        android.app.AlertDialog.Builder mBuilder = new android.app.AlertDialog.Builder(activity);
        mBuilder.setView(mView);
        mBuilder.setCancelable(false);

        LinearLayout linearLayout = (LinearLayout) mView.findViewById(R.id.layout_root);
        Button cancelButton = (Button) mView.findViewById(R.id.btn_ok);
        TextView dialogMsg = (TextView) mView.findViewById(R.id.tv_msg);
        ImageView dialogIcon = (ImageView) mView.findViewById(R.id.img_icon);

        // As in the other dialogs, the custom backgrounds are applied only on API 21 and above.
        if (Build.VERSION.SDK_INT >= 21) {
            linearLayout.setBackgroundResource(R.drawable.common_dialog);
            cancelButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            dialogIcon.setImageResource(R.drawable.dialog_icon_thick);
            dialogMsg.setText(getResources().getString(R.string.txt_invitation_cancelled_successfully));
        } catch (Exception e) {
            Log.e("CommonUtilities", "" + e.getMessage());
        }

        // A final local is needed because the anonymous click listener dismisses this specific
        // dialog.
        final android.app.AlertDialog dialog = mBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (rootFavourite.equalsIgnoreCase("FavouriteVisitor")) {
                    popBackStackTo(0);
                    Fragment select = new FavouriteVisitorListingFragment();
                    FragmentManager fmSelect = getActivity().getSupportFragmentManager();
                    Bundle extras = new Bundle();
                    extras.putString("FRAGMENT_FROM", "InviteGuestFragment");
                    select.setArguments(extras);
                    FragmentTransaction ftSelect = fmSelect.beginTransaction();
                    ftSelect.replace(R.id.frame_container, select);
                    ftSelect.commit();
                } else {
                    popBackStackTo(0);
                    Fragment select = new MyCalendarFragment();
                    FragmentManager fmSelect = getActivity().getSupportFragmentManager();
                    Bundle extras = new Bundle();
                    extras.putString("FRAGMENT_FROM", "InviteGuestFragment");
                    select.setArguments(extras);
                    FragmentTransaction ftSelect = fmSelect.beginTransaction();
                    ftSelect.replace(R.id.frame_container, select);
                    ftSelect.commit();
                    setupActionBar();
                }
            }
        });

    }

    /**
     * Assigns every view field from the inflated layout, sets the title and upper-cased hints, and
     * ends by configuring the spinner. It runs on each onCreateView, so the "+ " prefix is added
     * to the freshly inflated favourite label each time.
     */
    public void bindViews(View v) {

        titleText = (TextView) v.findViewById(R.id.tv_fragment_name);
        backButton = (ImageButton) v.findViewById(R.id.img_navigate_back);
        favouriteLayout = (RelativeLayout) v.findViewById(R.id.rl_select_favourite);
        favouriteText = (TextView) v.findViewById(R.id.tv_select_fav);
        nameEdit = (EditText) v.findViewById(R.id.edt_name);
        idLicenseEdit = (EditText) v.findViewById(R.id.edt_id_license);
        vehicleNoEdit = (EditText) v.findViewById(R.id.edt_vehicle_no);
        visitorNumSpinner = (Spinner) v.findViewById(R.id.spin_visitor_group_no);
        saveButton = (Button) v.findViewById(R.id.btn_save);

        //input layouts
        visitorNumLayout = (LinearLayout) v.findViewById(R.id.ll_visitor_num);
        visitorLayout = (LinearLayout) v.findViewById(R.id.ll_visitor);
        visitorScrollView = (ScrollView) v.findViewById(R.id.sv_visitor);
        nameLayout = (TextInputLayout) v.findViewById(R.id.til_name);
        idLicenseLayout = (TextInputLayout) v.findViewById(R.id.til_id_license);
        carPlateLayout = (TextInputLayout) v.findViewById(R.id.til_car_plate_no);

        titleText.setText(getResources().getString(R.string.txt_invitation));
        // The prefix is prepended to the label text from the layout.
        favouriteText.setText("+ " + favouriteText.getText().toString());

        //update text
        nameLayout.setHint(getResources().getString(R.string.txt_name).toUpperCase());
        idLicenseLayout.setHint(getResources().getString(R.string.txt_id_driving_license_no_optional).toUpperCase());
        carPlateLayout.setHint(getResources().getString(R.string.txt_car_plate_no_optional).toUpperCase());

        //prefilled text
        nameEdit.setText(prefilledName);

        //all caps
        idLicenseEdit.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        vehicleNoEdit.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        //Visitor number Spinner
        setupSpinner();


    }

    /**
     * Reads session and argument values before any view exists, so bindViews and the listeners can
     * rely on them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new SessionManager(getActivity());
        // When the session is not logged in, companyId stays empty and companyName, unitNo and
        // token stay null.
        if (session.isLoggedIn()) {
            session.redirectToLogin();
            HashMap<String, String> keys = session.getUserDetails();
            companyId = keys.get("companyid");
            companyName = keys.get("companyname");
            unitNo = keys.get("unitno");
            token = keys.get("token");
        }

        // A key missing from the bundle yields null for that visit field; the values are forwarded
        // unchanged to the favourite picker and to the send request.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            visitType = bundle.getString("visit_type");
            visitPurpose = bundle.getString("visit_purpose");
            arrivalDateTime = bundle.getString("arrival_datetime");
            departDateTime = bundle.getString("departure_datetime");
            visitorList = bundle.getString("visitor_list");
            invitationType = bundle.getString("invitation_type");
            if (bundle.containsKey("FRAGMENT_ROOT_FAV"))
                rootFavourite = bundle.getString("FRAGMENT_ROOT_FAV");
            else
                rootFavourite = "";
        }
        Log.d("InviteGuestFragment", "bundle: " + bundle);
    }

    /**
     * Uses the given view's window token, so any view attached to this window can close the soft
     * keyboard.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Checks network availability, then host reachability, before starting the send task, whose
     * onPreExecute shows the progress dialog. If either check fails it dismisses any open progress
     * dialog and shows the matching error message instead.
     */
    public void sendInvitation() {
        String requestMsg = "";
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                // The argument order must match the task constructor; the group size goes as text,
                // so spinner position 2 sends "3".
                new SendGuestInvitationTask2(sendInvitationAction, token, "ANDROID", visitType, visitPurpose,
                        arrivalDateTime, departDateTime,
                        visitorName, idLicenseNo,
                        vehicleNo, String.valueOf(visitorCount))
                        .execute();
                CommonUtilities.connectionFlag = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                requestMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), requestMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            requestMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), requestMsg, false);
        }
    }

    /**
     * Registers the activity's toolbar as the support action bar with the up arrow, home button
     * and title turned off. It is called when another fragment takes over the frame.
     */
    public void setupActionBar() {
        final Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Sends a CANCEL_VISITOR status update using the visitorId and visitorToken stored from the
     * earlier send response, plus the reason typed in the prompt. Without network the error
     * message is shown directly; without a reachable host any progress dialog is dismissed first.
     */
    public void cancelInvitation() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {

                new updtVisitorStatus(updateVisitorStatusAction, token, visitorId, "CANCEL_VISITOR", cancelReason, visitorToken)
                        .execute();
                CommonUtilities.connectionFlag = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String requestMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), requestMsg, false);
            }
        } else {
            String requestMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), requestMsg, true);
        }
    }

    /**
     * Wires keyboard handling, back navigation, the favourite picker and form submission. All of
     * these attach to fields assigned in bindViews.
     */
    public void setupListeners() {

        //Hide Keyboard when touch on some other empty view
        visitorLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                // Returning false lets the touch event continue to the scroll view and child
                // views, so scrolling and taps still work.
                return false;
            }
        });

        //Hide Keyboard when touch on some other empty view
        visitorScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        //Hide keyboard when an EditText loses focus
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The keyboard is closed when a field loses focus.
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        idLicenseEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        vehicleNoEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Hides the action bar again and pops only the top back stack entry, returning to the
        // previous screen.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Opens the favourite visitor picker and passes along every visit detail and
        // rootFavourite, so the picker can hand them back when it builds a new invitation form.
        favouriteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Fragment select = new FavouriteVisitorFromInviteListingFragment();
                FragmentManager fmSelect = getActivity().getSupportFragmentManager();
                Bundle extras = new Bundle();
                extras.putString("FRAGMENT_FROM", "InviteGuestFragment");
                extras.putString("FRAGMENT_ROOT_FAV", rootFavourite);
                extras.putString("visit_type", visitType);
                extras.putString("visit_purpose", visitPurpose);
                extras.putString("arrival_datetime", arrivalDateTime);
                extras.putString("departure_datetime", departDateTime);
                extras.putString("invitation_type", invitationType);
                extras.putString("visitor_list", visitorList);
                select.setArguments(extras);
                FragmentTransaction ftSelect = fmSelect.beginTransaction();
                // Because this transaction is added to the back stack named "InviteGuestFragment",
                // popping it restores this fragment and calls onCreateView again, while its fields
                // keep their values.
                ftSelect.hide(InviteGuestFragment.this);
                ftSelect.replace(R.id.frame_container, select);
                ftSelect.addToBackStack("InviteGuestFragment");
                ftSelect.commit();

                setupActionBar();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideKeyboard(v);

                boolean isValid = true;
                View focusView = null;

                // Reset errors
                nameEdit.setError(null);

                // All three inputs are read on every click. Only the name is required, so an empty
                // ID or plate is sent as an empty string.
                idLicenseNo = idLicenseEdit.getText().toString();
                visitorName = nameEdit.getText().toString();
                vehicleNo = vehicleNoEdit.getText().toString();


                if (TextUtils.isEmpty(visitorName)) {
                    nameEdit.setError(getString(R.string.error_field_required));
                    focusView = nameEdit;
                    isValid = false;
                }

                // focusView is non-null whenever isValid is false, because both are set together
                // in the name check.
                if (isValid) {
                    sendInvitation();
                } else if (!isValid) {
                    focusView.requestFocus();
                }
            }
        });
    }

    /**
     * Maps spinner position p to visitorCount p + 1: for example, position 4 gives 5. Positions
     * outside 0 to 9 leave the count unchanged, and onNothingSelected keeps the last value.
     */
    public void setupSpinner() {
        spinnerItems = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};

        visitorNumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        visitorCount = 1;
                        break;
                    case 1:
                        visitorCount = 2;
                        break;
                    case 2:
                        visitorCount = 3;
                        break;
                    case 3:
                        visitorCount = 4;
                        break;
                    case 4:
                        visitorCount = 5;
                        break;
                    case 5:
                        visitorCount = 6;
                        break;
                    case 6:
                        visitorCount = 7;
                        break;
                    case 7:
                        visitorCount = 8;
                        break;
                    case 8:
                        visitorCount = 9;
                        break;
                    case 9:
                        visitorCount = 10;
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Passing null instead of convertView inflates a fresh drop-down row for every position.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, spinnerItems) {
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = null;
                v = super.getDropDownView(position, null, parent);
                // Hide the scroll bar; this does not prevent scrolling.
                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };
        // The closed spinner uses the custom layout passed to the adapter, while the open list
        // uses the platform's simple drop-down item.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        visitorNumSpinner.setAdapter(adapter);

    }

    /**
     * Reuses the two-button prompt layout to collect a cancellation reason of up to 100
     * characters. Yes requires a non-empty reason before cancelInvitation runs; the Cancel button
     * and the close icon leave the flow without contacting the server. The dialog replaces the
     * sent dialog in the dialog field.
     */
    public void showCancelReasonDialog() {

        View mView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_prompt_two_btn, null);
        android.app.AlertDialog.Builder mBuilder = new android.app.AlertDialog.Builder(getActivity());
        mBuilder.setView(mView);
        mBuilder.setCancelable(false);

        LinearLayout linearLayout = (LinearLayout) mView.findViewById(R.id.ll_visitor_pass);
        Button visitorPassButton = (Button) mView.findViewById(R.id.btn_check_in_cancel);
        Button okButton = (Button) mView.findViewById(R.id.btn_check_in1);
        final EditText writeNote = (EditText) mView.findViewById(R.id.edt_txt_dialog);
        // This replaces any filters defined in the layout, so the length limit is the only one on
        // the note field.
        writeNote.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        TextView godoTitle = (TextView) mView.findViewById(R.id.tv_title_dialog);
        ImageView xIcon = (ImageView) mView.findViewById(R.id.img_exit2);

        if (Build.VERSION.SDK_INT >= 21) {
            linearLayout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button_left);
            visitorPassButton.setBackgroundResource(R.drawable.common_dialog_button_right);
        }


        try {
            okButton.setText(getResources().getString(R.string.txt_action_yes));
            visitorPassButton.setText(getResources().getString(R.string.txt_action_cancel));
            godoTitle.setText(getResources().getString(R.string.txt_reason_cancel_invitation));
        } catch (Exception e) {
            Log.e("InviteGuestFragment", "" + e.getMessage());
        }

        dialog = mBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
        // Touching outside is turned off too, so the dialog closes only through its buttons and
        // icon.
        dialog.setCanceledOnTouchOutside(false);

        xIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (rootFavourite.equalsIgnoreCase("FavouriteVisitor")) {
                    popBackStackTo(0);
                    Fragment select = new FavouriteVisitorListingFragment();
                    FragmentManager fmSelect = getActivity().getSupportFragmentManager();
                    Bundle extras = new Bundle();
                    extras.putString("FRAGMENT_FROM", "InviteGuestFragment");
                    select.setArguments(extras);
                    FragmentTransaction ftSelect = fmSelect.beginTransaction();
                    ftSelect.replace(R.id.frame_container, select);
                    ftSelect.commit();
                } else {
                    popBackStackTo(0);
                    Fragment select = new MyCalendarFragment();
                    FragmentManager fmSelect = getActivity().getSupportFragmentManager();
                    Bundle extras = new Bundle();
                    extras.putString("FRAGMENT_FROM", "InviteGuestFragment");
                    select.setArguments(extras);
                    FragmentTransaction ftSelect = fmSelect.beginTransaction();
                    ftSelect.replace(R.id.frame_container, select);
                    ftSelect.commit();
                    setupActionBar();
                }

            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty reason keeps the dialog open with an error; a reason of only spaces has
                // non-zero length and is accepted.
                cancelReason = String.valueOf(writeNote.getText());

                if (TextUtils.isEmpty(cancelReason)) {
                    writeNote.setError(getString(R.string.error_field_required));
                } else {
                    dialog.dismiss();
                    hideKeyboard(v);
                    cancelInvitation();
                }
            }
        });

        visitorPassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (rootFavourite.equalsIgnoreCase("FavouriteVisitor")) {
                    popBackStackTo(0);
                    Fragment select = new FavouriteVisitorListingFragment();
                    FragmentManager fmSelect = getActivity().getSupportFragmentManager();
                    Bundle extras = new Bundle();
                    extras.putString("FRAGMENT_FROM", "InviteGuestFragment");
                    select.setArguments(extras);
                    FragmentTransaction ftSelect = fmSelect.beginTransaction();
                    ftSelect.replace(R.id.frame_container, select);
                    ftSelect.commit();
                } else {
                    popBackStackTo(0);
                    Fragment select = new MyCalendarFragment();
                    FragmentManager fmSelect = getActivity().getSupportFragmentManager();
                    Bundle extras = new Bundle();
                    extras.putString("FRAGMENT_FROM", "InviteGuestFragment");
                    select.setArguments(extras);
                    FragmentTransaction ftSelect = fmSelect.beginTransaction();
                    ftSelect.replace(R.id.frame_container, select);
                    ftSelect.commit();
                    setupActionBar();
                }

            }
        });
    }

    /**
     * Captures every invitation value at construction, so later edits to the form fields do not
     * change a request already started. doInBackground fills the shared request, calls
     * WebService.sendRequest synchronously and stores the outcome in the fragment's fields.
     * onPostExecute then shows either the sent dialog or the server's error.
     */
    private class SendGuestInvitationTask2 extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String platform;
        private final String visitType;
        private final String visitPurpose;
        private final String visitDateTime;
        private final String departDateTime;
        private final String visitorName;
        private final String identityNo;
        private final String vehicleNo;
        private final String totalVisitor;

        SendGuestInvitationTask2(String action, String token, String platform, String visitType, String visitPurpose, String visitDateTime, String departDateTime, String visitorName, String identityNo, String vehicleNo, String totalVisitor) {
            this.action = action;
            this.token = token;
            this.platform = platform;
            this.visitType = visitType;
            this.visitPurpose = visitPurpose;
            this.visitDateTime = visitDateTime;
            this.departDateTime = departDateTime;
            this.visitorName = visitorName;
            this.identityNo = identityNo;
            this.vehicleNo = vehicleNo;
            this.totalVisitor = totalVisitor;
        }

        /**
         * Runs off the main thread and only fills fields; all UI work waits for onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            request.put("sRequestType", "POST");
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("sPlatform",platform);
            request.put("sVisitType", visitType);
            request.put("sVisitPurpose", visitPurpose);
            request.put("sVisitDateTime", visitDateTime);
            request.put("sDepartDateTime", departDateTime);
            request.put("sName", visitorName);
            request.put("sIdentityNo", identityNo);
            request.put("sVehicleNo", vehicleNo);
            request.put("sTotalVisitor", totalVisitor);

            response = webService.sendRequest(request);
            // The success entry must be present; parseBoolean yields true only for the text "true"
            // in any letter case, so "TRUE" counts as success while "1" or "yes" do not.
            success = Boolean.parseBoolean(response.get("success").toString());
            // The response carries visitor tokens, so only the outcome is logged
            Log.d("RESPONSE", "success: " + success);

            if (success) {
                try {
                    // Only the first object of the data array is used. An empty array makes
                    // getJSONObject(0) throw, and the catch leaves the earlier values of the share
                    // link and ids in place.
                    dataArray = new JSONArray(response.get("data").toString());
                    JSONObject jsonObject = dataArray.getJSONObject(0);

                    qrCode = jsonObject.getString("qrcode");
                    shareLink = jsonObject.getString("sharelink");
                    visitorToken = jsonObject.getString("visitorToken");
                    visitorId = jsonObject.getString("visitorId");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("InviteGuestFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("InviteGuestFragment", "Couldn't get any data from the url");
                // When success is false, the error text is stored and onPostExecute shows it
                // after closing the progress dialog.
                errorMessage = response.get("error").toString();
            }

            return null;
        }

        /**
         * The progress dialog is always closed, but the result is shown only while the fragment is
         * still added, since both branches need its activity and resources.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            if (isAdded()) {
                if (success) {
                    try {
                        showInvitationSentDialog();
                    } catch (Exception e) {
                        Log.e("InviteGuestFragment", e.getMessage());
                    }
                } else {
                    CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
                }
            }
        }

        /**
         * Shows the progress dialog on the main thread before the request starts; the fragment
         * must still be attached for getResources.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }


    /**
     * Sends the visitor status change built by cancelInvitation through the shared request and
     * shows either the cancelled confirmation or a short failure toast.
     */
    private class updtVisitorStatus extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String visitorId;
        private final String type;
        private final String reason;
        private final String visitorToken;

        updtVisitorStatus(String action, String token, String visitorId, String type, String reason, String visitorToken) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.type = type;
            this.reason = reason;
            this.visitorToken = visitorToken;

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // This task sets only its own six keys. Any keys an earlier send put into the shared
            // request, such as sRequestType and the visit details, are still present when this
            // request goes out.
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iVisitorId", visitorId);
            request.put("sType", type);
            request.put("sReason", reason);
            request.put("sVisitorToken", visitorToken);

            response = webService.sendRequest(request);
            // As in the send task, only a success value equal to "true" in any letter case counts
            // as success.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            // Both the activity and the added state are checked before showing the confirmation or
            // the toast.
            if (getActivity() != null && isAdded()) {
                if (success) {
                    showCancelledDialog(getActivity());
                } else {
                    Toast.makeText(getActivity(),
                            "Something went wrong, please try again",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Opens the same progress dialog as the send task; onPostExecute closes it whatever the
         * outcome.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }
}
