/*
 * Reads one unit's details from the arguments and turns the resident JSON into rows in onCreate.
 * onCreateView then shows the unit, its home number and the residents list. Each resident row and
 * the home number get a call button that is disabled when the number is empty or the text "null".
 * Any enabled button opens the dialer through dial().
 */
package com.ixririx.pruksa.fragment.Security;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intercom card of one unit from the resident directory: unit, block/street, the unit's home
 * telephone and its residents ("Resident": JSON text of [{residentName, residentType, mobile}] or
 * "null"), each of which the guard can call.
 */
public class UnitDetailsFragment extends Fragment {

    /**
     * These defaults apply when there are no arguments, so the view still fills with empty text
     * and an empty list.
     */
    private String blockStreet = "", unitNo = "", homeTel = "", residentJson = "null";
    private ArrayList<HashMap<String, String>> residents = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The street list passes "UnitNo" and "BlockStreet", the search "Unit" only.
            blockStreet = bundle.getString("BlockStreet", "");
            unitNo = bundle.getString("UnitNo", bundle.getString("Unit", ""));
            homeTel = bundle.getString("HomeTel", "");
            residentJson = bundle.getString("Resident", "null");
        }
        try {
            // Treats null, the text "null" and an empty string as having no residents.
            if (residentJson != null && !residentJson.equalsIgnoreCase("null") && !residentJson.equals("")) {
                // A JSONException at any entry, such as a missing key, ends parsing. Rows added
                // before it are kept and the rest are dropped.
                JSONArray array = new JSONArray(residentJson);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject resident = array.getJSONObject(i);
                    HashMap<String, String> row = new HashMap<>();
                    row.put("name", CommonUtilities.decodeText(resident.getString("residentName")));
                    row.put("type", CommonUtilities.capitalize(resident.getString("residentType")));
                    // getString turns a JSON null into the text "null", which the row's call
                    // button treats as no number.
                    row.put("mobile", resident.getString("mobile"));
                    residents.add(row);
                }
            }
        } catch (JSONException e) {
            Log.e("UnitDetailsFragment", "Error :" + e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unit_details, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        ImageButton backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        TextView hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        TextView unitNoView = (TextView) view.findViewById(R.id.tv_unit_no);
        TextView blockStreetView = (TextView) view.findViewById(R.id.tv_block_street);
        TextView homeTelView = (TextView) view.findViewById(R.id.tv_home_tel);
        ImageButton callHomeButton = (ImageButton) view.findViewById(R.id.img_call);
        ListView residentList = (ListView) view.findViewById(R.id.lv_resident);
        TextView noResidentView = (TextView) view.findViewById(R.id.tv_no_resident);

        hostNameView.setText(getResources().getString(R.string.txt_unit_details));
        unitNoView.setText(unitNo);
        blockStreetView.setText(blockStreet);
        // The block/street line is hidden when empty, which is the case for arguments from the
        // search.
        blockStreetView.setVisibility(blockStreet.equals("") ? View.GONE : View.VISIBLE);
        // An empty home number or the text "null" shows "-" and disables its call button.
        boolean hasHomeTel = !homeTel.equals("") && !homeTel.equalsIgnoreCase("null");
        homeTelView.setText(hasHomeTel ? homeTel : "-");
        callHomeButton.setEnabled(hasHomeTel);
        // The placeholder text shows only when parsing produced no rows.
        noResidentView.setVisibility(residents.isEmpty() ? View.VISIBLE : View.GONE);

        residentList.setAdapter(new SimpleAdapter(getActivity(), residents, R.layout.list_single_unit_resident,
                new String[]{"name", "type"}, new int[]{R.id.tv_resident_name, R.id.tv_resident_type}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Overridden because SimpleAdapter binds only the name and type texts; the call
                // button is wired per row here. Recycled rows are re-wired each time, so no click
                // keeps a previous row's number.
                View row = super.getView(position, convertView, parent);
                // Made final so the click listener can use it. The value comes from the parsed
                // row, so it is never null.
                final String mobile = residents.get(position).get("mobile");
                ImageButton callButton = (ImageButton) row.findViewById(R.id.img_call);
                callButton.setEnabled(!mobile.equals("") && !mobile.equalsIgnoreCase("null"));
                callButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dial(mobile);
                    }
                });
                return row;
            }
        });

        callHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dial(homeTel);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return view;
    }

    private void dial(String number) {
        // The number goes into a "tel:" URI unchanged. ACTION_DIAL only pre-fills the dialer and
        // does not place the call.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }
}
