/*
 * Shows a resident's key-collection screen. On creation it fetches booking settings and the latest
 * booking from the web service, then fills in location, remark, contact persons and booking
 * status, and decides which of the book, cancel, rate and history controls appear. Two AsyncTask
 * subclasses do the network work; each shows the shared loading dialog first, stores the raw
 * response and a success flag in fields during the background step, and reads them back on the UI
 * thread. Parsed settings and the booking sit in fields that updateAppointmentUi reads, so it must
 * run only after GetMyKCAppointmentTask has filled them. A confirmed cancellation rebuilds this
 * screen from a fresh instance.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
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
import com.ixririx.pruksa.bean.MyAppointment;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import org.apache.commons.lang.WordUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResidentKeyCollectionMainFragment extends Fragment
{
    /**
     * Both tasks write into this one instance, so it keeps every key set by earlier requests; put
     * only replaces the value under a key that already exists.
     */
    RequestParams requestParams = new RequestParams();

    private ProgressDialog loadingDialog;
    /**
     * Holds whichever dialog was created last, the cancel confirmation or the cancel success; each
     * dialog's button listeners dismiss through this field.
     */
    private AlertDialog cancelDialog;

    /**
     * Session token read in onCreateView and sent as sToken with every request.
     */
    String token;
    /**
     * Settings are copied as raw strings from the DETAIL object. updateAppointmentUi compares the
     * flags case-insensitively with "y" or "n", and advanceBookingDay is passed on unchanged to
     * the calendar screen. The empty defaults match neither letter, so without DETAIL none of the
     * flag rules fire.
     */
    String advanceBookingDay = "";
    String enableBooking = "";
    String remark = "";
    String allowOutstanding = "";
    String hasOutstanding = "";
    String address = "";
    String approvalMethod = "";
    String collected = "";

    /**
     * Entries take the form "name (mobile)" and are built from CONTACT_PERSON; when the list is
     * empty, a single "-" is shown instead.
     */
    ArrayList<String> contactPersons = new ArrayList<>();
    /**
     * Every completed parse sets this, either to the last booking in MY_BOOKING or to an all-empty
     * placeholder; updateAppointmentUi reads it without a null check and relies on that.
     */
    MyAppointment appointment;

    /**
     * Written on the background thread by whichever task ran last and read in that task's
     * onPostExecute; AsyncTask makes the background writes visible on the UI thread at that point.
     */
    HashMap<String, Object> responseMap;
    boolean success;

    TextView tvLocation;
    TextView tvRemark;
    TextView tvAlert;
    TextView tvAppointmentDate;
    TextView tvAppointmentStatus;
    TextView tvAppointmentRemark;

    LinearLayout contactPersonContainer;
    LinearLayout linearAlert;
    LinearLayout linearYourAppointment;
    LinearLayout linearKeyCollection;
    LinearLayout linearNoKeyCollection;
    LinearLayout linearAppointmentRemark;

    Button btnBookNow;
    Button btnCancelBooking;
    Button btnRateNow;

    ImageButton imgNavigateBack;
    ImageButton imgBookingHistory;

    /**
     * Looks up every widget in the inflated layout and sets the starting visibility, so later code
     * only has to show what the data calls for. It must run before setupClickListeners, which
     * attaches listeners to these fields. The loading dialog is built here because both tasks show
     * it.
     */
    private void bindViews(View view)
    {
        loadingDialog = new ProgressDialog(getActivity());

        tvLocation = view.findViewById(R.id.tv_location);
        linearAppointmentRemark = view.findViewById(R.id.linear_appointment_remark);
        tvRemark = view.findViewById(R.id.tv_remark);

        btnBookNow = view.findViewById(R.id.btn_book_now);
        contactPersonContainer = view.findViewById(R.id.linear_contact_person_container);

        linearAlert = view.findViewById(R.id.linear_alert);
        tvAlert = view.findViewById(R.id.tv_alert);

        imgNavigateBack = view.findViewById(R.id.img_navigate_back);
        imgBookingHistory = view.findViewById(R.id.img_booking_history);
        linearYourAppointment = view.findViewById(R.id.linear_your_appointment);
        tvAppointmentDate = view.findViewById(R.id.tv_appointment_date);
        tvAppointmentStatus = view.findViewById(R.id.tv_appointment_status);
        tvAppointmentRemark = view.findViewById(R.id.tv_appointment_remark);

        btnCancelBooking = view.findViewById(R.id.btn_cancel_booking);
        btnRateNow = view.findViewById(R.id.btn_rate_now);

        linearKeyCollection = view.findViewById(R.id.linear_key_collection);
        linearNoKeyCollection = view.findViewById(R.id.linear_no_key_collection);

        // These start hidden. The final status block in updateAppointmentUi shows cancel or rate
        // only for some statuses, so for any other status they stay hidden from here.
        linearAlert.setVisibility(View.GONE);
        linearYourAppointment.setVisibility(View.GONE);
        btnCancelBooking.setVisibility(View.GONE);
        btnRateNow.setVisibility(View.GONE);
    }

    /**
     * Called only after a successful parse. Each rule below can overwrite a visibility or text
     * that an earlier rule set, so their order decides the result.
     */
    private void updateAppointmentUi()
    {
        linearKeyCollection.setVisibility(View.VISIBLE);
        // Makes the main layout visible and hides the fallback, since the failure paths show the
        // fallback instead.
        linearNoKeyCollection.setVisibility(View.GONE);

        // When booking is not required, the alert shows that message and the book button is
        // hidden.
        if(enableBooking.equalsIgnoreCase("n"))
        {
            tvAlert.setText(getResources().getString(R.string.txt_appointment_not_required));
            btnBookNow.setVisibility(View.GONE);
            linearAlert.setVisibility(View.VISIBLE);
        }

        // An outstanding balance blocks booking only when the project disallows it ("n") and the
        // resident has one ("y"). This runs after the check above, so when both match, its red
        // text and background replace the not-required message.
        if(allowOutstanding.equalsIgnoreCase("n") && hasOutstanding.equalsIgnoreCase("y"))
        {
            tvAlert.setTextColor(getResources().getColor(R.color.status_reject_text_color));
            tvAlert.setText(getResources().getString(R.string.txt_outstanding_amount_uncleared));
            linearAlert.setBackgroundColor(getResources().getColor(R.color.light_red_background));
            btnBookNow.setVisibility(View.GONE);
            linearAlert.setVisibility(View.VISIBLE);
        }

        // A collected key hides the book button; the green colour set here is overwritten if the
        // status switch below sets another colour.
        if(collected.equalsIgnoreCase("y")){
            btnBookNow.setVisibility(View.GONE);
            tvAppointmentStatus.setTextColor(getResources().getColor(R.color.status_active));
        }

        // One TextView per contact is appended without clearing the container first, so each call
        // adds to what is already there.
        if(contactPersons.size() > 0)
        {
            for(int i = 0; i < contactPersons.size(); i++)
            {
                TextView textView = new TextView(getContext());
                textView.setText(contactPersons.get(i));
                textView.setTextColor(getResources().getColor(R.color.txt_subtitle_black_color));
                contactPersonContainer.addView(textView);
            }
        }
        else
        {
            TextView textView = new TextView(getContext());
            textView.setText("-");
            textView.setTextColor(getResources().getColor(R.color.txt_subtitle_black_color));
            contactPersonContainer.addView(textView);
        }

        // getString turns a JSON null into the text "null", so that text is treated like an empty
        // value and shown as "-".
        if(!address.isEmpty() && !address.equalsIgnoreCase("null")) {
            tvLocation.setText(address);
        }
        else{
            tvLocation.setText("-");
        }

        if(!remark.isEmpty() && !remark.equalsIgnoreCase("null")){
            tvRemark.setText(remark);
        }
        else{
            tvRemark.setText("-");
        }

        // An empty id means the placeholder built when MY_BOOKING was empty, "null" or an empty
        // array, so no appointment panel and no history button are shown.
        if(!appointment.getId().isEmpty())
        {
            linearYourAppointment.setVisibility(View.VISIBLE);
            imgBookingHistory.setVisibility(View.VISIBLE);
            tvAppointmentDate.setText(appointment.getDate());
            // capitalizeFully turns "pending" or "PENDING" into "Pending"; the PENDING and ABSENT
            // cases below replace this text with their own strings.
            tvAppointmentStatus.setText(WordUtils.capitalizeFully(appointment.getStatus()));

            if(!appointment.getRemark().isEmpty() && !appointment.getRemark().equalsIgnoreCase("null"))
            {
                linearAppointmentRemark.setVisibility(View.VISIBLE);
                tvAppointmentRemark.setText(appointment.getRemark());
            }
            else
            {
                linearAppointmentRemark.setVisibility(View.GONE);
            }

            // The switch runs after the earlier checks and sets the book button for each status it
            // lists. So DECLINED, CANCELLED, EXPIRED and ABSENT show it again even where the
            // not-required, outstanding or collected checks hid it. A status outside these seven
            // keeps the earlier result.
            switch(appointment.getStatus().toUpperCase())
            {
                case "PENDING":

                    btnBookNow.setVisibility(View.GONE);
                    tvAppointmentStatus.setText(getResources().getString(R.string.txt_pending_approval));
                    tvAppointmentStatus.setTextColor(getResources().getColor(R.color.status_pending_text_color));

                    break;

                case "APPROVED":

                    tvAppointmentStatus.setTextColor(getResources().getColor(R.color.status_active));

                    btnBookNow.setVisibility(View.GONE);

                    break;


                case "DECLINED":

                    tvAppointmentStatus.setTextColor(getResources().getColor(R.color.status_reject_text_color));

                    btnBookNow.setVisibility(View.VISIBLE);

                    break;

                case "CANCELLED":

                    tvAppointmentStatus.setTextColor(getResources().getColor(R.color.status_reject_text_color));

                    btnBookNow.setVisibility(View.VISIBLE);

                    break;

                case "EXPIRED":

                    tvAppointmentStatus.setTextColor(getResources().getColor(R.color.status_reject_text_color));

                    btnBookNow.setVisibility(View.VISIBLE);

                    break;

                case "ABSENT":
                    tvAppointmentStatus.setText(getResources().getString(R.string.txt_unsuccessful));

                    tvAppointmentStatus.setTextColor(getResources().getColor(R.color.status_reject_text_color));

                    btnBookNow.setVisibility(View.VISIBLE);
                    break;

                case "COLLECTED":

                    tvAppointmentStatus.setTextColor(getResources().getColor(R.color.status_active));

                    btnBookNow.setVisibility(View.GONE);

                    break;
            }
        }
        else
        {
            imgBookingHistory.setVisibility(View.GONE);
        }

        // Pending or approved bookings can be cancelled, and a collected booking that is not yet
        // rated can be rated. Any other status, including a rated collected booking and the empty
        // placeholder, keeps the hidden state from bindViews; the CANCELLED branch hides both
        // buttons explicitly.
        if(appointment.getStatus().equalsIgnoreCase("PENDING") || appointment.getStatus().equalsIgnoreCase("APPROVED"))
        {
            btnCancelBooking.setVisibility(View.VISIBLE);
            btnRateNow.setVisibility(View.GONE);
        }
        else if(appointment.getStatus().equalsIgnoreCase("COLLECTED") && !appointment.isRated()){
            btnRateNow.setVisibility(View.VISIBLE);
            btnCancelBooking.setVisibility(View.GONE);
        }
        else if(appointment.getStatus().equalsIgnoreCase("CANCELLED")) {
            btnRateNow.setVisibility(View.GONE);
            btnCancelBooking.setVisibility(View.GONE);
        }
    }

    /**
     * Wires the five controls, so bindViews must have run first. Forward screens are added over
     * this one, which is hidden rather than removed, so popping the back stack shows it again with
     * its state intact.
     */
    private void setupClickListeners()
    {
        btnBookNow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The calendar receives the booking horizon as a string argument under
                // "advanceBookingDay".
                Fragment calendarFragment = new ResidentKeyCollectionOnlineBookingCalendarFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle data = new Bundle();
                data.putString("advanceBookingDay", advanceBookingDay);
                calendarFragment.setArguments(data);

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                fragmentTransaction.add(R.id.frame_container, calendarFragment);
                fragmentTransaction.hide(ResidentKeyCollectionMainFragment.this);
                fragmentTransaction.addToBackStack("ResidentKeyCollectionMainFragment");
                fragmentTransaction.commit();
            }
        });

        btnCancelBooking.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showCancelDialog();
            }
        });

        imgNavigateBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Pops the top back stack entry, returning to the screen below this one.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        imgBookingHistory.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Fragment bookingHistoryFragment = new ResidentKeyCollectionHistoryFragment();
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.frame_container, bookingHistoryFragment);
                fragmentTransaction.hide(ResidentKeyCollectionMainFragment.this);
                fragmentTransaction.addToBackStack("ResidentKeyCollectionMainFragment");
                fragmentTransaction.commit();
            }
        });

        btnRateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment ratingFragment = new ResidentKeyCollectionRatingFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle data = new Bundle();
                // Passes the shown booking's id and this screen's name as the caller. Unlike the
                // other two transactions, this one goes on the back stack without a name.
                data.putString("iBookingId", appointment.getId());
                data.putString("fragment_from", "ResidentKeyCollectionMainFragment");
                ratingFragment.setArguments(data);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.frame_container, ratingFragment);
                fragmentTransaction.hide(ResidentKeyCollectionMainFragment.this);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
    }

    /**
     * Builds a confirmation dialog with a reason field. It cannot be closed by back or by an
     * outside touch, so only its two buttons close it.
     */
    private void showCancelDialog()
    {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_cancel_booking, null);
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        mBuilder.setView(dialogView);
        mBuilder.setCancelable(false);

        Button btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);
        Button btnContinue = (Button) dialogView.findViewById(R.id.btn_continue);
        final TextInputEditText edtCancelReason = (TextInputEditText) dialogView.findViewById(R.id.edt_cancel_reason);
        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        // The drawable backgrounds are applied only on Lollipop and later; older versions keep the
        // layout's own backgrounds.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnCancel.setBackgroundResource(R.drawable.common_dialog_button_left_effect);
            btnContinue.setBackgroundResource(R.drawable.common_dialog_button_right_effect);
        }

        cancelDialog = mBuilder.create();
        // The transparent window lets the layout's own background show in place of the default
        // dialog frame.
        cancelDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cancelDialog.show();

        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancelDialog.dismiss();
            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog closes before the request starts, and the reason is sent as typed,
                // even when it is empty.
                cancelDialog.dismiss();
                String cancelReason = edtCancelReason.getText().toString();
                updateBooking("MY_CANCEL", cancelReason);
            }
        });
    }

    /**
     * Shown after the server confirms a cancellation. Its OK button discards the back stack and
     * puts a fresh instance of this screen in the container; that instance's onCreateView fetches
     * the appointment again, so the updated status appears.
     */
    private void showCancelSuccessDialog()
    {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common3, null);
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        mBuilder.setView(dialogView);
        mBuilder.setCancelable(false);

        Button ok = (Button) dialogView.findViewById(R.id.btn_ok);
        ImageView img_icon = (ImageView) dialogView.findViewById(R.id.img_icon);
        TextView tv_msg = (TextView) dialogView.findViewById(R.id.tv_msg);
        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            ok.setBackgroundResource(R.drawable.common_dialog_button3);
        }

        img_icon.setImageResource(R.drawable.dialog_icon_thick);
        tv_msg.setText(getResources().getString(R.string.txt_booking_successfully_cancelled) + "!");

        cancelDialog = mBuilder.create();
        cancelDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cancelDialog.show();

        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancelDialog.dismiss();

                Fragment keyCollectionMainFragment = new ResidentKeyCollectionMainFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // 1 pops the whole back stack inclusively
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                // replace removes the fragments in frame_container and adds the new screen in
                // their place.
                fragmentTransaction.replace(R.id.frame_container, keyCollectionMainFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
    }

    /**
     * Both tasks show this in onPreExecute and dismiss it in onPostExecute. The layout is set
     * after show because ProgressDialog installs its own content when it is first shown, and
     * setting it afterwards replaces that content.
     */
    private void showLoadingDialog()
    {
        loadingDialog.setCancelable(false);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadingDialog.show();
        loadingDialog.setContentView(R.layout.loading_indicator_view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_resident_key_collection_main, container,false);

        // The token comes from the saved session map and is read before loadMyAppointment, which
        // sends it.
        token = new SessionManager(getActivity()).getUserDetails().get("token");
        android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity)getActivity();
        // Hides the action bar; the cast requires the host to be an AppCompatActivity.
        activity.getSupportActionBar().hide();

        bindViews(view);
        setupClickListeners();
        // The request starts last, after the views and listeners exist, because its onPostExecute
        // writes into those views.
        loadMyAppointment();

        return view;
    }

    /**
     * Checks the device network first and then the host. The update task starts only when both
     * pass; otherwise a message dialog with the matching text is shown and no request is made.
     * actionType is sent as sType and remarkValue as sRemark.
     */
    public void updateBooking(final String actionType, final String remarkValue){
        String errorMsgString = "";
        if (CommonUtilities.isNetworkAvailable(getActivity()))
        {
            if (CommonUtilities.isHostReachable())
            {
                new ResidentKeyCollectionMainFragment.UpdtKCBookingTask(actionType, remarkValue).execute();
                // The CommonUtilities flag is cleared once the task has been started.
                CommonUtilities.connectionChecked = false;
            }
            else
            {
                errorMsgString = getResources().getString(R.string.lost_connection_to_host);
                // Dismisses a progress dialog held by CommonUtilities, which is separate from this
                // fragment's loadingDialog.
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), errorMsgString, false);
            }
        }
        else
        {
            errorMsgString = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), errorMsgString, false);
        }
    }

    /**
     * Posts an update for the booking held in appointment, running the request in the background
     * and handling the result on the UI thread.
     */
    private class UpdtKCBookingTask extends AsyncTask<Void, Void, Void>
    {
        WebService webService = new WebService();
        String actionType;
        String remarkValue;

        public UpdtKCBookingTask(String actionType1, String remarkValue1){
            this.actionType = actionType1;
            this.remarkValue = remarkValue1;

        }
        @Override
        protected Void doInBackground(Void... params)
        {
            // Runs on a worker thread; sendRequest blocks until the reply arrives.
            requestParams.put("sAction", "updtKCBooking");
            requestParams.put("sToken", token);
            requestParams.put("arrBookingId", appointment.getId());
            requestParams.put("sType", actionType);
            requestParams.put("sRemark", remarkValue);

            responseMap = webService.sendRequest(requestParams);

            // The success value is turned into text and parsed, so only "true" in any letter case
            // counts; "1" or "yes" gives false.
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Dismissed in every outcome, before the result is checked.
            loadingDialog.dismiss();

            // Both success and isAdded() must hold. Otherwise only a "Failed" toast is shown, while the
            // fragment is still added.
            if (success && isAdded())
            {
                // Only MY_CANCEL has a success path; any other action shows a toast instead.
                if(actionType.equalsIgnoreCase("MY_CANCEL")){
                    showCancelSuccessDialog();
                }
                else{
                    Toast.makeText(getContext(), "Unknown Request!", Toast.LENGTH_SHORT).show();
                }
            }
            else if (isAdded())
            {
                Toast.makeText(getContext(), "Failed", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Runs on the UI thread before doInBackground, so the spinner is up while the request
         * runs.
         */
        protected void onPreExecute(){
            super.onPreExecute();
            showLoadingDialog();

        }
    }

    /**
     * Applies the same network and host checks as updateBooking; when both pass it starts the
     * fetch, whose result drives updateAppointmentUi.
     */
    public void loadMyAppointment(){
        String errorMsgString = "";
        if (CommonUtilities.isNetworkAvailable(getActivity()))
        {
            if (CommonUtilities.isHostReachable())
            {
                new ResidentKeyCollectionMainFragment.GetMyKCAppointmentTask().execute();
                CommonUtilities.connectionChecked = false;
            }
            else
            {
                errorMsgString = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), errorMsgString, false);
            }
        }
        else
        {
            errorMsgString = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), errorMsgString, false);
        }
    }

    /**
     * Fetches the settings and the resident's bookings and parses them into the fragment's fields.
     */
    private class GetMyKCAppointmentTask extends AsyncTask<Void, Void, Void>
    {
        WebService webService = new WebService();
        private String detailJson = "";
        private String bookingJson = "";

        @Override
        protected Void doInBackground(Void... params)
        {
            // Sends getMyKCAppointment with the token through the shared parameter set.
            requestParams.put("sAction", "getMyKCAppointment");
            requestParams.put("sToken", token);
            responseMap = webService.sendRequest(requestParams);

            success = Boolean.parseBoolean(responseMap.get("success").toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            loadingDialog.dismiss();
            Log.d("execution", "Post Execute called dimiss progress");

            // isAdded guards the context and resource lookups in updateAppointmentUi after the
            // fragment has been detached.
            if (success && isAdded())
            {
                try{
                    // The data value and its DETAIL and MY_BOOKING entries are each read as text
                    // and parsed again; getString on a nested object or array returns its JSON
                    // text, so either form parses.
                    JSONObject data = new JSONObject(responseMap.get("data").toString());
                    detailJson = data.getString("DETAIL");
                    bookingJson = data.getString("MY_BOOKING");

                    // A DETAIL that arrives as "null" skips this block, so the fields keep their
                    // empty defaults.
                    if(!detailJson.isEmpty() && !detailJson.equalsIgnoreCase("null")){
                        JSONObject arr = new JSONObject(detailJson);

                        advanceBookingDay = arr.getString("advanceBookingDay");
                        enableBooking = arr.getString("enableBooking");
                        approvalMethod =  arr.getString("approvalMethod");
                        remark = arr.getString("remark");
                        allowOutstanding = arr.getString("allowOutstanding");
                        hasOutstanding = arr.getString("hasOutstanding");
                        address = arr.getString("address");
                        collected = arr.getString("collected");

                        // Contact Person
                        String contactPersonString = arr.getString("CONTACT_PERSON");
                        if(!contactPersonString.isEmpty() && !contactPersonString.equalsIgnoreCase("null")){
                            JSONArray arr2 = new JSONArray(contactPersonString);

                            for(int i=0; i < arr2.length(); i++){
                                JSONObject data2 = arr2.getJSONObject(i);
                                // Each entry becomes "name (mobile)": name X and mobile 123 give
                                // "X (123)". Because get is used rather than getString, a JSON
                                // null appears as "null".
                                contactPersons.add(data2.get("name") + " (" + data2.get("mobile") + ")");
                            }
                        }
                    }

                    Log.d("dataMyBooking", bookingJson);
                    // Each booking in the array replaces appointment, so only the last entry is
                    // kept: with three bookings the third is shown. An empty array leaves the
                    // all-empty placeholder created just before the loop.
                    if(!bookingJson.isEmpty() && !bookingJson.equalsIgnoreCase("null")){
                        JSONArray arr = new JSONArray(bookingJson);
                        appointment = new MyAppointment("", "", "", "", "", "",
                                "", null, null, null);
                        for(int i=0; i < arr.length(); i++){
                            JSONObject booking = arr.getJSONObject(i);
                            String id = booking.getString("id");
                            String date = booking.getString("date");
                            String status = booking.getString("status");
                            String adminName = booking.getString("adminName");
                            // This local remark shadows the remark field, so a booking's remark
                            // never changes the project remark shown in tvRemark.
                            String remark = booking.getString("remark");
                            String createdTime = booking.getString("createdTime");
                            String modifiedTime = booking.getString("modifiedTime");

                            String rating = null;
                            String remarks = null;
                            String ratingCreatedTime = null;

                            // When RATING is present, its rating, remark and createdTime fill the
                            // last three constructor arguments; otherwise those arguments are
                            // null.
                            if(!booking.getString("RATING").isEmpty() && !booking.getString("RATING").equalsIgnoreCase("null")){
                                JSONObject dataRating = new JSONObject(booking.getString("RATING"));
                                rating = dataRating.getString("rating");
                                remarks = dataRating.getString("remark");
                                ratingCreatedTime = dataRating.getString("createdTime");

                                appointment = new MyAppointment(id, date, status, adminName, remark, createdTime,
                                        modifiedTime, rating, remarks, ratingCreatedTime);
                            }
                            else{
                                appointment = new MyAppointment(id, date, status, adminName, remark, createdTime,
                                        modifiedTime, null, null, null);
                            }
                        }
                    }
                    else{
                        appointment = new MyAppointment("", "", "", "", "", "",
                                "", null, null, null);
                    }

                } catch (JSONException e) {
                    // A parse error is printed, the no-key-collection layout is shown and the UI
                    // update below is skipped.
                    e.printStackTrace();
                    linearKeyCollection.setVisibility(View.GONE);
                    linearNoKeyCollection.setVisibility(View.VISIBLE);
                    return;
                }

                // Reached only when parsing finished without error, so appointment is set.
                updateAppointmentUi();
            }
            else
            {
                // A request the server did not mark as successful, or a detached fragment, ends
                // here; the fallback layout replaces the main one.
                linearKeyCollection.setVisibility(View.GONE);
                linearNoKeyCollection.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Shows the shared loading dialog on the UI thread before the fetch starts.
         */
        protected void onPreExecute(){
            super.onPreExecute();
            showLoadingDialog();
        }
    }
}
