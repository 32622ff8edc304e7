/*
 * Builds a list of numbers to call from the arguments and puts the inherited form underneath it.
 * onCreate adds the resident, then the unit owner, then the contacts sorted by priority. Entries
 * without a number and numbers already listed are skipped. onCreateView builds the parent's form
 * view, places it inside this screen's layout below the unit text and the list, and tapping a row
 * opens the dialer with that number.
 */
package com.ixririx.pruksa.fragment.Security;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixririx.pruksa.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Walk-in registration that needs the unit's approval (approval required, or the guard chose to
 * call): the RegisterWalkInVisitorNew4 form, headed by the unit ("blockStreet", "unitNo") and the
 * people the guard can call for the approval - the resident, the owner and the unit's contacts
 * ("Contact": contactName, mobile, priority) in priority order.
 */
public class RegisterWalkInVisitorNew5 extends RegisterWalkInVisitorNew4 {

    /**
     * Rows keyed "name" and "mobile", bound by the SimpleAdapter. The click handler reads the row
     * at the clicked position, so list order equals adapter order.
     */
    private ArrayList<HashMap<String, String>> callList = new ArrayList<>();
    private String unitInfo = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        String blockStreet = bundle.getString("blockStreet", "");
        String unitNo = bundle.getString("unitNo", "");
        String residentName = bundle.getString("residentName", "");
        // trim() drops the joining space when one part is empty. For example, "" and "12" give
        // "12".
        unitInfo = (blockStreet + " " + unitNo).trim();

        addCall(residentName, bundle.getString("residentMobile"));
        // The owner is listed under the role label rather than a name. addCall drops this row if
        // the owner's mobile equals the resident's.
        addCall(getResources().getString(R.string.txt_role_unit_owner), bundle.getString("ownerMobile"));

        ArrayList<HashMap<String, Object>> contacts = (ArrayList<HashMap<String, Object>>) bundle.getSerializable("Contact");
        if (contacts != null) {
            // Sorting a copy leaves the list held in the arguments in its original order.
            ArrayList<HashMap<String, Object>> sorted = new ArrayList<>(contacts);
            Collections.sort(sorted, new Comparator<HashMap<String, Object>>() {
                @Override
                public int compare(HashMap<String, Object> a, HashMap<String, Object> b) {
                    return comparePriority(a.get("priority"), b.get("priority"));
                }
            });
            for (HashMap<String, Object> contact : sorted) {
                // A missing mobile becomes the text "null" through String.valueOf, which addCall
                // treats as no number.
                addCall(String.valueOf(contact.get("contactName")), String.valueOf(contact.get("mobile")));
            }
        }
    }

    /**
     * Numeric priorities come first in ascending order, then non-numeric ones in string order. For
     * example, "10", "x" and "2" sort as 2, 10, x.
     */
    private static int comparePriority(Object a, Object b) {
        Double na = priorityNumber(a), nb = priorityNumber(b);
        if (na != null && nb != null) return Double.compare(na, nb);
        if (na != null) return -1;
        if (nb != null) return 1;
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /**
     * null becomes the text "null", which fails to parse, so this returns null for it as well.
     */
    private static Double priorityNumber(Object o) {
        try {
            return Double.valueOf(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Numbers already listed (the owner is often the resident) are not repeated. */
    private void addCall(String name, String mobile) {
        // The text "null" is rejected along with null and empty strings.
        if (mobile == null || mobile.equals("") || mobile.equalsIgnoreCase("null")) {
            return;
        }
        for (HashMap<String, String> row : callList) {
            // Matching is exact string equality, so the same number written differently is listed
            // twice.
            if (row.get("mobile").equals(mobile)) {
                return;
            }
        }
        HashMap<String, String> row = new HashMap<>();
        row.put("name", name);
        row.put("mobile", mobile);
        callList.add(row);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's form view is built first and then added into this layout's frame below.
        View formView = super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_reg_walkin_visitor_new5, container, false);

        TextView unitInfoView = (TextView) view.findViewById(R.id.tv_unit_info);
        ListView contactList = (ListView) view.findViewById(R.id.lv_contact);
        FrameLayout formLayout = (FrameLayout) view.findViewById(R.id.fl_walkin_form);

        unitInfoView.setText(unitInfo);
        contactList.setAdapter(new SimpleAdapter(getActivity(), callList, R.layout.list_single_walkin_contact,
                new String[]{"name", "mobile"}, new int[]{R.id.tv_contact_name, R.id.tv_mobile}));
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // ACTION_DIAL only opens the dialer with the number filled in; the guard still
                // places the call.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + callList.get(position).get("mobile"))));
            }
        });
        formLayout.addView(formView);
        return view;
    }
}
