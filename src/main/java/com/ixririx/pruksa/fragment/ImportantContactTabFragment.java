/*
 * Shows the signed-in user's important contacts as a two-level expandable list fetched from a web
 * service, and lets the user view, call, text or email a contact. onCreate reads the token and
 * user type from the session. onCreateView wires the toolbar and swipe-to-refresh and starts
 * GetImportantContactTask2. That task parses the response into group rows (folders and standalone
 * contacts) plus a map from group name to child contacts, then hands both to the fragment and
 * builds a new CustomContactExpandAdapter over them. Click handlers and the adapter's call buttons
 * branch on user type: SECGUARD and SECGUARDHS get an inline call button, other users get
 * showContactDialog. Calls go through callPhone, which keeps the number in pendingPhone so
 * onRequestPermissionsResult or onActivityResult can dial it once permission is granted.
 */
package com.ixririx.pruksa.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportantContactTabFragment extends Fragment {
	/**
	 * responseMap, success and responseData are written by the task's doInBackground on a worker
	 * thread and read back in onPostExecute, where success decides which panel is shown.
	 */
	HashMap<String, Object> responseMap;
	Boolean success;
	JSONObject responseData;
	/**
	 * Each successful load adds its group count and nothing in this class resets it, so two loads
	 * of 5 groups read 10; it is only logged.
	 */
	int dataCount;
	Fragment parentFragment = null;

	private LinearLayout contactContainer;

	private SwipeRefreshLayout refreshLayout;
	private ExpandableListView contactList;
	private LinearLayout messageLayout;
	private TextView messageText;
	private AVLoadingIndicatorView loadingIndicator;

	/**
	 * Sent as sAction on every request; loadContacts passes it, together with token, to each new
	 * task.
	 */
	private String actionName = "getCompanyImportantContacts2";
	/**
	 * Holds the running task; loadContacts replaces it and onPostExecute sets it back to null.
	 */
	private GetImportantContactTask2 contactTask = null;
	/**
	 * One RequestParams is shared by all tasks, and each run overwrites sAction and sToken before
	 * sending.
	 */
	RequestParams request = new RequestParams();

	/**
	 * First-tier rows in server order, folders first and then standalone contacts, each a map of
	 * text keys.
	 */
	ArrayList<HashMap<String, String>> folderList = new ArrayList<HashMap<String, String>>();
	/**
	 * Keyed by group name, not id, so two groups with the same name share one entry: the later put
	 * replaces the earlier list and both groups show the later children.
	 */
	HashMap<String, ArrayList<HashMap<String, String>>> folderContacts = new HashMap<String, ArrayList<HashMap<String, String>>>();

	private String userType, targetId;
	private SessionManager sessionManager;
	/**
	 * Remembers, under the CALL_PHONE permission name, whether callPhone has asked before, so it
	 * can tell a first request from one the system will no longer prompt for.
	 */
	private SharedPreferences permissionPrefs;
	/**
	 * Filled from the session in onCreate, which the fragment lifecycle runs before onCreateView,
	 * so the first loadContacts already has the token.
	 */
	private String token = "", companyId = "", condoId = "";

	/**
	 * Singleton loader used by showContactDialog for the dialog photo; the adapter fetches the
	 * same singleton for its rows.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Inflates the layout, sets the activity's shared toolbar up for this screen, wires
	 * swipe-to-refresh and starts the first load with the inline loader rather than the progress
	 * dialog.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				  Bundle savedInstanceState) {

		View x = inflater.inflate(R.layout.fragment_important_contact, container,
				false);

		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();

		// The toolbar views belong to the host activity, so they are looked up through
		// getActivity() rather than the inflated view, and the activity's layout must contain
		// these ids.
		TextView toolbarTitle = (TextView) getActivity().findViewById(
				R.id.toolbar_title);
		toolbarTitle.setText(getResources().getString(R.string.txt_contacts));

		ImageButton rightIcon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
		rightIcon.setVisibility(View.GONE);

		ImageButton backBtn = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);
		backBtn.setVisibility(View.VISIBLE);

		// action listener
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Back pops this fragment and hides the action bar that onCreateView showed,
				// undoing its setup.
				getActivity().getSupportFragmentManager().popBackStack();
				((android.support.v7.app.AppCompatActivity) getActivity())
						.getSupportActionBar().hide();
			}
		});

		loadingIndicator = (AVLoadingIndicatorView) x
				.findViewById(R.id.loading_indicator);

		contactContainer = (LinearLayout) x
				.findViewById(R.id.ll_contact_parent);

		refreshLayout = (SwipeRefreshLayout) x
				.findViewById(R.id.srl_refresh);
		// contactList is assigned further down; this listener only fires on a user swipe after
		// onCreateView has returned, so it is set by then.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The task fills its own collections. The shown ones are emptied here and the
				// list is told, so it never reads rows that are gone.
				folderList.clear();
				// These are the same list and map objects the current adapter was built with,
				// since onPostExecute hands them over by reference, so after the notify the list
				// shows no groups until the new task finishes.
				folderContacts.clear();
				if (contactList.getExpandableListAdapter() != null)
					((BaseExpandableListAdapter) contactList.getExpandableListAdapter()).notifyDataSetChanged();
				// refresh true makes loadContacts drive the swipe spinner, and the "refresh" mode
				// makes the task use the progress dialog.
				loadContacts(true, "refresh");
			}
		});

		contactList = (ExpandableListView) x
				.findViewById(R.id.elv_contact);
		messageLayout = (LinearLayout) x.findViewById(R.id.linear_msg);
		messageText = (TextView) x.findViewById(R.id.tv_msg);

		// false leaves the swipe spinner alone, and "first" makes the task use the inline loading
		// indicator.
		loadContacts(false, "first");

		return x;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Starts a new task when the network is up and the host reachable, otherwise shows an error
	 * dialog. The refresh flag only controls the swipe spinner: with false each branch returns
	 * before the last line, with true every branch falls through and switches the spinner off.
	 */
	private void loadContacts(boolean refresh, String loadMode) {
		if (CommonUtilities.isNetworkAvailable(getActivity())) {
			if (CommonUtilities.isHostReachable()) {
				if(refresh)
					refreshLayout.setRefreshing(true);
				// Each load gets a fresh task because an AsyncTask instance can be executed only
				// once.
				contactTask = new GetImportantContactTask2(this.actionName, this.token, loadMode);
				CommonUtilities
						.executeAsyncTask(contactTask);
				if(!refresh)
					return;
			} else {

				// Any progress dialog still on screen is dismissed before the error dialog shows.
				CommonUtilities.dismissProgressDialog();
				String errorMsg = getResources().getString(
						R.string.lost_connection_to_host);
				CommonUtilities.showMessageDialog(getActivity(), errorMsg,
						false);
				if(!refresh)
					return;
			}
		} else {
			CommonUtilities.dismissProgressDialog();
			String errorMsg = getResources()
					.getString(R.string.no_internet_connection);
			CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
			if(!refresh)
				return;
		}
		// Reached only when refresh is true, and it runs as soon as loadContacts is done starting
		// the task, not when the task finishes.
		refreshLayout.setRefreshing(false);
	}

	/**
	 * Hides every direct child of contactContainer and then shows v, so one panel is visible;
	 * onPostExecute passes refreshLayout or messageLayout, which are expected to be children of
	 * that container.
	 */
	private void showOnly(View v)
	{
		int i,size= contactContainer.getChildCount();

		for(i=0;i<size;i++){
			contactContainer.getChildAt(i).setVisibility(View.GONE);
		}

		v.setVisibility(View.VISIBLE);
	}

	/**
	 * Fetches and parses the contacts off the main thread, then binds them on the main thread; the
	 * outcome reaches onPostExecute through the fragment's success field.
	 */
	private class GetImportantContactTask2 extends AsyncTask<Void, Void, Boolean> {
		WebService webService = new WebService();
		private final String action;
		private final String token;
		/**
		 * "first" selects the inline indicator and any other value the modal progress dialog,
		 * compared ignoring case, in both onPreExecute and onPostExecute, so each shown loader is
		 * the one later hidden.
		 */
		private final String loadMode;
		// Filled in the background and handed to the fragment in onPostExecute.
		private final ArrayList<HashMap<String, String>> folderList = new ArrayList<HashMap<String, String>>();
		/**
		 * These names match the fragment's fields, so every unqualified folderList or
		 * folderContacts in this task and its anonymous listeners means the task's own
		 * collections; onPostExecute reaches the fragment's through
		 * ImportantContactTabFragment.this.
		 */
		private final HashMap<String, ArrayList<HashMap<String, String>>> folderContacts = new HashMap<String, ArrayList<HashMap<String, String>>>();

		GetImportantContactTask2(String action, String token, String loadMode) {
			this.action = action;
			this.token = token;
			this.loadMode = loadMode;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(loadMode.equalsIgnoreCase("first"))
				CommonUtilities.showLoader(loadingIndicator);
			else
				CommonUtilities.showProgressDialog(getActivity(),
						getResources().getString(R.string.loading_progress));
		}

		/**
		 * Sends the request and reads success; on success it builds one group row per
		 * CONTACT_FOLDER entry, then one per CONTACT_ONLY entry, each with a matching child list
		 * in folderContacts.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			JSONArray data;
			JSONException e;

			request.put("sAction", this.action);
			request.put("sToken", this.token);

			// The "success" value is turned to text and parsed, so only "true" in any case gives
			// true and any other text gives false.
			responseMap = webService.sendRequest(request);
			success = Boolean.parseBoolean(responseMap.get("success")
					.toString());
			if (success) {
				ArrayList childList;
				String folderName;
				JSONObject jsonObject;
				HashMap map, childMap;

				// The data entry arrives as text and is parsed again into a JSONObject; if either
				// array is missing, getJSONArray throws and the outer catch returns.
				try {
					// conver the objects into jsonobjects
					responseData = new JSONObject(responseMap.get("data")
							.toString());

					//Folder array
					data = responseData.getJSONArray("CONTACT_FOLDER");

					for (int i = 0; i < data.length(); i++) {

						try {
							JSONObject obj = data.getJSONObject(i);
							// Every field is read with getString, which throws on a missing key;
							// the catch below then ends the whole parse.
							String folderId = obj.getString("FolderId");
							folderName = obj.getString("FolderName");
							String contactArr = obj.getString("CONTACT");

							// Folder rows carry empty description, phone, email and photo so that
							// group rows of both kinds have the same keys, and isFolder Y marks
							// them for the adapter and the click listener.
							map = new HashMap<String, String>();
							map.put("contactFolderId", folderId);
							map.put("contactFolderName", folderName);
							map.put("contactDesc", "");
							map.put("contactTel", "");
							map.put("contactEmail", "");
							map.put("contactPhoto", "");
							map.put("isFolder", "Y");

							//add contact into folder
							if(!(contactArr==null||contactArr.equals("null")||contactArr.equals("")))
							{
								//chil map
								childList = new ArrayList();

								// CONTACT is read as text, so it is parsed again here; the check
								// above treats null, the literal text null and an empty string as
								// no array, which gets an empty child list instead.
								JSONArray jsonArray = new JSONArray(contactArr);
								for(int j = 0; j< jsonArray.length(); j++)
								{
									jsonObject = jsonArray.getJSONObject(j);
									String contactId = jsonObject.getString("contactId");
									String contactName = jsonObject.getString("contactName");
									String contactDesc = jsonObject.getString("contactDesc");
									String contactTel = jsonObject.getString("contactTel");
									String contactEmail = jsonObject.getString("contactEmail");
									String contactPhoto = jsonObject.getString("contactPhoto");

									//add  to folder contact
									childMap = new HashMap<String, String>();
									// Child maps use contactName where group rows use
									// contactFolderName, so getChildView and the child click read
									// that key, while showContactDialog reads only the
									// description, phone, email and photo keys both kinds share.
									childMap.put("contactId", contactId);
									childMap.put("contactName", contactName);
									childMap.put("contactDesc", contactDesc);
									childMap.put("contactTel", contactTel);
									childMap.put("contactEmail", contactEmail);
									childMap.put("contactPhoto", contactPhoto);

									// add each record into parent list
									childList.add(childMap);
								}

								//indicate has child
								map.put("hasContactArr","Y");
							}
							else
							{
								//indicate no child
								//create a empty struce to avoidissue
								childList = new ArrayList();
								// N always comes with an empty list, so getChildrenCount is 0 for
								// such folders.
								map.put("hasContactArr","N");
							}

							//add to folder contact
							folderContacts.put(folderName, childList);

							// add each record into parent list
							folderList.add(map);
						} catch (JSONException e2) {
							// A malformed entry ends the whole parse: the method returns with the
							// rows added so far, and success keeps the value read from the
							// response.
							e = e2;
							e.printStackTrace();
							Log.d("ImportantContactTabFragment",
									"Fail to catch json data. ");
							return null;
						}
					}

					//Contact only array
					data = responseData.getJSONArray("CONTACT_ONLY");

					for (int i = 0; i < data.length(); i++) {

						try {
							JSONObject obj = data.getJSONObject(i);
							String contactId = obj.getString("contactId");
							String contactName = obj.getString("contactName");
							String contactDesc = obj.getString("contactDesc");
							String contactTel = obj.getString("contactTel");
							String contactEmail = obj.getString("contactEmail");
							String contactPhoto = obj.getString("contactPhoto");

							// Standalone contacts become group rows too: their id and name fill
							// the folder id and name keys, isFolder is N, and they get an empty
							// child list under their name, so getChildrenCount finds an entry for
							// every group.
							map = new HashMap<String, String>();
							map.put("contactFolderId", contactId);
							map.put("contactFolderName", contactName);
							map.put("contactDesc", contactDesc);
							map.put("contactTel", contactTel);
							map.put("contactEmail", contactEmail);
							map.put("contactPhoto", contactPhoto);
							map.put("isFolder", "N");
							map.put("hasContactArr","N");

							// add each record into parent list
							folderList.add(map);

							//add to folder contact
							childList = new ArrayList();
							folderContacts.put(contactName, childList);

						} catch (JSONException e3) {
							e = e3;
							e.printStackTrace();
							Log.d("ImportantContactTabFragment",
									"Fail to catch json data. ");
							return null;
						}
					}

				} catch (JSONException e3) {
					// Reached when the data text or either array cannot be parsed; as in the inner
					// catches, the lists keep what was added.
					e = e3;
					e.printStackTrace();
					Log.d("ImportantContactTabFragment",
							"Fail to catch json data. ");
					return null;
				}

				// Update data count
				dataCount += folderList.size();


			} else {
				// With success false no lists are filled and onPostExecute shows the no-contacts
				// message.
				Log.e("ImportantContactTabFragment",
						"Couldn't get any data from the url");
			}

			return null;
		}

		/**
		 * Hides whichever loader onPreExecute showed, then either publishes the parsed lists with
		 * a new adapter and click listeners or shows the no-contacts message.
		 */
		@Override
		protected void onPostExecute(final Boolean result) {
			// Cleared first so the fragment no longer points at a finished task.
			contactTask = null;

			if (loadMode.equalsIgnoreCase("first"))
				CommonUtilities.hideLoader(loadingIndicator);
			else
				CommonUtilities.dismissProgressDialog();

			// Nothing more to show once the fragment has left its activity.
			if (getActivity() == null)
				return;

			// success is the fragment field doInBackground set for this load.
			if (success) {
				// References are handed over, not copies: the fragment, the adapter and the
				// listeners below all share these two collections, which is why onRefresh's clear
				// empties the shown list.
				ImportantContactTabFragment.this.folderList = folderList;
				ImportantContactTabFragment.this.folderContacts = folderContacts;
				showOnly(refreshLayout);

				Log.d("ImportantContactTabFragment", "datacount: "+dataCount);
				Log.d("ImportantContactTabFragment", "listtier1: "+folderList.size()+" "+folderList);
				Log.d("ImportantContactTabFragment", "listtier2: "+folderContacts.size()+" "+folderContacts);
				// A new adapter per load also starts with an empty child view cache and empty
				// progress bar lists, so no view bound for earlier data is reused.
				final CustomContactExpandAdapter adapter = new CustomContactExpandAdapter(
						getActivity(), folderList, folderContacts);
				contactList.setAdapter(adapter);
				contactList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				contactList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){

					@Override
					public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
						//a folder expands or collapses by default, return false
						//a single contact shows a pop up for users other than guards

						HashMap map = folderList.get(i);
						// Both flags are Y or N text set during parsing, and both parse loops give
						// every group row both keys, so these lookups always find a value.
						boolean state = map.get("hasContactArr").equals("Y") ? true : false;
						boolean isFolder = map.get("isFolder").equals("Y") ? true : false;

						if (isFolder) {
							// A folder marked N always has an empty list, so the toast shows
							// exactly for empty folders; returning false in every folder case
							// leaves expanding and collapsing to the list.
							if(!state || adapter.getChildrenCount(i)==0) {
								if(adapter.getChildrenCount(i)==0)
									Toast.makeText(getActivity(),
											"This folder is empty", Toast.LENGTH_SHORT)
											.show();
							}

							return false;
						}
						else
						{

							//no pop up for guards
							if (userType.equalsIgnoreCase("SECGUARD") ||
									userType.equalsIgnoreCase("SECGUARDHS")) {
								// Guards get the list's default handling; a standalone contact has
								// no children so nothing expands, and guards dial through the
								// row's call button, which the adapter shows only for them.
								return false;
							} else {
								showContactDialog(map);
								// true consumes the click so the list does not also handle the row
								// once the dialog is open.
								return true;
							}
						}
					}
				});

				//for guards, no pop up
				contactList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
						// Guards again fall through to the list's default handling and use the
						// row's call button instead of the dialog.
						if (userType.equalsIgnoreCase("SECGUARD")  ||
								userType.equalsIgnoreCase("SECGUARDHS")) {
							return false;
						} else {
							String groupName = folderList.get(groupPosition).get("contactFolderName");
							// The child is found the way the adapter finds it: through the group's
							// name key, then by position in that group's list.
							HashMap<String,String> map = folderContacts.get(groupName).get(childPosition);

							showContactDialog(map);
							return true ;
						}
					}
				});

			} else {
				showOnly(messageLayout);
				messageText
						.setText(getResources().getString(
								R.string.txt_no_contacts_uploaded));
			}
		}
	}

	/**
	 * Binds group rows and their children to two row layouts, loads photos through the image
	 * loader, and records each row's progress bar so the loading listeners can switch between
	 * spinner and photo.
	 */
	private class CustomContactExpandAdapter extends BaseExpandableListAdapter {
		private Activity activity;
		private ArrayList<HashMap<String, String>> groups;
		private HashMap<String, ArrayList<HashMap<String, String>>> childrenMap;
		private LayoutInflater inflater = null;
		/**
		 * progressBars is indexed by group position and progressBarMap keyed by the "group-child"
		 * text; both are written on every bind and read by the listeners through the ImageView
		 * tag.
		 */
		private ArrayList<ProgressBar> progressBars = new ArrayList();
		private HashMap<String, ProgressBar> progressBarMap = new HashMap();
		private ImageLoader imageLoader = ImageLoader.getInstance();
		private int[] emptyState = {};
		/**
		 * Index 0 is the collapsed state and index 1 the expanded state, chosen in getGroupView
		 * from the isExpanded flag.
		 */
		private int[] expandedState = { android.R.attr.state_expanded};
		private int[][] stateSets = { emptyState, expandedState};

		/**
		 * One inflated view per "group-child" key, kept for the life of this adapter.
		 */
		HashMap<String, View> childViewCache = new HashMap<String, View>();

		public CustomContactExpandAdapter(Activity a,
										  ArrayList<HashMap<String, String>> groups,
										  HashMap<String, ArrayList<HashMap<String, String>>> childrenMap) {
			this.groups = groups;
			this.childrenMap = childrenMap;
			this.activity = a;
			if (this.activity != null)
				this.inflater = ((LayoutInflater) this.activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		}

		public HashMap<String, String> getChild(int groupPosition, int childPosition) {
			// Children are looked up through the group's contactFolderName, so every group name
			// needs an entry in childrenMap; doInBackground puts one for each row, empty when
			// there are no children.
			ArrayList working = (ArrayList) this.childrenMap.get(getGroup(groupPosition).get("contactFolderName"));
			HashMap m = (HashMap) working.get(childPosition);

			return m;
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public View getChildView(final int groupPosition, final int childPosition, boolean paramBoolean,
								 View convertView, ViewGroup parent) {
			// Positions start at zero, so the third child of the second group gives "1-2".
			final String positionKey = groupPosition + "-" + childPosition;

			final HashMap map = getChild(groupPosition, childPosition);

			ViewHolderTier2 holder;
			try {
				// child views are cached per position
				convertView = childViewCache.get(positionKey);
				if (convertView == null) {
					holder = new ViewHolderTier2();

					convertView = this.inflater.inflate( R.layout.list_single_contact_child, null);
					holder.iconView = ((ImageView) convertView.findViewById(R.id.childIcon));
					holder.callButton = ((ImageView) convertView.findViewById(R.id.iv_call));
					holder.progressBar = ((ProgressBar) convertView.findViewById(R.id.childProgressBar));
					holder.titleView = ((TextView) convertView.findViewById(R.id.childTitle));

					convertView.setTag(holder);

					this.childViewCache.put(positionKey, convertView);
				} else {
					holder = (ViewHolderTier2) convertView.getTag();
				}

				// The tag carries the position key to childImageListener, whose callbacks receive
				// only the ImageView.
				holder.iconView.setTag(positionKey);
				this.progressBarMap.put(positionKey, holder.progressBar);
				holder.titleView.setText(((String) map.get("contactName")));
				String photoUrl = (String)map.get("contactPhoto");
				// A JSON null photo comes through getString as the text null, which selects the
				// default photo here.
				if (!photoUrl.equals("null"))
				{
					this.imageLoader.displayImage(photoUrl, holder.iconView,childImageListener);
				}
				else
				{
					holder.iconView.setBackgroundResource(0);
					holder.iconView.setImageResource(R.drawable.default_photo_male_user);
				}

				// Only the two guard types see a call button on child rows, matching the click
				// listeners that give the dialog to other users.
				if (userType.equalsIgnoreCase("SECGUARD")||
						userType.equalsIgnoreCase("SECGUARDHS"))
				{
					holder.callButton.setVisibility(View.VISIBLE);
				}
				else
					holder.callButton.setVisibility(View.GONE);

				holder.callButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The listener is set again on each bind, so it dials the phone of the
						// child currently bound to this view.
						callPhone((String)map.get("contactTel"));
					}
				});
			} catch (Exception e) {
			}
			return convertView;
		}

		/**
		 * A folder whose CONTACT array held 3 entries returns 3; folders without contacts and
		 * standalone contacts return 0.
		 */
		public int getChildrenCount(int groupPosition) {
			ArrayList working = (ArrayList) this.childrenMap.get(getGroup(groupPosition).get("contactFolderName"));
			return working.size();
		}

		public HashMap<String, String> getGroup(int groupPosition) {
			return (HashMap) this.groups.get(groupPosition);
		}
		public int getGroupCount() {
			return this.groups.size();
		}
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		public View getGroupView(int groupPosition, boolean paramBoolean,
								 View convertView, ViewGroup parent) {
			final HashMap map = getGroup(groupPosition);
			ViewHolderTier1 holder;
			try {
				// Group rows use the usual recycling: a passed convertView is bound again through
				// its ViewHolderTier1 tag.
				if (convertView == null) {
					convertView = this.inflater.inflate(R.layout.list_single_contact,
							null);

					holder = new ViewHolderTier1();
					holder.iconView = ((ImageView) convertView.findViewById(R.id.parentIcon));
					holder.callButton = ((ImageView) convertView.findViewById(R.id.iv_call));
					holder.progressBar = ((ProgressBar) convertView .findViewById(R.id.parentProgressBar));
					holder.titleView = ((TextView) convertView .findViewById(R.id.parentTitle));

					convertView.setTag(holder);
				} else {
					holder = (ViewHolderTier1) convertView.getTag();
				}
				// The Integer tag lets groupImageListener find this row's progress bar and group.
				holder.iconView.setTag(Integer.valueOf(groupPosition));
				// Each position holds the progress bar of its latest bound row. The list is
				// padded first so any position can be set.
				while (this.progressBars.size() <= groupPosition)
					this.progressBars.add(null);
				this.progressBars.set(groupPosition, holder.progressBar);
				View indicator = convertView.findViewById(R.id.iv_navigation);
				if (indicator != null) {
					ImageView indicator1 = (ImageView) indicator;
					// Groups without children, which includes every standalone contact, hide the
					// indicator but keep its space.
					if (getChildrenCount(groupPosition) == 0) {
						indicator1.setVisibility(View.INVISIBLE);
					} else {
						indicator1.setVisibility(View.VISIBLE);
						// An expanded group uses stateSets[1], so the drawable gets
						// state_expanded; a collapsed one gets the empty set.
						int stateSetIndex = paramBoolean ? 1 : 0;
						Drawable drawable = indicator1.getDrawable();
						drawable.setState(stateSets[stateSetIndex]);
					}
				}
				holder.titleView.setText(((String) map.get("contactFolderName")));
				String photoUrl = (String) map.get("contactPhoto");
				String contactTel = (String) map.get("contactTel");

				//folder icon image
				if(((String)map.get("isFolder")).equals("Y")) {
					// Folder rows clear any bitmap left from a recycled contact row, show the
					// folder icon as background and hide the call button.
					holder.iconView.setImageBitmap(null);
					holder.iconView.setBackgroundResource(R.drawable.ic_folder);
					holder.callButton.setVisibility(View.GONE);
				}
				else {
					if (!photoUrl.equals("null")) {

						// Clearing the background removes a folder icon left on a recycled view
						// before the photo loads.
						holder.iconView.setBackgroundResource(0);
						this.imageLoader.displayImage(photoUrl, holder.iconView, groupImageListener);
					} else {
						holder.iconView.setBackgroundResource(0);
						holder.iconView.setImageResource( R.drawable.default_photo_male_user);
					}

					if (userType.equalsIgnoreCase("SECGUARD")||
							userType.equalsIgnoreCase("SECGUARDHS")) {
						holder.callButton.setVisibility(View.VISIBLE);
					} else {
						//other user will popup the dialog instead to display more detail.
						holder.callButton.setVisibility(View.GONE);
					}

					// contactTel is captured when the row is bound, so the button dials the
					// contact shown in that row.
					holder.callButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							callPhone(contactTel);
						}
					});
				}
			} catch (Exception e) {
				Log.e("ImportantContactTabFragment", "Fail to bind group view", e);
			}
			return convertView;
		}
		public boolean hasStableIds() {
			return false;
		}
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		private class ViewHolderTier1 {
			private ImageView iconView;
			private ImageView callButton;
			private TextView titleView;
			private ProgressBar progressBar;
		}

		private class ViewHolderTier2 {
			private ImageView iconView;
			private ImageView callButton;
			private TextView titleView;
			private ProgressBar progressBar;
		}

		/**
		 * Each callback reads the group position from the ImageView tag and swaps the visibility
		 * of that row's progress bar and photo.
		 */
		private com.nostra13.universalimageloader.core.listener.ImageLoadingListener groupImageListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
			public void onLoadingStarted(String imageUri, View view) {
				ImageView iv = (ImageView) view;
				int position = ((Integer) iv.getTag()).intValue();
				ProgressBar pb = (ProgressBar) progressBars.get(position);
				pb.setVisibility(View.VISIBLE);
				iv.setVisibility(View.GONE);
			}

			public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
				ImageView iv = (ImageView) view;
				int position = ((Integer) iv.getTag()).intValue();

				ProgressBar pb = (ProgressBar) progressBars.get(position);
				pb.setVisibility(View.GONE);
				iv.setVisibility(View.VISIBLE);
			}

			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				ImageView iv = (ImageView) view;
				int position = ((Integer) iv.getTag()).intValue();
				String result = ((String)getGroup(position).get("isFolder"));

				// Folder rows show their icon as background, so a loaded bitmap is dropped for
				// them and any image content is cleared.
				iv.setImageBitmap(result.equals("Y")?null:loadedImage);
				ProgressBar pb = (ProgressBar) progressBars.get(position);
				pb.setVisibility(View.GONE);
				iv.setVisibility(View.VISIBLE);
			}

			public void onLoadingCancelled(String imageUri, View view) {
				ImageView iv = (ImageView) view;
				int position = ((Integer) iv.getTag()).intValue();

				ProgressBar pb = (ProgressBar) progressBars.get(position);
				pb.setVisibility(View.GONE);
				iv.setVisibility(View.VISIBLE);
			}
		};

		/**
		 * Follows the same pattern as groupImageListener but is keyed by the "group-child" text in
		 * the tag, looked up in progressBarMap.
		 */
		private com.nostra13.universalimageloader.core.listener.ImageLoadingListener childImageListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
			public void onLoadingStarted(String imageUri, View view) {
				ImageView iv = (ImageView) view;
				String positionKey = ((String) iv.getTag());
				ProgressBar pb = (ProgressBar) progressBarMap.get(positionKey);

				pb.setVisibility(View.VISIBLE);
				iv.setVisibility(View.GONE);
			}

			public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
				ImageView iv = (ImageView) view;
				String positionKey = ((String) iv.getTag());
				ProgressBar pb = (ProgressBar) progressBarMap.get(positionKey);

				pb.setVisibility(View.GONE);
				iv.setVisibility(View.VISIBLE);
			}

			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				ImageView iv = (ImageView) view;
				String positionKey = ((String) iv.getTag());
				// A tag of "1-2" splits into group 1 and child 2, and getChild(1, 2) gives the
				// contact now at that position.
				String[] split = positionKey.split("-");

				int pos1 = Integer.parseInt(split[0]);
				int pos2 = Integer.parseInt(split[1]);
				HashMap res = getChild(pos1, pos2);

				// The bitmap is set only when that contact's photo URL still equals the loaded
				// URI, so an image that arrives late for other data is not shown.
				if (((String)res.get("contactPhoto")).equals(imageUri))
					iv.setImageBitmap(loadedImage);

				ProgressBar pb = (ProgressBar) progressBarMap.get(positionKey);
				pb.setVisibility(View.GONE);
				iv.setVisibility(View.VISIBLE);
			}

			public void onLoadingCancelled(String imageUri, View view) {
				ImageView iv = (ImageView) view;
				String positionKey = ((String) iv.getTag());
				ProgressBar pb = (ProgressBar) progressBarMap.get(positionKey);

				pb.setVisibility(View.GONE);
				iv.setVisibility(View.VISIBLE);
			}
		};
	}

	/**
	 * Opens a chooser for an ACTION_CALL intent to the number and sets
	 * CommonUtilities.phoneCallStarted; the permission callbacks call it with pendingPhone once
	 * access is granted.
	 */
	private void startCall(String no) {

		Intent callIntent = android.content.Intent.createChooser(new Intent(
				Intent.ACTION_CALL, Uri.parse("tel:" + no)), getActivity()
				.getResources().getString(R.string.txt_action_no_app));
		startActivity(callIntent);

		CommonUtilities.phoneCallStarted = true;
	}

	/**
	 * Opens a full-screen translucent dialog with the contact's photo, description and phone plus
	 * call, text and email buttons; it accepts a standalone group row or a child row, since both
	 * carry the four keys read here.
	 */
	public void showContactDialog(HashMap<String,String> map)
	{
		final String description = map.get("contactDesc");
		final String phone = map.get("contactTel");
		final String email = map.get("contactEmail");
		final String photoUrl = map.get("contactPhoto");

		final Dialog dialog = new Dialog(getActivity(),android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(R.layout.dialog_contact);
		dialog.setContentView(R.layout.dialog_contact);

		Button btnClose = (Button) dialog.findViewById(R.id.btnIvClose);
		final ImageView contactPhoto = (ImageView) dialog.findViewById(R.id.iv_dc_photo);
		TextView contactDescription = (TextView) dialog.findViewById(R.id.tv_dc_description);
		TextView contactPhone = (TextView) dialog.findViewById(R.id.tv_dc_phone_no);
		ImageButton btnCall = (ImageButton) dialog.findViewById(R.id.iv_dc_call);
		ImageButton btnSMS = (ImageButton) dialog.findViewById(R.id.iv_dc_message);
		ImageButton btnEmail = (ImageButton) dialog.findViewById(R.id.iv_dc_email);

		// The photo URL text null selects the default drawable instead of a downloaded photo.
		if (!photoUrl.equals("null"))
		{
			contactPhoto.setBackgroundResource(0);
			imageLoader.displayImage(photoUrl,contactPhoto);
		}
		else
		{
			imageLoader.displayImage(photoUrl,contactPhoto);
			contactPhoto.setImageResource(R.drawable.default_photo_male_user);
		}

		contactDescription.setText(description);
		contactPhone.setText(phone);

		// Only an empty string hides the email button; any other text, the literal null included,
		// keeps it visible.
		if (email.equals(""))
		{
			btnEmail.setVisibility(View.GONE);
		}
		else
		{
			btnEmail.setVisibility(View.VISIBLE);
		}

		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		btnCall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// callPhone may show permission dialogs instead of dialing; the catch covers
					// no app being able to handle the call.
					callPhone(phone);
				}
				catch (android.content.ActivityNotFoundException ex) {
					Toast.makeText(getActivity(), "no phone number",
							Toast.LENGTH_SHORT).show();

				}
			}
		});

		btnSMS.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// smsto addresses a messaging app to the number, and the chooser lets the user
					// pick which one.
					Uri uri = Uri.parse("smsto:" + phone);
					Intent sms = new Intent(
							Intent.ACTION_SENDTO, uri);

					Intent callIntent = Intent
							.createChooser(
									sms,
									getResources().getString(
											R.string.txt_action_no_app));
					startActivity(callIntent);
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(
							getActivity(),
							getResources().getString(
									R.string.txt_no_phone_number),
							Toast.LENGTH_SHORT).show();
				}
			}
		});


		btnEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CharSequence errorMsg = getResources().getString(
						R.string.txt_no_email);
				String emailAddr = email;
				String[] to = { emailAddr };

				Intent emailIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				// message/rfc822 narrows the chooser to email apps, and EXTRA_EMAIL takes an array
				// of recipients, here the single address.
				emailIntent.setType("message/rfc822");

				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);

				try {
					Intent intent = Intent
							.createChooser(
									emailIntent,
									getActivity().getResources()
											.getString(
													R.string.txt_action_no_app));
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException ex) {
					Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		dialog.show();
	}

	/**
	 * The number from the latest callPhone, kept for the permission callbacks, which receive no
	 * number themselves.
	 */
	private String pendingPhone = "";

	/**
	 * Index 0 also serves as the preferences key callPhone uses to remember that it has asked.
	 */
	String permissions[] = {"android.permission.CALL_PHONE", "android.permission.READ_PHONE_STATE"};

	/**
	 * With both permissions granted it dials at once. Otherwise it takes one of three paths: a
	 * rationale dialog leading to a request with code 100, a settings dialog with code 101 when it
	 * has asked before and no rationale is due, or a plain request with code 100 on the first ask.
	 */
	public void callPhone(String phone)
	{
		pendingPhone = phone;

		Intent intent = new Intent(
				Intent.ACTION_CALL, Uri.parse("tel:" + phone));

		if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED &&
				android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED)
		{
			Intent callIntent = android.content.Intent.createChooser(intent, getActivity()
					.getResources().getString(R.string.txt_action_no_app));
			startActivity(callIntent);

			CommonUtilities.phoneCallStarted = true;
		}
		else
		{
			// The rationale flag is true after an earlier denial that did not block further
			// prompts, so the user is told why before the system prompt comes back.
			if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) ||
					android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1]))
			{
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());

				String message = "<b>Phone</b><br/>Allow Homely make call and get contacts.";

				TextView myMsg = new TextView(getActivity());
				myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
				myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
				myMsg.setTypeface(null, Typeface.BOLD);
				myMsg.setTextSize(18);
				myMsg.setPadding(60, 50, 0, 0);
				builder.setCustomTitle(myMsg);
				builder.setMessage(Html.fromHtml(message));
				builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();

						requestPermissions(permissions,100);
					}
				});
				builder.setNegativeButton("DENY",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
					}
				});
				builder.show();

			}
			else
			{
				// Asked before with no rationale due means the system will not prompt, so the user
				// is sent to the app's settings page. Example: first call, flag false, a direct
				// request and the flag is set; after a permanent denial, rationale false and flag
				// true, this dialog.
				if (permissionPrefs.getBoolean(permissions[0], false))
				{
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());

					String message = "<b>Phone</b><br/>Allow Homely make call and get contacts.<br/><br/>To enable this, click App Settings below and activate Phone under the Permissions menu.";

					TextView myMsg = new TextView(getActivity());
					myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
					myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
					myMsg.setTypeface(null, Typeface.BOLD);
					myMsg.setTextSize(18);
					myMsg.setPadding(60, 50, 0, 0);
					builder.setCustomTitle(myMsg);
					builder.setMessage(Html.fromHtml(message));
					builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();

							Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
							// Request code 101 comes back in onActivityResult, which dials if
							// CALL_PHONE was granted in settings.
							startActivityForResult(intent, 101);

							Toast.makeText(getActivity(), "Go to Permissions to Grant Phone",
									Toast.LENGTH_SHORT).show();
						}
					});
					builder.setNegativeButton("NOT NOW",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
						}
					});
					builder.show();
				}
				else
				{
					requestPermissions(permissions,100);
				}
			}

			// remember that the phone permission has been asked for
			SharedPreferences.Editor editor = permissionPrefs.edit();
			// Written after the branches, so the check above saw the value from earlier calls;
			// every path without permission sets it.
			editor.putBoolean(permissions[0],true);
			editor.commit();
		}
	}

	/**
	 * Handles the return from the settings page; only CALL_PHONE is checked before dialing
	 * pendingPhone.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode){
			case 101:
				if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
					startCall(pendingPhone);
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode){
			case 100:
				// allowed ends true only when every result is granted, and an empty result array
				// leaves it false. Example: granted then denied gives false at the second entry.
				boolean allowed = false;
				for (int i=0; i < grantResults.length; i++ ){
					if (grantResults[i] ==  PackageManager.PERMISSION_GRANTED ){
						allowed = true;
					} else {
						allowed = false;
						break;
					}
				}
				if (allowed){
					startCall(pendingPhone);
				}else {
					// After a denial with rationale due, a dialog offers to ask again, this time
					// for CALL_PHONE alone, so the next result has one entry.
					if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.CALL_PHONE") ||
							android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.READ_PHONE_STATE"))
					{
						android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());

						TextView myMsg = new TextView(getActivity());
						myMsg.setText(getResources().getString(R.string.allow_ineighbour_access_contacts));
						myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
						myMsg.setTypeface(null, Typeface.BOLD);
						myMsg.setTextSize(18);
						myMsg.setPadding(60, 50, 0, 0);
						builder.setCustomTitle(myMsg);
						builder.setMessage("Allow Homely make call and get contacts.");
						builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();

								requestPermissions(new String[] {"android.permission.CALL_PHONE"},100);
							}
						});
						builder.setNegativeButton("DENY",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();

								Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
							}
						});
						builder.show();
					}
					else {
						// A denial with no rationale due means the system will not prompt again,
						// so only a toast is shown.
						Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
					}
				}
				break;
		}
	}

	/**
	 * Loads the permission preferences and the session, copies token, company, condo and user type
	 * from the user details, and derives targetId from the type.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Private preferences file whose CALL_PHONE key is set by callPhone.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

		// SessionManager
		sessionManager = new SessionManager(getActivity().getApplicationContext());

        sessionManager.redirectToLogin();

		HashMap<String, String> user = sessionManager.getUserDetails();

		// token
		token = user.get("token");

		// company id
		companyId = user.get("companyid");

		// user type
		userType = user.get("usertype");

		// condo id
		condoId = user.get("condoid");

		int userTypeInt = 0;
		// Known user types map to 1 to 5 and any other text to -1; the next switch picks targetId
		// from that number.
		switch (userType) {
			case "RESIDENCE":
				userTypeInt = 1;
				break;
			case "RESIDEENCEOWNER":
				userTypeInt = 2;
				break;
			case "SECADMIN":
				userTypeInt = 3;
				break;
			case "SECGUARD":
				userTypeInt = 4;
				break;
			case "SECGUARDHS":
				userTypeInt = 5;
				break;
			default:
				userTypeInt = -1;
				break;
		}

		// RESIDENCE maps to 1 and takes companyId, as does any unknown type; SECGUARD maps to 4
		// and takes condoId, like the other two security types.
		switch (userTypeInt) {
			case 1:
				targetId = companyId;
				break;
			case 2:
				targetId = companyId;
				break;
			case 3:
				targetId = condoId;
				break;
			case 4:
				targetId = condoId;
				break;
			case 5:
				targetId = condoId;
				break;
			default:
				targetId = companyId;
				break;
		}
	}

	
}
