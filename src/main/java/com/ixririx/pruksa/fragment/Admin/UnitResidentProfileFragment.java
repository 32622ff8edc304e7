/*
 * Shows one resident's details, taken from the fragment arguments, and offers dial, SMS and e-mail
 * actions for them. onCreate copies each row value into a string field, and onCreateView puts
 * those fields into the views and starts the photo load. It enables each action only when shown()
 * gives something other than "-" for its value. The click handlers read the same raw fields, and
 * leaving the screen sets CommonUtilities.clickAllowed back to true.
 */
package com.ixririx.pruksa.fragment.Admin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.DownloadProfilePhoto;

import java.util.HashMap;

/**
 * Read-only card of one resident of a unit, from the row map ("hashValue": name, relation, gender,
 * photo, mobile, email) and "UNIT_NO", with call, message and e-mail actions.
 */
public class UnitResidentProfileFragment extends Fragment {

    /**
     * All fields start empty when no arguments are passed: the name and relation views then stay
     * blank, and mobile and email show as "-".
     */
    private String unitNo = "", name = "", relation = "", gender = "", photo = "", mobile = "", email = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            unitNo = bundle.getString("UNIT_NO");
            // Unchecked cast, so the caller must store a HashMap<String, Object> under
            // "hashValue".
            HashMap<String, Object> item = (HashMap<String, Object>) bundle.getSerializable("hashValue");
            // String.valueOf turns a missing or null entry into the text "null". shown() later
            // treats that text as empty for mobile and email, but name and relation are displayed
            // as they are.
            name = String.valueOf(item.get("name"));
            relation = String.valueOf(item.get("relation"));
            gender = String.valueOf(item.get("gender"));
            photo = String.valueOf(item.get("photo"));
            mobile = String.valueOf(item.get("mobile"));
            email = String.valueOf(item.get("email"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unit_resident_profile, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        ImageButton backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        TextView hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        ImageView photoView = (ImageView) view.findViewById(R.id.img_photo);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pBar);
        TextView nameView = (TextView) view.findViewById(R.id.tv_name);
        TextView relationView = (TextView) view.findViewById(R.id.tv_relation);
        TextView unitNoView = (TextView) view.findViewById(R.id.tv_unit_no);
        TextView mobileView = (TextView) view.findViewById(R.id.tv_mobile);
        TextView emailView = (TextView) view.findViewById(R.id.tv_email);
        ImageButton callButton = (ImageButton) view.findViewById(R.id.img_call);
        ImageButton messageButton = (ImageButton) view.findViewById(R.id.img_message);
        ImageButton emailButton = (ImageButton) view.findViewById(R.id.img_email);

        hostNameView.setText(getResources().getString(R.string.txt_resident_profile));
        nameView.setText(name);
        relationView.setText(relation);
        unitNoView.setText(unitNo);
        mobileView.setText(shown(mobile));
        emailView.setText(shown(email));
        // DownloadProfilePhoto gets the photo value, the gender, the progress bar and the target
        // view, and starts without this method waiting for it.
        new DownloadProfilePhoto(photo, gender, progressBar, photoView).execute();

        // Compares against shown() rather than the raw field, so null, "" and "null" all disable
        // call and SMS. For example, a mobile of "12345" enables both buttons.
        boolean hasMobile = !shown(mobile).equals("-");
        callButton.setEnabled(hasMobile);
        messageButton.setEnabled(hasMobile);
        emailButton.setEnabled(!shown(email).equals("-"));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in, so no call is
                // placed without the user.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobile)));
            }
        });

        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The smsto: scheme with ACTION_SENDTO opens a messaging app addressed to the raw
                // mobile value.
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mobile)));
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A mailto: URI with ACTION_SENDTO limits the targets to e-mail apps. The chooser
                // is titled with txt_action_no_app.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.txt_action_no_app)));
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The list blocked further taps while this profile was open.
        CommonUtilities.clickAllowed = true;
    }

    /**
     * Maps null, "" and "null" in any letter case to "-", and returns every other value unchanged.
     * The button checks above rely on this exact "-".
     */
    private static String shown(String value) {
        return value == null || value.equals("") || value.equalsIgnoreCase("null") ? "-" : value;
    }
}
