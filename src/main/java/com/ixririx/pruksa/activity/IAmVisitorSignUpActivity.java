/*
 * Opens the visitor sign-up screen. onCreate makes the layout's toolbar the action bar, turns off
 * its title and up button, and places VisitorSignUpAsMemberFragment in frame_container with this
 * activity's name as FRAGMENT_FROM. onBackPressed pops fragments that were added to the back stack
 * and, once the stack is empty, closes the activity.
 */
package com.ixririx.pruksa.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.Residence.HomeFragment;
import com.ixririx.pruksa.fragment.Residence.ResidenceHomeBottomMenuFragment;
import com.ixririx.pruksa.fragment.VisitorSignUpAsMemberFragment;
import com.ixririx.pruksa.utils.CommonUtilities;

public class IAmVisitorSignUpActivity extends AppCompatActivity {
    private String screenName = "IAmVisitorSignUpActivity";

    @Override
    public void onBackPressed() {
        FragmentManager fm_bottom = getSupportFragmentManager();
        Fragment fragment_bottom = null;
        fragment_bottom = getSupportFragmentManager().findFragmentById(R.id.frame_container);

        if (fm_bottom.getBackStackEntryCount() > 0) {
            // A count of 1 means this pop empties the stack, so the action bar is hidden at that
            // point.
            if (fm_bottom.getBackStackEntryCount() == 1) getSupportActionBar().hide();

            fm_bottom.popBackStack();
        }
        else if (!(fragment_bottom instanceof HomeFragment)
                            && !(fragment_bottom instanceof ResidenceHomeBottomMenuFragment)){
            super.onBackPressed();
            finish();
        }
        else {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_visitor);
        CommonUtilities.setOrientationByScreenSize(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Use the toolbar as the action bar
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Fragment fragment = null;
        fragment = new VisitorSignUpAsMemberFragment();
        Bundle data = new Bundle();
        // The fragment receives screenName under the FRAGMENT_FROM key.
        data.putString("FRAGMENT_FROM", screenName);
        fragment.setArguments(data);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frame_container, fragment);
        fragmentTransaction.commit();

    }
}
