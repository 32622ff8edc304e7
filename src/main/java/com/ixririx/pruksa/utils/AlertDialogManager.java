/*
 * Builds the app's custom-styled alert dialogs: a one-button message dialog and a two-button
 * logout confirmation. Both inflate a layout and use the rounded drawables only on API 21 and
 * above. Both make the window background transparent so the layout's own background shows, and
 * attach button listeners after show(). Confirming logout starts the nested Logout task, which
 * sends the token to the web service on a background thread. Meanwhile the click handler clears
 * local session state, settings, timers and notifications on the UI thread without waiting for the
 * server reply.
 */
package com.ixririx.pruksa.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.activity.SplashScreenActivity;
import com.ixririx.pruksa.entity.NotificationSettings;
import com.ixririx.pruksa.fcm.NotificationUtils;

import java.util.HashMap;

public class AlertDialogManager {
    /**
     * Holds the logout dialog so the button listeners created after it can dismiss it; each
     * showLogoutDialog call replaces it.
     */
    private AlertDialog dialog;

    /**
     * Shows a dialog whose title is rendered in bold above the message, separated by a blank line,
     * with an OK button that only dismisses it.
     */
    public void showMessageDialog(Context context, String title, String message, Boolean success) {
        LayoutInflater inflater = LayoutInflater.from(context);

        Builder builder = new Builder(context);
        View dialogView = inflater.inflate(R.layout.dialog_common, null);
        builder.setView(dialogView);
        // Back presses and outside touches do not close it, so the OK button is the only way out.
        builder.setCancelable(false);

        final AlertDialog alert = builder.create();

        final Button btnOk = (Button) dialogView.findViewById(R.id.btn_ok);

        ImageView imgIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
        TextView tvMsg = (TextView) dialogView.findViewById(R.id.tv_msg);

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        // The shaped backgrounds are applied only on Lollipop and later; older versions keep the
        // layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= 21) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }
        // Title and message are joined into HTML, so any markup they contain is interpreted. For
        // title "Error" and message "Try again" the view shows a bold "Error", a blank line, then
        // "Try again". Exceptions here are only logged, so the dialog still appears.
        try {
            //set icon
            imgIcon.setImageResource(R.drawable.icn_dashboard_pruksa);

            //set message
            tvMsg.setText(Html.fromHtml("<b>" + title + "</b><br/><br/>" + message));

        } catch (Exception e) {
            Log.e("AlertDialogManager", "" + e.getMessage());
        }

        // A transparent window lets the layout's shaped background be the visible frame of the
        // dialog.
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        alert.show();

        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
    }

    /**
     * Shared by every Logout task: the same RequestParams instance is reused, and each run
     * overwrites its keys.
     */
    private static RequestParams request = new RequestParams();
    private static HashMap<String, Object> responseData;
    private static Boolean logoutSuccess;

    /**
     * Cancelable Yes/No confirmation: No only dismisses, while Yes tears down the local session.
     * context must be an Activity, because the Yes handler casts it in order to finish it.
     */
    public void showLogoutDialog(final Context context, final String token) {
        LayoutInflater inflater = LayoutInflater.from(context);
        Builder builder = new Builder(context);
        View dialogView = inflater.inflate(R.layout.dialog_common_two_button, null);
        builder.setCancelable(true);
        builder.setView(dialogView);

        ImageView imgIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        TextView tvMsg = (TextView) dialogView.findViewById(R.id.tv_msg);
        Button btnNo = (Button) dialogView.findViewById(R.id.btn_negative);
        btnNo.setText(context.getResources().getString(R.string.txt_action_no));
        Button btnYes = (Button) dialogView.findViewById(R.id.btn_positive);
        btnYes.setText(context.getResources().getString(R.string.txt_action_yes));

        if (Build.VERSION.SDK_INT >= 21) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnYes.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnNo.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        imgIcon.setImageResource(R.drawable.icn_dashboard_pruksa);
        tvMsg.setText(context.getResources().getString(R.string.txt_logout_dialog));

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnYes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Throws ClassCastException here if context is not an Activity, for example an
                // application context.
                Activity activity = (Activity) context;
                // The server logout runs asynchronously; none of the steps below wait for its
                // result.
                new Logout(token).execute();

                SplashScreenActivity.sessionActive = false;

                Intent boomgateIntent = new Intent("com.ixririx.pruksa.boomgate.stop_service");
                context.sendBroadcast(boomgateIntent);

                final AccountSettingManager accountManager = new AccountSettingManager(context);
                accountManager.clear();
                final SessionManager sessionManager = new SessionManager(context);

                // The shared static role and module flags are reset so no state from this session
                // remains in them.
                CommonUtilities.hasSystemRole = false;
                CommonUtilities.hasModuleSetting = false;

                dialog.dismiss();

                // The done flag is reset and the advertisement timer cancelled; the null check
                // covers the case where no timer was ever started.
                CommonUtilities.advertisementTimerDone = false;
                CountDownTimer timer = CommonUtilities.advertisementTimer;
                if (timer != null)
                    timer.cancel();

                NotificationUtils.cancelAll2(context);

                // Clear in-App notification settings
                NotificationSettings notificationSettings = new NotificationSettings(context);
                notificationSettings.clearAllSettings();

                // The activity is finished before sessionManager.logout(), which runs last, after
                // all the other local cleanup.
                activity.finish();
                sessionManager.logout();
            }
        });
        btnNo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Background task that sends the Logout action with the given token. Being a static nested
     * class, it keeps no reference to the manager, and its outcome goes only to the static fields
     * and the log.
     */
    public static class Logout extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String token;

        Logout(String token) {
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // request is the shared static instance, so putting the same keys replaces the
            // previous values and each run sends only its own token.
            request.put("sAction", "Logout");
            request.put("sToken", token);

            responseData = webService.sendRequest(request);
            // Expects a "success" key in the response and parses its string form; anything other
            // than "true", ignoring case, counts as a failure and is logged.
            logoutSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));
            if (!logoutSuccess)
                Log.e("CLEAR SESSION TOKEN", "Clear session token fail.");

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismisses the shared progress dialog held in CommonUtilities, whichever screen
            // showed it.
            CommonUtilities.dismissProgressDialog();
        }

    }
}
