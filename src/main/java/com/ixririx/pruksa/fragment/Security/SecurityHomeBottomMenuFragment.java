/*
 * Builds the security user's home screen: its own toolbar, the company name and logo, and buttons
 * that add other fragments over this one, most hiding it and all putting the change on the back
 * stack. Each time the view is built it asks the server for an announcement count and blinks the
 * announcement icon when the count is positive. With no stored last sync time it checks contact
 * permissions and then chains three steps: important contacts, then account settings, then a
 * rewrite of device contacts. These steps share the response, success, requestParams and
 * progressBar fields, and progressBar exists only once the first step's onPreExecute shows the
 * progress dialog.
 */
package com.ixririx.pruksa.fragment.Security;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import com.ixririx.pruksa.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.AnnouncementNewFragment;
import com.ixririx.pruksa.fragment.PanicEventDetailsNewFragment;
import com.ixririx.pruksa.fragment.ScanQRSelectionFragment;
import com.ixririx.pruksa.fragment.VisitorCheckedInNewFragment;
import com.ixririx.pruksa.fragment.VisitorHistoryFragment;
import com.ixririx.pruksa.fragment.VisitorPreRegisterNewFragment;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityHomeBottomMenuFragment extends Fragment
{
    /**
     * Session values read in onCreate. The token goes into every request the three tasks send,
     * userType is sent as sType by two of them, and userType is also passed to
     * CommonUtilities.prepareNavigation before each tile opens a screen.
     */
    private String token, userType, userId, condoId;
    /**
     * commonDialog holds the dialog built by showResultDialog, and a later call replaces it.
     * progressDialog is the sync dialog from showProgressDialog and is null until the sync chain
     * first runs, which is why every use of it checks for null first.
     */
    private AlertDialog commonDialog, progressDialog;
    /**
     * Lives inside progressDialog and is assigned only by showProgressDialog. The sync steps push
     * it through 2, 10, 20, 30, 45, 50, 65, 80 and 100 in that order, so it must exist before any
     * task of the chain writes to it.
     */
    private ProgressBar progressBar;
    private ImageView logoImageView;
    private TextView homeTitleView;
    private Toolbar homeToolbar;

    /**
     * Local store for the synced settings and contact lists, and for the last sync time that
     * decides whether onCreateView starts the sync at all.
     */
    AccountSettingManager accountSettingManager;
    private ImageView syncIconImageView;
    private ImageView announcementNotiImageView;
    /**
     * Read from the session in onCreate. The logo URL and the property type decide what
     * logoImageView shows, and companyName becomes the home title text.
     */
    private String companyLogo, companyPropertyType, companyName;
    /**
     * lastSyncTime gates the sync in onCreateView. The other fields here and on the next line are
     * filled by GetAccountSetting.doInBackground and written to accountSettingManager in its
     * onPostExecute.
     */
    private String lastSyncTime, block, extraField, requiredIdentityType, requiredGender, requiredMobile;
    private String requiredApproval, visitIntervalTime, watermark, visitorPassAvailable, interlinkWithHardware;

    /**
     * Static, so a value from one instance's arguments stays for later instances whose arguments
     * lack FRAGMENT_FROM. It decides whether the back button shows and whether openInitialFragment
     * opens a screen at once.
     */
    public static String fragmentFrom = "";
    /**
     * Filled from FRAGMENT_FROM_ROOT. Together with fragmentFrom it decides whether the panic
     * event details open first, and it is forwarded to that screen.
     */
    private String fragmentFromRoot = "";
    /**
     * Filled from the PanicId argument and passed unchanged to the panic event details screen. It
     * stays empty when the argument is absent.
     */
    private String panicId = "";
    /**
     * Written by whichever task last ran its background step. Each onPostExecute reads success
     * from this field rather than from its own task.
     */
    HashMap<String, Object> response;
    Boolean success;
    String errorMessage;
    JSONArray dataArray;
    /**
     * Server action names sent as sAction. Each task compares its action against the matching
     * field before it parses the data part of the response.
     */
    String getCompanyAction = "getCompany";
    private String alertAnnouncementsAction = "alertAnnouncements2";
    private String getImportantContactsAction = "getCompanyImportantContacts2";
    private String getAccountSettingAction = "getAccountSetting";
    /**
     * Shared request holder. The account setting and important contact tasks replace it with a new
     * object before filling it, while the announcement task fills the existing one.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Raw text of the data value from the important contacts response. On success it is handed
     * unparsed to accountSettingManager.saveImportantContact.
     */
    String importantContactsJson;
    /**
     * Tracks which icon the blink loop shows now. Tapping the icon while it is true sets it to
     * false and shows the unblinked image at once.
     */
    private boolean announcementBlinkOn = true;

    /**
     * Contact lists read back from accountSettingManager once the account settings are saved.
     * syncContactsToDevice turns each entry into one new device contact.
     */
    private ArrayList<HashMap<String, Object>> blockContacts = new ArrayList<HashMap<String, Object>>();
    private ArrayList<HashMap<String, Object>> importantContacts = new ArrayList<>();
    /**
     * Set when the user is sent to the app settings screen. It is cleared on the next resume.
     */
    private boolean sentSentToSettings = false;
    /**
     * Private preferences that record that the contacts permission has been asked before.
     * checkContactPermission uses this to choose between a direct request and the dialog that
     * sends the user to app settings.
     */
    private SharedPreferences permissionStatus;
    /**
     * Both permissions are checked together: index 0 is read contacts and index 1 is write
     * contacts. Request code 100 asks for both at once.
     */
    String[] permissions = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS};
    /**
     * The fragment most recently created by a tile or by the announcement path of
     * openInitialFragment. The switch tile and the panic path use a local variable of the same
     * name instead.
     */
    Fragment pendingFragment = null;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Set by the image loader callback once the logo has loaded. It stays null until then.
     */
    Bitmap logoBitmap = null;
    /**
     * A single handler for the blink loop, so that startBlinkAnimation and onDestroyView can
     * remove every callback it has posted.
     */
    private final Handler blinkHandler = new Handler();

    /**
     * Starts as the unblinked icon. updateAnnouncementIcon switches it to the grey icon in
     * onCreate when the announcements module is disabled, and onCreateView applies it to the view.
     */
    private int announcementIconRes = R.drawable.icn_announcement_unblink;

    /**
     * Binds both toolbars and all tiles, may open a first screen through openInitialFragment, and
     * starts the announcement fetch. The contact sync starts only when no sync time is stored.
     * This runs every time the view is created, and it relies on onCreate having filled the
     * session fields first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_security_home_bottom_menu, container, false);
        if (android.os.Build.VERSION.SDK_INT > 9)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();

        // Sets up the onClick listener for the History Button
        final ImageButton toolbarHistoryButton = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        // The history button belongs to the activity toolbar and stays hidden on this screen. The
        // visitor and directory tiles show it again before they open their screens.
        toolbarHistoryButton.setBackgroundResource(R.drawable.icn_history);
        toolbarHistoryButton.setVisibility(View.GONE);

        // Adds the history screen on the back stack without hiding this fragment, unlike the tiles
        // below.
        toolbarHistoryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Fragment fr = new VisitorHistoryFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "SecurityHomeBottomMenuFragment");
                fr.setArguments(bundle);
                android.support.v4.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.frame_container, fr);
                fragmentTransaction.addToBackStack("SecurityHomeBottomMenuFragment");
                fragmentTransaction.commit();
            }
        });

        // A listener that listens at the back button
        ImageButton toolbarBackButton = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);

        // Coming from MoreUserMenuFragment hides the back button. Any other value, including the
        // empty default, shows it.
        if (fragmentFrom.equalsIgnoreCase("MoreUserMenuFragment"))
        {
            toolbarBackButton.setVisibility(View.GONE);
        }
        else
        {
            toolbarBackButton.setVisibility(View.VISIBLE);
        }

        // Pops the top back stack entry and hides the action bar that the popped screen was using.
        toolbarBackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().getSupportFragmentManager().popBackStack();
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
        // Makes this fragment's own toolbar the support action bar. setupToolbar later switches it
        // back to the activity toolbar before another screen appears.
        homeToolbar = (Toolbar) view.findViewById(R.id.toolbar_home);
        android.support.v7.app.AppCompatActivity activityCompat = (android.support.v7.app.AppCompatActivity) getActivity();
        activityCompat.setSupportActionBar(homeToolbar);
        activityCompat.getSupportActionBar().setHomeAsUpIndicator(R.drawable.icn_top_logo);
        activityCompat.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        activityCompat.getSupportActionBar().setHomeButtonEnabled(false);
        activityCompat.getSupportActionBar().setDisplayShowTitleEnabled(false);

        homeTitleView = (TextView) view.findViewById(R.id.toolbar_home_title);
        syncIconImageView = (ImageView) view.findViewById(R.id.toolbar_home_sync_icon);
        // The sync icon stays visible. Its click handler below opens UpdateDetailsFragment.
        syncIconImageView.setVisibility(View.VISIBLE);

        // The home button is hidden, yet it still gets a click listener that opens the company
        // info screen.
        ImageButton toolbarHomeBtn = (ImageButton) view.findViewById(R.id.toolbar_home_icon);
        toolbarHomeBtn.setVisibility(View.GONE);
        toolbarHomeBtn.setBackground(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.icn_security_company));

        logoImageView = (ImageView) view.findViewById(R.id.img_logo);
        announcementNotiImageView = (ImageView) view.findViewById(R.id.img_announcement_noti);

        // companyName was read from the session in onCreate, which runs before this method.
        homeTitleView.setText(companyName);
        // Must run after the views above are bound, because it may add a screen on top right away
        // and call setupToolbar.
        openInitialFragment();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The display size is read only to enlarge the sync icon, the title and the home button
        // when the screen is exactly 1200 by 1920 pixels.
        int windowWidth = metrics.widthPixels;
        int windowHeight = metrics.heightPixels;
        float scaleX = metrics.density;
        int scaleY = metrics.densityDpi;

        Log.d("SecurityHomeBottomMenuFragment", "displaywidth: " + windowWidth + " displayheight: " + windowHeight + " " + scaleX + " " + scaleY);
        if (windowWidth == 1200 && windowHeight == 1920)
        {
            syncIconImageView.getLayoutParams().height = 90;
            syncIconImageView.getLayoutParams().width = 60;
            homeTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
            toolbarHomeBtn.getLayoutParams().height = 80;
            toolbarHomeBtn.getLayoutParams().width = 80;
        }

        // A null URL, an empty URL or the text null all lead to the default background. Any other
        // URL starts an asynchronous load whose callback stores and shows the bitmap.
        if (companyLogo != null)
        {
            if (!companyLogo.equals("") && !companyLogo.equals("null"))
            {
                imageLoader.loadImage(companyLogo, new SimpleImageLoadingListener()
                {
                    @Override
                    public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage)
                    {
                        logoBitmap = loadedImage;
                        logoImageView.setImageBitmap(loadedImage);
                    }
                });
                // logoBitmap is still null here unless the callback has already run, so the
                // default background shows until the callback replaces it.
                if (logoBitmap != null)
                {
                    try
                    {
                        logoImageView.setImageBitmap(logoBitmap);
                    }
                    catch (Exception e)
                    {
                        Log.e("SecurityHomeBottomMenuFragment", "image loader Error :" + e.getMessage());
                    }
                }
                else
                {
                    logoImageView.setVisibility(View.VISIBLE);
                    // Both property types and any other value end with the same default background
                    // image.
                    if (companyPropertyType.equals("HIGHRISE"))
                    {
                        logoImageView.setImageResource(R.drawable.default_background);
                    }
                    companyPropertyType.equals("LANDED");
                    logoImageView.setImageResource(R.drawable.default_background);
                }

            }
            else
            {
                logoImageView.setVisibility(View.VISIBLE);
                if (companyPropertyType.equals("HIGHRISE"))
                {
                    logoImageView.setImageResource(R.drawable.default_background);
                }
                companyPropertyType.equals("LANDED");
                logoImageView.setImageResource(R.drawable.default_background);

            }
        }
        else
        {
            logoImageView.setVisibility(View.VISIBLE);
            if (companyPropertyType.equals("HIGHRISE"))
            {
                logoImageView.setImageResource(R.drawable.default_background);
            }
            companyPropertyType.equals("LANDED");
            logoImageView.setImageResource(R.drawable.default_background);

        }
        // The chain runs only while no sync time is saved. Once a sync succeeds, later builds of
        // this view skip it.
        if (lastSyncTime == null || lastSyncTime.isEmpty()) {
            checkContactPermission();
        }

        LinearLayout visitorButton = (LinearLayout) view.findViewById(R.id.btn_visitor);
        visitorButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Each tile calls prepareNavigation before it creates and adds its screen.
                CommonUtilities.prepareNavigation(getActivity(), userType);

                // Set for the visitor, walk-in and switch tiles only. It names this screen as the
                // previous one for the host activity.
                SecurityHomeActivityBM.previousFragmentTag = "SecurityHomeBottomMenuFragment";
                pendingFragment = new VisitorPreRegisterNewFragment();
                if (pendingFragment != null)
                {
                    // Here setupToolbar runs before the commit. The walk-in, switch, sync, home
                    // and announcement handlers call it after the commit.
                    setupToolbar();
                    ImageButton toolbarHistoryButton = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
                    toolbarHistoryButton.setBackgroundResource(R.drawable.icn_history);
                    toolbarHistoryButton.setVisibility(View.VISIBLE);

                    android.support.v4.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.frame_container, pendingFragment);
                    // Hiding keeps this fragment and its views alive under the new screen.
                    // Pressing back reverses the add and the hide together, because both are in
                    // one back stack entry.
                    fragmentTransaction.hide(SecurityHomeBottomMenuFragment.this);
                    fragmentTransaction.addToBackStack("SecurityHomeBottomMenuFragment");
                    fragmentTransaction.commit();
                }
            }
        });

        LinearLayout visitorDirectoryBtn = (LinearLayout) view.findViewById(R.id.btn_directory);
        visitorDirectoryBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CommonUtilities.prepareNavigation(getActivity(), userType);

                // Opens the checked-in visitor list and first sets the activity toolbar title to
                // the expected arrival text.
                pendingFragment = new VisitorCheckedInNewFragment();
                if (pendingFragment != null)
                {
                    setupToolbar();

                    // Change the mToolbar title here when the fragment is executed
                    TextView toolbarTitleTxt = (TextView) getActivity().findViewById(R.id.toolbar_title);
                    String fragmentTitle = getResources().getString(R.string.txt_expected_arrival);
                    toolbarTitleTxt.setText(fragmentTitle);

                    ImageButton toolbarHistoryButton = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
                    toolbarHistoryButton.setBackgroundResource(R.drawable.icn_history);
                    toolbarHistoryButton.setVisibility(View.VISIBLE);

                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "SecurityHomeBottomMenuFragment");
                    pendingFragment.setArguments(bundle); // passing the data
                    android.support.v4.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.frame_container, pendingFragment);
                    fragmentTransaction.hide(SecurityHomeBottomMenuFragment.this);
                    fragmentTransaction.addToBackStack("SecurityHomeBottomMenuFragment");
                    fragmentTransaction.commit();
                }
            }
        });

        LinearLayout WalkInButton = (LinearLayout) view.findViewById(R.id.btn_walkin);
        WalkInButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CommonUtilities.prepareNavigation(getActivity(), userType);
                SecurityHomeActivityBM.previousFragmentTag = "SecurityHomeBottomMenuFragment";
                // Passes this screen as FRAGMENT_FROM_ROOT rather than FRAGMENT_FROM.
                pendingFragment = new RegisterWalkInVisitorNew1();
                if (pendingFragment != null)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM_ROOT", "SecurityHomeBottomMenuFragment");
                    pendingFragment.setArguments(bundle); // passing the data
                    android.support.v4.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.frame_container, pendingFragment);
                    fragmentTransaction.hide(SecurityHomeBottomMenuFragment.this);
                    fragmentTransaction.addToBackStack("SecurityHomeBottomMenuFragment");
                    fragmentTransaction.commit();
                    setupToolbar();  //Sets up the mToolbar, so that this can be access from all the fragment under this mToolbar bar.
                }
            }
        });

        LinearLayout switchButton = (LinearLayout) view.findViewById(R.id.btn_switch);
        switchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CommonUtilities.prepareNavigation(getActivity(), userType);
                SecurityHomeActivityBM.previousFragmentTag = "SecurityHomeBottomMenuFragment";

                // A local variable that shadows the field, so the pendingFragment field keeps its
                // earlier value after this tap.
                Fragment pendingFragment;
                pendingFragment = new ScanQRSelectionFragment();
                if (pendingFragment != null)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM_ROOT", "SecurityHomeBottomMenuFragment");
                    pendingFragment.setArguments(bundle); // passing the data
                    android.support.v4.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.frame_container, pendingFragment);
                    fragmentTransaction.hide(SecurityHomeBottomMenuFragment.this);
                    fragmentTransaction.addToBackStack("SecurityHomeBottomMenuFragment");
                    fragmentTransaction.commit();
                    setupToolbar();  //Sets up the mToolbar, so that this can be access from all the fragment under this mToolbar bar.
                }
            }
        });

        syncIconImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CommonUtilities.prepareNavigation(getActivity(), userType);
                // Opens UpdateDetailsFragment with this screen as FRAGMENT_FROM.
                pendingFragment = new UpdateDetailsFragment();
                if (pendingFragment != null)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "SecurityHomeBottomMenuFragment");
                    pendingFragment.setArguments(bundle); // passing the data
                    android.support.v4.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.frame_container, pendingFragment);
                    fragmentTransaction.hide(SecurityHomeBottomMenuFragment.this);
                    fragmentTransaction.addToBackStack("SecurityHomeBottomMenuFragment");
                    fragmentTransaction.commit();
                    setupToolbar();  //Sets up the mToolbar, so that this can be access from all the fragment under this mToolbar bar.
                }
            }
        });

        toolbarHomeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CommonUtilities.prepareNavigation(getActivity(), userType);
                // Opens the company info tab and passes the caller under the key caller instead of
                // FRAGMENT_FROM.
                pendingFragment = new SecurityViewSecurityCompanyInfoTabFragment();
                if (pendingFragment != null)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("caller", "SecurityHomeBottomMenuFragment");
                    pendingFragment.setArguments(bundle); // passing the data
                    android.support.v4.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.frame_container, pendingFragment);
                    fragmentTransaction.hide(SecurityHomeBottomMenuFragment.this);
                    fragmentTransaction.addToBackStack("SecurityHomeBottomMenuFragment");
                    fragmentTransaction.commit();
                    setupToolbar();  //Sets up the mToolbar, so that this can be access from all the fragment under this mToolbar bar.
                }
            }
        });

        // Get latest announcement notification
        announcementNotiImageView.setImageResource(announcementIconRes);
        // The icon may already be grey from onCreate. A tap opens the announcements whatever icon
        // is showing.
        announcementNotiImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                CommonUtilities.prepareNavigation(getActivity(), userType);
                // Shows the unblinked image at once when the blinked one is up.
                if (announcementBlinkOn)
                {
                    announcementBlinkOn = false;
                    announcementNotiImageView.setImageResource(R.drawable.icn_announcement_unblink);
                }

                pendingFragment = new AnnouncementNewFragment();

                if (pendingFragment != null)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "SecurityHomeBottomMenuFragment");
                    pendingFragment.setArguments(bundle); // passing the data
                    android.support.v4.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.frame_container, pendingFragment);
                    fragmentTransaction.hide(SecurityHomeBottomMenuFragment.this);
                    fragmentTransaction.addToBackStack("SecurityHomeBottomMenuFragment");
                    fragmentTransaction.commit();
                    setupToolbar();  //Sets up the mToolbar, so that this can be access from all the fragment under this mToolbar bar.
                }
            }
        });

        // Runs on every view build. Its result starts the blink loop only when the count is above
        // zero.
        fetchAnnouncementAlert();

        return view;
    }

    /**
     * Handles only request code 100. An empty grantResults, which the platform delivers when the
     * request is interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100:
                // Starts true only when there is at least one result, and any single denial turns
                // it false.
                boolean allowed = grantResults.length > 0;

                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
                if (allowed) {
                    // Both permissions were granted, so the sync chain starts.
                    refreshImportantContacts();
                } else {
                    // When a rationale is still due, checkContactPermission shows its explanation
                    // dialog and asks again. Otherwise the system will not prompt again, and only
                    // a toast appears.
                    if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)) {
                        checkContactPermission();
                    } else {
                        Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * Reads the session and the stored settings before onCreateView uses them, and copies the
     * routing keys from the arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Opens the permissionStatus preferences in private mode. checkContactPermission both
        // reads and writes them.
        permissionStatus = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        condoId = user.get("condoid");
        userType = user.get("usertype");
        companyLogo = user.get("companylogo");
        userId = user.get("userid");
        companyPropertyType = user.get("companypropertytype");
        companyName = user.get("companyname");
        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        // A missing or empty value here makes onCreateView start the contact sync.
        lastSyncTime = accountSettingManager.getLatestUpdate();
        Bundle bundle = this.getArguments();
        if (bundle != null)
        {
            // A key that is absent leaves its field unchanged. For the static fragmentFrom, that
            // can be a value left by an earlier instance.
            if (bundle.containsKey("FRAGMENT_FROM"))
            {
                fragmentFrom = bundle.getString("FRAGMENT_FROM");
            }

            if (bundle.containsKey("FRAGMENT_FROM_ROOT"))
            {
                fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            }

            if (bundle.containsKey("PanicId"))
            {
                panicId = bundle.getString("PanicId");
            }

            Log.d("SecurityHomeBottomMenuFragment", "bundle: " + bundle);
        }

        // Runs before onCreateView, so the chosen icon resource is ready when the view applies it.
        if (CommonUtilities.hasModuleSetting)
        {
            updateAnnouncementIcon();
        }
    }

    /**
     * Starts AlertNewAnnouncement2Task only when the network is up and the host is reachable, and
     * clears refreshRequired when it does. Otherwise it dismisses the shared CommonUtilities
     * progress dialog and shows the matching message.
     */
    public void fetchAnnouncementAlert()
    {
        if (CommonUtilities.isNetworkAvailable(getActivity()))
        {
            if (CommonUtilities.isHostReachable())
            {
                new AlertNewAnnouncement2Task(alertAnnouncementsAction, token, userType).execute();
                CommonUtilities.refreshRequired = false;
            }
            else
            {
                CommonUtilities.dismissProgressDialog();
                String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
            }
        }
        else
        {
            CommonUtilities.dismissProgressDialog();
            String errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
        }
    }

    /**
     * Fetches the announcement count in the background and starts the blink loop on the main
     * thread when the count is positive.
     */
    private class AlertNewAnnouncement2Task extends AsyncTask<Void, Void, Void>
    {
        WebService webService = new WebService();
        /**
         * Stays 0 after a failed request or a parse error, which leaves the icon still.
         */
        int count = 0;
        private final String action, token, type;

        AlertNewAnnouncement2Task(String action, String token, String type)
        {
            this.action = action;
            this.token = token;
            this.type = type;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", type);
            response = webService.sendRequest(requestParams);

            // The success value is parsed from its text form, so any text other than true,
            // ignoring case, counts as false.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success)
            {
                try
                {
                    if (action == alertAnnouncementsAction)
                    {
                        dataArray = new JSONArray(response.get("data").toString());
                        // Only the first element's count is read. For example, data [{"count":3}]
                        // gives 3 and starts the blinking, and an empty array throws JSONException
                        // and leaves the count at 0.
                        count = dataArray.getJSONObject(0).getInt("count");
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    Log.d("SecurityHomeBottomMenuFragment", "Fail to catch json data. ");
                }
            }
            else
            {
                Log.e("SecurityHomeBottomMenuFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Set even when the request failed, to mark that the check has run.
            CommonUtilities.announcementAlertChecked = true;
            // Skipped when the fragment is no longer attached, because the icon and the blink
            // handler belong to a view that may be gone.
            if (isAdded())
            {
                if (success)
                {
                    if (count > 0)
                    {
                        startBlinkAnimation();
                    }
                }
            }
        }
    }

    /**
     * Removes every pending blink callback, so the loop stops touching announcementNotiImageView
     * once the view is gone.
     */
    @Override
    public void onDestroyView()
    {
        blinkHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Toggles the announcement icon until the view is destroyed, replacing any running loop. The
     * first toggle comes after 1000 ms and each later one every 250 ms, so one full blink-unblink
     * cycle takes 500 ms.
     */
    public void startBlinkAnimation()
    {
        final Handler handler = blinkHandler;
        handler.removeCallbacksAndMessages(null);
        final int delay = 1000; //milliseconds

        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                // For example, with the flag true at the first toggle, the unblinked image shows
                // at 1000 ms, the blinked one at 1250 ms, and the unblinked one again at 1500 ms.
                if (announcementBlinkOn)
                {
                    announcementNotiImageView.setImageResource(R.drawable.icn_announcement_unblink);
                    announcementBlinkOn = false;
                }
                else
                {
                    announcementNotiImageView.setImageResource(R.drawable.icn_announcement_blink);
                    announcementBlinkOn = true;
                }

                // Reposts itself, so only removeCallbacksAndMessages on blinkHandler ends the
                // loop.
                handler.postDelayed(this, 250);

            }

        }, delay);

    }

    /**
     * Picks the grey icon when the settings map is not empty and its ANNOUNCEMENTS entry is
     * disabled. An empty map keeps the unblinked default.
     */
    private void updateAnnouncementIcon()
    {
        if (!CommonUtilities.moduleSettings.isEmpty())
        {
            if (!CommonUtilities.moduleSettings.get("ANNOUNCEMENTS").isEnabled()) {
                announcementIconRes = R.drawable.icn_announcement_grey;
            }
        }
    }


    /**
     * Shows a modal dialog with one button. SUCCESS shows the tick icon and the system updated
     * text, FAIL shows the alert icon and the contact change refused text, and any other value
     * leaves the icon and message as the layout sets them.
     */
    private void showResultDialog(String result)
    {
        Context context = getActivity();
        LayoutInflater li = LayoutInflater.from(context);
        final View dialogView = li.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(dialogView);
        // Not cancelable, so only the OK button closes it.
        alertDialogBuilder.setCancelable(false);

        LinearLayout ll = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView imgIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView msgText = (TextView) dialogView.findViewById(R.id.tv_msg);

        // The custom dialog and button backgrounds are applied only on Lollipop and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            ll.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try
        {
            String dialogmessage = "";

            if (result.equalsIgnoreCase("SUCCESS"))
            {
                imgIcon.setImageResource(R.drawable.dialog_icon_thick);
                dialogmessage = getResources().getString(R.string.txt_system_updated);
                msgText.setText(dialogmessage);

            }
            else if (result.equalsIgnoreCase("FAIL"))
            {
                imgIcon.setImageResource(R.drawable.icon_alert);
                dialogmessage = getResources().getString(R.string.txt_device_not_allow_modify_contact);
                msgText.setText(dialogmessage);
            }

            String okText = getResources().getString(R.string.txt_action_ok);
            okButton.setText(okText);
        }
        catch (Exception e)
        {
            Log.e("SecurityHomeBottomMenuFragment", "" + e.getMessage());
        }

        commonDialog = alertDialogBuilder.create();
        // A transparent window background, so that only the layout's own background shows.
        commonDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        commonDialog.show();

        // The listener is set after show. It dismisses whatever dialog commonDialog holds at click
        // time.
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Dismiss the dialog
                commonDialog.dismiss();
            }
        });

    }

    /**
     * Second step of the sync chain, called from GetImportantContactTask.onPostExecute. When the
     * network or the host is missing, it also closes progressDialog, which ends the chain with a
     * message.
     */
    public void fetchAccountSetting()
    {

        if (CommonUtilities.isNetworkAvailable(getActivity()))
        {
            if (CommonUtilities.isHostReachable())
            {
                    new GetAccountSetting(getAccountSettingAction, token, userType).execute();
                    CommonUtilities.refreshRequired = false;
            }
            else
            {
                CommonUtilities.dismissProgressDialog();
                String errorMsg = "";
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
                errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
            }
        }
        else
        {
            CommonUtilities.dismissProgressDialog();
            String errorMsg = "";
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
        }
    }

    /**
     * Downloads the account settings into fields in the background. onPostExecute saves them and
     * reloads the contact lists, then starts the device sync after 500 ms.
     */
    private class GetAccountSetting extends AsyncTask<Void, Void, Void>
    {
        WebService webService = new WebService();
        private final String action, token, type;

        GetAccountSetting(String action, String token, String type)
        {
            this.action = action;
            this.token = token;
            this.type = type;

        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // A new request object, so keys from earlier requests are not sent again.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", type);
            response = webService.sendRequest(requestParams);

            success = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));
            Log.d("SecurityHomeBottomMenuFragment", "status: " + success);
            if (success)
            {

                try
                {
                    if (action == getAccountSettingAction)
                    {
                        dataArray = new JSONArray(response.get("data").toString());
                        // Each element overwrites the same fields, so when several elements arrive
                        // only the last one's values are saved.
                        for (int i = 0; i < dataArray.length(); i++)
                        {

                            JSONObject jsonObject = dataArray.getJSONObject(i);
                            block = jsonObject.getString("BLOCK");
                            String visitorSetting = jsonObject.getString("VISITOR_SETTING");
                            // VISITOR_SETTING and WALKIN_SETTING are read as strings and parsed
                            // again, which works whether they arrive as nested objects or as JSON
                            // text. A missing key throws, which stops the parsing and leaves the
                            // later fields as they were.
                            JSONObject visitorSettingJson = new JSONObject(visitorSetting);
                            String walkInSetting = visitorSettingJson.getString("WALKIN_SETTING");
                            JSONObject walkInSettingJson = new JSONObject(walkInSetting);
                            requiredIdentityType = walkInSettingJson.getString("requiredIdentityType");
                            requiredGender = walkInSettingJson.getString("requiredGender");
                            requiredMobile = walkInSettingJson.getString("requiredMobile");
                            requiredApproval = walkInSettingJson.getString("requiredApproval");
                            visitIntervalTime = walkInSettingJson.getString("visitIntervalTime");
                            watermark = walkInSettingJson.getString("watermark");
                            extraField = visitorSettingJson.getString("EXTRA_FIELD");
                            // getString returns the text null for a JSON null, and that text is
                            // kept as is and later saved by saveVisitorExtraField.
                            if (!extraField.equalsIgnoreCase("null"))
                            {
                                // Throws if the extra field is not valid JSON
                                new JSONArray(extraField);
                            }

                            String visitorPass = jsonObject.getString("VISITOR_PASS");
                            JSONArray visitorPassArray = new JSONArray(visitorPass);
                            // Only the last pass entry's available value survives the loop. An
                            // empty array leaves visitorPassAvailable unchanged.
                            for (int j = 0; j < visitorPassArray.length(); j++)
                            {
                                JSONObject visitorPassJson = visitorPassArray.getJSONObject(j);
                                visitorPassAvailable = visitorPassJson.getString("available");
                            }

                            interlinkWithHardware = jsonObject.getString("INTERLINK_WITH_HARDWARE");
                        }
                        progressBar.setProgress(30);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    Log.d("SecurityHomeBottomMenuFragment", "Fail to catch json data. ");
                }
            }
            else
            {
                Log.e("SecurityHomeBottomMenuFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // All saving and the next step are skipped once the fragment is detached.
            if (isAdded())
            {
                if (success)
                {
                    // Fields that a JSONException left unset are saved as null or with their
                    // values from an earlier run.
                    accountSettingManager.saveBlockDetails(block);
                    if (extraField != null)
                    {
                        accountSettingManager.saveVisitorExtraField(extraField);
                    }
                    progressBar.setProgress(45);

                    accountSettingManager.saveRequiredIdentityType(requiredIdentityType);
                    accountSettingManager.saveRequiredGender(requiredGender);
                    accountSettingManager.saveRequiredMobile(requiredMobile);
                    accountSettingManager.saveRequiredApproval(requiredApproval);
                    accountSettingManager.saveVisitIntervalTime(visitIntervalTime);
                    accountSettingManager.saveVisitWatermark(watermark);
                    accountSettingManager.saveAvailablePass(visitorPassAvailable);
                    accountSettingManager.saveHardwareInterlink(interlinkWithHardware);

                    // Read back from accountSettingManager after saving, so syncContactsToDevice
                    // works from the stored lists.
                    blockContacts = accountSettingManager.getContactList(getActivity());
                    importantContacts = accountSettingManager.getImportantContacts(getActivity());
                    progressBar.setProgress(50);

                    // Starts syncContactsToDevice on the main thread after a 500 ms pause. The
                    // tick interval equals the total time, so onTick has nothing to do.
                    new CountDownTimer(500, 500)
                    {
                        public void onTick(long millisUntilFinished)
                        {

                        }

                        public void onFinish()
                        {
                            syncContactsToDevice();
                        }
                    }.start();
                }
                else if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Closes progressDialog after 1000 ms and then shows the SUCCESS dialog. When no progress
     * dialog is showing, no success dialog appears at all.
     */
    private void showSuccessAfterDelay()
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
            new CountDownTimer(1000, 500)
            {
                @Override
                public void onTick(long l)
                {

                }

                @Override
                public void onFinish()
                {
                    progressDialog.dismiss();
                    showResultDialog("SUCCESS");
                }
            }.start();
        }
    }

    private void saveLastSyncTime()
    {
        // Formats the current time as a two-digit day, a short English month, a four-digit year,
        // and 12-hour time with AM or PM.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH);
        Date date = new Date();
        String nowAsString = "";
        try
        {
            nowAsString = sdf.format(date);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Any non-empty stored value stops onCreateView from starting the sync again. lastSyncTime
        // is then read back so that the field matches what was stored.
        accountSettingManager.saveLatestUpdate(nowAsString);

        lastSyncTime = accountSettingManager.getLatestUpdate();
    }

    /**
     * Last step of the chain. It collects device phone rows that carry either of the two labels
     * this sync writes, deletes raw contacts with those display names, then after 500 ms inserts
     * the important contacts and the block contacts as new labelled raw contacts.
     */
    private void syncContactsToDevice()
    {
        ArrayList<HashMap<String, Object>> checkContact = new ArrayList<>();
        ContentResolver cr = getActivity().getContentResolver();
        // Queries every phone row with all columns. The query gives one row per number, so a
        // contact with two labelled numbers appears twice in checkContact.
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

        while (cur.moveToNext())
        {
            //to get the contact names
            String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.Entity.DISPLAY_NAME));
            String phone_no = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String label = (cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL)));
            long id = cur.getColumnIndex("contact_id");

            if (label != null)
            {
                // Case-sensitive exact match against the labels the sync writes for contacts in the
                // insert step below.
                if (label.equals("pruksa") || label.equals("i-Neighbour"))
                {
                    HashMap tempMap = new HashMap<String, Object>();
                    tempMap.put("name", name);
                    tempMap.put("phone", phone_no);
                    tempMap.put("id", id);
                    checkContact.add(tempMap);
                }
            }
        }
        cur.close();

        Log.d("SecurityHomeBottomMenuFragment", "Query list[" + checkContact.size() + "]: " + checkContact);

        progressBar.setProgress(65);
        if (!checkContact.isEmpty())
        {
            // Deletes by primary display name, so every raw contact with that name goes, whatever
            // its label. A name collected twice is deleted twice, and the second delete matches
            // nothing.
            HashMap<String, Object> hm;
            for (int i = 0; i < checkContact.size(); i++)
            {
                hm = (HashMap<String, Object>) checkContact.get(i);
                String nameStr = (String) hm.get("name");
                long id = (long) hm.get("id");

                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                // One delete batch per collected name, so each name is applied and can fail on its
                // own.
                ops.add(ContentProviderOperation
                        .newDelete(ContactsContract.RawContacts.CONTENT_URI)
                        .withSelection(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY + "=?", new String[]{nameStr})
                        .build());

                try
                {
                    getActivity().getContentResolver().
                            applyBatch(ContactsContract.AUTHORITY, ops);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    if (progressDialog != null && progressDialog.isShowing())
                    {
                        progressDialog.dismiss();
                    }
                    showResultDialog("FAIL");
                    // The first failed delete shows the FAIL dialog and skips the remaining
                    // deletes and the inserts, so the sync time is not saved.
                    return;
                }

            }
        }

        progressBar.setProgress(80);

        // The inserts run 500 ms later on the main thread, after all the deletes have been
        // applied.
        new CountDownTimer(500, 500)
        {
            public void onTick(long millisUntilFinished) {

            }
            public void onFinish()
            {
                boolean insertFailed = false;
                // Each important contact becomes a raw contact whose phone row has type 2
                // (TYPE_MOBILE) and the label that the delete step looks for on the next sync.
                if (importantContacts != null && !importantContacts.isEmpty())
                {

                    for (int i = 0; i < importantContacts.size(); i++)
                    {
                        HashMap<String, Object> hashMap = importantContacts.get(i);
                        String contactName = (String) hashMap.get("contactName");
                        String contactNo = (String) hashMap.get("contactTel");

                        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                        // The first op creates a raw contact with no account. The later ops in the
                        // same batch point to it through back reference 0, the index of that first
                        // op.
                        ops.add(ContentProviderOperation.newInsert
                                (ContactsContract.RawContacts.CONTENT_URI)
                                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                .build());

                        // A missing name or number only drops that data row. The raw contact
                        // itself is still inserted.
                        if (contactName != null)
                        {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactName)
                                    .build());
                        }

                        if (contactNo != null)
                        {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactNo)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, Integer.valueOf(2))
                                    .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, "i-Neighbour")
                                    .build());
                        }

                        // One batch per contact, so a failure drops only that contact. The
                        // exception is logged and the sync is reported as failed.
                        try
                        {
                            getActivity().getContentResolver().
                                    applyBatch(ContactsContract.AUTHORITY, ops);

                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            insertFailed = true;
                        }
                    }
                }

                if (!blockContacts.isEmpty())
                {
                    for (int i = 0; i < blockContacts.size(); i++)
                    {

                        HashMap<String, Object> hashMap = blockContacts.get(i);

                        String blockName = (String) hashMap.get("blockName");
                        String unitName = (String) hashMap.get("unitName");
                        String priority = (String) hashMap.get("priority");
                        String contactName = (String) hashMap.get("contactName");
                        String contactNo = (String) hashMap.get("mobile");
                        // Builds the display name as unit - block - contact. For example, unit A1,
                        // block B and contact Desk give A1 - B - Desk, and a missing part appears
                        // as the text null.
                        String contactNameWithBlockUnit = unitName + " - " + blockName + " - " + contactName;

                        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                        ops.add(ContentProviderOperation.newInsert
                                (ContactsContract.RawContacts.CONTENT_URI)
                                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                .build());

                        if (contactNameWithBlockUnit != null)
                        {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactNameWithBlockUnit)
                                    .build());
                        }

                        if (contactNo != null)
                        {
                            // Block contacts get the other label that the delete step matches,
                            // with the same phone type of 2.
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactNo)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, Integer.valueOf(2))
                                    .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, "pruksa")
                                    .build());
                        }

                        try
                        {
                            getActivity().getContentResolver().
                                    applyBatch(ContactsContract.AUTHORITY, ops);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            insertFailed = true;
                        }
                    }
                }
                // Success is reported and the sync time saved only when none of the inserts
                // failed. The time is saved at once, before the 1000 ms success delay ends.
                progressBar.setProgress(100);

                // The progress dialog closes before the FAIL dialog appears. Contacts inserted
                // before the failure stay on the device.
                if (insertFailed)
                {
                    if (progressDialog != null && progressDialog.isShowing())
                    {
                        progressDialog.dismiss();
                    }
                    showResultDialog("FAIL");
                }
                else
                {
                    showSuccessAfterDelay();
                    saveLastSyncTime();
                }
            }
        }.start();
    }

    /**
     * Builds and shows the modal sync dialog and assigns progressBar, which every later step of
     * the chain writes to. It is called from GetImportantContactTask.onPreExecute, the first step
     * of the chain.
     */
    private void showProgressDialog()
    {
        Context context = getActivity();
        LayoutInflater mLayoutInflater = LayoutInflater.from(context);
        final View dialogView = mLayoutInflater.inflate(R.layout.dialog_common_progress2, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);

        TextView progressDesc = (TextView) dialogView.findViewById(R.id.tv_progress_desc);
        String desc = getString(com.ixririx.pruksa.R.string.txt_download_process_warning);
        progressDesc.setText(desc);

        LinearLayout progressLayout = (LinearLayout) dialogView.findViewById(R.id.ll_root);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            progressLayout.setBackgroundResource(com.ixririx.pruksa.R.drawable.common_dialog);
        }

        progressBar = (ProgressBar) dialogView.findViewById(R.id.pb_download);
        progressBar.setMax(100);
        progressBar.setProgress(0);//set initial progress to 0
        // Shows 2 out of 100 before the first request returns.
        int progress = 2;
        progressBar.setProgress(progress);

        progressDialog = alertDialogBuilder.create();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.show();
    }

    /**
     * First step of the sync chain. It shows the progress dialog and fetches the important
     * contacts, saving their raw data on success. Then, while the fragment is attached, it always
     * calls fetchAccountSetting.
     */
    private class GetImportantContactTask extends AsyncTask<Void, Void, Void>
    {
        WebService webService = new WebService();
        private final String action, token;

        GetImportantContactTask(String action, String token)
        {
            this.action = action;
            this.token = token;


        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Sends only the action and the token. No sType goes with this request.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            response = webService.sendRequest(requestParams);

            success = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));
            Log.d("SecurityHomeBottomMenuFragment", "status: " + success);

            if (success)
            {
                try
                {
                    if (action == getImportantContactsAction)
                    {
                        // The data value is kept as text and saved later without being parsed
                        // here.
                        importantContactsJson = response.get("data").toString();
                        progressBar.setProgress(10);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.d("SecurityHomeBottomMenuFragment", "Fail to catch json data. ");
                }
            }
            else
            {
                Log.e("SecurityHomeBottomMenuFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Show progress Dialog
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            if (isAdded())
            {
                // A failed request saves nothing, but the chain still goes on to the account
                // settings.
                if (success)
                {
                    accountSettingManager.saveImportantContact(importantContactsJson);
                }
                progressBar.setProgress(20);
                fetchAccountSetting();
            }
        }
    }

    // Checks the contacts permissions and requests them when they are missing
    public void checkContactPermission() {
        // When both permissions are granted, it sets the shared flag and starts the chain.
        // Otherwise there are three cases: a rationale is due for either permission, the
        // permission was asked before according to permissionStatus, or this is the first request.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
            CommonUtilities.contactPermissionGranted = true;
            fetchImportantContacts();
        } else {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) || android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                // The explanation dialog is not cancelable, and its only button requests both
                // permissions with code 100.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView myMsg = new TextView(getActivity());
                myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                myMsg.setTypeface(null, Typeface.BOLD);
                myMsg.setTextSize(18);
                myMsg.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(myMsg);
                builder.setMessage(Html.fromHtml("<b>Access device contacts</b><br/>" +
                        "Brightvale needs access to modify device contacts. You can always change this later from settings."));
                builder.setCancelable(false);

                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.cancel();
                        // The answer comes back through onRequestPermissionsResult with code 100.
                        requestPermissions(permissions, 100);
                    }
                });
                builder.show();
            }
            else
            {
                // When no rationale is due and the permission was asked before, the system no
                // longer shows its prompt, so the user is offered the app settings screen instead.
                if (permissionStatus.getBoolean(permissions[0], false)) {
                    Log.d("SecurityHomeBottomMenuFragment", "here2");
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView myMsg = new TextView(getActivity());
                    myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                    myMsg.setTypeface(null, Typeface.BOLD);
                    myMsg.setTextSize(18);
                    myMsg.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(myMsg);
                    builder.setMessage(Html.fromHtml("<b>Access device contacts</b><br/>" +
                            "Brightvale needs access to modify device contacts. You can always change this later from settings." +
                            "<br/><br/>To enable this, click App Settings below and activate Contacts under" +
                            " the Permissions menu."));
                    builder.setCancelable(false);
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Makes onResume retry the chain when the user comes back with read
                            // contacts granted.
                            sentSentToSettings = true;
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // Opens this app's details page in system settings. The retry on
                            // return happens in onResume.
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Contacts", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else {
                    requestPermissions(permissions, 100);
                }
            }

            // Written on every path where a permission was missing, so the next such call with no
            // rationale due goes to the app settings dialog.
            SharedPreferences.Editor editor = permissionStatus.edit();
            editor.putBoolean(permissions[0], true);
            editor.putBoolean(permissions[1], true);
            editor.commit();
        }
    }

    /**
     * Re-runs the sync chain once after a return from the app settings screen, while
     * READ_CONTACTS is granted.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // Retry after returning from the app settings screen
        if (sentSentToSettings) {
            sentSentToSettings = false;
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                refreshImportantContacts();
            }
        }
    }

    /**
     * Entry point after a permission grant, used both by the request result and by onResume.
     */
    private void refreshImportantContacts()
    {
        fetchImportantContacts();
    }

    /**
     * Starts the sync chain when the network and the host are up. Unlike fetchAccountSetting, it
     * leaves progressDialog alone, because that dialog is not shown yet at this point.
     */
    private void fetchImportantContacts()
    {
        if (CommonUtilities.isNetworkAvailable(getActivity()))
        {
            if (CommonUtilities.isHostReachable())
            {
                    new GetImportantContactTask(getImportantContactsAction, token).execute();
                    CommonUtilities.refreshRequired = false;
            }
            else
            {
                CommonUtilities.dismissProgressDialog();
                String errorMsg = "";
                errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
            }
        }
        else
        {
            CommonUtilities.dismissProgressDialog();
            String errorMsg = "";
            errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
        }
    }

    /**
     * Opens a screen at once for two entries: announcements when fragmentFrom is
     * SecurityHomeActivityBM and the app was opened from a notification, or the panic event
     * details when fragmentFromRoot is SecurityHomeActivityBM and fragmentFrom is
     * NotificationDialogActivity. fragmentFrom cannot match both values, so at most one screen
     * opens.
     */
    private void openInitialFragment()
    {
        CommonUtilities.prepareNavigation(getActivity(), userType);
        if (fragmentFrom.equalsIgnoreCase("SecurityHomeActivityBM"))
        {
            if (CommonUtilities.openedFromNotification)
            {
                pendingFragment = new AnnouncementNewFragment();
                if (pendingFragment != null)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "SecurityHomeBottomMenuFragment");
                    pendingFragment.setArguments(bundle); // passing the data

                    android.support.v4.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.frame_container, pendingFragment);
                    fragmentTransaction.hide(SecurityHomeBottomMenuFragment.this);
                    fragmentTransaction.addToBackStack("SecurityHomeBottomMenuFragment");
                    fragmentTransaction.commit();
                    setupToolbar();  //Sets up the mToolbar, so that this can be access from all the fragment under this mToolbar bar.
                }
            }
        }
        if (fragmentFromRoot.equalsIgnoreCase("SecurityHomeActivityBM") && fragmentFrom.equalsIgnoreCase("NotificationDialogActivity"))
        {
            Fragment pendingFragment;
            // Unlike the announcement path, this one does not hide the home screen. It forwards
            // the panic id and the root caller to the new screen.
            pendingFragment = new PanicEventDetailsNewFragment();

            if (pendingFragment != null)
            {
                Bundle bundle = new Bundle();
                bundle.putString("PanicId", panicId);
                bundle.putString("FRAGMENT_FROM", "SecurityHomeBottomMenuFragment");
                bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                pendingFragment.setArguments(bundle); // passing the data

                android.support.v4.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.frame_container, pendingFragment);
                fragmentTransaction.addToBackStack("SecurityHomeBottomMenuFragment");
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Picks up the R.id.toolbar view found through getActivity() rather than this fragment's own home
     * toolbar. Home, title and up display flags are all turned off.
     */
    public void setupToolbar()
    {
        // The tiles call this around their commits, so the screen they open finds the activity
        // toolbar set as the action bar.
        Toolbar mToolbar = (Toolbar) getActivity().findViewById(com.ixririx.pruksa.R.id.toolbar);
        ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    }
}
