/*
 * Shows a paged list of community form responses for the logged-in user, with filters for keyword,
 * date range, form type and status, and lets the user open a response or pick a form to fill in.
 * Every load except a search first runs GetCommunityFormsTask to fetch the forms. On success that
 * task rebuilds the form type spinner and then starts GetCommunityFormResponsesTask at the current
 * offset; a search calls loadResponses directly from offset 0. The session's user type sets one of
 * three roles, which decides what the toolbar action does, how rows look and whether scrolling
 * pages further. Search, swipe refresh and a refresh broadcast each clear the shared list and zero
 * offset and totalLoaded before loading.
 */
package com.ixririx.pruksa.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.entity.CommunityForms.CommunityForm;
import com.ixririx.pruksa.entity.CommunityForms.Response;
import com.ixririx.pruksa.helper.CircleImageView;
import com.ixririx.pruksa.utils.CommonString;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosted in an AppCompatActivity with a support action bar, since onCreateView casts getActivity()
 * and hides that bar. Screens opened from here are added to R.id.frame_container on top of this
 * fragment, which is hidden rather than replaced.
 */
public class CommunityFormsResponseListingFragment extends Fragment {

    /**
     * Views found in bindViews; they are null until onCreateView has run, so nothing that touches
     * them may run earlier.
     */
    private LinearLayout rootLayout, arrowDownLayout, arrowUpLayout, searchLayout, searchInputLayout, responsesLayout;
    private RelativeLayout noResponseLayout;
    private Button btnSearch, applyNowButton;
    private EditText searchEditText, firstDateEditText, lastDateEditText;
    private View toolbarLayout;
    private TextView toolbarTitle, noResponseText;
    private ImageButton toolbarBackButton, toolbarActionButton;
    private ListView responsesListView;
    private AlertDialog formOptionsDialog;

    /**
     * Request state is kept on the fragment, not on a task, and both tasks share it: each
     * doInBackground overwrites request, responseMap and isSuccess, and its onPostExecute reads
     * isSuccess to pick the success or failure path.
     */
    private RequestParams request;
    private HashMap<String, Object> responseMap;
    private Boolean isSuccess;
    /**
     * formsAction and responsesAction are the values sent as sAction; errorMessage is filled from
     * the response's "error" entry by the responses task.
     */
    private String errorMessage, formsAction = "getCommunityForms", responsesAction = "getCommunityFormResponses";
    /**
     * Stays null until a responses page loaded from offset 0 succeeds, which is why the search
     * handler checks it before notifying.
     */
    private ResponseAdapter responseAdapter = null;
    private JSONArray dataArray;
    private SessionManager sessionManager;
    private SwipeRefreshLayout refreshLayout, noDataRefreshLayout;
    /**
     * token, userId, userName, userType, condoId and companyId come from the session in onCreate.
     * The search strings are captured on each search click, and formTypeId and statusFilter follow
     * the two spinners' selections.
     */
    private String token = "", userId = "", userName = "", userType = "", condoId = "", companyId = "", searchKeyword = "", startDate = "",
            endDate = "", formTypeId = "", statusFilter = "", fragmentFrom = "";
    /**
     * Exactly one of these is set, by resolveUserRole, because userType is read once in onCreate
     * and each branch sets a single flag.
     */
    private boolean isAdmin = false, isResident = false, isGuard = false;
    /**
     * communityForms is replaced as a whole after each successful forms load. responseList only
     * grows as pages arrive; the adapter holds this same list, so clearing or appending here is
     * what the list view shows after a notify.
     */
    private ArrayList<CommunityForm> communityForms = new ArrayList<>();
    private ArrayList<Response> responseList = new ArrayList<>();
    private BroadcastReceiver refreshReceiver;
    /**
     * True after a search click and false after refresh, broadcast or scroll. It decides whether
     * the responses task shows its own progress dialog and which message a failed load shows.
     */
    private boolean isSearching = false;
    private Spinner statusSpinner, formTypeSpinner;
    /**
     * Order matters: the status listener maps selection positions 0 to 5 onto these entries.
     */
    private ArrayList<String> statusOptions;

    /**
     * Rows per request, sent as iLimit.
     */
    private final int pageSize = 20;
    /**
     * offset is the start of the page being requested and is sent as iLastId, for example 0, 20,
     * 40. totalLoaded is the running count of rows received since the last reset.
     */
    private int offset = 0, totalLoaded = 0;
    /**
     * Set by onScroll while a page loads, and cleared when the page is shown or fails to load.
     */
    private Boolean loadingMore = false;
    /**
     * Filters of the last load from offset 0, reused for the pages that follow it.
     */
    private String pageKeyword = "", pageStartDate = "", pageEndDate = "", pageFormId = "", pageStatus = "";

    /**
     * Built once in the constructor and handed to the two pickers made by createDatePicker.
     */
    private DatePickerDialog.OnDateSetListener firstDateListener, lastDateListener;
    /**
     * picked* hold the date last chosen in either picker and seed the end picker; start* hold only
     * the chosen start date and bound the end picker's minimum.
     */
    private int pickedDay, pickedMonth, pickedYear;
    private int startDay, startMonth, startYear;
    /**
     * Month text of the last picked date, as returned by CommonString.getMonthName.
     */
    private String monthName;

    /**
     * Only the date listeners are prepared here. They write to the date fields, which exist only
     * after bindViews, but they run only once a picker dialog is open on screen.
     */
    public CommunityFormsResponseListingFragment() {
        firstDateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                // The start listener stores the date twice: picked* seeds the end picker's initial
                // date and start* becomes its lower bound.
                pickedYear = year;
                pickedMonth = monthOfYear;
                pickedDay = dayOfMonth;
                startYear = year;
                startMonth = monthOfYear;
                startDay = dayOfMonth;

                // DatePicker months are zero-based, so 1 is added before asking for the name: a
                // picked monthOfYear of 0 asks for month 1.
                monthName = CommonString.getMonthName((pickedMonth + 1));
                // Text takes the form "dd <month> yyyy " with a trailing space; the search handler
                // later turns it into yyyy-MM-dd through formatDate.
                firstDateEditText.setText(padTwoDigits(pickedDay) + " " + monthName + " " + (padTwoDigits(pickedYear)) + " ");
                // The end field is enabled only after a start date exists, so the end picker's
                // minimum has a start date to use.
                lastDateEditText.setEnabled(true);
            }
        };

        lastDateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                // Only picked* change here; start* keep the start date so reopening the end picker
                // keeps the same minimum.
                pickedYear = year;
                pickedMonth = monthOfYear;
                pickedDay = dayOfMonth;

                monthName = CommonString.getMonthName((pickedMonth + 1));
                lastDateEditText.setText(padTwoDigits(pickedDay) + " " + monthName + " " + (padTwoDigits(pickedYear)) + " ");
            }
        };
    }

    /**
     * Left-pads one-digit values with a zero: 5 becomes "05", 12 stays "12", and a year such as
     * 2024 passes through unchanged.
     */
    private static String padTwoDigits(int value) {
        if (value >= 10) {
            return String.valueOf(value);
        } else {
            return "0" + String.valueOf(value);
        }
    }

    /**
     * Undoes the page step made by onScroll when that page cannot load, so a later scroll asks for
     * the same page again. With offset 40 and loadingMore set, offset returns to 20 and
     * loadingMore is cleared.
     */
    private void cancelPageLoad() {
        if (loadingMore) {
            loadingMore = false;
            // Keeps offset from going below 0: at offset 0 a cancelled load leaves it at 0.
            if (offset >= pageSize) {
                offset = offset - pageSize;
            }
        }
    }

    /**
     * OWNER and STAFF are treated as admin, RESIDENTOWNER and RESIDENT as resident, both compared
     * ignoring case; any other user type falls to guard.
     */
    private void resolveUserRole() {
        if (userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF")) {
            isAdmin = true;
        } else if (userType.equalsIgnoreCase("RESIDENTOWNER") || userType.equalsIgnoreCase("RESIDENT")) {
            isResident = true;
        } else {
            isGuard = true;
        }
    }

    /**
     * Must run after resolveUserRole, because the search input is shown from the role flags at the
     * end.
     */
    private void bindViews(View view) {
        toolbarLayout = view.findViewById(R.id.layout_toolbar);
        toolbarBackButton = (ImageButton) toolbarLayout.findViewById(R.id.toolbar_back_btn);
        toolbarActionButton = (ImageButton) toolbarLayout.findViewById(R.id.toolbar_icon);
        toolbarTitle = (TextView) toolbarLayout.findViewById(R.id.toolbar_title);
        noResponseText = (TextView) view.findViewById(R.id.tv_no_response);

        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        arrowDownLayout = (LinearLayout) view.findViewById(R.id.ll_arrow_down);
        arrowUpLayout = (LinearLayout) view.findViewById(R.id.ll_arrow_up);
        searchLayout = (LinearLayout) view.findViewById(R.id.ll_search);
        searchInputLayout = (LinearLayout) view.findViewById(R.id.ll_input_search);
        responsesLayout = (LinearLayout) view.findViewById(R.id.ll_responses);
        noResponseLayout = (RelativeLayout) view.findViewById(R.id.rl_no_response);

        responsesListView = (ListView) view.findViewById(R.id.lv_responses);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        noDataRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh_no_data);

        searchEditText = (EditText) view.findViewById(R.id.edt_input_search);
        statusSpinner = (Spinner) view.findViewById(R.id.spin_status);
        formTypeSpinner = (Spinner) view.findViewById(R.id.spin_form_type);
        firstDateEditText = (EditText) view.findViewById(R.id.edt_first_date);
        lastDateEditText = (EditText) view.findViewById(R.id.edt_last_date);
        btnSearch = (Button) view.findViewById(R.id.btn_search);
        applyNowButton = (Button) view.findViewById(R.id.btn_apply_now);

        // Sets the toolbar title and action icon; the action button itself becomes visible only
        // after forms load, for admin or resident.
        toolbarTitle.setText(getResources().getString(R.string.txt_community_forms));
        toolbarActionButton.setBackground(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.icn_file_white));
        // Disabled until the start date listener enables it.
        lastDateEditText.setEnabled(false);

        // Only admin and guard have the search input made visible here.
        if (isAdmin || isGuard) {
            searchInputLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs after every successful forms load. It builds a fresh adapter over the current
     * communityForms, so the spinner always lists the latest forms.
     */
    private void setupFormTypeSpinner() {
        List<String> itemlist = new ArrayList<>();
        itemlist.add(getResources().getString(R.string.txt_filter_by_type));
        itemlist.add(getResources().getString(R.string.txt_please_select));

        // Forms are added in list order after two fixed entries, so spinner position p stands for
        // communityForms[p - 2]: with forms A, B, C, position 3 is B.
        for (int i = 0; i < communityForms.size(); i++) {
            String formName = communityForms.get(i).getFormName();
            itemlist.add(formName);
        }

        // The first entry is a hint shown in the closed spinner but hidden from the drop-down
        // list.
        ArrayAdapter<String> formTypeAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_with_white_font, itemlist) {

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View v = null;
                // If this is the initial dummy entry, make it hidden
                if (position == 0) {
                    // A zero-height, GONE text view takes the hint's slot, so the drop-down begins
                    // at "please select".
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                } else {
                    // Pass convertView as null to prevent reuse of special case views
                    v = super.getDropDownView(position, null, parent);
                }
                // Hide scroll bar
                parent.setVerticalScrollBarEnabled(false);
                return v;
            }

        };

        Log.d("CommunityFormsResponseListingFragment", "spin itemlist: " + itemlist);

        // Drop down layout style
        formTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        formTypeSpinner.setAdapter(formTypeAdapter);
    }

    /**
     * Sets the listener before the adapter, so the listener is already in place when the selection
     * is set to the hint.
     */
    private void setupStatusSpinner() {
        statusOptions = new ArrayList<>();
        statusOptions.add(getResources().getString(R.string.txt_filter_by_status2));
        statusOptions.add(getResources().getString(R.string.txt_please_select));
        statusOptions.add(getResources().getString(R.string.txt_new));
        statusOptions.add(getResources().getString(R.string.txt_status_accept));
        statusOptions.add(getResources().getString(R.string.txt_rejected));
        statusOptions.add(getResources().getString(R.string.txt_cancelled));

        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Positions follow statusOptions: the hint (0) and "please select" (1) clear the
                // filter, and 2 to 5 send the codes N, A, R and C. These are the same codes the
                // adapter turns back into labels.
                switch (position) {
                    case 0:
                        statusFilter = "";
                        break;

                    case 1:
                        statusFilter = "";
                        break;

                    case 2:
                        statusFilter = "N";
                        break;

                    case 3:
                        statusFilter = "A";
                        break;

                    case 4:
                        statusFilter = "R";
                        break;

                    case 5:
                        statusFilter = "C";
                        break;

                    default:
                        statusFilter = "";
                        break;
                }

                Log.d("CommunityFormsResponseListingFragment", "selected status: " + statusFilter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Same hidden-hint drop-down as the form type spinner, over statusOptions.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_with_white_font, statusOptions) {

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View v = null;
                // If this is the initial dummy entry, make it hidden
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                } else {
                    // Pass convertView as null to prevent reuse of special case views
                    v = super.getDropDownView(position, null, parent);
                }
                // Hide scroll bar
                parent.setVerticalScrollBarEnabled(false);
                return v;
            }

        };

        // Drop down layout style
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusSpinner.setAdapter(dataAdapter);
        // Selecting position 0 shows the hint and leaves statusFilter empty.
        statusSpinner.setSelection(0);
    }

    /**
     * Wires every control; the scroll listener, the search button and the two refresh layouts are
     * the entry points that start loads.
     */
    private void setupListeners() {
        // Returns false so the touch keeps reaching other views; the keyboard is hidden only when
        // the root itself holds focus.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }

                return false;
            }
        });

        // Hides the keyboard when a text field loses focus. The listener set on searchEditText
        // further down replaces this one, since a view keeps one focus listener.
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });

        firstDateEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });

        // Position 0 or 1 clears the form filter. A higher position picks a form id: position 2
        // gives communityForms[0].getFormId().
        formTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("CommunityFormsResponseListingFragment", "position: " + position);

                if (position > 1) {
                    formTypeId = communityForms.get((position - 2)).getFormId();
                    Log.d("CommunityFormsResponseListingFragment", "inputFormTypeId: " + formTypeId);
                } else {
                    formTypeId = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A pull on the list restarts the whole chain from the forms load, with no filters, after
        // checking network and host.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                String msg = "";

                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        // The list and forms are emptied and paging is zeroed before loadForms, so
                        // the forms task sees offset 0 and asks for the first page without
                        // filters.
                        refreshLayout.setRefreshing(true);
                        responseList.clear();
                        communityForms.clear();
                        offset = 0;
                        totalLoaded = 0;
                        isSearching = false;
                        loadForms(true, "refresh");

                        // Cleared after a request starts, as loadForms and loadResponses also do.
                        CommonUtilities.loggedOutFlag = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        msg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), msg, false);
                    }

                } else {
                    CommonUtilities.dismissProgressDialog();
                    msg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), msg, false);
                }

                // The swipe spinner stops at once; the load runs on in the background under the
                // progress dialog shown by the forms task.
                refreshLayout.setRefreshing(false);
            }
        });

        // Same refresh for the layout shown when there are no responses, so that empty screen can
        // also be pulled to reload.
        noDataRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                String msg = "";

                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        noDataRefreshLayout.setRefreshing(true);
                        responseList.clear();
                        communityForms.clear();
                        offset = 0;
                        totalLoaded = 0;
                        isSearching = false;
                        loadForms(true, "refresh");

                        CommonUtilities.loggedOutFlag = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        msg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), msg, false);
                    }

                } else {
                    CommonUtilities.dismissProgressDialog();
                    msg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), msg, false);
                }

                noDataRefreshLayout.setRefreshing(false);
            }
        });

        responsesListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Paging runs only for non-admin roles. A new page is requested when the last row
                // is visible and the row count is a whole multiple of pageSize. With 40 rows, 40 %
                // 20 == 0, so offset moves from 20 to 40. A short last page of 13 rows (33 in all)
                // stops further requests. loadingMore blocks repeat triggers until the page is shown
                // or fails to load.
                if (!isAdmin) {
                    // totalLoaded counts rows the server returned since the last reset. Requiring
                    // it to be at least the adapter's row count, and the list to be longer than
                    // the screen, keeps a short list from paging.
                    if (totalLoaded >= totalItemCount && totalItemCount > visibleItemCount) {
                        if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                            if (totalItemCount % pageSize == 0 && !loadingMore) {
                                loadingMore = true;
                                offset = offset + pageSize;
                                isSearching = false;
                                loadForms(true, "scroll");
                            }

                        }
                    }
                }

            }
        });

        // Returns to whatever screen was under this one on the activity's back stack.
        toolbarBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();

            }
        });

        // Admin opens the forms listing screen and resident opens the form picker dialog; guard
        // gets no action here.
        toolbarActionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Begin the transaction
                if (isAdmin) {
                    Fragment communityFormsListingFrag = new CommunityFormsListingFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("fragmentFrom", "CommunityFormsResponseListingFragment");
                    communityFormsListingFrag.setArguments(bundle);
                    // This fragment is hidden and the new one added, not replaced, and the step
                    // goes on the back stack. Back therefore pops the added screen and shows this
                    // fragment again with its list and paging state.
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.hide(CommunityFormsResponseListingFragment.this);
                    fragmentTransaction.add(R.id.frame_container, communityFormsListingFrag);
                    fragmentTransaction.addToBackStack("CommunityFormsResponseListingFragment");
                    fragmentTransaction.commit();
                }

                if (isResident) {
                    showFormOptionsDialog();
                }
            }
        });

        // The arrows toggle the search panel: down opens it, up closes it and brings the down
        // arrow back.
        arrowDownLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                arrowDownLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
            }
        });

        arrowUpLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
            }
        });

        firstDateEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Picker id 1 is the start date and id 2 the end date; see createDatePicker.
                createDatePicker(1).show();
            }
        });

        lastDateEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                createDatePicker(2).show();
            }
        });

        // Runs a filtered load from the first page, skipping the forms reload.
        btnSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard(v);

                View focusView = null;
                boolean cancel = false;
                // Set first, so the responses task shows its progress dialog and a failed load
                // shows the "not found" text.
                isSearching = true;

                searchKeyword = searchEditText.getText().toString();
                startDate = firstDateEditText.getText().toString();
                endDate = lastDateEditText.getText().toString();

                // Reset errors.
                firstDateEditText.setError(null);
                lastDateEditText.setError(null);

                // A start date with no end date is refused: the end field shows an error, takes
                // focus and nothing loads.
                if (!TextUtils.isEmpty(startDate) && TextUtils.isEmpty(endDate)) {
                    lastDateEditText.setError(getString(R.string.error_field_required));
                    focusView = lastDateEditText;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    searchLayout.setVisibility(View.GONE);
                    arrowDownLayout.setVisibility(View.VISIBLE);

                    // Converts the shown dates to yyyy-MM-dd. An empty field fails to parse and
                    // becomes null, so an unset date is sent as null.
                    startDate = formatDate(startDate);
                    endDate = formatDate(endDate);

                    // Old rows are removed from view before the request, so a failed search does
                    // not leave earlier results showing.
                    responseList.clear();
                    if (responseAdapter != null) {
                        responseAdapter.notifyDataSetChanged();
                    }
                    offset = 0;
                    totalLoaded = 0;

                    // Offset 0 makes loadResponses record these filters as the page filters, so
                    // later scroll pages keep the same search.
                    loadResponses(false, searchKeyword, startDate, endDate, formTypeId, statusFilter, offset, pageSize, "first");

                    // The inputs and spinners are reset only after the values were passed on; the
                    // spinner listeners then clear formTypeId and statusFilter.
                    searchEditText.setText("");
                    firstDateEditText.setText("");
                    lastDateEditText.setText("");
                    formTypeSpinner.setSelection(0);
                    statusSpinner.setSelection(0);
                }
            }
        });

        // Shown only to residents after a failed load; it opens the same form picker as the
        // toolbar action.
        applyNowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showFormOptionsDialog();
            }
        });
    }

    /**
     * Turns text such as "05 <month> 2024 " into "2024-05-05" style output. Parsing uses the
     * default locale's MMM month text, ignores trailing text, and returns null when the text does
     * not parse, as with an empty string.
     */
    private static String formatDate(String oldDateString) {
        String newDateString = null;
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
        try {
            Date d = sdf.parse(oldDateString);

            sdf = new SimpleDateFormat("yyyy-MM-dd");
            newDateString = sdf.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return newDateString;
    }

    /**
     * The order matters: roles first, then views that read the roles, then listeners on those
     * views, then the status spinner and the first load.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_community_forms_response_listing, container, false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        resolveUserRole();
        bindViews(rootView);
        setupListeners();
        setupStatusSpinner();
        // The first load goes through the forms task, which then loads the first page of responses
        // with no filters.
        loadForms(true, "first");

        return rootView;
    }

    /**
     * Uses the given view's window token, so any view in this window can close the keyboard.
     */
    private void hideKeyboard(View view) {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // session manager
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Called before the user details are read.
        sessionManager.redirectToLogin();

        // Session keys used here are token, usertype, userid, username, condoid and companyid.
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        Log.d("CommunityFormsResponseListingFragment", "usertype: " + userType);

        // fragmentFrom is read only when the caller passed arguments holding it; otherwise it
        // stays empty.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("fragmentFrom")) {
                fragmentFrom = bundle.getString("fragmentFrom");
            }
        }

        Log.d("CommunityFormsResponseListingFragment", "bundle: " + bundle);

        // Registered in onCreate, not in onCreateView, so it lasts as long as the fragment and not
        // just its view.
        registerRefreshReceiver();
    }

    /**
     * Lets other screens ask this list to reload by sending the refresh action.
     */
    private void registerRefreshReceiver() {
        refreshReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("CommunityFormsResponseListingFragment", "received: " + intent.getAction());
                // Resets the same way as a swipe refresh, then reloads forms and the first page.
                if (intent.getAction().equals("com.ixririx.pruksa.community_form.refresh_listing")) {
                    responseList.clear();
                    communityForms.clear();
                    offset = 0;
                    totalLoaded = 0;
                    isSearching = false;
                    loadForms(true, "refresh");
                }
            }
        };

        // Registered each time onCreate() runs. onDestroy() unregisters the same receiver, so the two must stay
        // paired.
        getActivity().registerReceiver(refreshReceiver, createRefreshIntentFilter());
    }

    /**
     * Pairs with the registration made in onCreate; the activity must still be attached for
     * getActivity() to work here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("CommunityFormsResponseListingFragment", "DESTROY");
        getActivity().unregisterReceiver(refreshReceiver);
    }

    /**
     * Public and static so the registration here can use it; a broadcast must carry this exact
     * action to trigger a reload.
     */
    public static IntentFilter createRefreshIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixririx.pruksa.community_form.refresh_listing");
        return intentFilter;
    }

    /**
     * Starts the forms task after checking the network and the host. When either check fails it
     * closes any progress dialog, undoes a pending scroll page and shows a message, and no
     * responses load follows.
     */
    public void loadForms(boolean showProgress, String loadMode) {
        String msg = "";

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new GetCommunityFormsTask(formsAction, token, userType, showProgress).execute();

                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                // Undoing the page here keeps a scroll-started load that could not reach the
                // server from leaving offset one page ahead.
                cancelPageLoad();
                msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            cancelPageLoad();
            msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);

        }
    }

    /**
     * Fetches the community forms and puts them in communityForms, which feeds the form type
     * spinner and the form picker dialog.
     */
    private class GetCommunityFormsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Each task gets its own WebService, and loadedForms is task-local, so parsing never
         * touches communityForms off the main thread.
         */
        WebService webService = new WebService();
        private final String action, token, userType;
        private final ArrayList<CommunityForm> loadedForms = new ArrayList<>();
        private final boolean showProgress;

        public GetCommunityFormsTask(String action, String token, String userType, boolean showProgress) {
            super();
            this.action = action;
            this.token = token;
            this.userType = userType;
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown on every run; a success leaves it open and the responses task closes it, while
            // a failure closes it in onPostExecute.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            request = new RequestParams();
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("sUserType", userType);

            responseMap = webService.sendRequest(request);
            // The "success" entry is read as text, so only a value whose text is "true" (any case)
            // counts as success.
            isSuccess = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (isSuccess) {
                try {
                    // This compares references; loadForms passes the formsAction field itself, so
                    // the check holds for every task it starts.
                    if (action == formsAction) {
                        String data = responseMap.get("data").toString();

                        dataArray = new JSONArray(data);

                        for (int j = 0; j < dataArray.length(); j++) {
                            JSONObject json = dataArray.getJSONObject(j);
                            CommunityForm communityForm = new CommunityForm(json);
                            loadedForms.add(communityForm);

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("CommunityFormsResponseListingFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("CommunityFormsResponseListingFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Nothing is done to views once the fragment is detached, as the result of a load that
            // outlived the screen.
            if (isAdded()) {
                if (isSuccess) {
                    // Only admin and resident have a toolbar action, so guard keeps it hidden.
                    if (isAdmin || isResident) {
                        toolbarActionButton.setVisibility(View.VISIBLE);
                    }

                    arrowDownLayout.setVisibility(View.VISIBLE);

                    // Clear then add replaces the list, so repeated loads never duplicate forms.
                    communityForms.clear();
                    communityForms.addAll(loadedForms);
                    // The spinner is rebuilt before the responses load, so filters map to the
                    // forms just loaded.
                    setupFormTypeSpinner();
                    // Starts the response load at the current offset: with no filters from offset
                    // 0, or with the filters of the first page when paging from onScroll.
                    if (offset == 0) {
                        loadResponses(false, "", "", "", "", "", offset, pageSize, "first");
                    } else {
                        loadResponses(false, pageKeyword, pageStartDate, pageEndDate, pageFormId, pageStatus, offset, pageSize, "first");
                    }
                } else {
                    // Failure ends the chain here: no responses load starts. When nothing has been
                    // loaded, the list area is replaced by a role-based message; the toolbar
                    // action is hidden.
                    CommonUtilities.dismissProgressDialog();
                    cancelPageLoad();
                    String noResponseMsg = "";
                    if (totalLoaded == 0) {
                        noResponseLayout.setVisibility(View.VISIBLE);

                        responsesLayout.setVisibility(View.GONE);
                    }
                    toolbarActionButton.setVisibility(View.GONE);

                    if (isAdmin) {
                        noResponseMsg = getResources().getString(R.string.txt_admin_no_community_forms_msg);
                    }

                    if (isResident) {
                        noResponseMsg = getResources().getString(R.string.txt_resident_no_community_forms_msg);
                    }

                    if (isGuard) {
                        noResponseMsg = getResources().getString(R.string.txt_guard_no_community_forms_msg);
                    }

                    noResponseText.setText(noResponseMsg);

                }

            }
        }

    }

    /**
     * Starts the responses task after the same network and host checks as loadForms. At offset 0
     * it first records the filters as the page filters, which every later scroll page reuses.
     */
    private void loadResponses(boolean showProgress, String keyword, String startDate, String endDate, String formId, String status, int offset, int pageSize, String loadMode) {
        String msg = "";

        // Only the first page sets the filters: a search from offset 0 stores its keyword, and a
        // scroll to offset 20 then sends that same keyword again.
        if (offset == 0) {
            pageKeyword = keyword;
            pageStartDate = startDate;
            pageEndDate = endDate;
            pageFormId = formId;
            pageStatus = status;
        }

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                // offset goes to the task as lastId and pageSize as the limit.
                new GetCommunityFormResponsesTask(responsesAction, token, userType, keyword, startDate, endDate, formId, status, offset, pageSize, loadMode, showProgress).execute();

                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                cancelPageLoad();
                msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            cancelPageLoad();
            msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * Fetches one page of responses for the given filters, appends it to responseList, and on
     * failure decides between the list and the empty message.
     */
    private class GetCommunityFormResponsesTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private String action, token, userType, keyword, startDate, endDate, formId, status;
        /**
         * lastId carries the page offset and limit the page size; a lastId of 0 means the first
         * page.
         */
        private int lastId, limit;
        private final boolean showProgress;
        private final String loadMode;
        private final ArrayList<Response> loadedResponses = new ArrayList<>();

        public GetCommunityFormResponsesTask(String action, String token, String userType, String keyword, String startDate, String endDate, String formId, String status, int lastId, int limit, String loadMode, boolean showProgress) {
            super();
            this.action = action;
            this.token = token;
            this.userType = userType;
            this.keyword = keyword;
            this.startDate = startDate;
            this.endDate = endDate;
            this.formId = formId;
            this.status = status;
            this.lastId = lastId;
            this.limit = limit;
            this.loadMode = loadMode;
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Only a search shows a dialog here. Other loads arrive from the forms task, whose
            // dialog is still open.
            if (isSearching) {
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Every filter is sent even when empty, along with the paging values.
            request = new RequestParams();
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("sUserType", userType);
            request.put("sKeyword", keyword);
            request.put("sStartDate", startDate);
            request.put("sEndDate", endDate);
            request.put("iFormId", formId);
            request.put("sStatus", status);
            request.put("iLastId", lastId);
            request.put("iLimit", limit);

            responseMap = webService.sendRequest(request);
            isSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            // errorMessage is read on every response, success or not.
            errorMessage = responseMap.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (isSuccess) {
                try {
                    String data = responseMap.get("data").toString();

                    dataArray = new JSONArray(data);

                    // Counted here, before the rows are shown, so onScroll's check sees the new
                    // total. With 20 rows loaded, a page of 13 makes it 33.
                    totalLoaded = totalLoaded + dataArray.length();

                    for (int j = 0; j < dataArray.length(); j++) {
                        JSONObject json = dataArray.getJSONObject(j);
                        // Rows are built into the task-local list and only added to responseList
                        // on the main thread.
                        Response response = new Response(json, false);
                        loadedResponses.add(response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("CommunityFormsResponseListingFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("CommunityFormsResponseListingFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Closed on every finish, attached or not, so a dialog opened by either task does not
            // stay on screen.
            CommonUtilities.dismissProgressDialog();

            if (isAdded()) {
                if (isSuccess) {
                    // Any success, even an empty page, shows the list layout and hides the empty
                    // message.
                    responsesLayout.setVisibility(View.VISIBLE);
                    noResponseLayout.setVisibility(View.GONE);

                    try {

                        // Pages append: offset 0 brings rows 0 to 19 and offset 20 adds rows 20 to
                        // 39 after them.
                        responseList.addAll(loadedResponses);
                        // A new adapter is made only for the first page; later pages reuse it,
                        // since it already holds responseList.
                        if (lastId == 0) {
                            responseAdapter = new ResponseAdapter(getActivity(), responseList);
                            responsesListView.setAdapter(responseAdapter);
                        }

                        responseAdapter.notifyDataSetChanged();
                        // Clearing this lets onScroll ask for the next page.
                        loadingMore = false;

                        // Set again after each success. A tap opens the details screen with that
                        // row's response id and adds it to the back stack over this hidden
                        // fragment.
                        responsesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Response response = responseAdapter.getItem(position);

                                Fragment communityFormsResponseDetailsFrag = new CommunityFormsResponseDetailsFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("fragmentFrom", "CommunityFormsResponseListingFragment");
                                bundle.putString("responseId", response.getResponseId());
                                communityFormsResponseDetailsFrag.setArguments(bundle);

                                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                                fragmentTransaction.hide(CommunityFormsResponseListingFragment.this);
                                fragmentTransaction.add(R.id.frame_container, communityFormsResponseDetailsFrag);
                                fragmentTransaction.addToBackStack("CommunityFormsResponseListingFragment");
                                fragmentTransaction.commit();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A failed page is undone first so scrolling can retry it.
                    cancelPageLoad();
                    String noResponseMsg = "";

                    // A search failure shows the "not found" text. Otherwise the text depends on
                    // the role, and a resident also gets the apply button.
                    if (isSearching) {
                        noResponseText.setText(getResources().getString(R.string.txt_no_community_form_found));
                    } else {
                        if (isAdmin) {
                            noResponseMsg = getResources().getString(R.string.txt_no_response_msg);
                        }

                        if (isResident) {
                            noResponseMsg = getResources().getString(R.string.txt_no_community_form_applied_msg);
                            applyNowButton.setVisibility(View.VISIBLE);
                        }

                        if (isGuard) {
                            noResponseMsg = getResources().getString(R.string.txt_guard_no_community_forms_msg);
                        }

                        noResponseText.setText(noResponseMsg);
                    }

                    // The empty message replaces the list only when nothing is loaded; a failed
                    // later page leaves the earlier rows in place.
                    if (totalLoaded == 0) {
                        responsesLayout.setVisibility(View.GONE);
                        noResponseLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

    }

    /**
     * Renders each response row; admin and guard rows show photo, name, unit and date, while
     * resident rows show the date in the name field.
     */
    private class ResponseAdapter extends BaseAdapter {

        /**
         * The same list object as the fragment's responseList, so growth there shows after
         * notifyDataSetChanged.
         */
        private ArrayList<Response> responses;
        public LayoutInflater inflater = null;
        private Context context;
        /**
         * Holds one progress bar per row position, filled in order as rows first appear for admin
         * and guard.
         */
        private ArrayList<ProgressBar> progressBars = new ArrayList<>();

        ResponseAdapter(Context context, ArrayList<Response> responses) {
            this.context = context;
            this.responses = responses;

            // The inflater stays null when no context was given, and getView cannot inflate rows
            // then.
            if (this.context != null) {
                inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
        }

        @Override
        public int getCount() {
            return responses.size();
        }

        @Override
        public Response getItem(int i) {
            return responses.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as its id.
            return i;
        }

        /**
         * Uses a ViewHolder on each row view, so a recycled row skips the view lookups.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View vi = view;
            final ViewHolder holder;

            try {
                if (vi == null) {
                    vi = inflater.inflate(R.layout.list_single_community_form_response, null);

                    holder = new ViewHolder();
                    holder.photoLayout = (RelativeLayout) vi.findViewById(R.id.rl_photo);
                    holder.unitBlockLayout = (LinearLayout) vi.findViewById(R.id.ll_unit_block_street);
                    holder.dateTimeLayout = (LinearLayout) vi.findViewById(R.id.ll_date_time);
                    holder.photoView = (CircleImageView) vi.findViewById(R.id.img_photo);
                    holder.photoProgress = (ProgressBar) vi.findViewById(R.id.pb_photo);
                    holder.nameView = (TextView) vi.findViewById(R.id.tv_name);
                    holder.unitNoView = (TextView) vi.findViewById(R.id.tv_unit_no);
                    holder.dateTimeView = (TextView) vi.findViewById(R.id.tv_date_time);
                    holder.formNameView = (TextView) vi.findViewById(R.id.tv_form_name);
                    holder.statusView = (TextView) vi.findViewById(R.id.tv_status);

                    vi.setTag(holder);

                    // A new row view records its progress bar under position i while fewer bars
                    // than responses are held, and tags the photo with that position.
                    if (isAdmin || isGuard) {
                        if (progressBars.size() < responses.size()) {
                            holder.photoView.setTag(i);
                            progressBars.add(i, holder.photoProgress);
                        }
                    }
                } else {
                    holder = (ViewHolder) vi.getTag();

                    if (isAdmin || isGuard) {
                        if (progressBars.size() < responses.size()) {
                            // A recycled row adds its bar only when the list has reached exactly
                            // position i, which keeps the bars in position order.
                            if (progressBars.size() == i) {
                                progressBars.add(i, holder.photoProgress);
                            }
                        }
                    }
                }

                Response response = getItem(i);

                String status = response.getStatus();
                String date = response.getDate();
                String formName = response.getFormName();
                String name = response.getName();
                String photoUrl = response.getPhotoUrl();
                String gender = response.getGender();
                String unitNo = response.getUnitNo();
                String unitBlock = response.getUnitBlock();
                Bitmap bmp = response.getPhotoBitmap();

                // A stored bitmap is shown when the row has a photo URL and the bitmap exists.
                // Otherwise a default photo is chosen by gender: F gets the female image, and M or
                // any other value gets the male image.
                if (isAdmin || isGuard) {
                    if (!photoUrl.equals("")) {
                        if (bmp != null) {
                            holder.photoView.setImageBitmap(bmp);
                        } else {
                            if (gender.equalsIgnoreCase("F")) {
                                holder.photoView.setImageResource(R.drawable.default_photo_female_user);
                            } else if (gender.equalsIgnoreCase("M")) {
                                holder.photoView.setImageResource(R.drawable.default_photo_male_user);
                            } else {
                                holder.photoView.setImageResource(R.drawable.default_photo_male_user);
                            }
                        }

                    } else {
                        holder.photoProgress.setVisibility(View.GONE);
                        holder.photoView.setVisibility(View.VISIBLE);

                        if (gender.equalsIgnoreCase("F")) {
                            holder.photoView.setImageResource(R.drawable.default_photo_female_user);
                        } else if (gender.equalsIgnoreCase("M")) {
                            holder.photoView.setImageResource(R.drawable.default_photo_male_user);
                        } else {
                            holder.photoView.setImageResource(R.drawable.default_photo_male_user);
                        }
                    }

                    // After one second the progress bar is hidden and the photo shown, whatever
                    // image was set above.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            holder.photoView.setVisibility(View.VISIBLE);
                            holder.photoProgress.setVisibility(View.GONE);
                        }
                    }, 1000);

                    holder.nameView.setText(name);
                    // Unit number and block are joined as "unitNo, unitBlock".
                    holder.unitNoView.setText(unitNo + ", " + unitBlock);
                    holder.dateTimeView.setText(date);

                    holder.photoLayout.setVisibility(View.VISIBLE);
                    holder.unitBlockLayout.setVisibility(View.VISIBLE);
                    holder.dateTimeLayout.setVisibility(View.VISIBLE);
                } else {
                    // Residents see the date in the name field; the photo, unit and date layouts
                    // are not made visible in this branch.
                    holder.nameView.setText(date);
                }

                holder.formNameView.setText(formName);

                String statusDisp = "";
                int statusColor = 0;

                // Codes match the status filter's: N new, A accepted, R rejected, C cancelled,
                // each with its own color, compared ignoring case. Any other code is shown as "-".
                if (status.equalsIgnoreCase("N")) {
                    statusDisp = getResources().getString(R.string.txt_new);
                    statusColor = getResources().getColor(R.color.common_text_color);
                } else if (status.equalsIgnoreCase("A")) {
                    statusDisp = getResources().getString(R.string.txt_status_accept);
                    statusColor = getResources().getColor(R.color.status_positive);
                } else if (status.equalsIgnoreCase("R")) {
                    statusDisp = getResources().getString(R.string.txt_rejected);
                    statusColor = getResources().getColor(R.color.txt_error);
                } else if (status.equalsIgnoreCase("C")) {
                    statusDisp = getResources().getString(R.string.txt_cancelled);
                    statusColor = getResources().getColor(R.color.txt_subtitle_black_color);
                } else {
                    statusDisp = "-";
                }

                holder.statusView.setText(statusDisp);
                holder.statusView.setTextColor(statusColor);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return vi;
        }

        /**
         * Caches one row's views; stored as the row view's tag.
         */
        private class ViewHolder {
            RelativeLayout photoLayout;
            LinearLayout unitBlockLayout;
            LinearLayout dateTimeLayout;
            CircleImageView photoView;
            ProgressBar photoProgress;
            TextView nameView;
            TextView unitNoView;
            TextView dateTimeView;
            TextView formNameView;
            TextView statusView;
        }

    }

    /**
     * id 1 builds the start date picker, opened on today. id 2 builds the end date picker, opened
     * on the last picked date with days before the start date blocked. Any other id returns null.
     */
    protected Dialog createDatePicker(int id) {
        switch (id) {
            case 1: {
                try {
                    // The start picker always opens on today's date; the fallback opens on the
                    // last picked date.
                    final Calendar c = Calendar.getInstance();
                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH);
                    int day = c.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog dpDialog = new DatePickerDialog(getActivity(), firstDateListener, year, month, day);
                    DatePicker dp = dpDialog.getDatePicker();

                    return dpDialog;
                } catch (Exception e) {
                    DatePickerDialog dpDialog = new DatePickerDialog(getActivity(), firstDateListener, pickedYear, pickedMonth, pickedDay);
                    return dpDialog;
                }
            }
            case 2: {
                try {
                    Calendar now = Calendar.getInstance();
                    now.add(Calendar.YEAR, pickedYear);
                    now.add(Calendar.MONTH, pickedMonth);
                    now.add(Calendar.DATE, pickedDay);

                    // startYear, startMonth and startDay hold the picked start date.
                    now.set(startYear, startMonth, startDay);

                    // Opens on the last date chosen in either picker, which is the start date
                    // until an end date is picked.
                    DatePickerDialog dpDialog = new DatePickerDialog(getActivity(), lastDateListener, pickedYear, pickedMonth, pickedDay);
                    DatePicker dp = dpDialog.getDatePicker();
                    // Days before the start date cannot be chosen.
                    dp.setMinDate(now.getTimeInMillis());
                    return dpDialog;
                } catch (Exception e) {
                    DatePickerDialog dpDialog = new DatePickerDialog(getActivity(), lastDateListener, pickedYear, pickedMonth, pickedDay);
                    return dpDialog;
                }
            }
        }
        return null;
    }

    /**
     * Builds the picker of forms, one button per entry in communityForms, so it lists whatever the
     * last forms load returned; with no forms it opens empty.
     */
    private void showFormOptionsDialog() {
        LayoutInflater li = LayoutInflater.from(getActivity());
        View formOptionsDialogView = li.inflate(R.layout.dialog_form_options, null);

        AlertDialog.Builder FormOptionsDialog = new AlertDialog.Builder(getActivity());

        FormOptionsDialog.setView(formOptionsDialogView);
        FormOptionsDialog.setCancelable(true);

        LinearLayout formOptionsDialogLayout = (LinearLayout) formOptionsDialogView.findViewById(R.id.layout_root);
        RelativeLayout formsLayout = (RelativeLayout) formOptionsDialogView.findViewById(R.id.rl_forms);
        LinearLayout formsParentLayout = (LinearLayout) formOptionsDialogView.findViewById(R.id.ll_forms_parent);

        try {
            // Clear view before add any
            formsParentLayout.removeAllViews();

            if (communityForms.size() > 0) {
                for (int j = 0; j < communityForms.size(); j++) {
                    addFormItem(formsParentLayout, j);
                }
            }

            // The dialog backgrounds are set only on Lollipop and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                formOptionsDialogLayout.setBackgroundResource(R.drawable.common_dialog);
                formsLayout.setBackgroundResource(R.drawable.common_dialog);
                formsParentLayout.setBackgroundResource(R.drawable.common_dialog);

            }
        } catch (Exception e) {
            Log.e("CommunityFormsResponseListingFragment", "" + e.getMessage());
        }

        // Kept in a field because each form button dismisses it on click; the buttons are made
        // before this line, but a click can only come once the dialog is shown.
        formOptionsDialog = FormOptionsDialog.create();
        // A transparent window lets the layout's own background drawable be all that shows.
        formOptionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        formOptionsDialog.show();
    }

    /**
     * Inflates one form button and styles it by its place in the list, then adds it to
     * parentLayout.
     */
    private void addFormItem(LinearLayout parentLayout, int position) {
        int layoutPosition = position;

        View formChildItem = LayoutInflater.from(getContext()).inflate(R.layout.list_single_item_form_name, null);
        LinearLayout formChildLayout = (LinearLayout) formChildItem.findViewById(R.id.ll_form_child);
        Button formButton = (Button) formChildItem.findViewById(R.id.btn_form);
        View lineTopView = (View) formChildItem.findViewById(R.id.view_line_top);
        View lineBottomView = (View) formChildItem.findViewById(R.id.view_line_bottom);
        String formName = communityForms.get(position).getFormName();

        // Styling by count and position, only on Lollipop and later. A single form gets the plain
        // background and no lines. With two, the first gets the top style and the second the other
        // style with both lines hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            formChildLayout.setBackgroundResource(R.drawable.common_dialog);
            formButton.setBackgroundResource(R.drawable.common_dialog);

            if (communityForms.size() > 0) {
                if (communityForms.size() == 1) {
                    formChildLayout.setBackgroundResource(R.drawable.common_dialog);
                    formButton.setBackgroundResource(R.drawable.common_dialog);
                    lineTopView.setVisibility(View.GONE);
                    lineBottomView.setVisibility(View.GONE);
                } else if (communityForms.size() == 2) {
                    if (layoutPosition == 0) {
                        formChildLayout.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                        formButton.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                    } else {
                        formChildLayout.setBackgroundResource(R.drawable.common_dialog_button_white);
                        formButton.setBackgroundResource(R.drawable.common_dialog_button_white);
                        lineTopView.setVisibility(View.GONE);
                        lineBottomView.setVisibility(View.GONE);
                    }
                } else {
                    // With three or more forms, the first uses the top style without a top line
                    // and the last uses the other style. Any middle row uses the top style, each
                    // row after the first shows a top line, and no row shows a bottom line. For
                    // three forms: 0 top without line, 1 top with line, 2 other with line.
                    if (layoutPosition == 0) {
                        formChildLayout.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                        formButton.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                        lineTopView.setVisibility(View.GONE);
                    } else {
                        if (layoutPosition == communityForms.size() - 1) {
                            formChildLayout.setBackgroundResource(R.drawable.common_dialog_button_white);
                            formButton.setBackgroundResource(R.drawable.common_dialog_button_white);
                        } else {
                            formChildLayout.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                            formButton.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                        }
                        lineTopView.setVisibility(View.VISIBLE);
                    }

                    lineBottomView.setVisibility(View.GONE);
                }
            }
        }

        formButton.setText(formName);

        // layoutPosition is captured, so each button opens the form at its own index.
        formButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The dialog is closed before the new screen is added.
                formOptionsDialog.dismiss();

                // Create the fragment and pass the communityForm obj
                Fragment communityFormsViewEditFrag = new CommunityFormsViewEditFragment();
                FragmentManager fragmentManager;
                FragmentTransaction fragmentTransaction;
                Bundle bundle;

                bundle = new Bundle();
                bundle.putString("fragmentFrom", "CommunityFormsResponseListingFragment");
                bundle.putInt("formMode", 3);
                // The cast needs CommunityForm to implement Serializable, or it throws when the
                // button is tapped.
                bundle.putSerializable("communityFormObj", (Serializable) communityForms.get(layoutPosition));

                communityFormsViewEditFrag.setArguments(bundle);

                fragmentManager = getActivity().getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                // Same hide, add and back stack pattern as the other screens, so back returns to
                // this list.
                fragmentTransaction.hide(CommunityFormsResponseListingFragment.this);
                fragmentTransaction.add(R.id.frame_container, communityFormsViewEditFrag);
                fragmentTransaction.addToBackStack("CommunityFormsResponseListingFragment");
                fragmentTransaction.commit();
            }
        });

        parentLayout.addView(formChildItem);
    }

}
