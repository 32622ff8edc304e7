/*
 * Runs the security guard's home screen: a four-tab bottom bar swaps fragments into one container,
 * and onBackPressed walks the fragment back stack by its depth and by the type of the fragment on
 * top. onCreate loads the session profile, registers for push and for DISPLAY_MESSAGE broadcasts,
 * copies OCR data files to external storage and uses the launch intent's "caller" extra to pick
 * the starting fragment. A panic notification arrives through the receiver or the launch intent;
 * it starts a looping ringtone-and-vibration alarm through controlAlarm, fetches the event in a
 * background task and shows an alert whose buttons stop the alarm. Both panic tasks share the
 * requestParams, responseMap and requestSucceeded fields, and many flags live in static fields
 * here and in CommonUtilities.
 */
package com.ixririx.pruksa.BottomMenu;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.Tab_PageViewer.TabVisitorFragment;
import com.ixririx.pruksa.activity.LoginActivity;
import com.ixririx.pruksa.entity.NotificationSettings;
import com.ixririx.pruksa.fragment.AboutFragment;
import com.ixririx.pruksa.fragment.Admin.EditSecurityCompanyFragment;
import com.ixririx.pruksa.fragment.AnnouncementNewFragment;
import com.ixririx.pruksa.fragment.CameraListingFragment;
import com.ixririx.pruksa.fragment.CameraSelectionFragment;
import com.ixririx.pruksa.fragment.CommunityFormsResponseListingFragment;
import com.ixririx.pruksa.fragment.DoorAccessListingFragment;
import com.ixririx.pruksa.fragment.EditAnnouncementFragment;
import com.ixririx.pruksa.fragment.EmergencyHistoryAGFragment;
import com.ixririx.pruksa.fragment.HelpFragment;
import com.ixririx.pruksa.fragment.ImportantContactTabFragment;
import com.ixririx.pruksa.fragment.ImportantDocumentTabFragment;
import com.ixririx.pruksa.fragment.LiftAccessListingFragment;
import com.ixririx.pruksa.fragment.MoreUserMenuFragment;
import com.ixririx.pruksa.fragment.NotificationFragment;
import com.ixririx.pruksa.fragment.PanicEventDetailsNewFragment;
import com.ixririx.pruksa.fragment.PreRegistration2Fragment;
import com.ixririx.pruksa.fragment.ScanQRResidentFragment;
import com.ixririx.pruksa.fragment.ScanQRSelectionFragment;
import com.ixririx.pruksa.fragment.ScanQRcodeFragment;
import com.ixririx.pruksa.fragment.ScanQRcodeFragment2;
import com.ixririx.pruksa.fragment.Security.DirectoryStreetBlockFragment;
import com.ixririx.pruksa.fragment.Security.EditVisitor1Fragment;
import com.ixririx.pruksa.fragment.Security.EditVisitor2Fragment;
import com.ixririx.pruksa.fragment.Security.NeighbourhoodDirectoryFragment;
import com.ixririx.pruksa.fragment.Security.OCRSettingsFragment;
import com.ixririx.pruksa.fragment.Security.RegisterWalkInVisitorNew1;
import com.ixririx.pruksa.fragment.Security.RegisterWalkInVisitorNew2;
import com.ixririx.pruksa.fragment.Security.SearchDirectoryFragment;
import com.ixririx.pruksa.fragment.Security.SecurityHomeBottomMenuFragment;
import com.ixririx.pruksa.fragment.Security.SecurityUserProfileNewFragment;
import com.ixririx.pruksa.fragment.Security.SecurityViewSecurityCompanyInfoTabFragment;
import com.ixririx.pruksa.fragment.Security.SecurityViewSecurityGuardsFragment;
import com.ixririx.pruksa.fragment.Security.UpdateDetailsFragment;
import com.ixririx.pruksa.fragment.SecurityUserProfileFragment;
import com.ixririx.pruksa.fragment.SettingFragment;
import com.ixririx.pruksa.fragment.TermsOfUseFragment;
import com.ixririx.pruksa.fragment.ViewAnnouncementFragment;
import com.ixririx.pruksa.fragment.VisitorBlacklistedNewFragment;
import com.ixririx.pruksa.fragment.VisitorCheckedInNewFragment;
import com.ixririx.pruksa.fragment.VisitorHistoryFragment;
import com.ixririx.pruksa.fragment.VisitorPreRegisterNewFragment;
import com.ixririx.pruksa.fragment.VisitorProfileFragment;
import com.ixririx.pruksa.fragment.WebviewFragment;
import com.ixririx.pruksa.gcm.ServerUtilities;
import com.ixririx.pruksa.gcm.WakeLocker;
import com.ixririx.pruksa.helper.CircleImageView;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CheckSession;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;

public class SecurityHomeActivityBM extends AppCompatActivity {

	/**
	 * Serves as the log tag, as the FRAGMENT_FROM and FRAGMENT_FROM_ROOT argument values and as
	 * the activity name given to CommonUtilities and NotificationSettings, so changing it changes
	 * what other screens receive.
	 */
	private String logTag = "SecurityHomeActivityBM";
	private CharSequence actionBarTitle;
	/**
	 * Set true at the end of onResume and false only in onDestroy, so it stays true while the
	 * activity is paused in the background.
	 */
	public static boolean isForeground;
	/**
	 * Static time in milliseconds of the last back press on the home fragment; onBackPressed exits
	 * when a second press comes within 2000 ms of it.
	 */
	private static long lastBackPressTime;

	private SharedPreferences appPrefs;

	/**
	 * Read by onBackPressed when leaving a directory fragment: true shows the action bar after the
	 * pop, false hides it.
	 */
	public static Boolean directoryBackFlag = true;
	/**
	 * Static tags that onBackPressed compares against to choose action bar visibility; the tab
	 * listener sets currentFragmentTag for tabs 0 and 3 only.
	 */
	public static String previousFragmentTag = "", currentFragmentTag = "";

	ImageLoader imageLoader = ImageLoader.getInstance();

	private String profileId;
	private String profileIds;
	private String condoId;
	private String token;
	private String userId;
	private String userName;
	private String userGender;
	private String userPhoto;
	private String companyName;
	private String companyLogo;
	private String typeId;
	private String accountSettingAction = "getAccountSetting";
	/**
	 * Passed to GetPanicEventDetail2Task and compared by reference inside it, so the task parses
	 * event data only when it is given this exact field.
	 */
	private String eventDetailAction = "getPanicEventDetail2";
	private String acknowledgeAction = "acknowledgePanicIncident";

	/**
	 * Set in onPause so that onResume re-runs the session check only after a real pause, not on
	 * the first resume after onCreate.
	 */
	private boolean wasPaused = false;

	/**
	 * Holds the "from" extra of a push-notification launch; onCreate chooses NOTIFICATION,
	 * ANNOUNCEMENT or NOTIFICATION_PANIC routing from it.
	 */
	private String fromValue = "";

	private String titleText;
	private String contentText;
	private String typeText;
	private String notificationTitle = "";
	private String notificationBody = "";

	/**
	 * Filled by the getNotificationCount2 request; it keeps its last value when that request
	 * fails.
	 */
	private int notificationCount = 0;
	private int spareCount = 0;
	/**
	 * Index of the tab whose fragment is shown. resetCurrentTab sets it to -1, so the next tap on
	 * any tab, the current one included, reloads that tab's fragment.
	 */
	private int currentTabIndex = 0;
	private int selectedTabIndex;

	private AccountSettingManager accountSettingManager;
	private NotificationSettings notificationSettings;

	private String userType;
	private String senderDetail;
	private String panicDetail;
	private String contacts;
	private String androidId;
	private String deviceId;

	/**
	 * Sender and panic fields are overwritten by each detail fetch and read by onPostExecute to
	 * build the alert.
	 */
	private String senderName, senderGender, senderPhoto, senderMobile, senderUnit, senderUnitLatitude, senderUnitLongitude;
	private String panicLocation, panicLatitude, panicLongitude, panicStart, panicEnd;
	private String acknowledged, acknowledgedType, acknowledgedTime;

	//Panic Alarm
	private long[] vibratePattern = {0, 500, 1000};
	/**
	 * Created while the activity is constructed on the main thread; the alarm runnable is posted
	 * on it every 250 ms while the alarm rings.
	 */
	private Handler alarmHandler = new Handler();
	private Runnable alarmRunnable = null;
	private Vibrator vibrator;
	/**
	 * Fallback player, created only when raising the ring volume throws SecurityException; it is
	 * released by "off" or in onDestroy.
	 */
	private MediaPlayer alarmPlayer;
	private Ringtone ringtone;
	private AudioManager audioManager;
	/**
	 * alarmActive stops a second alarm from starting and tells the ringing loop when to end;
	 * usingMediaPlayer records which sound path the last "on" took, so that "off" stops the right
	 * one.
	 */
	private boolean alarmActive = false, usingMediaPlayer = false;
	private String ocrSupported = "", ocrEnabled = "";

	/**
	 * pendingNotificationId is passed to turnOffShowingNotification when the launch came from a
	 * push message.
	 */
	private String pendingCaller = "", pendingNotificationId = "";
	private String photo1, photo2, photo3, photo4;

	/**
	 * Snapshots of the NotificationSettings flags, refreshed in onCreate and by
	 * isPanicOrSirenkitCheck; handleNotificationEvent and the acknowledge task read them.
	 */
	private boolean panicOrSirenkit = false;
	private boolean moduleOrSystem = false;
	private boolean dialogOnHold = false;
	private boolean dialogTriggered = false;

	/**
	 * Shared by both panic tasks: each writes its parameters into the same requestParams and its
	 * reply into responseMap and requestSucceeded, so two tasks running at once would mix their
	 * values.
	 */
	HashMap<String, Object> responseMap;
	Boolean requestSucceeded;
	RequestParams requestParams = new RequestParams();
	JSONArray dataArray;

	/**
	 * Static reference to the most recently created instance, returned by getAppContext.
	 */
	static Context appContext;
	/**
	 * Push token; it stays "" on an emulator because it is fetched only off the emulator, and the
	 * registration task skips the empty string.
	 */
	private String regId = "";

	/**
	 * Holds whichever dialog was shown last, the panic alert or the exit password dialog; the
	 * button handlers dismiss through this field.
	 */
	private AlertDialog alertDialog;
	private ImageView photoImage;
	private LinearLayout dialogLayout;
	private LinearLayout bottomNavLayout;

	/**
	 * Kept so that onDestroy can cancel device registration.
	 */
	AsyncTask<Void, Void, Boolean> deviceRegisterTask;

	/**
	 * Copies a raw resource into the Tess folder on external storage: names that contain "data" go
	 * to tessdata, all others to imgs. For example, "eng.traineddata" becomes
	 * <storage>/Tess/tessdata/eng.traineddata and "ocr.jpg" becomes <storage>/Tess/imgs/ocr.jpg.
	 * The folder must already exist, which is why prepareOcrFiles creates the folders first.
	 */
	private void copyRawResource(int resource, String fileName) {

		String path = Environment.getExternalStorageDirectory() + (fileName.contains("data") ?
				"/Tess/tessdata/" : "/Tess/imgs/") + fileName;

		InputStream inputStream = null;

		try {
			// If the path cannot be opened for writing (missing folder or no storage permission),
			// FileNotFoundException is thrown here before the resource is opened, and the catch
			// below only prints it.
			FileOutputStream fileOutputStream = new FileOutputStream(path);
			inputStream = getResources().openRawResource(resource);

			byte[] bytes = new byte[1024];
			try {
				int length = 0;
				// read returns -1 at the end of the stream, so the loop copies 1024-byte chunks
				// until the resource runs out; the last chunk may be shorter, and only its length
				// in bytes is written.
				while ((length = inputStream.read(bytes)) > 0) {
					fileOutputStream.write(bytes, 0, length);
				}
			} finally {
				// Both streams close even when a write fails; the IOException then reaches the
				// outer catch.
				inputStream.close();
				fileOutputStream.close();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fetches one panic event on a background thread, fills the sender and panic fields from the
	 * reply and, on success, shows the panic alert dialog.
	 */
	private class GetPanicEventDetail2Task extends AsyncTask<Void, Void, Void> {
		WebService webService = new WebService();
		private final String action;
		private final String token;
		private final String panicId;

		GetPanicEventDetail2Task(String action, String token, String panicId) {
			this.action = action;
			this.token = token;
			this.panicId = panicId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Shown on the UI thread; onPostExecute dismisses it whether or not the request
			// succeeded.
			CommonUtilities.showProgressDialog(SecurityHomeActivityBM.this, getResources().getString(R.string.loading_progress));
		}

		@Override
		protected Void doInBackground(Void... args) {

			// Writes into the activity's shared requestParams, replacing the same keys that any
			// earlier panic request set.
			requestParams.put("sAction", action);
			requestParams.put("sToken", token);
			requestParams.put("iPanicId", panicId);

			responseMap = webService.sendRequest(requestParams);
			// The reply map must carry a "success" entry; its text is parsed, so only "true" in
			// any letter case counts as success.
			requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());

			Log.d("RESPONSE", String.valueOf(responseMap));

			if (requestSucceeded) {
				try {

					// This reference comparison matches because fetchPanicDetail passes the
					// eventDetailAction field itself.
					if(action == eventDetailAction){
						dataArray = new JSONArray(responseMap.get("data")
								.toString());

						// Each array entry overwrites the sender and panic fields, so with several
						// entries the last one that has a non-empty part wins.
						for (int index = 0; index < dataArray.length(); index++) {
							JSONObject jsonObject = dataArray.getJSONObject(index);

							// SenderDetail and PanicDetail arrive as JSON text inside a string
							// field, hence the second parse; an empty string leaves the previous
							// values in place.
							if (!jsonObject.getString("SenderDetail").equalsIgnoreCase("")) {
								senderDetail = jsonObject.getString("SenderDetail");

								JSONObject data = new JSONObject(senderDetail);

								senderName = data.getString("name");
								senderGender = data.getString("gender");
								senderPhoto = data.getString("photo");
								senderMobile = data.getString("mobile");
								senderUnit = data.getString("unit");
								senderUnitLatitude = data.getString("unitLatitude");
								senderUnitLongitude = data.getString("unitLongitude");

							}

							if (!jsonObject.getString("PanicDetail").equalsIgnoreCase("")) {
								panicDetail = jsonObject.getString("PanicDetail");

								JSONObject data = new JSONObject(panicDetail);

								panicLocation = data.getString("location");
								panicLatitude = data.getString("latitude");
								panicLongitude = data.getString("longitude");
								panicStart = data.getString("panicStart");
								panicEnd = data.getString("panicEnd");
								acknowledged = data.getString("acknowledged");
								acknowledgedType = data.getString("acknowledgedType");
								acknowledgedTime = data.getString("acknowledgedTime");
								photo1 = data.getString("photo1");
								photo2 = data.getString("photo2");
								photo3 = data.getString("photo3");
								photo4 = data.getString("photo4");

							}

							if (!jsonObject.getString("Contacts").equalsIgnoreCase("")) {
								contacts = jsonObject.getString("Contacts");
							}

						}

					}

				} catch (JSONException e) {
					// A missing key makes getString throw, which ends the loop at that point;
					// fields already assigned keep their new values.
					e.printStackTrace();
					Log.d(logTag, "Fail to catch json data. ");
				}

			} else {
				Log.e(logTag, "Couldn't get any data from the url");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			CommonUtilities.dismissProgressDialog();

			// The dialog is built from the fields this task just filled; its type "PANIC" is later
			// passed to closePanic when a button is pressed.
			if (requestSucceeded) {
				showPanicAlertDialog("PANIC", panicId, senderPhoto, senderGender, senderName, senderUnit, panicLocation, panicStart, acknowledged);
			}
		}
	}

	/**
	 * Sends the acknowledgement for one panic event. On success, if a module or system settings
	 * dialog was held back while the panic was open, it shows that dialog next.
	 */
	private class AcknowledgePanicIncidentTask extends AsyncTask<Void, Void, Void> {
		WebService webService = new WebService();
		private final String action;
		private final String token;
		private final String panicId;

		AcknowledgePanicIncidentTask(String action, String token, String panicId) {
			this.action = action;
			this.token = token;
			this.panicId = panicId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			CommonUtilities.showProgressDialog(SecurityHomeActivityBM.this, getResources().getString(R.string.loading_progress));
		}

		@Override
		protected Void doInBackground(Void... args) {

			// Uses the same shared requestParams as the detail task, so the same three keys are
			// overwritten.
			requestParams.put("sAction", action);
			requestParams.put("sToken", token);
			requestParams.put("iPanicId", panicId);

			responseMap = webService.sendRequest(requestParams);
			requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());

			Log.d("RESPONSE", String.valueOf(responseMap));

			if (!requestSucceeded) {
				Log.e(logTag, "Couldn't get any data from the url");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			CommonUtilities.dismissProgressDialog();

			// Uses the flag snapshot taken by isPanicOrSirenkitCheck or onCreate; the flags are
			// not read again here.
			if (requestSucceeded && moduleOrSystem && dialogOnHold) {
				notificationSettings.clearDialogTriggered();
				CommonUtilities.showUpdateSettingDialog(SecurityHomeActivityBM.this,
						notificationSettings.getNextDialogType("MS", userType), userType);
			}
		}
	}

	/**
	 * Acts on a broadcast by its type: MODULE_SETTING shows the update dialog, PANIC starts the
	 * alarm and fetches the details, PANIC_CANCEL stops the alarm, and other types do nothing.
	 */
	private void handleNotificationEvent(String notificationTypeText, String notificationTypeId) {

		// Refreshes the flag snapshot first, because the branches below and the acknowledge task
		// read it.
		isPanicOrSirenkitCheck();

			if (notificationTypeText.equalsIgnoreCase("MODULE_SETTING")) {
				// Shows the settings dialog only when one is pending and not deferred; clearing
				// the trigger first keeps a repeated broadcast from showing it twice.
				if (dialogTriggered && !dialogOnHold) {
					notificationSettings.clearDialogTriggered();
					CommonUtilities.showUpdateSettingDialog(this, notificationTypeText, userType);
				}

			} else {

				if (notificationTypeText.equalsIgnoreCase("PANIC")) {
					// A settings dialog held open behind a panic is dismissed so that the panic
					// alert comes to the front.
					if (moduleOrSystem && dialogOnHold) {
						CommonUtilities.settingDialog.dismiss();
					}
					controlAlarm("on");
					// Uses the typeId field, which the receiver sets from the same extra just
					// before it calls this method.
					fetchPanicDetail(typeId);

				} else if (notificationTypeText.equalsIgnoreCase("PANIC_CANCEL")) {
					controlAlarm("off");

				}
			}

	}

	/**
	 * Builds the panic alert as non-cancelable, so the guard must press Acknowledge or View
	 * Details. Both buttons close the panic in NotificationSettings, clear the
	 * opened-from-notification globals and stop the alarm.
	 */
	private void showPanicAlertDialog(final String type, final String id, final String photo,
									  final String gender, final String name, final String unit,
									  final String location, final String datetime, final String acknowledged) {

		View view = LayoutInflater.from(this).inflate(R.layout.dialog_notification_panic_alert, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		builder.setCancelable(false);

		final LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
		final CircleImageView imageViewPhoto = (CircleImageView) view.findViewById(R.id.img_photo);
		final TextView textViewName = (TextView) view.findViewById(R.id.tv_name);
		final TextView textViewCurrentLocation = (TextView) view.findViewById(R.id.tv_current_location);
		final TextView textViewResidentAddress = (TextView) view.findViewById(R.id.txt_resident_address);
		final TextView textViewResidentUnit = (TextView) view.findViewById(R.id.tv_resident_address);
		final TextView textViewDateTime = (TextView) view.findViewById(R.id.tv_panic_alarm_triggered_datetime);
		final Button buttonAcknowledge = (Button) view.findViewById(R.id.btn_acknowledge);
		final Button buttonViewDetails = (Button) view.findViewById(R.id.btn_view_details);

		try {
			String encodedImage = photo;
			// A missing photo can arrive as the text "null", so both "null" and "" fall back to a
			// gender placeholder: "F" gives the female image, and "M" or any other value gives the
			// male one.
			if (encodedImage.equals("null") || encodedImage.equals("")) {
				if (gender.equalsIgnoreCase("M")) {
					imageViewPhoto.setImageResource(R.drawable.default_photo_male_user);
				} else if (gender.equalsIgnoreCase("F")) {
					imageViewPhoto.setImageResource(R.drawable.default_photo_female_user);
				} else {
					imageViewPhoto.setImageResource(R.drawable.default_photo_male_user);
				}

			} else {
				// The placeholder is set first and stays visible until the image loader has loaded
				// the photo URL into the same view, or if that load fails.
				if (gender.equalsIgnoreCase("M")) {
					imageViewPhoto.setImageResource(R.drawable.default_photo_male_user);
				} else if (gender.equalsIgnoreCase("F")) {
					imageViewPhoto.setImageResource(R.drawable.default_photo_female_user);
				} else {
					imageViewPhoto.setImageResource(R.drawable.default_photo_male_user);
				}
				imageLoader.displayImage(encodedImage, imageViewPhoto);
			}

			textViewName.setText(name);

			if (location.equalsIgnoreCase("")) {
				textViewCurrentLocation.setText("-");
			} else {
				textViewCurrentLocation.setText(location);
			}

			textViewResidentUnit.setText(unit);
			textViewDateTime.setText(datetime);

			// "Y" hides Acknowledge because the event is already acknowledged; "N" shows it beside
			// View Details with split left and right backgrounds; any other value leaves the
			// layout's defaults.
			if (acknowledged.equalsIgnoreCase("Y")) {
				buttonAcknowledge.setVisibility(View.GONE);

				if (android.os.Build.VERSION.SDK_INT >= 21) {
					layoutRoot.setBackgroundResource(R.drawable.common_dialog);
					buttonViewDetails.setBackgroundResource(R.drawable.common_dialog_button);

				}

			} else if (acknowledged.equalsIgnoreCase("N")) {
				buttonAcknowledge.setVisibility(View.VISIBLE);

				if (android.os.Build.VERSION.SDK_INT >= 21) {
					layoutRoot.setBackgroundResource(R.drawable.common_dialog);
					buttonAcknowledge.setBackgroundResource(R.drawable.common_dialog_button_left);
					buttonViewDetails.setBackgroundResource(R.drawable.common_dialog_button_right);

				}
			}

			textViewResidentAddress.setVisibility(View.VISIBLE);
			textViewResidentUnit.setVisibility(View.VISIBLE);

		} catch (Exception e) {
			// An error while filling the views is only logged; the dialog is still created and
			// shown with whatever was set.
			Log.e(logTag, "" + e.getMessage());
		}

		alertDialog = builder.create();
		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alertDialog.show();

		buttonAcknowledge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				notificationSettings.closePanic(type, id);
				if (CommonUtilities.openedFromNotification) {
					CommonUtilities.openedFromNotification = false;
					CommonUtilities.notificationType = "";
					CommonUtilities.notificationTypeId = "";
				}

				// controlAlarm does nothing unless this flag is true, so it is set before the call
				// to make sure the alarm actually stops.
				CommonUtilities.securityAlarmEnabled = true;
				controlAlarm("off");
				// The acknowledgement request starts after the alarm stops; if no network or host
				// is available, acknowledgePanic shows a message dialog instead.
				acknowledgePanic(id);
				alertDialog.dismiss();

			}
		});

		buttonViewDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				notificationSettings.closePanic(type, id);
				if (CommonUtilities.openedFromNotification) {
					CommonUtilities.openedFromNotification = false;
					CommonUtilities.notificationType = "";
					CommonUtilities.notificationTypeId = "";
				}

				CommonUtilities.securityAlarmEnabled = true;
				controlAlarm("off");
				// Relaunches this activity with CLEAR_TOP and the NotificationDialogActivity
				// caller; the matching onCreate branch passes panicid to the home fragment as
				// PanicId.
				Intent intent = new Intent(SecurityHomeActivityBM.this, SecurityHomeActivityBM.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("caller", "NotificationDialogActivity");
				intent.putExtra("panicid", id);
				startActivity(intent);
				alertDialog.dismiss();

			}
		});

	}

	/**
	 * Starts the detail task only when a network is present and the host can be reached; otherwise
	 * it dismisses any progress dialog still showing and reports which check failed.
	 */
	public void fetchPanicDetail(String id) {

		if (CommonUtilities.isNetworkAvailable(this)) {
			if (CommonUtilities.isHostReachable()) {
				new GetPanicEventDetail2Task(eventDetailAction, token, id).execute();

				CommonUtilities.loggedOutFlag = false;

			} else {
				CommonUtilities.dismissProgressDialog();
				CommonUtilities.showMessageDialog(this, getResources().getString(R.string.lost_connection_to_host), false);
			}
		} else {
			CommonUtilities.dismissProgressDialog();
			CommonUtilities.showMessageDialog(this, getResources().getString(R.string.no_internet_connection), false);
		}
	}

	/**
	 * Applies the same two connectivity checks as fetchPanicDetail, then starts the
	 * acknowledgement task.
	 */
	public void acknowledgePanic(String id) {

		if (CommonUtilities.isNetworkAvailable(this)) {
			if (CommonUtilities.isHostReachable()) {
				new AcknowledgePanicIncidentTask(acknowledgeAction, token, id).execute();
				CommonUtilities.loggedOutFlag = false;
			} else {
				CommonUtilities.dismissProgressDialog();
				CommonUtilities.showMessageDialog(this, getResources().getString(R.string.lost_connection_to_host), false);
			}

		} else {
			CommonUtilities.dismissProgressDialog();
			CommonUtilities.showMessageDialog(this, getResources().getString(R.string.no_internet_connection), false);
		}

	}

	/**
	 * Copies the four NotificationSettings flags into fields; call it before reading them after a
	 * notification arrives, as they may have changed since onCreate.
	 */
	private void isPanicOrSirenkitCheck() {

		panicOrSirenkit = notificationSettings.isPanicOrSirenkit();
		moduleOrSystem = notificationSettings.isModuleOrSystem();
		dialogOnHold = notificationSettings.isDialogOnHold();
		dialogTriggered = notificationSettings.isDialogTriggered();
	}

	/**
	 * Starts or stops the panic alarm, and skips everything while
	 * CommonUtilities.securityAlarmEnabled is false. The normal path raises the ring stream to
	 * maximum and loops a ringtone. If that raises SecurityException, the catch plays the same raw
	 * sound through a looping MediaPlayer at maximum music volume.
	 */
	private void controlAlarm(String action) {
		if (CommonUtilities.securityAlarmEnabled) {
			// A new runnable is made on every call. While alarmActive is true it plays the
			// ringtone and posts itself again 250 ms later; once alarmActive is false, its next
			// run stops the ringtone without posting again, and that is what ends the loop after
			// "off".
			alarmRunnable = new Runnable() {
				@Override
				public void run() {
					if (alarmActive) {
						ringtone.play();
						alarmHandler.postDelayed(alarmRunnable, 250);
					} else {
						ringtone.stop();
					}
				}
			};

			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			try {
				switch (action) {
					case "on":
						// Runs before usingMediaPlayer is reset, so when it throws, the catch
						// below takes over and the ringtone path is never entered.
						audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
						usingMediaPlayer = false;
						try {
							// A second "on" while the alarm rings is ignored, so repeated PANIC
							// broadcasts do not stack alarms.
							if (!alarmActive) {
								// With pattern {0, 500, 1000} and repeat index 0 the device starts
								// at once, vibrates 500 ms, pauses 1000 ms and repeats until
								// cancel.
								vibrator.vibrate(vibratePattern, 0);
								ringtone = RingtoneManager.getRingtone(SecurityHomeActivityBM.this, Uri.parse("android.resource://com.ixririx.pruksa/" + R.raw.alarm));
								alarmActive = true;
								alarmHandler.post(alarmRunnable);
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						break;

					case "off":
						// "off" never touches the volume, so it stays in the try block and picks
						// the path from usingMediaPlayer.
						vibrator.cancel();
						if (usingMediaPlayer) {
							if (alarmActive) {
								alarmActive = false;
								// The player is released only if it was still playing; the next
								// "on" then finds it released and creates a new one.
								if (alarmPlayer.isPlaying()) {
									alarmPlayer.setLooping(false);
									alarmPlayer.stop();
									alarmPlayer.reset();
									alarmPlayer.release();
								}
							}
						} else {
							if (alarmActive) {
								alarmActive = false;
								alarmHandler.removeCallbacks(alarmRunnable);

							}
						}
						break;
				}
			} catch (SecurityException e) {

				// The ring volume could not be changed, so play the alarm through the media player instead
				Log.d(logTag, "alarmSound Error: " + e.getMessage());

				usingMediaPlayer = true;
				try {
					// Probes for a usable player: null gives NullPointerException and a released
					// player gives IllegalStateException, and either case creates a fresh player
					// from the raw alarm sound.
					alarmPlayer.isPlaying();
				} catch (NullPointerException | IllegalStateException npe) {
					alarmPlayer = MediaPlayer.create(SecurityHomeActivityBM.this, R.raw.alarm);
				}

				// Only an "on" request starts sound here; an "off" that lands in this catch just
				// leaves usingMediaPlayer set.
				if (action.equals("on") && !alarmActive) {
					alarmActive = true;
					vibrator.vibrate(vibratePattern, 0);
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
					alarmPlayer.start();
					alarmPlayer.setLooping(true);

				}

			}
		}
	}

	/**
	 * Skips the base class handling for a fragment that is already added.
	 */
	@Override
	public void onAttachFragment(android.support.v4.app.Fragment fragment) {
		if (fragment.isAdded()) {
			return;
		}
		super.onAttachFragment(fragment);
	}

	/**
	 * Returns the instance stored in onCreate; it is null until an instance has been created.
	 */
	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * Creates the Tess, Tess/tessdata and Tess/imgs folders on external storage, then copies the
	 * bundled OCR files into them. The folders come first because copyRawResource cannot create
	 * them. Each copy is guarded by an existence check on one of the File objects built above.
	 */
	private void prepareOcrFiles() {

		File root = new File(Environment.getExternalStorageDirectory(), "Tess");
		File tessDataPath = new File(Environment.getExternalStorageDirectory() + "/Tess", "tessdata");
		File imgsPath = new File(Environment.getExternalStorageDirectory() + "/Tess", "imgs");

		File engTrainedData = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "eng.traineddata");
		File numTrainedData = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "num.traineddata");
		File ocrTrainedData = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "ocrimg.traineddata");
		File engImg = new File(Environment.getExternalStorageDirectory() + "/Tess/imgs", "ocrimgimg.jpg");

		if (!root.exists()) {
			root.mkdirs();
		}
		if (!tessDataPath.exists()) {
			tessDataPath.mkdirs();
		}
		if (!imgsPath.exists()) {
			imgsPath.mkdirs();
		}

		if (!engTrainedData.exists()) {
			copyRawResource(R.raw.eng, "eng.traineddata");
		}
		if (!numTrainedData.exists()) {
			copyRawResource(R.raw.num, "num.traineddata");
		}
		if (!ocrTrainedData.exists()) {
			copyRawResource(R.raw.ocr, "ocr.traineddata");
		}
		if (!engImg.exists()) {
			copyRawResource(R.raw.ocrimg, "ocr.jpg");
		}
	}

	/**
	 * Fetches the unread count in the background with its own WebService and RequestParams, so it
	 * does not touch the fields the panic tasks share, and shows the count as a badge on tab 2,
	 * Notifications.
	 */
	private void loadNotificationCount() {

		AsyncTask asyncTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				WebService webService = new WebService();
				RequestParams requestParams = new RequestParams();
				requestParams.put("sAction", "getNotificationCount2");
				requestParams.put("sToken", token);
				requestParams.put("iProfileId", profileId);

				HashMap<String, Object> responseMap = webService.sendRequest(requestParams);
				try {
					// A null reply makes responseMap.get throw NullPointerException, and a missing
					// "data" or "count" throws JSONException; both are logged, and
					// notificationCount keeps its previous value.
					JSONObject dataArray = new JSONObject(responseMap.get("data").toString());
					notificationCount = dataArray.getInt("count");

					return null;
				} catch (JSONException e) {
					Log.e(logTag, "getNotificationCount2 Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
				} catch (NullPointerException e) {
					Log.e(logTag, "Webservice getNotificationCount2 returns null. Error: " + e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Boolean resultBoolean) {
				super.onPostExecute(resultBoolean);
				// A count of 42 shows "42" and 150 shows "99+". A zero count sets nothing, so a
				// badge already on screen is left as it is.
				if (notificationCount > 0) {
					com.aurelhubert.ahbottomnavigation.notification.AHNotification notificationBadge;
					if (notificationCount > 99) {
						notificationBadge = new com.aurelhubert.ahbottomnavigation.notification.AHNotification.Builder()
								.setText("99+")
								.build();

					} else {
						notificationBadge = new com.aurelhubert.ahbottomnavigation.notification.AHNotification.Builder()
								.setText(String.valueOf(notificationCount))
								.build();
					}
					// Index 2 is the third item added in onCreate.
					CommonUtilities.bottomNavigation.setNotification(notificationBadge, 2);
				}

			}
		};
		CommonUtilities.executeAsyncTask(asyncTask);

	}

	/**
	 * -1 matches no tab, so the next selection always passes the different-tab check in the
	 * listener.
	 */
	public void resetCurrentTab() {
		currentTabIndex = -1;
	}

	/**
	 * Installs the tab listener. Positions follow the order in which onCreate adds the items: 0
	 * home, 1 intercom (neighbourhood directory), 2 notifications, 3 more. A new fragment is built
	 * on every tap, but it is shown only when the tab differs from currentTabIndex, so tapping the
	 * current tab does nothing.
	 */
	public void setupBottomNavigation() {

		CommonUtilities.bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
			@Override
			public boolean onTabSelected(int position, boolean wasSelected) {
				android.support.v4.app.Fragment fragment = null;

				switch (position) {
					case 0:
						selectedTabIndex = 0;
						currentFragmentTag = "SecurityHomeBottomMenuFragment";
						fragment = new SecurityHomeBottomMenuFragment();

						break;

					case 1:
						selectedTabIndex = 1;
						fragment = new NeighbourhoodDirectoryFragment();
						Bundle bundle1 = new Bundle();
						// Tells the directory fragment that it was opened from this activity.
						bundle1.putString("FRAGMENT_FROM", logTag);
						fragment.setArguments(bundle1);

						break;

					case 2:
						selectedTabIndex = 2;
						fragment = new NotificationFragment();
						Bundle bundle2 = new Bundle();
						bundle2.putString("FRAGMENT_FROM", logTag);
						fragment.setArguments(bundle2);

						break;

					case 3:
						selectedTabIndex = 3;
						currentFragmentTag = "MoreUserMenuFragment";
						fragment = new MoreUserMenuFragment();

						break;
				}

				if (currentTabIndex != selectedTabIndex) {
					if (fragment != null) {
						android.support.v4.app.FragmentManager fragmentManager = null;
						// The home tab checks free heap before loading.
						if (selectedTabIndex == 0) {

							Runtime rt = Runtime.getRuntime();
							long maxMem = rt.maxMemory();
							long usedMem = rt.totalMemory() - rt.freeMemory();
							// For example, with a 256 MB maximum, 230 MB total and 10 MB free,
							// used is 220 MB and available is 36 MB, which is below 256/4 = 64 MB,
							// so the activity restarts. With 100 MB available, the home fragment
							// loads instead.
							long availableMemory = maxMem - usedMem;
							String formattedMemorySize = Formatter.formatShortFileSize(SecurityHomeActivityBM.this.getApplicationContext(), availableMemory);

							Log.d(logTag, "sink maxMemory: " + maxMem);
							Log.d(logTag, "sink usedMemory: " + usedMem);
							Log.d(logTag, "sink availableMemory: " + availableMemory);
							Log.d(logTag, "sink formattedMemorySize: " + formattedMemorySize);

							// Restart the activity when the free heap runs low
							// (less than a quarter of this device's heap limit is free)
							if (availableMemory < maxMem / 4) {
								// Sends a stop broadcast before the restart; with
								// "UpdateSettingDialog" as caller, the new instance closes the
								// module notification and opens the home fragment.
								SecurityHomeActivityBM.this.getApplicationContext().sendBroadcast(new Intent("com.ixririx.pruksa.boomgate.stop_service"));

								Intent i = new Intent(SecurityHomeActivityBM.this.getApplicationContext(), SecurityHomeActivityBM.class);
								i.putExtra("caller", "UpdateSettingDialog");
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								SecurityHomeActivityBM.this.getApplicationContext().startActivity(i);
								finish();

								// Returns without updating currentTabIndex, because this instance
								// is finishing.
								return true;
							} else {
								currentTabIndex = selectedTabIndex;
								fragmentManager = SecurityHomeActivityBM.this.getSupportFragmentManager();
								// Popping the first entry with POP_BACK_STACK_INCLUSIVE removes
								// every entry, so the tab fragment replaces the container with an
								// empty back stack.
								if (fragmentManager.getBackStackEntryCount() > 0) {
									fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
								}

								// commit throws once the activity's state has been saved; the
								// retry with commitAllowingStateLoss still switches the fragment,
								// at the risk of losing the change if the activity is restored.
								try {
									android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
									transaction.replace(R.id.frame_container, fragment);
									transaction.commit();
								} catch (Exception e) {
									Log.e(logTag, "onTabSelected: " + e.getMessage());

									android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
									transaction.replace(R.id.frame_container, fragment);
									transaction.commitAllowingStateLoss();
								}

								// Rebinds the toolbar and turns off home, up and title, since
								// fragments may have changed the action bar.
								Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
								SecurityHomeActivityBM.this.setSupportActionBar(mToolbar);
								getSupportActionBar().setDisplayHomeAsUpEnabled(false);
								getSupportActionBar().setHomeButtonEnabled(false);
								getSupportActionBar().setDisplayShowTitleEnabled(false);
							}
						} else {

							// Tabs other than home take the same steps without the memory check.
							currentTabIndex = selectedTabIndex;
							fragmentManager = SecurityHomeActivityBM.this.getSupportFragmentManager();
							if (fragmentManager.getBackStackEntryCount() > 0) {
								fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
							}

							try {
								android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
								transaction.replace(R.id.frame_container, fragment);
								transaction.commit();
							} catch (Exception e) {
								Log.e(logTag, "onTabSelected: " + e.getMessage());

								android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
								transaction.replace(R.id.frame_container, fragment);
								transaction.commitAllowingStateLoss();
							}

							Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
							SecurityHomeActivityBM.this.setSupportActionBar(mToolbar);
							getSupportActionBar().setDisplayHomeAsUpEnabled(false);
							getSupportActionBar().setHomeButtonEnabled(false);
							getSupportActionBar().setDisplayShowTitleEnabled(false);

						}
					}
				}
				return true;
			}
		});
	}


	/**
	 * Handles back by the depth of the back stack and the type of the fragment in frame_container.
	 * Depths one to three have per-type rules, depth four and above just pop, and an empty stack
	 * returns to the home fragment or, on home, exits on a second press within two seconds. Most
	 * branches pop once and then show or hide the action bar for the screen revealed underneath.
	 */
	@Override
	public void onBackPressed() {
		android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
		android.support.v4.app.Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.frame_container);
		android.support.v4.app.Fragment fragment = null;

		Log.d(logTag, "count: " + fragmentManager.getBackStackEntryCount() + " frag: " + currentFrag);

		if (fragmentManager.getBackStackEntryCount() > 0) {
			if (fragmentManager.getBackStackEntryCount() == 1) {

				fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
				// At depth one only the listed types are handled; with any other fragment on top,
				// the press has no effect.
				if (fragment instanceof EditVisitor2Fragment ||
						fragment instanceof RegisterWalkInVisitorNew2 ||
						fragment instanceof DirectoryStreetBlockFragment ||
						fragment instanceof SearchDirectoryFragment ||
						fragment instanceof TabVisitorFragment ||
						fragment instanceof RegisterWalkInVisitorNew1 ||
						fragment instanceof NeighbourhoodDirectoryFragment ||
						fragment instanceof SecurityViewSecurityCompanyInfoTabFragment ||
						fragment instanceof SecurityViewSecurityGuardsFragment ||
						fragment instanceof AnnouncementNewFragment ||
						fragment instanceof ImportantDocumentTabFragment ||
						fragment instanceof ImportantContactTabFragment ||
						fragment instanceof SettingFragment ||
						fragment instanceof SecurityUserProfileNewFragment ||
						fragment instanceof DoorAccessListingFragment ||
						fragment instanceof ScanQRcodeFragment ||
						fragment instanceof ScanQRcodeFragment2 ||
						fragment instanceof PanicEventDetailsNewFragment ||
						fragment instanceof UpdateDetailsFragment ||
						fragment instanceof EmergencyHistoryAGFragment ||
						fragment instanceof ViewAnnouncementFragment ||
						fragment instanceof LiftAccessListingFragment ||
						fragment instanceof VisitorHistoryFragment ||
						fragment instanceof VisitorProfileFragment ||
						fragment instanceof CameraListingFragment ||
						fragment instanceof VisitorPreRegisterNewFragment ||
						fragment instanceof VisitorBlacklistedNewFragment ||
						fragment instanceof VisitorCheckedInNewFragment ||
						fragment instanceof ScanQRSelectionFragment ||
						fragment instanceof CommunityFormsResponseListingFragment) {

					// For the directory screens the decision rests on directoryBackFlag, which is
					// set outside this method.
					if (fragment instanceof DirectoryStreetBlockFragment || fragment instanceof SearchDirectoryFragment) {
						if (directoryBackFlag) {
							getSupportActionBar().show();
							fragmentManager.popBackStack();
						} else {
							getSupportActionBar().hide();
							fragmentManager.popBackStack();
						}

					} else if (fragment instanceof RegisterWalkInVisitorNew1) {
						// The bar is shown only when RegisterWalkInVisitorNew1 was reached from
						// the visitor tab tag.
						if (currentFragmentTag.equals("TabVisitorFragment")) {
							getSupportActionBar().show();
							fragmentManager.popBackStack();
						} else {
							getSupportActionBar().hide();
							fragmentManager.popBackStack();
						}

					} else if (fragment instanceof VisitorHistoryFragment) {
						// The tag "SecurityHomeActivityBM" hides the bar after the pop; any other
						// tag shows it.
						if (!currentFragmentTag.equals("SecurityHomeActivityBM")) {
							getSupportActionBar().show();
							fragmentManager.popBackStack();
						} else {
							getSupportActionBar().hide();
							fragmentManager.popBackStack();
						}

					} else if (fragment instanceof VisitorProfileFragment) {
						if (!currentFragmentTag.equals("SecurityHomeActivityBM")) {
							getSupportActionBar().show();
							fragmentManager.popBackStack();
						} else {
							getSupportActionBar().hide();
							fragmentManager.popBackStack();
						}

					} else if (fragment instanceof ScanQRcodeFragment || fragment instanceof ScanQRcodeFragment2) {
						if (currentFragmentTag.equals("ScanQrcodeFragment")) {
							getSupportActionBar().show();
							fragmentManager.popBackStack();
						} else {
							getSupportActionBar().hide();
							fragmentManager.popBackStack();
						}

					} else if (fragment instanceof PanicEventDetailsNewFragment || fragment instanceof ViewAnnouncementFragment) {
						// Leaving a panic detail screen releases a settings dialog that was
						// waiting behind the panic.
						if (fragment instanceof PanicEventDetailsNewFragment && notificationSettings.isModuleOrSystem()) {
							notificationSettings.clearDialogTriggered();
							CommonUtilities.showUpdateSettingDialog(this,
									notificationSettings.getNextDialogType("MS", userType), userType);
						}
						getSupportActionBar().show();
						fragmentManager.popBackStack();

					} else if (fragment instanceof UpdateDetailsFragment) {
						// From notifications this is a plain pop; from anywhere else the stack is
						// cleared and the home fragment put back.
						if (UpdateDetailsFragment.fromScreen.equals("NOTIFICATION_FRAGMENT")) {
							getSupportActionBar().show();
							fragmentManager.popBackStack();
						} else {
							// popBackStackToIndex(0) empties the stack, and the replace below is
							// queued to run after that pop.
							popBackStackToIndex(0);
							android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
							transaction.replace(R.id.frame_container, new SecurityHomeBottomMenuFragment());
							transaction.commit();
						}
					} else if (fragment instanceof ScanQRSelectionFragment) {
						// Back from the QR selection screen always returns to home with an empty
						// stack.
						popBackStackToIndex(0);
						android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
						transaction.replace(R.id.frame_container, new SecurityHomeBottomMenuFragment());
						transaction.commit();

					} else {
						getSupportActionBar().hide();
						fragmentManager.popBackStack();
					}
				}

			} else if (fragmentManager.getBackStackEntryCount() == 2) {
				fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
				// At depth two these types pop and show the bar.
				if (fragment instanceof DirectoryStreetBlockFragment ||
						fragment instanceof SecurityUserProfileFragment ||
						fragment instanceof ViewAnnouncementFragment ||
						fragment instanceof WebviewFragment ||
						fragment instanceof HelpFragment ||
						fragment instanceof AboutFragment ||
						fragment instanceof EditAnnouncementFragment ||
						fragment instanceof SearchDirectoryFragment ||
						fragment instanceof RegisterWalkInVisitorNew1 ||
						fragment instanceof TermsOfUseFragment ||
						fragment instanceof PanicEventDetailsNewFragment ||
						fragment instanceof OCRSettingsFragment ||
						fragment instanceof VisitorHistoryFragment ||
						fragment instanceof CameraSelectionFragment ||
						fragment instanceof VisitorBlacklistedNewFragment ||
						fragment instanceof VisitorCheckedInNewFragment ||
						fragment instanceof ScanQRResidentFragment) {

					getSupportActionBar().show();
					fragmentManager.popBackStack();

				} else if (fragment instanceof VisitorProfileFragment) {
					getSupportActionBar().show();
					fragmentManager.popBackStack();

				} else if (fragment instanceof EditVisitor1Fragment) {

					// Back from EditVisitor1Fragment at depth two opens a fresh scanner instead of
					// the screen below: ScanQRcodeFragment2 on API 23 (M) and later,
					// ScanQRcodeFragment on earlier versions.
					android.support.v4.app.Fragment nextFragment;
					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
						nextFragment = new ScanQRcodeFragment2();

					} else {
						nextFragment = new ScanQRcodeFragment();
					}

					android.support.v4.app.FragmentManager nextFragmentManager = getSupportFragmentManager();
					// Clears the stack to zero; the current fragment is then hidden and the
					// scanner added as a single "EditVisitor" entry, so the stack ends at depth
					// one.
					popBackStackToIndex(0);

					android.support.v4.app.FragmentTransaction transaction = nextFragmentManager.beginTransaction();
					transaction.hide(fragment);

					transaction.add(R.id.frame_container, nextFragment);
					transaction.addToBackStack("EditVisitor");
					transaction.commit();

				} else {
					if (fragment instanceof VisitorProfileFragment) {
						if (previousFragmentTag.equalsIgnoreCase("") && currentFragmentTag.equalsIgnoreCase("MoreUserMenuFragment") ||
								previousFragmentTag.equals("SecurityHomeBottomMenuFragment") && currentFragmentTag.equals("") ||
								previousFragmentTag.equalsIgnoreCase("SecurityHomeBottomMenuFragment") && currentFragmentTag.equalsIgnoreCase("SecurityHomeBottomMenuFragment") ||
								previousFragmentTag.equalsIgnoreCase("SecurityHomeBottomMenuFragment") && currentFragmentTag.equalsIgnoreCase("MoreUserMenuFragment")) {

							getSupportActionBar().show();
							fragmentManager.popBackStack();

						} else {
							getSupportActionBar().hide();
							fragmentManager.popBackStack();
						}

					} else {
						// Any remaining type at depth two pops with the bar hidden.
						getSupportActionBar().hide();
						fragmentManager.popBackStack();
					}
				}

			} else if (fragmentManager.getBackStackEntryCount() == 3) {
				fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
				// At depth three the scanner route applies only when previousFragmentTag is
				// "ScanQRActivity", which the depth-four branch below sets.
				if (fragment instanceof EditVisitor1Fragment && previousFragmentTag.equals("ScanQRActivity")) {

					android.support.v4.app.Fragment nextFragment;
					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
						nextFragment = new ScanQRcodeFragment2();

					} else {
						nextFragment = new ScanQRcodeFragment();
					}

					android.support.v4.app.FragmentManager nextFragmentManager = getSupportFragmentManager();
					// Index 1 keeps the first entry: entries 1 and 2 are popped, then the scanner
					// entry brings the depth back to two.
					popBackStackToIndex(1);

					android.support.v4.app.FragmentTransaction transaction = nextFragmentManager.beginTransaction();
					transaction.hide(fragment);

					transaction.add(R.id.frame_container, nextFragment);
					transaction.addToBackStack("EditVisitor");
					transaction.commit();

				} else {
					getSupportActionBar().hide();
					fragmentManager.popBackStack();
				}

			} else {
				// Marking the tag here means that after this pop to depth three, the next back
				// press on EditVisitor1Fragment takes the scanner route above.
				if (fragmentManager.getBackStackEntryCount() == 4) {
					fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
					if (fragment instanceof EditVisitor1Fragment) {
						previousFragmentTag = "ScanQRActivity";
					}
				}

				getSupportActionBar().hide();
				fragmentManager.popBackStack();
			}

		} else {
			// With an empty stack, the home tab is highlighted first.
			CommonUtilities.bottomNavigation.setCurrentItem(0);

			android.support.v4.app.Fragment newFragment = currentFrag;
			if (newFragment instanceof SecurityHomeBottomMenuFragment) {
				// At presses t and t+1500 ms the activity exits; at t and t+2500 ms the toast
				// shows twice, because the time is updated on every press.
				if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
					// A device that reports this model string asks for the exit password instead
					// of closing at once.
					if (android.os.Build.MODEL.equalsIgnoreCase("Android Handheld Terminal")) {
						showExitPasswordDialog();

					} else {
						super.onBackPressed();
						finish();
						// finishAffinityOnExit is a one-time global: it also closes the task's
						// other activities, then resets itself.
						if (CommonUtilities.finishAffinityOnExit) {
							finishAffinity();
							CommonUtilities.finishAffinityOnExit = false;
						}
					}
				} else {
					Toast.makeText(getBaseContext(), getResources().getString(R.string.txt_press_back_leave), Toast.LENGTH_SHORT).show();
				}
				lastBackPressTime = System.currentTimeMillis();

			} else {
				android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

				// Back from editing the company returns to the company info tabs with the bar
				// shown; any other non-home fragment returns to home.
				if (newFragment instanceof EditSecurityCompanyFragment) {
					getSupportActionBar().show();
					transaction.replace(R.id.frame_container, new SecurityViewSecurityCompanyInfoTabFragment());

				} else {
					transaction.replace(R.id.frame_container, new SecurityHomeBottomMenuFragment());
				}
				transaction.commit();
			}
		}
	}

	/**
	 * Pops the entry at index and every entry above it, so index 0 empties the stack and index 1
	 * leaves one entry. The index must be below the current depth or getBackStackEntryAt throws;
	 * callers pass 0 at depth one or two and 1 at depth three.
	 */
	private void popBackStackToIndex(int index) {
		android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
		if (fragmentManager.getBackStackEntryCount() > 0) {
			fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(index).getId(), android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Builds the screen in a fixed order: globals and the session check, layout and toolbar, then
	 * the profile, settings and notification flags. Push setup and the neighbourhood check come
	 * next, then the bottom bar, and on a first launch the intent routing. Finally the badge count
	 * is loaded.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, because the session check and the shared helper dialogs read the current
		// activity name and role.
		CommonUtilities.currentActivityName = logTag;
		appContext = this;
		CommonUtilities.userRole = "SECURITY";

		CommonUtilities.executeAsyncTask(new CheckSession(this));
		setContentView(R.layout.activity_home_bottom_menu);
		CommonUtilities.setOrientationByScreenSize(this);

		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		// Must be assigned here, because the OpenCV callback triggered from onResume reads
		// appPrefs.
		appPrefs =
				getApplicationContext().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);
		final SessionManager session = new SessionManager(getApplicationContext());
		// Entries missing from the stored session come back as null; condoId is checked for that
		// below.
		HashMap<String, String> userProfile = session.getUserDetails();
		userName = userProfile.get("username");
		companyName = userProfile.get("companyname");
		userType = userProfile.get("usertype");
		companyLogo = userProfile.get("companylogo");
		userId = userProfile.get("userid");
		condoId = userProfile.get("condoid");
		token = userProfile.get("token");
		userPhoto = userProfile.get("userphoto");
		userGender = userProfile.get("usergender");
		profileId = userProfile.get("profileid");

		androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		deviceId = CommonUtilities.getAndroidId(this);

		accountSettingManager = new AccountSettingManager(getApplicationContext());
		accountSettingManager.loadMenuAvailability();
		accountSettingManager.loadSystemRoles(getApplicationContext());
		accountSettingManager.loadModuleSettings(getApplicationContext());

		notificationSettings = new NotificationSettings(getApplicationContext());

		panicOrSirenkit = notificationSettings.isPanicOrSirenkit();
		moduleOrSystem = notificationSettings.isModuleOrSystem();
		dialogOnHold = notificationSettings.isDialogOnHold();
		dialogTriggered = notificationSettings.isDialogTriggered();

		notificationSettings.setActivityName(logTag);
		// Shows a module or system dialog left pending, but only if it is not deferred.
		if (moduleOrSystem && !dialogOnHold && dialogTriggered) {
			notificationSettings.clearDialogTriggered();
			CommonUtilities.showUpdateSettingDialog(this, notificationSettings.getNextDialogType("MS", userType), userType);
		}

		prepareOcrFiles();

		// On an emulator no receiver is registered and no token fetched, so regId stays "" and
		// registration is skipped.
		if (!CommonUtilities.isEmulator()) {
			CommonUtilities.registerAppReceiver(this, displayMessageReceiver, new IntentFilter("com.ixririx.pruksa.DISPLAY_MESSAGE"));

			// getToken can return null before a token exists; the registration task's catch
			// handles that case.
			regId = FirebaseInstanceId.getInstance().getToken();
			if ("".equals(regId)) {

			}
			Log.i(logTag, "Device registered");

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				Window window = getWindow();

				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.setStatusBarColor(getResources().getColor(R.color.actionbar_background));
			}
		}
		// Registers this device for push on a background thread. It first fills the
		// CommonUtilities push fields; for example, user 42 gives alias "EPIC_42". It calls
		// registerDevice only when regId is not empty.
		deviceRegisterTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				CommonUtilities.gcmDeviceType = "android";
				CommonUtilities.gcmDeviceAlias = "EPIC_" + userId;
				CommonUtilities.gcmPushEnabled = "Y";
				CommonUtilities.deviceModel = android.os.Build.MODEL;
				CommonUtilities.gcmDeviceId = deviceId;

				try {
					if (!regId.equals("")) {
						ServerUtilities.registerDevice(SecurityHomeActivityBM.this, token,
								CommonUtilities.gcmDeviceType, CommonUtilities.gcmDeviceAlias,
								CommonUtilities.gcmPushEnabled, CommonUtilities.deviceModel, regId,
								CommonUtilities.gcmDeviceId);
					}
				} catch (NullPointerException e) {
					// A null regId makes the equals call above throw, which lands here and is
					// logged at info level.
					if (regId == null) {
						Log.i(logTag, "No need to worry, regId is null because it's in emulator");
					} else {
						Log.e(logTag, "Please check this error:" + e);
					}
				}
				return null;
			}
		};
		CommonUtilities.executeAsyncTask(deviceRegisterTask);


		// A missing value and the text "null" both mean no neighbourhood. The guard must confirm,
		// which finishes the activity, clears settings, logs out and opens login. The rest of
		// onCreate still runs while the dialog is up.
		if (condoId == null || condoId.equals("null") || condoId.equals("")) {
			final android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
			alertDialogBuilder.setMessage(getResources().getString(R.string.txt_no_neighbourhood_contact_supervisor))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							finish();
							accountSettingManager.clear();
							session.logout();
							Intent objIntent = new Intent(SecurityHomeActivityBM.this, LoginActivity.class);
							startActivity(objIntent);
						}
					});
			android.app.AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}

		getLayoutInflater();
		View ll_main = findViewById(R.id.ll_main);

		photoImage = (ImageView) findViewById(R.id.img_photo);
		dialogLayout = (LinearLayout) findViewById(R.id.ll_dialog);
		bottomNavLayout = (LinearLayout) findViewById(R.id.ll_bnve);

		View bottomNavigation = findViewById(R.id.layout_bnve);
		// Stored globally so that other screens and the badge code reach the same bar.
		CommonUtilities.bottomNavigation = (AHBottomNavigation) bottomNavigation.findViewById(R.id.bottom_navigation);

		// Filled only once, when the shared map is still empty.
		if (CommonUtilities.notificationSettingsMap.isEmpty()) {
			CommonUtilities.populateNotificationSettings();
		}

		CommonUtilities.setupUI(ll_main);

		AHBottomNavigationItem home = new AHBottomNavigationItem(getResources().getString(R.string.txt_home).toUpperCase(),
				getResources().getDrawable(R.drawable.tab_home), getResources().getColor(R.color.white));
		AHBottomNavigationItem intercom = new AHBottomNavigationItem(getResources().getString(R.string.txt_intercom).toUpperCase(),
				getResources().getDrawable(R.drawable.tab_intercom), getResources().getColor(R.color.white));
		AHBottomNavigationItem notification = new AHBottomNavigationItem(getResources().getString(R.string.txt_notifications).toUpperCase(),
				getResources().getDrawable(R.drawable.tab_notification), getResources().getColor(R.color.white));
		AHBottomNavigationItem more = new AHBottomNavigationItem(getResources().getString(R.string.txt_more).toUpperCase(),
				getResources().getDrawable(R.drawable.tab_menu), getResources().getColor(R.color.white));

		// The order of addItem fixes the tab positions used by the listener and by badge index 2.
		CommonUtilities.bottomNavigation.addItem(home);
		CommonUtilities.bottomNavigation.addItem(intercom);
		CommonUtilities.bottomNavigation.addItem(notification);
		CommonUtilities.bottomNavigation.addItem(more);

		CommonUtilities.bottomNavigation.setTitleTextSize(9.0F, 9.0F);
		CommonUtilities.bottomNavigation.setDefaultBackgroundColor(Color.parseColor("#333333"));
		CommonUtilities.bottomNavigation.setAccentColor(Color.parseColor("#FFFFFF"));
		CommonUtilities.bottomNavigation.setInactiveColor(Color.parseColor("#747474"));
		CommonUtilities.bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);

		// The listener is installed after the items exist and before the launch routing below
		// selects tabs.
		setupBottomNavigation();

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// Routing runs only on first creation; after recreation, the fragment manager restores the
		// existing fragments.
		if (savedInstanceState == null) {
			android.support.v4.app.Fragment fragment = null;
			android.support.v4.app.FragmentTransaction transaction;

			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				String caller = bundle.getString("caller");

				fromValue = "";
				// The "from" extra marks a push-notification launch; its extras are copied into
				// fields and CommonUtilities globals before routing.
				if (bundle.containsKey("from")) {
					fromValue = bundle.getString("from");
					profileIds = bundle.getString("profileids");
					pendingNotificationId = bundle.getString("notificationid");
					pendingCaller = caller;
					CommonUtilities.notificationTypeId = bundle.getString("typeid");
					CommonUtilities.notificationType = bundle.getString("type");
					notificationTitle = bundle.getString("title");
					notificationBody = bundle.getString("body");
				}

				// The caller extra picks the starting screen, and a caller that matches no branch
				// adds no fragment. For visit registration the ten VISIT_* extras are copied one
				// for one into PreRegistration2Fragment's arguments.
				if (caller.equalsIgnoreCase("VisitRegistrationFormFragment")) {
					String visitCompanyId = bundle.getString("VISIT_COMPANY_ID");
					String visitCompanyName = bundle.getString("VISIT_COMPANY_NAME");
					String visitPersonId = bundle.getString("VISIT_PERSON_ID");
					String visitPersonName = bundle.getString("VISIT_PERSON_NAME");
					String visitPersonEmail = bundle.getString("VISIT_PERSON_EMAIL");
					String visitUnitId = bundle.getString("VISIT_UNIT_ID");
					String visitUnitNo = bundle.getString("VISIT_UNIT_NO");
					String visitBlock = bundle.getString("VISIT_BLOCK");
					String visitLevel = bundle.getString("VISIT_LEVEL");
					String visitStreet = bundle.getString("VISIT_STREET");

					android.support.v4.app.Fragment preFragment = new PreRegistration2Fragment();
					Bundle bundle2 = new Bundle();
					bundle2.putString("VISIT_COMPANY_ID", visitCompanyId);
					bundle2.putString("VISIT_COMPANY_NAME", visitCompanyName);
					bundle2.putString("VISIT_PERSON_ID", visitPersonId);
					bundle2.putString("VISIT_PERSON_NAME", visitPersonName);
					bundle2.putString("VISIT_PERSON_EMAIL", visitPersonEmail);
					bundle2.putString("VISIT_UNIT_ID", visitUnitId);
					bundle2.putString("VISIT_UNIT_NO", visitUnitNo);
					bundle2.putString("VISIT_BLOCK", visitBlock);
					bundle2.putString("VISIT_LEVEL", visitLevel);
					bundle2.putString("VISIT_STREET", visitStreet);
					preFragment.setArguments(bundle2);

					android.support.v4.app.FragmentTransaction preTransaction = getSupportFragmentManager().beginTransaction();
					preTransaction.replace(R.id.frame_container, preFragment);
					preTransaction.commit();

					Log.d(logTag, "Redirected login from ----->" + caller);

				} else if (caller.equalsIgnoreCase("SettingFragment")) {
					// Selects the More tab, index 3, before showing the settings screen.
					CommonUtilities.bottomNavigation.setCurrentItem(3);
					android.support.v4.app.Fragment settingFragment = new SettingFragment();
					transaction = getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.frame_container, settingFragment);
					transaction.commit();

				} else if (caller.equalsIgnoreCase("EditProfileFragment")) {
					android.support.v4.app.Fragment settingFragment = new SecurityUserProfileNewFragment();
					transaction = getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.frame_container, settingFragment);
					transaction.commit();

				} else if (caller.equalsIgnoreCase("NotificationDialogActivity")) {
					// Reached from the panic dialog's View Details button.
					CommonUtilities.openedFromNotification = true;
					String panicId = bundle.getString("panicid");

					fragment = new SecurityHomeBottomMenuFragment();
					Bundle bundlex = new Bundle();
					bundlex.putString("FRAGMENT_FROM", caller);
					bundlex.putString("FRAGMENT_FROM_ROOT", logTag);
					bundlex.putString("PanicId", panicId);
					fragment.setArguments(bundlex);

					transaction = getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.frame_container, fragment);
					transaction.commit();

				} else if (caller.equalsIgnoreCase("MyFirebaseMessagingService")) {
					// For a push launch, a type that is absent from notificationSettingsMap or not
					// set to "Y" shows the message in the in-activity dialog layout over the home
					// fragment; otherwise fromValue picks the route.
					notificationSettings.turnOffShowingNotification(pendingNotificationId);

					if (!CommonUtilities.notificationSettingsMap.containsKey(CommonUtilities.notificationType)
							|| !CommonUtilities.notificationSettingsMap.get(CommonUtilities.notificationType).equalsIgnoreCase("Y")) {
						dialogLayout.setVisibility(View.VISIBLE);
						CommonUtilities.showNotificationDialog(this, notificationTitle, notificationBody, false, dialogLayout);

						fragment = new SecurityHomeBottomMenuFragment();
						transaction = getSupportFragmentManager().beginTransaction();
						transaction.replace(R.id.frame_container, fragment);
						transaction.commit();

					} else {
						CommonUtilities.openedFromNotification = true;
						// NOTIFICATION selects tab 2, Notifications.
						if (fromValue.equalsIgnoreCase("NOTIFICATION")) {
							CommonUtilities.bottomNavigation.setCurrentItem(2);

						} else if (fromValue.equalsIgnoreCase("ANNOUNCEMENT")) {
							fragment = new SecurityHomeBottomMenuFragment();
							Bundle bundle1 = new Bundle();
							bundle1.putString("FRAGMENT_FROM", logTag);
							fragment.setArguments(bundle1);

							transaction = getSupportFragmentManager().beginTransaction();
							transaction.replace(R.id.frame_container, fragment);
							transaction.commit();

						} else if (fromValue.equalsIgnoreCase("NOTIFICATION_PANIC")) {
							// The alarm starts before the detail fetch so that it rings while
							// loading; the event id is the typeid extra stored in
							// notificationTypeId.
							controlAlarm("on");

							android.support.v4.app.Fragment panicFragment = new SecurityHomeBottomMenuFragment();
							Bundle bundlex = new Bundle();
							panicFragment.setArguments(bundlex);

							android.support.v4.app.FragmentTransaction panicTransaction = getSupportFragmentManager().beginTransaction();
							panicTransaction.replace(R.id.frame_container, panicFragment);
							panicTransaction.commit();

							fetchPanicDetail(CommonUtilities.notificationTypeId);
						}
					}

				} else if (caller.equalsIgnoreCase("UpdateSettingDialog")) {
					// This caller is the one used by the low-memory restart in the tab listener.
					notificationSettings.closeModule();

					fragment = new SecurityHomeBottomMenuFragment();
					transaction = getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.frame_container, fragment);
					transaction.commit();
				}

			} else {
				fragment = new SecurityHomeBottomMenuFragment();

				transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.frame_container, fragment);
				transaction.commit();
			}
			// -1 ensures the next tab tap loads its fragment even if it is the tab already
			// highlighted.
			resetCurrentTab();
		}

		// The badge is refreshed on every creation, first launch or not.
		loadNotificationCount();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Stops a ringing alarm on whichever sound path it uses, cancels device registration and
	 * unregisters the receiver before the base class teardown.
	 */
	@Override
	protected void onDestroy() {
		isForeground = false;
		if (alarmActive) {
			alarmActive = false;
			vibrator.cancel();
			alarmHandler.removeCallbacks(alarmRunnable);
			// ringtone is null when the alarm has only used the MediaPlayer path.
			if (ringtone != null) {
				ringtone.stop();
			}
			if (alarmPlayer != null) {
				alarmPlayer.release();
				alarmPlayer = null;
			}
		}
		if (deviceRegisterTask != null) {
			deviceRegisterTask.cancel(true);
		}
		// The receiver is registered only in onCreate's non-emulator branch, so this call can
		// fail; the error is only logged.
		try {
			unregisterReceiver(displayMessageReceiver);
		} catch (Exception e) {
			Log.e("UnRegister Receiver Err", "> " + e.getMessage());
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		wasPaused = true;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * If the bundled OpenCV library loads, the callback is called directly with status 0;
	 * otherwise initAsync asks for version 3.2.0 and calls back with its result.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!OpenCVLoader.initDebug()) {
			Log.d(logTag, "OpenCv problem");
			OpenCVLoader.initAsync("3.2.0", this, mOpenCVLoaderCallback);


		} else {
			Log.d(logTag, "OpenCv initiated success");
			mOpenCVLoaderCallback.onManagerConnected(0);
		}

		// The session is checked again only after a pause; onCreate already started one for the
		// first resume.
		if (wasPaused) {
			wasPaused = false;

			CommonUtilities.executeAsyncTask(new CheckSession(this));
		}

		isForeground = true;
	}

	/**
	 * Stores the OCR flags in prefs: ocrIsEnabled defaults to "N" when unset, and ocrIsSupported
	 * becomes "Y" for status 0 and "N" for any other status. Both are written only while empty, so
	 * the first result stays: a device that once reported 0 keeps "Y".
	 */
	private BaseLoaderCallback mOpenCVLoaderCallback = new BaseLoaderCallback(this) {

		@Override
		public void onManagerConnected(int status) {
			// appPrefs is assigned in onCreate, which runs before the first onResume that triggers
			// this callback.
			ocrSupported = appPrefs.getString("ocrIsSupported", "");
			ocrEnabled = appPrefs.getString("ocrIsEnabled", "");

			if (ocrEnabled.equalsIgnoreCase("")) {
				appPrefs.edit().putString("ocrIsEnabled", "N").apply();
			}

			switch (status) {
				case 0:
					if (ocrSupported.equalsIgnoreCase(""))
						appPrefs.edit().putString("ocrIsSupported", "Y").apply();

					break;
				default:

					if (ocrSupported.equalsIgnoreCase(""))
						appPrefs.edit().putString("ocrIsSupported", "N").apply();

					break;
			}
		}
	};

	@Override
	public void setTitle(CharSequence title) {
		// Kept in a field and put on the support action bar, which must already be set.
		actionBarTitle = title;
		getSupportActionBar().setTitle(actionBarTitle);
	}

	/**
	 * Handles DISPLAY_MESSAGE broadcasts while registered: it copies the content, title, type and
	 * typeid extras into fields and passes a non-null type to handleNotificationEvent; a broadcast
	 * without a type is ignored.
	 */
	private final BroadcastReceiver displayMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			WakeLocker.acquire(getApplicationContext());
			WakeLocker.release();
			if (intent.getAction().equalsIgnoreCase("com.ixririx.pruksa.DISPLAY_MESSAGE")) {
				contentText = intent.getExtras().getString("content");
				titleText = intent.getExtras().getString("title");
				typeText = intent.getExtras().getString("type");
				// typeId must be stored before the call below, because handleNotificationEvent
				// reads this field to fetch panic details.
				typeId = intent.getExtras().getString("typeid");
				intent.getExtras().getString("profileids");
				intent.getExtras().getString("notificationId");

				if (typeText != null) {
					handleNotificationEvent(typeText, typeId);
				}
			}
		}
	};

	/**
	 * Exit dialog for the handheld model. It can be cancelled, and it finishes the activity only
	 * when the typed text equals the system setting "SECURITY_SETTINGS_PASSWORD". A wrong entry
	 * leaves the dialog open with no message, and if the setting is absent, getString returns null
	 * and no input matches.
	 */
	private void showExitPasswordDialog() {

		View view = LayoutInflater.from(this).inflate(R.layout.dialog_exit_password, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		builder.setCancelable(true);

		final LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
		final ImageView imageViewIcon = (ImageView) view.findViewById(R.id.img_icon);
		final Button buttonOk = (Button) view.findViewById(R.id.btn_ok);
		final EditText editTextInput = (EditText) view.findViewById(R.id.edt_input);

		if (android.os.Build.VERSION.SDK_INT >= 21) {
			layoutRoot.setBackgroundResource(R.drawable.common_dialog);
			buttonOk.setBackgroundResource(R.drawable.common_dialog_button);
		}

		alertDialog = builder.create();
		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alertDialog.show();

		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (editTextInput.getText().toString().equals(Settings.System.getString(getContentResolver(), "SECURITY_SETTINGS_PASSWORD"))) {
					alertDialog.dismiss();

					// On a match, sets the system integer "sys.home_key_to_app" to 0 when it reads
					// any other value (1 by default if unset), then finishes.
					if (Settings.System.getInt(getContentResolver(), "sys.home_key_to_app", 1) != 0) {
						Settings.System.putInt(getContentResolver(), "sys.home_key_to_app", 0);
					}
					finish();
				}
			}
		});

	}

}
