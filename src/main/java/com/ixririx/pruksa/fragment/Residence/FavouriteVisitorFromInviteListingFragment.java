/*
 * Shows the signed-in user's saved favourite visitors as a list and, when one is tapped, sends an
 * invitation for that visitor using the visit details passed in the fragment arguments. onCreate
 * reads the session and the arguments, and onCreateView wires the views and starts the first load.
 * GetMyFavouriteListsTask fetches and parses the list in the background, then puts it into
 * favouriteList, which backs CustomFavListAdapter. A tap runs SendGuestInvitationTask, whose
 * success dialog lets the user share a link through a chooser. After sharing or closing, the whole
 * back stack is popped and either the favourite listing or the calendar replaces the container.
 * Both tasks share the requestParams, response, success and dataArray fields: each writes them on
 * its background thread and reads them again in onPostExecute.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.activity.FavouriteContactAddNewActivity;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouriteVisitorFromInviteListingFragment extends Fragment {

    /**
     * Filled from the session key "unitno" in onCreate and put in place of "[unit no., street
     * name]" in the share text.
     */
    private String unitNo;
    /**
     * Request code for the share chooser; onActivityResult tells it apart from request code 10,
     * which is used for the add-contact screens.
     */
    private final int shareRequestCode = 1;
    /**
     * Sent as sAction in the invitation request built by SendGuestInvitationTask.
     */
    private String sendInvitationAction = "sendInvitationToVisitor2";
    /**
     * Passed to every GetMyFavouriteListsTask; the task parses the reply only when its action is
     * this same String object.
     */
    private String getListAction = "getMyFavouriteLists";
    /**
     * Filled from the session in onCreate; token is sent with every request and companyName
     * replaces "[neighbourhood name]" in the share text.
     */
    private String token = "", userId = "", companyId = "", companyName = "", userType = "";
    /**
     * Becomes "ADMIN" in onCreate when userType is "Owner" or "Staff", ignoring case; otherwise it
     * stays "".
     */
    private String accessLevel = "";
    /**
     * Scratch values that the list task overwrites for each JSON entry before copying them into
     * that entry's row map; nothing resets them between entries, so an entry whose PERSONAL value
     * is empty keeps the values of the entry before it.
     */
    private String visitorName = "", visitorGender = "", visitorPhoto = "", visitorMobile = "", visitorEmail = "";
    private String visitorNationality = "", visitorIdentityType = "", visitorIdentityNo = "";
    /**
     * withVehicle is "N" for each parsed entry without vehicle data.
     */
    private String vehicleType = "", vehicleNo = "", vehicleColor = "", withVehicle = "N";
    private String fromFragment = "";
    /**
     * Per-entry scratch used while parsing: personalJson and vehicleJson are reset to "" for each
     * entry, but favouriteId is only replaced when the entry has a non-empty id.
     */
    private String favouriteId, personalJson, vehicleJson;
    private String qrCode;
    /**
     * Taken from the "sharelink" field of the first data element of a successful invitation reply;
     * it replaces "[formlink]" in the share text.
     */
    private String shareLink;
    /**
     * Created once in the constructor and reused by both tasks; put replaces a key's value, and
     * nothing here removes keys, so keys set by an earlier request are still present when a later
     * one is sent.
     */
    RequestParams requestParams;
    /**
     * Written by whichever task ran last, on its background thread, and read by that task's
     * onPostExecute.
     */
    boolean success;
    HashMap<String, Object> response;
    JSONArray dataArray;
    /**
     * When "first", the list task shows and hides the inline loading indicator; any other value
     * makes it use the progress dialog.
     */
    private String loadMode = "first";
    private SessionManager sessionManager;
    /**
     * Replaced by a new adapter after every successful list load.
     */
    private CustomFavListAdapter adapter;
    private TextView tvNoFavourite;
    private Button btnAddNow;
    private RelativeLayout rlNoFavourite, rlClose;
    private AVLoadingIndicatorView loadingIndicator;
    private SwipeRefreshLayout swipeRefresh;
    private ListView listView;
    /**
     * Holds whichever dialog was created last, the add-options dialog or the invite success
     * dialog; listeners and onActivityResult dismiss whatever it holds when they run.
     */
    private AlertDialog dialog;
    private ImageView toolbarIcon;

    /**
     * Visit details copied from the arguments in onCreate and forwarded unchanged into every
     * invitation sent from this list.
     */
    private String visitType = "";
    private String visitPurpose = "";
    private String arrivalDateTime = "";
    private String departureDateTime = "";
    private String invitationType = "";
    private String visitorList = "";
    /**
     * The list object handed to each adapter, so clearing or refilling it changes what the
     * ListView shows after notifyDataSetChanged.
     */
    ArrayList<HashMap<String, Object>> favouriteList = new ArrayList<>();
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Set back to false after each successful load.
     */
    Boolean refreshRequested = false;
    /**
     * Decides where the user goes after the invitation: "FavouriteVisitor", ignoring case, leads
     * to the favourite listing; any other value, including the default "", leads to the calendar.
     */
    private String rootFavourite = "";

    /**
     * Builds the single RequestParams instance that every task in this fragment fills and sends.
     */
    public FavouriteVisitorFromInviteListingFragment() {
        requestParams = new RequestParams();
    }

    /**
     * Shows a dialog that can't be cancelled and offers two ways out: the close icon, which
     * navigates away, and the OK button, which builds and shares the invitation text. Only
     * visitorName is used from the parameters, and it is the invited visitor's name, which hides
     * the field of the same name.
     */
    private void showInviteSuccessDialog(final String visitorName, final String photoPath, final String gender, final String identityNo, final String vehicleNo, final String totalVisitor) {
        View alertLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_close_button, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(alertLayout);
        builder.setCancelable(false);
        final LinearLayout layout_root = (LinearLayout) alertLayout.findViewById(R.id.layout_root);
        // Stored in a field so that onActivityResult can make the close area visible when the
        // share chooser returns without RESULT_OK.
        rlClose = (RelativeLayout) alertLayout.findViewById(R.id.rl_close);
        final ImageView imgExit = (ImageView) alertLayout.findViewById(R.id.img_exit2);
        Button btnOK = (Button) alertLayout.findViewById(R.id.btn_ok);
        TextView tvMessage = (TextView) alertLayout.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) alertLayout.findViewById(R.id.img_icon);

        // The dialog background drawables are applied only on API 21 and later; older versions
        // keep the layout's defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
            btnOK.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // If loading a resource fails here, the error is only logged and the dialog is still
        // created and shown.
        try {
            btnOK.setAllCaps(false);
            btnOK.setText(getResources().getString(R.string.txt_invite));
            tvMessage.setText(getResources().getString(R.string.txt_success_invitation_share_qr2));
            imgIcon.setImageResource(R.drawable.dialog_icon_thick);
        } catch (Exception e) {
            Log.e("FavouriteVisitorFromInviteListingFragment", "" + e.getMessage());
        }

        dialog = builder.create();
        // A transparent window background lets the layout's own background show as the dialog's
        // shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // Closing dismisses the dialog, clears the back stack with popToEntry(0), and replaces the
        // container with a fresh target fragment; only the calendar branch also resets the
        // toolbar.
        imgExit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                if (rootFavourite.equalsIgnoreCase("FavouriteVisitor")) {
                    // Popping entry 0 inclusively removes every back-stack entry, so the replaced
                    // fragment ends up at the bottom of the stack.
                    popToEntry(0);
                    Fragment __currentFragment = new FavouriteVisitorListingFragment();
                    FragmentManager __fm = getActivity().getSupportFragmentManager();
                    Bundle __bundle = new Bundle();
                    // Tells the next fragment where the user came from.
                    __bundle.putString("FRAGMENT_FROM", "FavouriteVisitorFromInviteListingFragment");
                    __currentFragment.setArguments(__bundle);
                    FragmentTransaction __ft = __fm.beginTransaction();
                    __ft.replace(R.id.frame_container, __currentFragment);
                    __ft.commit();
                } else {
                    popToEntry(0);
                    Fragment __currentFragment = new MyCalendarFragment();
                    FragmentManager __fm = getActivity().getSupportFragmentManager();
                    Bundle __bundle = new Bundle();
                    __bundle.putString("FRAGMENT_FROM", "FavouriteVisitorFromInviteListingFragment");
                    __currentFragment.setArguments(__bundle);
                    FragmentTransaction __ft = __fm.beginTransaction();
                    __ft.replace(R.id.frame_container, __currentFragment);
                    __ft.commit();
                    resetToolbar();
                }
            }
        });

        // Rebuilds the arrival time for the share text: input in the form dd-MMM-yyyy, hh:mm a is
        // parsed and printed again as dd MMM yyyy and hh:mm a, so only the hyphens between day,
        // month and year become spaces and the two parts are joined with ", ".
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
                SimpleDateFormat year_sdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                SimpleDateFormat time_sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                String lastDate = "";
                String lastTime = "";
                // On a ParseException both parts stay "", so the date placeholder becomes just ",
                // ".
                try {
                    Date date = sdf.parse(arrivalDateTime);
                    lastDate = year_sdf.format(date);
                    lastTime = time_sdf.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Each placeholder is replaced literally with String.replace, which replaces every
                // occurrence and not just the first.
                String shareTxt = getResources().getString(R.string.txt_share_text_url)
                        .replace("[visitor name]", visitorName)
                        .replace("[unit no., street name]", unitNo)
                        .replace("[neighbourhood name]", companyName)
                        .replace("[arrival date, arrival time]", lastDate + ", " + lastTime)
                        .replace("[formlink]", shareLink);

                shareInvitation(shareTxt);
            }

        });
    }

    /**
     * Sends the text through an ACTION_SEND chooser and starts it with shareRequestCode, so the
     * result comes back to this fragment's onActivityResult; if no activity can handle it, the
     * error is only logged and the dialog stays open.
     */
    private void shareInvitation(String shareTxt) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_share_link));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareTxt);
            startActivityForResult(Intent.createChooser(sharingIntent, getResources().getString(R.string.txt_share_link)), shareRequestCode);
        } catch (ActivityNotFoundException e) {
            Log.d("FavouriteVisitorFromInviteListingFragment", "Activity Not found: " + e.getMessage());
        }
    }

    /**
     * With index 0 and POP_BACK_STACK_INCLUSIVE, every entry is popped; when the stack is empty
     * nothing happens. The index must be lower than the entry count, or getBackStackEntryAt fails.
     */
    private void popToEntry(int index) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // pop back to the given entry, the entry itself included
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(index).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Binds the list, loader, refresh and empty-state views, shows the action bar with this
     * screen's title, hides the toolbar icon, wires pull-to-refresh and the add button, and then
     * starts the first load. The toolbar views are looked up in the activity, so the activity
     * layout has to contain them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favourite_visitor_from_invite_listing, container, false);

        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);
        listView = (ListView) view.findViewById(R.id.lv_favourite);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        rlNoFavourite = (RelativeLayout) view.findViewById(R.id.rl_no_fav_list);
        tvNoFavourite = (TextView) view.findViewById(R.id.tv_no_fav_contact);
        btnAddNow = (Button) view.findViewById(R.id.btn_add_now);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
        TextView tvToolbarTitle = (TextView) getActivity().findViewById(R.id.toolbar_title);
        tvToolbarTitle.setText(getResources().getString(R.string.txt_favourite_contact));
        toolbarIcon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.GONE);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A reload starts only when the network is available and the host is reachable;
                // otherwise any progress dialog is dismissed and a message explains which check
                // failed.
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        swipeRefresh.setRefreshing(true);
                        // favouriteList is cleared first, and the list task then replaces its
                        // contents with the new results.
                        favouriteList.clear();
                        // Notifying right away shows the list as empty while the new request runs.
                        if (adapter != null) adapter.notifyDataSetChanged();
                        new GetMyFavouriteListsTask(getListAction, token).execute();
                        CommonUtilities.connectionChecked = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
                }

                // This runs right after the task starts, so the swipe spinner stops at once; the
                // task's own loader or dialog shows the progress.
                swipeRefresh.setRefreshing(false);
            }
        });

        btnAddNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddOptionsDialog();
            }
        });

        loadFavouriteList();

        return view;
    }

    /**
     * Builds the add-options dialog in code: the common layout's children are removed and three
     * white buttons are added, with a 1-pixel divider between each pair. Each button opens
     * FavouriteContactAddNewActivity with actionCode 100, 200 or 300 and request code 10, and a
     * RESULT_OK from it reloads the list.
     */
    private void showAddOptionsDialog() {
        View alertLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(alertLayout);
        builder.setCancelable(true);

        final LinearLayout layout_root = (LinearLayout) alertLayout.findViewById(R.id.layout_root);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout_root.removeAllViewsInLayout();
        // Converts 8 dp to pixels for the top and bottom padding; at a density of 2.0 that is 8 ×
        // 2.0 = 16 px after Math.round.
        int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        layout_root.setPadding(0, px, 0, px);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
        }

        // A TextView with a height of 1 pixel and a solid background works as a divider line
        // between buttons.
        TextView tvView1 = new TextView(getContext());
        tvView1.setBackgroundColor(getResources().getColor(R.color.txt_subtitle_black_color));
        tvView1.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        tvView1.setHeight(1);

        TextView tvView2 = new TextView(getContext());
        tvView2.setBackgroundColor(getResources().getColor(R.color.txt_subtitle_black_color));
        tvView2.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        tvView2.setHeight(1);

        Button btnAddNew = new Button(getContext());
        btnAddNew.setText(getResources().getString(R.string.txt_add_new));
        btnAddNew.setAllCaps(false);
        btnAddNew.setTextColor(getResources().getColor(R.color.light_blue));
        btnAddNew.setBackgroundColor(Color.WHITE);
        layout_root.addView(btnAddNew, layoutParams);

        layout_root.addView(tvView1);
        Button btAddVisitor = new Button(getContext());
        btAddVisitor.setText(getResources().getString(R.string.txt_add_visitor_from_listing));
        btAddVisitor.setAllCaps(false);
        btAddVisitor.setTextColor(getResources().getColor(R.color.light_blue));
        btAddVisitor.setBackgroundColor(Color.WHITE);
        layout_root.addView(btAddVisitor, layoutParams);

        layout_root.addView(tvView2);
        Button btnImport = new Button(getContext());
        btnImport.setText(getResources().getString(R.string.txt_import_from_contact));
        btnImport.setTextColor(getResources().getColor(R.color.light_blue));
        btnImport.setAllCaps(false);
        btnImport.setBackgroundColor(Color.WHITE);
        layout_root.addView(btnImport, layoutParams);

        // Each handler reads the dialog field when it is clicked, and by then the field holds the
        // dialog created below.
        btnAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(getActivity(), FavouriteContactAddNewActivity.class);
                intent.putExtra("actionCode", 100);
                startActivityForResult(intent, 10);
            }
        });

        btAddVisitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), FavouriteContactAddNewActivity.class);
                intent.putExtra("actionCode", 200);
                startActivityForResult(intent, 10);
                dialog.dismiss();
            }
        });

        btnImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), FavouriteContactAddNewActivity.class);
                intent.putExtra("actionCode", 300);
                startActivityForResult(intent, 10);
                dialog.dismiss();
            }
        });

        // The field is assigned only after the listeners are set, which works because the
        // listeners read it when clicked, not when they are created.
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Request 10 with RESULT_OK reloads the list. The share request with RESULT_OK closes the
     * success dialog and navigates the same way as the close icon. The share request with any
     * other result only shows the close area, so the user can still leave the dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 10) {
                loadFavouriteList();
            }else if (requestCode == shareRequestCode ){
                // For the share request, this is the invite success dialog, which was the last
                // dialog created before the chooser opened.
                dialog.dismiss();
                if (rootFavourite.equalsIgnoreCase("FavouriteVisitor")) {
                    popToEntry(0);
                    Fragment __currentFragment = new FavouriteVisitorListingFragment();
                    FragmentManager __fm = getActivity().getSupportFragmentManager();
                    Bundle __bundle = new Bundle();
                    __bundle.putString("FRAGMENT_FROM", "FavouriteVisitorFromInviteListingFragment");
                    __currentFragment.setArguments(__bundle);
                    FragmentTransaction __ft = __fm.beginTransaction();
                    __ft.replace(R.id.frame_container, __currentFragment);
                    __ft.commit();
                } else {
                    popToEntry(0);
                    Fragment __currentFragment = new MyCalendarFragment();
                    FragmentManager __fm = getActivity().getSupportFragmentManager();
                    Bundle __bundle = new Bundle();
                    __bundle.putString("FRAGMENT_FROM", "FavouriteVisitorFromInviteListingFragment");
                    __currentFragment.setArguments(__bundle);
                    FragmentTransaction __ft = __fm.beginTransaction();
                    __ft.replace(R.id.frame_container, __currentFragment);
                    __ft.commit();
                    resetToolbar();
                }
            }
        }else {
            // A cancelled or failed share leaves the dialog open and makes its close control
            // visible.
            if (requestCode == shareRequestCode) {
                rlClose.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Checks the network and the host, then starts SendGuestInvitationTask; the arguments are
     * passed by position and must keep the order of the task constructor's parameters.
     */
    public void sendInvitation(String sendInvitationAction, String token, String platform, String visitType,
                               String visitPurpose, String arrivalDateTime, String departureDateTime,
                               String visitorName, String visitorMobile, String visitorGender, String visitorNationality,
                               String visitorIdentityType, String visitorIdentityNo, String invitationType,
                               String totalVisitor, String withVehicle, String vehicleType, String vehicleNo, String vehicleColor, String photoPath) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new SendGuestInvitationTask(sendInvitationAction, token, platform, visitType,
                        visitPurpose, arrivalDateTime, departureDateTime,
                        visitorName, visitorMobile, visitorGender, visitorNationality,
                        visitorIdentityType, visitorIdentityNo, invitationType, totalVisitor, withVehicle, vehicleType, vehicleNo, vehicleColor, photoPath).execute();
                CommonUtilities.connectionChecked = false;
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
     * Loads the user's session and the arguments before onCreateView runs, so token, companyName,
     * unitNo and the visit details are ready for the first request and for the share text. It also
     * takes over the activity's toolbar back button.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // redirectToLogin runs before the user details are read.
        sessionManager.redirectToLogin();
        HashMap<String, String> userSession = sessionManager.getUserDetails();
        token = userSession.get("token");
        userId = userSession.get("userid");
        companyId = userSession.get("companyid");
        companyName = userSession.get("companyname");
        userType = userSession.get("usertype");
        unitNo = userSession.get("unitno");

        boolean isOwner = userType.equalsIgnoreCase("Owner");
        boolean isStaff = userType.equalsIgnoreCase("Staff");
        if (isOwner || isStaff) {
            accessLevel = "ADMIN";
        }

        // When there are no arguments, the visit fields stay ""; when a single key is missing,
        // getString returns null for it.
        Bundle extras = getArguments();
        if (extras != null) {
            fromFragment = extras.getString("FRAGMENT_FROM");
            visitType = extras.getString("visit_type");
            visitPurpose = extras.getString("visit_purpose");
            arrivalDateTime = extras.getString("arrival_datetime");
            departureDateTime = extras.getString("departure_datetime");
            invitationType = extras.getString("invitation_type");
            visitorList = extras.getString("visitor_list");
            // rootFavourite falls back to "" when FRAGMENT_ROOT_FAV is absent, which leads to the
            // calendar after an invitation.
            if (extras.containsKey("FRAGMENT_ROOT_FAV")) {
                rootFavourite = extras.getString("FRAGMENT_ROOT_FAV");
            } else {
                rootFavourite = "";
            }

            Log.d("FavouriteVisitorFromInviteListingFragment", "bundle: " + extras);
        }

        ImageButton toolbarBack = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);
        toolbarBack.setVisibility(View.VISIBLE);
        // When back-stack entries exist, one is popped and the action bar is hidden; otherwise the
        // home fragment replaces the container and this fragment is hidden in the same
        // transaction.
        toolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getActivity().getSupportFragmentManager().popBackStack();
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                } else {
                    Fragment newFragment = new ResidenceHomeBottomMenuFragment();
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.frame_container, newFragment);
                    ft.hide(FavouriteVisitorFromInviteListingFragment.this);
                    ft.commit();
                    popToEntry(0);
                }
            }
        });
    }

    /**
     * Installs the activity's toolbar again as the support action bar and turns off the up button,
     * the home button and the title; it is called after the calendar replaces this screen.
     */
    public void resetToolbar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Shared entry point for loading the list, used by onCreateView and after an add-contact
     * screen returns RESULT_OK. It checks the network and the host first, like the refresh
     * handler.
     */
    public void loadFavouriteList() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new GetMyFavouriteListsTask(getListAction, token).execute();
                CommonUtilities.connectionChecked = false;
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
     * Copies all its inputs into final fields at construction, so the background thread sends the
     * values captured when the visitor was tapped.
     */
    private class SendGuestInvitationTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token, platform, visitType, visitPurpose, visitDateTime;
        private final String departDateTime, name, mobile, gender, nationality, identityType, identityNo, checkinType, withVehicle, vehicleType, vehicleNo, vehicleColor;
        private final String photoPath;
        private final String totalVisitor;

        SendGuestInvitationTask(String action, String token, String platform, String visitType,
                                String visitPurpose, String visitDateTime, String departDateTime,
                                String name, String mobile, String gender, String nationality,
                                String identityType, String identityNo, String checkinType, String totalVisitor, String withVehicle, String vehicleType, String vehicleNo, String vehicleColor, String photoPath) {
            this.action = action;
            this.token = token;
            this.platform = platform;
            this.visitType = visitType;
            this.visitPurpose = visitPurpose;
            this.visitDateTime = visitDateTime;
            this.departDateTime = departDateTime;
            this.name = name;
            this.mobile = mobile;
            this.gender = gender;
            this.nationality = nationality;
            this.identityType = identityType;
            this.identityNo = identityNo;
            this.checkinType = checkinType;
            this.totalVisitor = totalVisitor;
            this.withVehicle = withVehicle;
            this.vehicleType = vehicleType;
            this.vehicleNo = vehicleNo;
            this.vehicleColor = vehicleColor;
            this.photoPath = photoPath;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Each field goes into the shared requestParams under the key the service reads;
            // sRequestType is set to "POST" only in this task.
            requestParams.put("sRequestType", "POST");
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sPlatform", platform);
            requestParams.put("sVisitType", visitType);
            requestParams.put("sVisitPurpose", visitPurpose);
            requestParams.put("sVisitDateTime", visitDateTime);
            requestParams.put("sDepartDateTime", departDateTime);
            requestParams.put("sName", name);
            requestParams.put("sMobile", mobile);
            requestParams.put("sGender", gender);
            requestParams.put("sNationality", nationality);
            requestParams.put("sIdentityType", identityType);
            requestParams.put("sIdentityNo", identityNo);
            requestParams.put("sCheckinType", checkinType);
            requestParams.put("sTotalVisitor", totalVisitor);

            requestParams.put("sWithVehicle", withVehicle);
            requestParams.put("sVehicleType", vehicleType);
            requestParams.put("sVehicleNo", vehicleNo);
            requestParams.put("sVehicleColor", vehicleColor);

            // photoPath here is the favourite's photo value from the list row. A non-empty value
            // is attached as a file under "myVisitor1"; if the file can't be found, the exception
            // is logged and the request goes out without it.
            if (!photoPath.equals("")) {
                try {
                    requestParams.put("myVisitor1", new File(photoPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // response and success are fields, so onPostExecute on the main thread reads what this
            // background call stored.
            response = webService.sendRequest(requestParams);
            // parseBoolean gives true only for the text "true", ignoring case; any other value
            // counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // Only the first element of the data array is read, for its qrcode and
                    // sharelink values.
                    dataArray = new JSONArray(response.get("data").toString());
                    final JSONObject json = dataArray.getJSONObject(0);
                    qrCode = json.getString("qrcode");
                    shareLink = json.getString("sharelink");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("FavouriteVisitorFromInviteListingFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("FavouriteVisitorFromInviteListingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);

            CommonUtilities.dismissProgressDialog();
            // The success dialog appears only when isAdded() is true and the call succeeded. A failed
            // call shows the server's error.
            if (isAdded()) {
                if (success) {
                    try {
                        showInviteSuccessDialog(name, photoPath, gender, identityNo, vehicleNo, totalVisitor);
                    } catch (Exception e) {
                        Log.e("FavouriteVisitorFromInviteListingFragment", e.getMessage());
                    }
                } else {
                    CommonUtilities.showMessageDialog(getActivity(), response.get("error").toString(), false);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * A SimpleAdapter whose from and to arrays are empty, so getView does all the row binding from
     * the HashMap for each position.
     */
    public class CustomFavListAdapter extends SimpleAdapter implements Filterable {

        /**
         * After construction, the same list object that the fragment passed in.
         */
        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        public LayoutInflater inflater = null;
        private Context context;
        /**
         * Holds one progress bar per position and grows only while it has fewer entries than there
         * are items.
         */
        private ArrayList<ProgressBar> progressBars = new ArrayList<>();
        private ImageLoader imageLoader = ImageLoader.getInstance();

        public CustomFavListAdapter(Context context, List<? extends Map<String, ?>> items, int resource, String[] from, int[] to) {
            super(context, items, resource, from, to);
            this.context = context;
            // The cast works only when an ArrayList of HashMaps is passed; any other List type
            // throws ClassCastException here.
            this.items = (ArrayList<HashMap<String, Object>>) items;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;

                // A new row is inflated and its views are cached in a ViewHolder tag; a recycled
                // row reuses the holder from its tag.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_single_favourite_contact_item, null);

                    holder = new ViewHolder();
                    holder.mobileText = (TextView) convertView.findViewById(R.id.tv_mobile);
                    holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
                    holder.photo = (ImageView) convertView.findViewById(R.id.iv_photo);
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_photo);
                    holder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.sl_reveal);

                    convertView.setTag(holder);

                    // add(position, …) needs position to be at most the current size; a larger
                    // position throws IndexOutOfBoundsException, which the outer catch logs.
                    if (progressBars.size() < items.size()) {
                        holder.photo.setTag(position);
                        progressBars.add(position, holder.progressBar);
                    }
                } else {
                    holder = (ViewHolder) convertView.getTag();

                    if (progressBars.size() < items.size()) {
                        // On recycled rows a bar is appended only when position equals the current
                        // size, so positions and list indexes stay in step.
                        if (progressBars.size() == position) {
                            progressBars.add(position, holder.progressBar);
                        }
                    }
                }

                // The swipe reveal is set up on every bind and then disabled below, so it can't be
                // opened by a gesture.
                holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, convertView.findViewById(R.id.bottom_wrapper));
                holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                    @Override
                    public void onStartOpen(SwipeLayout swipeLayout) {
                        Log.d("FavouriteVisitorFromInviteListingFragment", "onStartOpen");
                    }

                    @Override
                    public void onUpdate(SwipeLayout swipeLayout, int leftOffset, int topOffset) {
                        Log.d("FavouriteVisitorFromInviteListingFragment", "onUpdate");
                    }

                    @Override
                    public void onOpen(SwipeLayout swipeLayout) {
                        Log.d("FavouriteVisitorFromInviteListingFragment", "onStartClose");
                    }

                    @Override
                    public void onStartClose(SwipeLayout swipeLayout) {
                        Log.d("FavouriteVisitorFromInviteListingFragment", "onOpen");
                    }

                    @Override
                    public void onClose(SwipeLayout swipeLayout) {
                        Log.d("FavouriteVisitorFromInviteListingFragment", "onClose");
                    }

                    @Override
                    public void onHandRelease(SwipeLayout swipeLayout, float v, float v1) {
                        Log.d("FavouriteVisitorFromInviteListingFragment", "onHandRelease");
                    }
                });

                holder.swipeLayout.setSwipeEnabled(false);

                // getItem returns the HashMap built by the list task; its keys match the ones the
                // task puts.
                HashMap<String, Object> resultp = (HashMap<String, Object>) getItem(position);

                String id = (String) resultp.get("id");
                String name = (String) resultp.get("name");
                String gender = (String) resultp.get("gender");
                String photo = (String) resultp.get("photo");
                String mobile = (String) resultp.get("mobile");
                String email = (String) resultp.get("email");
                String nationality = (String) resultp.get("nationality");
                String identityType = (String) resultp.get("identityType");
                String identityNo = (String) resultp.get("identityNo");
                String vehicleType = (String) resultp.get("vehicleType");
                String vehicleNo = (String) resultp.get("vehicleNo");
                String vehicleColor = (String) resultp.get("vehicleColor");

                holder.nameText.setText(CommonUtilities.decodeText(name));
                holder.mobileText.setText(CommonUtilities.decodeText(mobile));
                // An empty or "null" photo value picks a default image by gender: "F" gets the
                // female image and any other value the male one.
                if (photo.equalsIgnoreCase(null) || photo.equalsIgnoreCase("null") || photo.equalsIgnoreCase("")) {
                    if (gender.equalsIgnoreCase("F")) {
                        holder.photo.setImageResource(R.drawable.default_photo_female_visitor);
                    } else {
                        holder.photo.setImageResource(R.drawable.default_photo_male_visitor);
                    }
                } else {
                    // If the view still has no drawable right after displayImage returns, a gender
                    // default is set; any gender other than "F" gets the male image.
                    imageLoader.displayImage(photo, holder.photo);
                    if (holder.photo.getDrawable() == null) {
                        if (gender.equalsIgnoreCase("F")) {
                            holder.photo.setImageResource(R.drawable.default_photo_female_visitor);
                        } else if (gender.equalsIgnoreCase("M")) {
                            holder.photo.setImageResource(R.drawable.default_photo_male_visitor);
                        } else {
                            holder.photo.setImageResource(R.drawable.default_photo_male_visitor);
                        }
                    }
                }

                final ViewHolder finalHolder = holder;
                // After 1000 ms the photo is shown and the progress bar hidden, whether or not a
                // remote image has arrived.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        finalHolder.photo.setVisibility(View.VISIBLE);
                        finalHolder.progressBar.setVisibility(View.GONE);
                    }
                }, 1000);
            } catch (Exception e) {
                Log.e("FavouriteVisitorFromInviteListingFragment", "Error :" + e.getMessage());
            }

            return convertView;
        }

        /**
         * Caches the row's views so recycled rows skip findViewById.
         */
        private class ViewHolder {
            TextView nameText;
            TextView mobileText;
            ImageView photo;
            ProgressBar progressBar;
            SwipeLayout swipeLayout;
        }
    }

    /**
     * Parses the favourites reply into loadedList on the background thread and only swaps it into
     * favouriteList in onPostExecute, so the adapter's list is changed only on the main thread.
     */
    public class GetMyFavouriteListsTask extends AsyncTask<Void, Void, Void> {
        WebService webService;
        private String action, token;
        /**
         * Kept separate for each task, so a task that fails midway never partly fills the list the
         * adapter shows.
         */
        private final ArrayList<HashMap<String, Object>> loadedList = new ArrayList<>();

        GetMyFavouriteListsTask(String action, String token) {
            this.webService = new WebService();
            this.action = action;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Only sAction and sToken are set; any other keys already in the shared requestParams
            // are sent along with them.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);

            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // Compares references, which is true here because both callers pass the
                    // getListAction field itself.
                    if (action == getListAction) {
                        dataArray = new JSONArray(response.get("data").toString());

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject json = dataArray.getJSONObject(i);
                            // Vehicle values and withVehicle are reset for each entry, so an entry
                            // without VEHICLE data gets "N" and empty vehicle fields.
                            personalJson = vehicleJson = "";
                            withVehicle = "N";
                            vehicleType = vehicleNo = vehicleColor = "";

                            if (!json.getString("id").equalsIgnoreCase("")) {
                                favouriteId = json.getString("id");
                            }
                            // getString throws JSONException when a key is missing; the loop then
                            // stops, the entries parsed so far stay in loadedList, and because
                            // success is still true, that partial list is shown.
                            if (!json.getString("PERSONAL").equalsIgnoreCase("")) {
                                personalJson = json.getString("PERSONAL");
                            }
                            if (!json.getString("VEHICLE").equalsIgnoreCase("")) {
                                vehicleJson = json.getString("VEHICLE");
                            }

                            if (!personalJson.equalsIgnoreCase("")) {
                                JSONObject innerPersonalJson = new JSONObject(personalJson);
                                visitorName = innerPersonalJson.getString("name");
                                visitorGender = innerPersonalJson.getString("gender");
                                visitorPhoto = innerPersonalJson.getString("photo");
                                visitorMobile = innerPersonalJson.getString("mobile");
                                visitorEmail = innerPersonalJson.getString("email");
                                visitorNationality = innerPersonalJson.getString("nationality");
                                visitorIdentityType = innerPersonalJson.getString("identityType");
                                visitorIdentityNo = innerPersonalJson.getString("identityNo");
                            }

                            // Non-empty VEHICLE data sets withVehicle to "Y" and fills all three
                            // vehicle fields from it.
                            if (!vehicleJson.equalsIgnoreCase("")) {
                                JSONObject innerVehicleJson = new JSONObject(vehicleJson);
                                withVehicle = "Y";
                                vehicleType = innerVehicleJson.getString("vehicleType");
                                vehicleNo = innerVehicleJson.getString("vehicleNo");
                                vehicleColor = innerVehicleJson.getString("vehicleColor");
                            }

                            // These keys are the ones getView and the item click handler read
                            // back.
                            HashMap<String, Object> map = new HashMap<>();

                            map.put("id", favouriteId);
                            map.put("name", visitorName);
                            map.put("gender", visitorGender);
                            map.put("photo", visitorPhoto);
                            map.put("mobile", visitorMobile);
                            map.put("email", visitorEmail);
                            map.put("nationality", visitorNationality);
                            map.put("identityType", visitorIdentityType);
                            map.put("identityNo", visitorIdentityNo);

                            map.put("vehicleType", vehicleType);
                            map.put("vehicleNo", vehicleNo);
                            map.put("vehicleColor", vehicleColor);
                            map.put("withVehicle", withVehicle);

                            loadedList.add(map);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("FavouriteVisitorFromInviteListingFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("FavouriteVisitorFromInviteListingFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);

            if (loadMode.equalsIgnoreCase("first")) {
                CommonUtilities.hideLoader(loadingIndicator);
            } else {
                CommonUtilities.dismissProgressDialog();
            }

            if (isAdded()) {
                if (success) {
                    swipeRefresh.setVisibility(View.VISIBLE);
                    rlNoFavourite.setVisibility(View.GONE);
                    // The list is refilled in place, so the adapter created next is backed by the
                    // fresh entries.
                    favouriteList.clear();
                    favouriteList.addAll(loadedList);

                    try {
                        if (getActivity() != null) {
                            adapter = new CustomFavListAdapter(getActivity(), favouriteList, R.layout.list_single_favourite_contact_item,
                                    new String[]{},
                                    new int[]{});

                            listView.setAdapter(adapter);
                            listView.setTextFilterEnabled(true);
                            adapter.notifyDataSetChanged();

                            // Tapping a row sends an invitation for that favourite as type
                            // "INDIVIDUAL" with one visitor and platform "ANDROID", using the
                            // visit details from the arguments and the row's photo value as the
                            // file path.
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    try {
                                        HashMap<String, Object> resultp = (HashMap<String, Object>) adapter.getItem(position);

                                        String name = (String) resultp.get("name");
                                        String gender = (String) resultp.get("gender");
                                        String photo = (String) resultp.get("photo");
                                        String mobile = (String) resultp.get("mobile");
                                        String nationality = (String) resultp.get("nationality");
                                        String identityType = (String) resultp.get("identityType");
                                        String identityNo = (String) resultp.get("identityNo");
                                        String vehicleType = (String) resultp.get("vehicleType");
                                        String vehicleNo = (String) resultp.get("vehicleNo");
                                        String vehicleColor = (String) resultp.get("vehicleColor");
                                        String withVehicle = (String) resultp.get("withVehicle");

                                        sendInvitation(sendInvitationAction, token, "ANDROID", visitType,
                                                visitPurpose, arrivalDateTime, departureDateTime,
                                                name, mobile, gender, nationality,
                                                identityType, identityNo, "INDIVIDUAL", "1", withVehicle, vehicleType, vehicleNo, vehicleColor, photo);
                                    }
                                    catch (IndexOutOfBoundsException e) {
                                        Log.e("FavouriteVisitorFromInviteListingFragment", "Index out of bound Error :" + e.getMessage());
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.e("FavouriteVisitorFromInviteListingFragment", "Error :" + e.getMessage());
                    }

                    refreshRequested = false;
                } else {
                    // On a failed request the list is hidden and the empty-state panel with the
                    // add button is shown.
                    swipeRefresh.setVisibility(View.GONE);
                    rlNoFavourite.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (loadMode.equalsIgnoreCase("first")) {
                CommonUtilities.showLoader(loadingIndicator);
            } else {
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }
    }
}
