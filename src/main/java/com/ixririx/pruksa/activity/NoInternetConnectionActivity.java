/*
 * Shows a blocking screen while the device is offline and closes itself once a network is active,
 * when a "FINISH_NO_INTERNET_CONNECTION_ACTIVITY" broadcast arrives, or when the user picks
 * offline mode. The role copied from CommonUtilities.userRole in onCreate chooses the message
 * text. It also chooses which home screen's static noInternetShown flag is reset on closing. The
 * finish receiver is registered in onCreate and unregistered in onDestroy. Every onResume,
 * including the return from the Wi-Fi settings screen, checks the active network again.
 */
package com.ixririx.pruksa.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixririx.pruksa.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;

public class NoInternetConnectionActivity extends AppCompatActivity{



    /**
     * Copied once in onCreate. The closing paths compare it case-sensitively to "RESIDENT" and
     * "ADMIN", but bindViews compares it case-insensitively.
     */
    private String userRole;
    private TextView messageView;
    private Button settingsButton, goOfflineButton;
    /**
     * Static, so the double-press window carries over between instances of this screen. Zero means
     * the first press only shows the toast.
     */
    private static long lastBackPressTime=0;

    /**
     * Resetting the matching home screen's noInternetShown flag lets that screen open this one
     * again the next time the connection drops.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("FINISH_NO_INTERNET_CONNECTION_ACTIVITY")){
                finish();
                if(userRole != null){
                    if(!userRole.isEmpty()){
                        if(userRole.equals("RESIDENT")){
                            ResidenceHomeActivityBM.noInternetShown = false;
                        }else if(userRole.equals("ADMIN")){
                            CommitteeHomeActivityBM.noInternetShown = false;
                        }
                    }
                }
            }
        }
    };

    private static IntentFilter buildIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("FINISH_NO_INTERNET_CONNECTION_ACTIVITY");
        return filter;
    }

    /**
     * A network that is still connecting already counts as connected. The isFinishing check stops
     * a resume that comes during closing from finishing again and resetting the flags twice.
     */
    private void checkConnectivity(){
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        Log.d("NoInternetConnectionActivity", "isconnected after onResume: "+isConnected);
        Log.d("NoInternetConnectionActivity", "is finishing: "+isFinishing());
        if(isConnected && !isFinishing()){
            finish();
            if(userRole != null){
                if(!userRole.isEmpty()){
                    if(userRole.equals("RESIDENT")){
                        ResidenceHomeActivityBM.noInternetShown = false;
                    }else if(userRole.equals("ADMIN")){
                        CommitteeHomeActivityBM.noInternetShown = false;
                    }
                }
            }
        }
    }

    private void bindViews(){
        settingsButton = (Button) findViewById(R.id.btn_online_setting);
        goOfflineButton = (Button) findViewById(R.id.btn_go_offline);
        messageView = (TextView) findViewById(R.id.tv_msg);
        // Any role other than ADMIN keeps the message set in the layout.
        if(userRole.equalsIgnoreCase("ADMIN")){
            messageView.setText(getResources().getString(R.string.txt_offline_admin_msg));
        }

    }

    private void setListeners(){
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returning from the Wi-Fi settings runs onResume, which checks the connection
                // again.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        goOfflineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both roles send the same "GO_OFFLINE_MODE" broadcast and differ only in which
                // flag they reset. A null or empty role does nothing, and the screen stays open.
                if(userRole != null){
                    if(!userRole.isEmpty()){
                        Intent intent = null;
                        if(userRole.equals("RESIDENT")){
                            intent = new Intent("GO_OFFLINE_MODE");
                            ResidenceHomeActivityBM.noInternetShown = false;
                        }else if(userRole.equals("ADMIN")){
                            intent = new Intent("GO_OFFLINE_MODE");
                            CommitteeHomeActivityBM.noInternetShown = false;
                        }
                        sendBroadcast(intent);
                        NoInternetConnectionActivity.this.finish();
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {

        // Example: a press at 10000 ms after one at 8500 ms gives 8500 + 2000 > 10000, so
        // finishAffinity closes every activity of this affinity. A press at 11000 ms would only
        // show the toast.
        if(lastBackPressTime+ 2000 > System.currentTimeMillis()){
            this.finishAffinity();
        }else{
            Toast.makeText(getBaseContext(), getResources().getString(R.string.txt_press_back_leave),Toast.LENGTH_SHORT).show();
        }

        // Stored on every press, so each toast starts a new two-second window.
        lastBackPressTime = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet_connection);

        CommonUtilities.setOrientationByScreenSize(this);
        // Must be set before bindViews, which reads it to choose the message.
        userRole = CommonUtilities.userRole;
        registerReceiver(finishReceiver,buildIntentFilter());
        bindViews();
        setListeners();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume(){
        Log.d("NoInternetConnectionActivity", "on resume");
        super.onResume();
        checkConnectivity();
    }
}
