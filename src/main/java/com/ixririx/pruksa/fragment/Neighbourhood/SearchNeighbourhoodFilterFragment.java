/*
 * Shows a filter screen with two spinners, one for neighbourhood type and one for country, and on
 * Select opens SearchNeighbourhoodFragmentNew with the chosen values as arguments. onCreate copies
 * the caller's arguments into the *Arg fields before onCreateView runs, so the spinner setup
 * methods called from initViews can preselect entries from them. The type spinner's listener keeps
 * the neighbourhoodType code in step with the selected label. Select checks both spinners, trims
 * the back stack, then replaces the container with the search fragment. The first entry of each
 * spinner is hidden from its drop-down list.
 */
package com.ixririx.pruksa.fragment.Neighbourhood;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.bean.Country;
import com.ixririx.pruksa.helper.DatabaseHandler;
import com.ixririx.pruksa.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class SearchNeighbourhoodFilterFragment extends Fragment {
    private Button selectButton;
    private Spinner countrySpinner, neighbourhoodTypeSpinner;
    private TextView titleView;
    private ImageButton backButton;
    private String[] neighbourhoodTypes = null;
    /**
     * neighbourhoodType holds the code sent onward (ALL, HIGHRISE, LANDED or BOTH), not the
     * visible label; it stays "" until positions 1 to 4 are picked.
     */
    private String companyId = "", fragmentFrom = "", neighbourhoodType = "", selectedTypeLabel;
    SessionManager sessionManager;
    /**
     * neighbourhoodTypeArg and countryArg are filled from the arguments in onCreate and used only
     * to preselect the spinners.
     */
    private String filterValue = "", neighbourhoodTypeArg = "", countryArg = "", previousFragment = "";
    RequestParams requestParams = new RequestParams();
    private String selectedCountry;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_search_neighbourhood_filter, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // initViews must run before setListeners, since the listeners are attached to the views
        // that initViews looks up.
        initViews(rootView);
        setListeners();

        return rootView;
    }

    public void initViews(View rootView) {

        titleView = (TextView) rootView.findViewById(R.id.tv_snf_fragment_name);
        backButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        neighbourhoodTypeSpinner = (Spinner) rootView.findViewById(R.id.spin_neighbourhood_type);
        countrySpinner = (Spinner) rootView.findViewById(R.id.spin_country);
        selectButton = (Button) rootView.findViewById(R.id.btn_select);

        titleView.setText(getResources().getString(R.string.txt_filter));

        // neighbourhood type spinner
        setupNeighbourhoodTypeSpinner();

        // country spinner
        setupCountrySpinner();

    }

    // fragment onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity());
        if (sessionManager.isLoggedIn()) {
            sessionManager.redirectToLogin();
            companyId = (String) sessionManager.getUserDetails().get("companyid");
        }

        // Bundle.getString returns null for a missing key, which is why both spinner setups check
        // their argument for null before using it.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            neighbourhoodTypeArg = bundle.getString("neighbourhood_type");
            countryArg = bundle.getString("country");
            previousFragment = bundle.getString("fragment_before");

        }

        //to know the bundle whether got data from previous fragment
        Log.d("SearchNeighbourhoodFilterFragment", "bundle: " + bundle);

    }

    public void setListeners() {

        // listener for back button
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                // Popping the top back stack entry returns to whichever screen opened this filter.
                getActivity().getSupportFragmentManager().popBackStack();

            }
        });


        // listener for select button
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Position 0 is the "please select" label, so 0 means no type has been chosen yet.
                int selectedNeighbourhoodType = neighbourhoodTypeSpinner.getSelectedItemPosition();

                // The country label text itself is what gets passed on, not a code.
                selectedCountry = countrySpinner.getSelectedItem().toString();
                if (selectedNeighbourhoodType == 0) {
                    neighbourhoodTypeSpinner.requestFocusFromTouch();
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_required_data), Toast.LENGTH_SHORT).show();
                } else if (selectedCountry == "") {
                    countrySpinner.requestFocusFromTouch();
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_required_data), Toast.LENGTH_SHORT).show();
                } else {

                    Fragment searchNeighbourhoodFragment = new SearchNeighbourhoodFragmentNew();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // The stack is trimmed first, so the replace and addToBackStack below are
                    // applied to the shortened stack.
                    popBackStack();
                    Bundle bundle = new Bundle();
                    // The code set by the type spinner's listener is sent, so the receiver gets
                    // e.g. "LANDED" rather than the translated label.
                    bundle.putString("neighbourhood_type", neighbourhoodType);
                    bundle.putString("country", selectedCountry);
                    bundle.putString("FRAGMENT_FROM", "SearchNeighbourhoodFilterFragment");
                    searchNeighbourhoodFragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, searchNeighbourhoodFragment);
                    fragmentTransaction.addToBackStack("SearchNeighbourhoodFilterFragment");
                    fragmentTransaction.commit();
                }
            }
        });

    }

    /**
     * Pops the entry second from the top together with everything above it. Example: with entries
     * [A, B, C] the count is 3, index 1 gives B's id, and the inclusive pop removes B and C,
     * leaving A. With zero or one entry nothing is popped.
     */
    private void popBackStack() {

        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 1) {
            fm.popBackStack(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 2).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

    }

    public void setupCountrySpinner() {

        // Country rows come from the local database, not from the web service.
        DatabaseHandler db = new DatabaseHandler(getActivity());

        List<Country> countries = db.getAllCountries();

        List<String> labels = new ArrayList<>();

        // This fixed label is always position 0, shown as the initial selection but hidden from
        // the drop-down by the adapter below.
        String firstCountry = "Malaysia";
        labels.add(firstCountry);


        // looping through all item and add into spinner
        String spinnerValueTo = "";


        // Each country adds its name as a label, in the order getAllCountries returns them; the
        // code is read but only the name ends up in the spinner.
        for (Country country : countries) {

            spinnerValueTo = country.getCode();

            String spinnerValue = country.getName();

            if (spinnerValueTo.trim().equals("")) {
                labels.add(spinnerValue);
            } else {
                labels.add(spinnerValue);
            }
        }


        // handling on item selected listener
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                TextView text = (TextView) view;
                // getDimension already returns pixels, so the size is applied with COMPLEX_UNIT_PX
                // to avoid scaling it twice.
                float fontSize = getResources().getDimension(R.dimen.common_font_size);
                if (text != null)
                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });



        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, labels) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = null;

                // Position 0 is replaced by a zero-height, GONE TextView. convertView is ignored
                // and null is passed to super, so a recycled hidden view is never reused for a
                // real row.
                if (position == 0) {
                    // hide the hint item
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    view = tv;
                    view.setVisibility(View.GONE);
                } else {
                    view = super.getDropDownView(position, null, parent);
                }
                // Turns off the scrollbar on the drop-down list each time a row view is built.
                parent.setVerticalScrollBarEnabled(false);

                return view;
            }
        };

        // Drop down layout style
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        // attaching data adapter to spinner
        countrySpinner.setAdapter(dataAdapter);


        // getPosition matches the whole label text, so countryArg must be exactly a name as it
        // appears in the spinner.
        if (countryArg != null && !countryArg.equalsIgnoreCase("")) {
            int spinnerPosition = dataAdapter.getPosition(countryArg);
            countrySpinner.setSelection(spinnerPosition);
        }


    }

    public void setupNeighbourhoodTypeSpinner() {

        // The order of these five labels must match the position checks in the listener and the
        // code-to-label mapping below.
        neighbourhoodTypes = new String[5];

        neighbourhoodTypes[0] = getResources().getString(R.string.txt_please_select);
        neighbourhoodTypes[1] = getResources().getString(R.string.txt_all);
        neighbourhoodTypes[2] = getResources().getString(R.string.txt_high_rise);
        neighbourhoodTypes[3] = getResources().getString(R.string.txt_landed);
        neighbourhoodTypes[4] = getResources().getString(R.string.txt_highrise_and_landed);


        // handling on item selected listener
        neighbourhoodTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {

                // Position 0 leaves neighbourhoodType unchanged, so the Select handler relies on
                // the position check instead of this field.
                if (position == 1) {
                    neighbourhoodType = "ALL";
                } else if (position == 2) {
                    neighbourhoodType = "HIGHRISE";
                } else if (position == 3) {
                    neighbourhoodType = "LANDED";
                } else if (position == 4) {
                    neighbourhoodType = "BOTH";
                }

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, neighbourhoodTypes) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = null;

                if (position == 0) {
                    // hide the hint item
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    view = tv;
                    view.setVisibility(View.GONE);
                } else {
                    view = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);

                return view;
            }
        };

        // Drop down layout style
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        // attaching data adapter to spinner
        neighbourhoodTypeSpinner.setAdapter(dataAdapter);


        // Turns the incoming code back into its label and then into a position. Example:
        // "HIGHRISE" gives neighbourhoodTypes[2], and getPosition returns 2 for setSelection.
        if (neighbourhoodTypeArg != null && !neighbourhoodTypeArg.equalsIgnoreCase("")) {

            if (neighbourhoodTypeArg.equals("ALL")) {
                selectedTypeLabel = neighbourhoodTypes[1];
            } else if (neighbourhoodTypeArg.equals("HIGHRISE")) {
                selectedTypeLabel = neighbourhoodTypes[2];
            } else if (neighbourhoodTypeArg.equals("LANDED")) {
                selectedTypeLabel = neighbourhoodTypes[3];
            } else if (neighbourhoodTypeArg.equals("BOTH")) {
                selectedTypeLabel = neighbourhoodTypes[4];
            }

            // For a code outside the four known values, selectedTypeLabel keeps its previous
            // value, which is null on first use.
            int spinnerPosition = dataAdapter.getPosition(selectedTypeLabel);
            neighbourhoodTypeSpinner.setSelection(spinnerPosition);
        }


    }
}
