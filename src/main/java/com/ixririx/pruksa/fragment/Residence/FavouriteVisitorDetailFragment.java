/*
 * Displays one saved favourite and acts on it. When the view is created, a background task asks
 * the web service for the record by id and copies its PERSONAL, VEHICLE and NEIGHBOURHOOD sections
 * into string fields; back on the main thread, showDetails fills the screen from those fields. The
 * edit, invite and pre-register buttons pass the same fields on to the next screen, so they carry
 * the empty defaults until a load succeeds. A confirmed delete runs the same task with the delete
 * action and, on success, rebuilds the back stack around a new listing.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.PreRegistration2FragmentNew;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One favourite from FavouriteVisitorListingFragment (or back from its edit screen). A VISITOR
 * favourite is someone the resident invites, so it offers an invitation; a MYVISIT favourite is a
 * host the user visits, so it offers a pre-registration at that host's unit. The favourite can be
 * edited in FavouriteVisitorDetailEditFragment or deleted.
 */
public class FavouriteVisitorDetailFragment extends Fragment {

    /**
     * Used as the log tag, as the back-stack name for screens opened from here, and as the
     * FRAGMENT_FROM value handed to them.
     */
    private String tag = "FavouriteVisitorDetailFragment";
    /**
     * Server action names; FavouriteTask compares its action with getAction to pick the id
     * parameter name and to decide whether to parse a reply.
     */
    private String getAction = "getMyFavouriteList", deleteAction = "deleteMyFavouriteList";

    /**
     * Filled from the arguments in onCreate; without arguments favouriteId stays "" and that empty
     * id is what gets sent.
     */
    private String token = "", favouriteId = "", fragmentFrom = "", fragmentFromRoot = "";

    // Filled from the reply; every value defaults to "".
    private String visitType = "", name = "", gender = "", photo = "", mobile = "", email = "", nationality = "",
            identityType = "", identityNo = "", vehicleType = "", vehicleNo = "", vehicleColor = "",
            companyId = "", neighbourhoodName = "", street = "", unitNo = "", propertyId = "", residentId = "";

    private ImageButton backButton, editButton, trashButton;
    private TextView titleText, nameText, mobileText, emailText, genderText, nationalityText, idNoText,
            vehicleNoText, vehicleTypeText, neighbourhoodNameText, streetText, unitNoText;
    private ImageView photoImage;
    private LinearLayout neighbourhoodLayout;
    private Button inviteButton, preRegisterButton;
    /**
     * Kept in a field so the yes and cancel listeners built in showConfirmDialog can dismiss the
     * dialog they belong to.
     */
    private AlertDialog confirmDialog;

    /**
     * Shared with FavouriteTask: written in doInBackground and read in onPostExecute, which
     * AsyncTask runs only after the background step finishes.
     */
    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> response;
    boolean success;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the session details are read; the token read here goes with every request
        // this screen sends.
        SessionManager sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");

        // Keys are read with a "" default, so a missing key never leaves a field null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            favouriteId = bundle.getString("favId", "");
            fragmentFrom = bundle.getString("FRAGMENT_FROM", "");
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT", "");
            Log.d(tag, "bundle: " + bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_favourite_visitor_detail, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        titleText = (TextView) view.findViewById(R.id.tv_host_name);
        editButton = (ImageButton) view.findViewById(R.id.ib_edit);
        trashButton = (ImageButton) view.findViewById(R.id.ib_trash);
        photoImage = (ImageView) view.findViewById(R.id.img_photo);
        nameText = (TextView) view.findViewById(R.id.tv_name);
        mobileText = (TextView) view.findViewById(R.id.tv_mobile);
        emailText = (TextView) view.findViewById(R.id.tv_email);
        genderText = (TextView) view.findViewById(R.id.tv_gender);
        nationalityText = (TextView) view.findViewById(R.id.tv_nationality);
        idNoText = (TextView) view.findViewById(R.id.tv_id_no);
        vehicleNoText = (TextView) view.findViewById(R.id.tv_vehicle_no);
        vehicleTypeText = (TextView) view.findViewById(R.id.tv_vehicle_type);
        neighbourhoodLayout = (LinearLayout) view.findViewById(R.id.ll_neighbourhood);
        neighbourhoodNameText = (TextView) view.findViewById(R.id.tv_neighbourhood_name);
        streetText = (TextView) view.findViewById(R.id.tv_street);
        unitNoText = (TextView) view.findViewById(R.id.tv_unit_no);
        inviteButton = (Button) view.findViewById(R.id.btn_invite);
        preRegisterButton = (Button) view.findViewById(R.id.btn_pre_register);

        titleText.setText(getResources().getString(R.string.txt_favourite_contact));
        // Both action buttons and the neighbourhood block start hidden; only showDetails reveals
        // one of them, so after a failed load neither button is shown.
        inviteButton.setVisibility(View.GONE);
        preRegisterButton.setVisibility(View.GONE);
        neighbourhoodLayout.setVisibility(View.GONE);

        // Listeners are set before the load starts, so edit and delete can be tapped while the
        // fields still hold "".
        setListeners();
        send(getAction);

        return view;
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                // The action bar is shown again because onCreateView hid it; popping returns to
                // whatever screen added this one.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes whatever is currently loaded; some keys are renamed on the way, e.g.
                // vehicleNo goes as "carPlateNo" and vehicleType as "type".
                Fragment editFragment = new FavouriteVisitorDetailEditFragment();
                Bundle args = new Bundle();
                args.putString("favId", favouriteId);
                args.putString("visitType", visitType);
                args.putString("name", name);
                args.putString("email", email);
                args.putString("mobile", mobile);
                args.putString("idType", identityType);
                args.putString("idNo", identityNo);
                args.putString("nationality", nationality);
                args.putString("gender", gender);
                args.putString("carPlateNo", vehicleNo);
                args.putString("type", vehicleType);
                args.putString("colour", vehicleColor);
                args.putString("neighbourhoodName", neighbourhoodName);
                args.putString("street", street);
                args.putString("unitNo", unitNo);
                args.putString("photo", photo);
                editFragment.setArguments(args);

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Hiding instead of replacing keeps this view and its loaded fields alive, so back
                // shows them again without a new request.
                transaction.hide(FavouriteVisitorDetailFragment.this);
                transaction.add(R.id.frame_container, editFragment);
                transaction.addToBackStack(tag);
                transaction.commit();
            }
        });

        trashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDialog();
            }
        });

        // MultipleInvitationFragment fills the visitor from these favourite_* keys.
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is decoded before it is passed while the other values go as received;
                // invitation type "One" is paired with a total of "1" visitor.
                Fragment invitationFragment = new MultipleInvitationFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", tag);
                bundle.putString("FRAGMENT_ROOT_FAV", "FavouriteVisitor");
                bundle.putString("invitation_type", "One");
                bundle.putString("favourite_name", CommonUtilities.decodeText(name));
                bundle.putString("favourite_photo", photo);
                bundle.putString("favourite_gender", gender);
                bundle.putString("favourite_identity_no", identityNo);
                bundle.putString("favourite_vehicle_no", vehicleNo);
                bundle.putString("favourite_total_visitor", "1");
                invitationFragment.setArguments(bundle);
                open(invitationFragment);
            }
        });

        preRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the three NEIGHBOURHOOD ids are handed over; this button is shown only when
                // companyId is neither "" nor "null".
                Fragment preRegistrationFragment = new PreRegistration2FragmentNew();
                Bundle bundle = new Bundle();
                bundle.putString("fragment_from", tag);
                bundle.putString("companyId", companyId);
                bundle.putString("propertyId", propertyId);
                bundle.putString("residentId", residentId);
                preRegistrationFragment.setArguments(bundle);
                open(preRegistrationFragment);
            }
        });
    }

    /**
     * Same add-over-hide pattern as the edit button, so back from the opened screen returns here.
     */
    private void open(Fragment fragment) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.hide(FavouriteVisitorDetailFragment.this);
        transaction.add(R.id.frame_container, fragment);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    /**
     * Called only from onPostExecute after a successful load, so every field holds either reply
     * data or its "" default.
     */
    private void showDetails() {
        nameText.setText(CommonUtilities.decodeText(name));
        mobileText.setText(orDash(CommonUtilities.decodeText(mobile)));
        emailText.setText(orDash(email));
        // Case-insensitive mapping: "f" or "F" gives the female text, "m" or "M" the male text,
        // and anything else, such as "", shows "-".
        genderText.setText(gender.equalsIgnoreCase("F") ? getResources().getString(R.string.txt_female)
                : gender.equalsIgnoreCase("M") ? getResources().getString(R.string.txt_male) : "-");
        nationalityText.setText(orDash(nationality));
        idNoText.setText(orDash(identityNo));
        vehicleNoText.setText(orDash(vehicleNo));
        vehicleTypeText.setText(orDash(vehicleType));

        // A photo of "" or the text "null" falls back to a default picture; every gender other
        // than F, including "", gets the male picture.
        if (!photo.equals("") && !photo.equals("null")) {
            ImageLoader.getInstance().displayImage(photo, photoImage);
        } else if (gender.equalsIgnoreCase("F")) {
            photoImage.setImageResource(R.drawable.default_photo_female_user);
        } else {
            photoImage.setImageResource(R.drawable.default_photo_male_user);
        }

        // Any visit type other than MYVISIT (case ignored), including "", is treated as a visitor
        // and gets the invite button.
        if (visitType.equalsIgnoreCase("MYVISIT")) {
            neighbourhoodLayout.setVisibility(View.VISIBLE);
            neighbourhoodNameText.setText(orDash(neighbourhoodName));
            streetText.setText(orDash(street));
            unitNoText.setText(orDash(unitNo));
            preRegisterButton.setVisibility(companyId.equals("") || companyId.equals("null") ? View.GONE : View.VISIBLE);
        } else {
            inviteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Treats null, "" and the text "null" (what getString gives for a JSON null) alike, e.g.
     * orDash("null") returns "-".
     */
    private static String orDash(String value) {
        return value == null || value.equals("") || value.equals("null") ? "-" : value;
    }

    /**
     * Builds a fresh dialog on each tap and stores it in confirmDialog; only the yes button leads
     * to a request.
     */
    private void showConfirmDialog() {
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        builder.setCancelable(true);

        LinearLayout rootLayout = (LinearLayout) layout.findViewById(R.id.layout_root);
        Button yesButton = (Button) layout.findViewById(R.id.btn_positive);
        Button cancelButton = (Button) layout.findViewById(R.id.btn_negative);
        TextView msgText = (TextView) layout.findViewById(R.id.tv_msg);
        ImageView iconImage = (ImageView) layout.findViewById(R.id.img_icon);

        // The rounded dialog backgrounds are set only on Lollipop and later; older devices keep
        // the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            yesButton.setBackgroundResource(R.drawable.common_dialog_button_right);
            cancelButton.setBackgroundResource(R.drawable.common_dialog_button_left);
        }
        yesButton.setText(getResources().getString(R.string.txt_action_yes));
        cancelButton.setText(getResources().getString(R.string.txt_action_cancel));
        iconImage.setImageResource(R.drawable.icon_alert);
        msgText.setText(getResources().getString(R.string.txt_confirm_delete_fav_msg));

        confirmDialog = builder.create();
        // A transparent window background lets the layout's own background shape show instead of
        // the default dialog frame.
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.show();

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                // Deletion goes through send, so the same network and host checks apply before
                // anything is sent.
                send(deleteAction);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
    }

    /**
     * Starts FavouriteTask only when the network is available and the host answers; otherwise it
     * dismisses any progress dialog and shows the matching message, and loggedOutFlag is reset
     * only when a task is actually started.
     */
    private void send(String action) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new FavouriteTask(action).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Loads the favourite (getAction) or deletes it (deleteAction).
     */
    private class FavouriteTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;

        FavouriteTask(String action) {
            this.action = action;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the request and dismissed in onPostExecute whatever the outcome.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A fresh parameter set on each run keeps the id from a previous load out of a later
            // delete request.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            // Loading sends the single id as iFavouriteId; deleting sends the same single id under
            // arrFavouriteId.
            if (action.equals(getAction)) {
                requestParams.put("iFavouriteId", favouriteId);
            } else {
                requestParams.put("arrFavouriteId", favouriteId);
            }

            response = webService.sendRequest(requestParams);
            // parseBoolean yields true only for "true", ignoring case; any other value counts as
            // failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            // Only a load needs parsing; a delete result depends on success alone.
            if (success && action.equals(getAction)) {
                try {
                    // "data" is a JSON array text and only its first element is used; an empty
                    // array throws and is caught below.
                    JSONObject favourite = new JSONArray(response.get("data").toString()).getJSONObject(0);
                    visitType = favourite.getString("visitType");
                    String personal = favourite.getString("PERSONAL");
                    // Each section arrives as a JSON string of its own; a "" or "null" section is
                    // skipped and leaves its fields at their current values.
                    if (!personal.equals("") && !personal.equals("null")) {
                        JSONObject personalData = new JSONObject(personal);
                        name = personalData.getString("name");
                        gender = personalData.getString("gender");
                        photo = personalData.getString("photo");
                        mobile = personalData.getString("mobile");
                        email = personalData.getString("email");
                        nationality = personalData.getString("nationality");
                        identityType = personalData.getString("identityType");
                        identityNo = personalData.getString("identityNo");
                    }
                    String vehicle = favourite.getString("VEHICLE");
                    if (!vehicle.equals("") && !vehicle.equals("null")) {
                        JSONObject vehicleData = new JSONObject(vehicle);
                        vehicleType = vehicleData.getString("vehicleType");
                        vehicleNo = vehicleData.getString("vehicleNo");
                        vehicleColor = vehicleData.getString("vehicleColor");
                    }
                    String neighbourhood = favourite.getString("NEIGHBOURHOOD");
                    if (!neighbourhood.equals("") && !neighbourhood.equals("null")) {
                        JSONObject neighbourhoodData = new JSONObject(neighbourhood);
                        companyId = neighbourhoodData.getString("companyId");
                        neighbourhoodName = neighbourhoodData.getString("neighbourhoodName");
                        street = neighbourhoodData.getString("street");
                        unitNo = neighbourhoodData.getString("unitNo");
                        propertyId = neighbourhoodData.getString("propertyId");
                        residentId = neighbourhoodData.getString("residentId");
                    }
                } catch (JSONException e) {
                    // Fields assigned before the failing key keep their values and the rest stay
                    // "", while success stays true, so showDetails still runs on the partial data.
                    Log.d(tag, "Fail to catch json data. ");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismissed before the isAdded check so the progress dialog does not linger if the
            // fragment was detached during the request.
            CommonUtilities.dismissProgressDialog();
            if (!isAdded())
                return;

            if (action.equals(getAction)) {
                if (success) {
                    showDetails();
                } else {
                    // The reply's "error" text is shown and the screen stays with its hidden
                    // buttons.
                    CommonUtilities.showMessageDialog(getActivity(), response.get("error").toString(), false);
                }
            } else if (success) {
                // Back to a freshly loaded favourite list, the only entry above the More menu.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // Pops from the first entry inclusive, emptying the whole stack; e.g. entries for
                // the listing, this detail and an edit screen are all removed in one call.
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                Fragment listFragment = new FavouriteVisitorListingFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", tag);
                listFragment.setArguments(bundle);
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.replace(R.id.frame_container, listFragment);
                // Adding the new listing under this name gives the rebuilt stack a single entry,
                // so back from the listing leaves it.
                transaction.addToBackStack("MoreUserMenuFragment");
                transaction.commit();
            } else {
                // A failed delete keeps this screen and shows the server's error text.
                CommonUtilities.showMessageDialog(getActivity(), response.get("error").toString(), false);
            }
        }
    }
}
