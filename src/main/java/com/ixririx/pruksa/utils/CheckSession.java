/*
 * Checks the stored session token against the server in the background, then reacts on the UI
 * thread. doInBackground reads the token and user type from SessionManager and sends the
 * checkSession2 action. From the first data entry it records whether the status is Active and
 * stores belongsTo in CommonUtilities.solutionCode. onPostExecute acts on the fields set there
 * rather than on its parameter: an inactive status logs out, while an active one shows the
 * login-disabled dialog for non-visitors outside the INB code.
 */
package com.ixririx.pruksa.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckSession extends AsyncTask<Void, Void, Boolean> {
	private String TAG = CheckSession.class.getSimpleName();

	private SessionManager checkSession;
	private AccountSettingManager accountSettingManager;

	private String action = "checkSession2";
	private String logoutAction = "Logout";
	Boolean success;
	HashMap<String,Object> response;
	RequestParams request = new RequestParams();
	private String token = "";
	private String userType = "";
	private boolean isActive = false;
	JSONArray data;
	Activity activity;

	public CheckSession(Activity activity) {
		this.activity = activity;
	}


	@Override
	protected Boolean doInBackground(Void... params) {
		checkSession = new SessionManager(activity.getApplicationContext());
		accountSettingManager =new AccountSettingManager(activity.getApplicationContext());
		// Called before the stored token and user type are read and sent.
		checkSession.redirectToLogin();

		HashMap<String, String> sessionDetails = checkSession.getUserDetails();
		token = sessionDetails.get("token");
		userType = sessionDetails.get("usertype");

		request = new RequestParams();
		request.put("sAction",this.action);
		request.put("sToken", token);
		response = new WebService().sendRequest(request);
		// Parses the string value of "success"; "true" in any letter case counts as success.
		success = Boolean.parseBoolean(response.get("success").toString());
		if (success) {
			try {
				data = new JSONArray(
						response.get("data").toString());
				JSONObject objDetail = data.getJSONObject(0);

				String solutionStatus = objDetail.getString("status");
				// The status comparison ignores case. A status other than Active or Inactive
				// leaves isActive at its earlier value, which is false by default.
				if (solutionStatus.equalsIgnoreCase("Inactive")) {
					isActive = false;
				} else if (solutionStatus.equalsIgnoreCase("Active")) {
					isActive = true;
					CommonUtilities.solutionCode = objDetail.getString("belongsTo");
				}

			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG, "Fail to catch json data. ");
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Boolean response) {
		super.onPostExecute(response);
		if (success) {
			if (isActive) {
				// solutionLoginBlocked works as a latch, so repeated checks show the dialog only
				// once until something else clears the flag.
				if (!userType.equalsIgnoreCase("VISITOR") && !CommonUtilities.solutionCode.equalsIgnoreCase("INB") && !CommonUtilities.solutionLoginBlocked) {
					CommonUtilities.solutionLoginBlocked = true;
					CommonUtilities.showLoginDisabledDialog(token, activity);
				}
			} else {
				CommonUtilities.logout(token, activity);
			}
		}
	}
}
