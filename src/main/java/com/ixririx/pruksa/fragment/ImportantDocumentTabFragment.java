/*
 * Loads a list of folders and standalone documents from a web service and opens a tapped item,
 * either in an in-app web view or by downloading it to the public Downloads directory and handing
 * it to a viewer app. onCreate reads the session token and ids, and onCreateView wires up the
 * toolbar, the views and swipe-to-refresh before starting the first load.
 * GetImportantDocumentTask2 parses the response into documentGroups and documentChildren, which
 * the adapter and the click listeners share. A click goes through openDocument to openWebView or,
 * through checkStoragePermission, to downloadDocument, and the permission and settings callbacks
 * resume from pendingDocument. A download is polled once a second on uiHandler, and onDestroy
 * removes any queued poll.
 */
package com.ixririx.pruksa.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.adapter.CustomDocumentExpandAdapter;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportantDocumentTabFragment extends Fragment {
	Fragment pendingFragment = null;
	/**
	 * Holds one boolean per permission name, set once that permission has been requested;
	 * checkStoragePermission uses it to choose between a direct request and the settings dialog.
	 */
	private SharedPreferences permissionPrefs;
	private SessionManager sessionManager;
	/**
	 * Sent as "sAction" on every load request.
	 */
	private String actionName = "getCompanyImportantDocuments2";
	private String userType,communityId;
	/**
	 * Set when a load starts and reset to null in onPostExecute.
	 */
	private GetImportantDocumentTask2 documentTask = null;
	private SwipeRefreshLayout refreshLayout;
	private ExpandableListView documentList;
	private AVLoadingIndicatorView loadingIndicator;
	private LinearLayout stateContainer;
	/**
	 * A single instance reused by every load; each task puts the same two keys again, replacing
	 * the previous values.
	 */
	RequestParams requestParams = new RequestParams();
	/**
	 * One map per top-level row, with folders first and then standalone documents, in response
	 * order; a row's index is its group position in the list.
	 */
	ArrayList<HashMap<String,String>> documentGroups = new ArrayList<HashMap<String, String>>();
	/**
	 * Keyed by folder or document name rather than id, so a later entry with the same name
	 * replaces the earlier child list.
	 */
	HashMap<String,ArrayList<HashMap<String,String>>> documentChildren = new HashMap<String,ArrayList<HashMap<String,String>>>();
	/**
	 * Written by the background step and read afterwards in onPostExecute.
	 */
	HashMap<String,Object> response;
	Boolean success;
	JSONObject responseData;
	/**
	 * Increases by the group count after each parse and is not reset here, so two loads of 3
	 * groups each leave it at 6.
	 */
	int documentCount;
	private LinearLayout emptyMessageLayout;
	private TextView messageText;
	/**
	 * Stays empty until onCreate reads the session; passed to each load task as its token.
	 */
	private String token = "";
	private String companyId = "";
	private String condoId = "";
	private ImageLoader appConfig = ImageLoader.getInstance();
	private AlertDialog dialog;
	/**
	 * Bound to the looper of the thread that creates the fragment; the download poll runs on that
	 * thread.
	 */
	Handler uiHandler = new Handler();
	/**
	 * Holds the latest download poll so it can be removed when the poll finishes or when the
	 * fragment is destroyed.
	 */
	Runnable pollRunnable = null;
	/**
	 * Index 0 is used both for permission checks and as the preference key in permissionPrefs.
	 */
	String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
	/**
	 * The document waiting on the storage permission; read back by the permission and settings
	 * callbacks to resume the download.
	 */
	private HashMap<String, String> pendingDocument;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_important_document, container, false);

		// Keeps the soft keyboard hidden while this screen is shown.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Lifts StrictMode thread checks on this thread, so disk or network work done on the main
		// thread is not flagged.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().show();

		// Get the TextView of Action Bar
		TextView toolBarTitle = (TextView)getActivity().findViewById(R.id.toolbar_title);
		toolBarTitle.setText(getResources().getString(R.string.txt_e_documents));

		// Get image button and set visibility
		ImageButton btnSettings = (ImageButton)getActivity().findViewById(R.id.toolbar_icon);
		btnSettings.setVisibility(View.GONE);

		// Get image button and set visibility
		ImageButton btnBack = (ImageButton)getActivity().findViewById(R.id.toolbar_back_btn);
		btnBack.setVisibility(View.VISIBLE);
		// Back pops this fragment off the back stack and hides the action bar it showed.
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getActivity().getSupportFragmentManager().popBackStack();
				((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().hide();
			}
		});

		loadingIndicator = (AVLoadingIndicatorView)rootView.findViewById(R.id.loading_indicator);
		stateContainer = (LinearLayout) rootView.findViewById(R.id.ll_document_parent);
		refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.srl_refresh);
		// Replaces both collections with new empty ones before reloading, so the parse fills fresh
		// lists instead of appending to the previous result.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				documentGroups = new ArrayList<HashMap<String, String>>();
				documentChildren = new HashMap<String,ArrayList<HashMap<String,String>>>();
				loadDocuments(true,"refresh");
			}
		});
		documentList = (ExpandableListView)rootView.findViewById(R.id.elv_document);
		emptyMessageLayout = (LinearLayout)rootView.findViewById(R.id.linear_msg);
		messageText = (TextView)rootView.findViewById(R.id.tv_msg);

		// The first load uses the inline loading indicator rather than a progress dialog.
		loadDocuments(false,"first");

		return rootView;
	}

	// Get Document
	private void loadDocuments(boolean isSwipeRefresh, String operation){
		// A task starts only when both the network check and the host check pass; otherwise any
		// progress dialog is dismissed and a message explains which check failed. An operation of
		// "first" selects the inline loader, and any other value selects a progress dialog.
		if (CommonUtilities.isNetworkAvailable(getActivity())){
			if(CommonUtilities.isHostReachable()){
				if(isSwipeRefresh) refreshLayout.setRefreshing(true);
				documentTask = new GetImportantDocumentTask2(actionName,token,operation);
				CommonUtilities.executeAsyncTask(documentTask);
			}
			else{
				CommonUtilities.dismissProgressDialog();
				String errorTxt = getResources().getString(R.string.lost_connection_to_host);
				CommonUtilities.showMessageDialog(getActivity(), errorTxt, false);
			}
		}
		else{
			CommonUtilities.dismissProgressDialog();
			String errorTxt = getResources().getString(R.string.no_internet_connection);
			CommonUtilities.showMessageDialog(getActivity(), errorTxt, false);
		}
		// Stops the swipe spinner once the task has started or the error is shown; a refresh then
		// shows its progress through the task's dialog.
		if(isSwipeRefresh) refreshLayout.setRefreshing(false);
	}

	// Function to show required child only
	private void showOnlyChild(View targetChild){
		// Hides every direct child of stateContainer and then shows the target, so exactly one
		// state (list or empty message) is visible when the target is one of those children.
		int childCount = stateContainer.getChildCount();
		for(int index = 0; index < childCount; index++)
			stateContainer.getChildAt(index).setVisibility(View.GONE);
		targetChild.setVisibility(View.VISIBLE);
	}



	private void openDownloadedFile (File file, String ext){
		Uri downloadedDocument = FileProvider.getUriForFile(getActivity(), "com.ixririx.pruksa.provider",
				file);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// setFlags replaces any earlier flags; the read grant is added later with addFlags so it
		// is kept.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		String mimeType ;
		switch(ext){
			case "docx":
				mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
				intent.setDataAndType(downloadedDocument,mimeType);
				break;
			case "doc":
				mimeType = "application/msword";
				intent.setDataAndType(downloadedDocument,mimeType);
				break;
			case "pptx":
				mimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
				intent.setDataAndType(downloadedDocument,mimeType);
				break;
			case "ppt":
				mimeType = "application/vnd.ms-powerpoint";
				intent.setDataAndType(downloadedDocument,mimeType);
				break;
			case "pdf":
				mimeType = "application/pdf";
				intent.setDataAndType(downloadedDocument,mimeType);
				break;
			case "xlsx":
				mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
				intent.setDataAndType(downloadedDocument,mimeType);
				break;
			case "xls":
				mimeType = "application/vnd.ms-excel";
				intent.setDataAndType(downloadedDocument,mimeType);
				break;
			case "jpg":
			case "png":
				intent.setDataAndType(downloadedDocument,"image/*");
				break;
			case "mov":
			case "mp4":
				intent.setDataAndType(downloadedDocument,"video/*");
				break;
			case "txt":
				mimeType = "text/plain";
				intent.setDataAndType(downloadedDocument,mimeType);
				break;
			default:
				mimeType = "application/*";
				intent.setDataAndType(downloadedDocument,mimeType);
				break;
		}

		// Lets the chosen viewer read the content URI, which it could not open otherwise.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// When no installed app handles the type, the user gets the error dialog instead of a
		// crash.
		try {
			startActivity(intent);
		}
		catch (ActivityNotFoundException e){
			showOpenErrorDialog();
			Log.e("ERROR", "Error -> " + e.getMessage());
		}

	}

	/**
	 * Builds the target name from name and format, so "Rules" with "pdf" becomes "Rules.pdf" in
	 * the public Downloads directory. The DownloadManager request writes to that same path, which
	 * lets the poll open f once the download succeeds.
	 */
	private void downloadDocument(final HashMap<String, String> documentDetails){

		// Grab the document data from the hashmap
		final String documentUrl = documentDetails.get("documentLink");
		final String documentName = documentDetails.get("documentName");
		final String documentExtension = documentDetails.get("documentFormat");
		final String documentFullName = documentName+"."+documentExtension;

		final String file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()+File.separator+documentFullName;
		final File f = new File(file);
		// Rejects a name that resolves outside Downloads, such as one that contains "../", and
		// returns with only a log entry.
		if(!isInsideFolder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), f)){
			Log.e("ERROR", "Error -> invalid document name: " + documentFullName);
			return;
		}
		// An existing file of the same name is opened as it is and not downloaded again.
		if(f.exists()){
			// Open file with available applications
			openDownloadedFile(f,documentExtension);
		}
		else{
			try {
				// The dialog is shown on the calling thread before the worker starts; the worker's
				// error path and the poll dismiss it.
				final ProgressDialog dialog = ProgressDialog.show(getActivity(), getActivity().getResources().getString(R.string.txt_title_downloading),
						getActivity().getResources().getString(R.string.txt_document_downloading), true);
				// The request is built and enqueued on a separate thread; the status polling then
				// runs through uiHandler.
				new Thread(){
					public void run(){
						try{
							Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
							DownloadManager downloadManager = (DownloadManager)getActivity().getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
							// Only spaces are percent-encoded before the link is parsed.
							Uri uri = Uri.parse(documentUrl.replace(" ", "%20"));
							DownloadManager.Request request = new DownloadManager.Request(uri)
									.setTitle(documentFullName)
									.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,documentFullName)
									.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

							final DownloadManager finalDownloadManager = downloadManager;
							final long downloadId = finalDownloadManager.enqueue(request);
							// Poll the download status every second until it finishes
							pollRunnable = new Runnable(){
								@Override
								public void run() {
									DownloadManager.Query query = new DownloadManager.Query();
									query.setFilterById(downloadId);
									// The filter includes every status, so the row is returned
									// whatever state the download is in.
									query.setFilterByStatus(DownloadManager.STATUS_FAILED |
											DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING |
											DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_SUCCESSFUL);

									Cursor cursor = finalDownloadManager.query(query);
									// If no row comes back, for example because the download was
									// removed, the dialog is dismissed and nothing is reposted, so
									// polling stops.
									if(cursor.moveToFirst()){
										switch(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))){
											// A failed download only dismisses the dialog; no
											// message is shown.
											case DownloadManager.STATUS_FAILED:
												dialog.dismiss();
												uiHandler.removeCallbacks(pollRunnable);
												break;
											case DownloadManager.STATUS_PAUSED:
											case DownloadManager.STATUS_PENDING:
											case DownloadManager.STATUS_RUNNING:
												uiHandler.postDelayed(this, 1000);
												break;
											// On success the file is opened from the path that was
											// computed before the download was enqueued.
											case DownloadManager.STATUS_SUCCESSFUL:
												openDownloadedFile(f,documentExtension);
												dialog.dismiss();
												uiHandler.removeCallbacks(pollRunnable);
										}
									} else {
										dialog.dismiss();
									}
									// The cursor is closed on every poll, whichever branch ran.
									cursor.close();
								}
							};
							// The first status check happens one second after enqueueing.
							uiHandler.postDelayed(pollRunnable, 1000L);
						}
						catch(Exception e){
							Log.e("ERROR", "Error -> " + e.getMessage());
							dialog.dismiss();
						}
					}
				}.start();
			}
			catch(Exception e)
			{
				// Covers a failure to show the dialog or to start the worker thread.
				Log.e("ERROR", "Error -> " + e.getMessage());
			}
		}

	}

	/**
	 * Compares canonical paths, which resolve ".." segments, so a name that climbs out of the
	 * folder is caught. The separator is appended so that a sibling such as "Download2" does not
	 * match the prefix "Download". An IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file){
		try {
			String basePath = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		}
		catch (IOException e){
			return false;
		}
	}

	/**
	 * Builds a custom alert that cannot be cancelled, so only its OK button closes it. It is kept
	 * in the dialog field so the button's listener can dismiss it.
	 */
	private void showOpenErrorDialog(){
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Get Layout view
		View dialogView = inflater.inflate(R.layout.dialog_common, null);
		// Build dialog
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setView(dialogView);
		dialogBuilder.setCancelable(false);
		// Get ui components of dialog
		LinearLayout llRoot = (LinearLayout)dialogView.findViewById(R.id.layout_root);
		ImageView imgIcon = (ImageView)dialogView.findViewById(R.id.img_icon);
		Button btnOkay = (Button)dialogView.findViewById(R.id.btn_ok);
		TextView tvMessage = (TextView)dialogView.findViewById(R.id.tv_msg);
		// The drawable backgrounds for the root and the button are applied only on API 21 and
		// above.
		if(Build.VERSION.SDK_INT >= 21){
			llRoot.setBackgroundResource(R.drawable.common_dialog);
			btnOkay.setBackgroundResource(R.drawable.common_dialog_button);
		}
		// Try to display according to the content provided
		try{
			imgIcon.setImageResource(R.drawable.icon_alert);
			tvMessage.setText(getResources().getString(R.string.txt_file_failed_open_msg));
		}
		catch(Exception e){
			Log.e("ImportantDocumentTab", ""+e.getMessage());
		}
		// Create dialog and start displaying
		dialog = dialogBuilder.create();
		// A transparent window background lets the layout's own background show as the dialog's
		// edge.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.show();
		// Assign an action when user press button
		btnOkay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Fetches the document list in the background and then shows either the list or an empty
	 * message. Its token field shadows the fragment's token and holds the value passed in when the
	 * task was created.
	 */
	private class GetImportantDocumentTask2 extends AsyncTask<Void, Void, Boolean> {
		private final String action;
		private final String mode;
		private final String token;
		WebService webService = new WebService();

		GetImportantDocumentTask2(String actionString, String tokenString, String operation){
			action = actionString;
			token = tokenString;
			mode = operation;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Writes into the fragment's shared request parameters, replacing the values from any
			// earlier load.
			requestParams.put("sAction", action);
			requestParams.put("sToken", token);
			response = webService.sendRequest(requestParams);
			// Boolean.parseBoolean yields true only for the text "true" in any case, so any other
			// value of "success" marks the load as failed.
			success = Boolean.parseBoolean(response.get("success").toString());
			if(success){
				try{
					responseData = new JSONObject(response.get("data").toString());

					//Check folder object first
					if(!responseData.getString("DOCUMENT_FOLDER").equals("null")){
						JSONArray parentNode = responseData.getJSONArray("DOCUMENT_FOLDER");
						for(int index = 0; index < parentNode.length(); index++){
							JSONObject currentObject = parentNode.getJSONObject(index); // Get the json object depend on the array index
							String folderId = currentObject.getString("FolderId");
							String folderName = currentObject.getString("FolderName");
							// The folder's DOCUMENT value is read as text and parsed again, so
							// null, "null" or an empty value leave the folder without children.
							String folderDocuments = currentObject.getString("DOCUMENT");
							// A folder row has empty type, format and link values, so it is never
							// opened as a document.
							HashMap<String,String> groupDocument = new HashMap<String,String>();
							groupDocument.put("documentFolderId",folderId);
							groupDocument.put("documentName", folderName);
							groupDocument.put("documentType", "");
							groupDocument.put("documentFormat", "");
							groupDocument.put("documentLink", "");
							groupDocument.put("isFolder","Y"); // Is Folder
							ArrayList<HashMap<String,String>> documentArr = new ArrayList<HashMap<String, String>>();
							if(folderDocuments != null && !folderDocuments.equals("null") && !folderDocuments.equals("")){
								JSONArray documentParent = new JSONArray(folderDocuments);
								for(int doc = 0; doc < documentParent.length(); doc++){
									JSONObject documentObject = documentParent.getJSONObject(doc);
									String id = documentObject.getString("documentId");
									String name = documentObject.getString("documentName");
									String type = documentObject.getString("documentType");
									String format = documentObject.getString("documentFormat");
									String link = documentObject.getString("documentLink");
									HashMap<String,String> document = new HashMap<String,String>();
									document.put("documentId",id);
									document.put("documentName", name);
									document.put("documentType", type);
									document.put("documentFormat", format);
									document.put("documentLink", link);
									documentArr.add(document);
								}
								// Marks a folder whose DOCUMENT value held an array; the group
								// click also checks the adapter's child count, so an empty array
								// still counts as empty.
								groupDocument.put("hasDocumentArr", "Y"); // Has child (document object)
							}
							else groupDocument.put("hasDocumentArr", "N"); // No child (document object)
							// Put the child document array into specific folder
							documentChildren.put(folderName,documentArr);
							// Store folder
							documentGroups.add(groupDocument);
						}
					}
					//Check document object
					if(!responseData.getString("DOCUMENT_ONLY").equals("null")){
						JSONArray parentNode = responseData.getJSONArray("DOCUMENT_ONLY");
						for(int doc = 0; doc < parentNode.length(); doc++){
							JSONObject documentObject = parentNode.getJSONObject(doc);
							String id = documentObject.getString("documentId");
							String name = documentObject.getString("documentName");
							String type = documentObject.getString("documentType");
							String format = documentObject.getString("documentFormat");
							String link = documentObject.getString("documentLink");
							HashMap<String,String> document = new HashMap<String,String>();
							// A standalone document's documentId is stored under
							// "documentFolderId", the same id key that folder rows use.
							document.put("documentFolderId",id);
							document.put("documentName", name);
							document.put("documentType", type);
							document.put("documentFormat", format);
							document.put("documentLink", link);
							document.put("isFolder","N"); // Is Document
							document.put("hasDocumentArr", "N"); // No child (document object)
							documentGroups.add(document);
							// Set up empty child to be identified later for folder and document difference
							ArrayList<HashMap<String,String>> emptyChild = new ArrayList<HashMap<String, String>>();
							// An empty child list is added so that a lookup by name finds an entry
							// for standalone rows as well.
							documentChildren.put(name,emptyChild);
						}
					}

					documentCount += documentGroups.size(); // Accumulate document count
				}
				catch (JSONException e){
					// A parse error leaves success true and keeps whatever rows were already
					// added, so onPostExecute shows that partial list.
					e.printStackTrace();
					Log.d("ImportantDocumentTab", "Fail to catch json data. ");
				}
			}
			else Log.e("ImportantDocumentTab", "Couldn't get any data from the url");
			// Always returns null; onPostExecute decides from the success field, not from its
			// result argument.
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The mode chosen in loadDocuments selects the matching indicator, and onPostExecute
			// hides the same one.
			if(mode.equalsIgnoreCase("first")){
				// Show loading indicator
				CommonUtilities.showLoader(loadingIndicator);
			}
			else{
				// Show loading progressbar
				String txt = getResources().getString(R.string.loading_progress);
				CommonUtilities.showProgressDialog(getActivity(), txt);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Cleared first, so the fragment holds no reference to a finished task.
			documentTask = null;

			if(mode.equalsIgnoreCase("first")){
				// Hide loading indicator
				CommonUtilities.hideLoader(loadingIndicator);
			}
			else{
				// Hide loading progressbar
				CommonUtilities.dismissProgressDialog();
			}

			// Each successful load builds a new adapter over the current collections, which
			// replaces the list's previous adapter and listeners.
			if(success){
				showOnlyChild(refreshLayout);
				final CustomDocumentExpandAdapter adapter = new CustomDocumentExpandAdapter(getActivity(), documentGroups, documentChildren);
				documentList.setAdapter(adapter);
				documentList.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

				// Use this listener to handle a clicked group item
				documentList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					@Override
					public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPos, long id) {
						boolean processedAction = false;

						// Get the document data and check whether it is a folder or a normal document
						HashMap<String, String> document = documentGroups.get(groupPos);
						boolean hasDocumentChild = document.get("hasDocumentArr").equals("Y");
						boolean isParentDocument = document.get("isFolder").equals("Y");

						// If folder
						if(isParentDocument){
							// A folder needs both its hasDocumentArr flag and a nonzero adapter
							// child count to count as non-empty; otherwise a toast is shown, and
							// the click is still passed on.
							if(hasDocumentChild && adapter.getChildrenCount(groupPos) != 0){
								// Let the list expand or collapse the folder
								processedAction = false;
							}
							else {
								// Folder has no documents
								Toast.makeText(getActivity(), "This folder is empty", Toast.LENGTH_SHORT).show();
								processedAction = false;
							}
						}
						// If single document
						else{
							// Load new page or open action regarding desired content/document
							openDocument(document);
							// Consuming the click keeps a standalone document row from expanding.
							processedAction = true;
						}

						return processedAction;
					}
				});

				// Use this listener to handle a clicked child item
				documentList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPos, int childPos, long id) {
						boolean processedAction = false;

						// Get the parent document
						HashMap<String, String> document = documentGroups.get(groupPos);
						String documentName = document.get("documentName");

						// Get the child document
						ArrayList<HashMap<String, String>> childrenList = documentChildren.get(documentName);
						HashMap<String, String> child = childrenList.get(childPos);

						// Load new page or open action regarding desired content/document
						openDocument(child);
						processedAction = true;

						return processedAction;
					}
				});
			}
			else{// If unable to get document, display error message
				// A failed load replaces the list with the no-documents message.
				showOnlyChild(emptyMessageLayout);
				messageText.setText(getResources().getString(R.string.txt_no_documents_available));
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes any queued poll so that it does not run after the fragment is destroyed.
		uiHandler.removeCallbacks(pollRunnable); // Remove callback if necessary
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
			// 103 is the request code used when the user is sent to the app settings. On return
			// the permission is checked again, and only a grant resumes the pending download.
			case 103: // If it is from setting
				int hasStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), PERMISSIONS[0]);
				if(hasStoragePermission == PackageManager.PERMISSION_GRANTED)
					downloadDocument(this.pendingDocument);
				break;
		}
	}

	// Handle the result of a permission request
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Check the request code
		switch(requestCode){
			// 102 is the request code used by every storage permission request in this fragment.
			case 102:{ // Permission for reading and writing to device storage
				// An empty result, as when the request is interrupted, counts as a denial.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					// Permission is granted, now can download the document
					downloadDocument(this.pendingDocument);
				}
				else{
					// Permission denied; explain and ask again when a rationale should be shown
					if(android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)){
						// When a rationale is due, a dialog explains the need; ALLOW requests
						// again with 102, so the answer comes back to this method.
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
						TextView myMsg = new TextView(getActivity());
						myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
						myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
						myMsg.setTypeface(null, Typeface.BOLD);
						myMsg.setTextSize(18);
						myMsg.setPadding(60, 50, 0, 0);
						alertDialog.setCustomTitle(myMsg);
						alertDialog.setMessage("This lets i-Neighbour store and access information like photos on your phone and its SD card.");
						alertDialog.setPositiveButton("ALLOW",new DialogInterface.OnClickListener()  {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

							}
						});
						alertDialog.setNegativeButton("DENY",new DialogInterface.OnClickListener()  {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
							}
						});

						alertDialog.show();
					}
					else{
						// With no rationale due, the user only gets a toast and the request is not
						// repeated.
						Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
		}
	}
	public void openWebView(String webLink, String title){
		// Adds the web view on top of this fragment and hides this one instead of replacing it, so
		// this fragment's state stays. The named back stack entry returns here on back.
		Fragment nextFragment = new WebviewFragment();
		FragmentManager fragMgr = this.getActivity().getSupportFragmentManager();
		Bundle passBundle = new Bundle();
		passBundle.putString("url", webLink);
		passBundle.putString("title",title);
		passBundle.putString("FRAGMENT_FROM","ImportantDocumentTab");
		nextFragment.setArguments(passBundle);
		FragmentTransaction transaction = fragMgr.beginTransaction();
		transaction.add(R.id.frame_container, nextFragment);
		transaction.hide(this);
		transaction.addToBackStack("ImportantDocumentTab");
		transaction.commit();
	}
	/**
	 * Formats "Google-Document", "Google-Presentation", "Google-Forms" and "url" open in the web
	 * view; every other format goes through the storage permission check to a download.
	 */
	public void openDocument(HashMap<String, String> document){
		String documentUrl = document.get("documentLink");
		String documentExtension = document.get("documentFormat");
		if(documentExtension.equals("Google-Document") ||
				documentExtension.equals("Google-Presentation") || documentExtension.equals("Google-Forms") || documentExtension.equals("url") ){

			// An empty link, or the text "null" from a JSON null, cannot be opened and only shows
			// a toast.
			if(!TextUtils.isEmpty(documentUrl) && !documentUrl.equals("null")){
				if(!documentUrl.startsWith("http://") && !documentUrl.startsWith("https://"))
					documentUrl = "http://" + documentUrl;
				openWebView(documentUrl,getResources().getString(R.string.txt_e_documents));
			}
			else {
				Toast.makeText(getActivity(), "Unable to open the url", Toast.LENGTH_SHORT).show();
			}
		}
		else {
			// Check storage permission and request download
			this.checkStoragePermission(document);
		}
	}
	/**
	 * Saves the document, then either downloads it at once if the permission is granted or takes
	 * one of three routes: a rationale dialog, a direct first-time request, or a dialog that leads
	 * to the app settings.
	 */
	public void checkStoragePermission(HashMap<String, String> document){
		this.pendingDocument = document;
		int hasStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), PERMISSIONS[0]);
		if(hasStoragePermission != PackageManager.PERMISSION_GRANTED){
			// A rationale is due, so the dialog explains the need before ALLOW requests the
			// permission with 102.
			if(android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), PERMISSIONS[0])){
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
				TextView myMsg = new TextView(getActivity());
				myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
				myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
				myMsg.setTypeface(null, Typeface.BOLD);
				myMsg.setTextSize(18);
				myMsg.setPadding(60, 50, 0, 0);
				alertDialog.setCustomTitle(myMsg);
				alertDialog.setMessage(Html.fromHtml("<b>Storage</b>"+"<br/>"+"This lets i-Neighbour storage and access information like photos on your phone and its SD card."));
				alertDialog.setPositiveButton("ALLOW",new DialogInterface.OnClickListener()  {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
					}
				});
				alertDialog.setNegativeButton("DENY",new DialogInterface.OnClickListener()  {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
					}
				});

				alertDialog.show();

			}
			else if(!permissionPrefs.getBoolean(PERMISSIONS[0],false)){
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
			}else{
				// Permission was asked before; send the user to the app settings
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
				TextView myMsg = new TextView(getActivity());
				myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
				myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
				myMsg.setTypeface(null, Typeface.BOLD);
				myMsg.setTextSize(18);
				myMsg.setPadding(60, 50, 0, 0);
				alertDialog.setCustomTitle(myMsg);
				alertDialog.setMessage(Html.fromHtml("<b>Storage</b>"+"<br/>"+"This lets i-Neighbour storage and access information like photos on your phone and its SD card."+"<br/><br/>"+"To enable this, click App Settings below and activate Storage under the Permissions menu."));
				alertDialog.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener()  {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// Open Dialog to App Setting for information regarding storage permission
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package",getActivity().getPackageName(),null);
						intent.setData(uri);
						// The result comes back to onActivityResult with 103, which checks again
						// and resumes the download.
						startActivityForResult(intent, 103);
						Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
					}
				});

				alertDialog.setNegativeButton("NOT NOW",new DialogInterface.OnClickListener()  {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
					}
				});
				alertDialog.show();
			}

			// Recorded after any of the three routes, so a later denied attempt with no rationale
			// due goes to the settings branch.
			SharedPreferences.Editor editor = permissionPrefs.edit();
			editor.putBoolean(PERMISSIONS[0],true);
			editor.commit();
		}
		else{
			downloadDocument(pendingDocument);
			CommonUtilities.popupShownFlag = true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opens the private "permissionStatus" preference file used by checkStoragePermission.
		permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
		sessionManager = new SessionManager(getActivity().getApplicationContext());
		sessionManager.redirectToLogin();
		HashMap<String,String> userData = sessionManager.getUserDetails();
		// The token read here is the value the load task sends as "sToken".
		token = userData.get("token");
		companyId = userData.get("companyid");
		userType = userData.get("usertype");
		condoId = userData.get("condoid");
		int role = 0;
		// Verify role first
		switch (userType){
			case "RESIDEENCEOWNER":
				role = 1;
				break;
			case "RESIDENCE":
				role = 1;
				break;
			case "SECADMIN":
				role = 2;
				break;
			case "SECGUARD":
				role = 3;
				break;
			case "SECGUARDHS":
				role = 4;
				break;
		}
		// Roles 0 and 1 use the company id, and roles 2 to 4 use the condo id. For example,
		// "SECGUARD" becomes role 3 and takes condoId.
		if(role == 0 || role == 1){
			communityId = companyId; // Default to company Id
		}
		else if(role == 2 || role == 3 || role == 4){
			communityId = condoId; // Change to Property Id
		}
	}
}
