/*
 * Stores account settings in one SharedPreferences file, mostly as raw JSON strings passed in by
 * callers, and parses some of them on demand into flags, strings or lists of HashMaps. Every save
 * method stages its changes on the single editor built in the constructor and ends with a
 * synchronous commit, while the getters read the same preferences. The load methods clear and
 * refill static maps in CommonUtilities (module settings, system roles, menu availability) from
 * stored values, so they only reflect what saveAccountSettings wrote before they ran. Parsing
 * methods catch JSON errors, print the stack trace and return the default or the entries gathered
 * so far instead of throwing.
 */
package com.ixririx.pruksa.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance wraps the single named preference file; every instance reads and writes the same
 * stored keys, but each keeps its own editor.
 */
public class AccountSettingManager {
		
	SharedPreferences prefs;
	/**
	 * Created once and reused by every save method; nothing stays staged between calls because
	 * each save method, and clear, ends with its own commit.
	 */
	SharedPreferences.Editor editor;
	Context context;
	
	// Shared pref mode
	int mode = 0;
	
	/**
	 * The context must be non-null, since getSharedPreferences is called on it immediately; mode 0
	 * is Context.MODE_PRIVATE.
	 */
	public AccountSettingManager(Context context){
		this.context = context;
		// The fixed file name is what lets separate instances see each other's saved values.
		prefs = this.context.getSharedPreferences("iNeighbourAccSettingsPref", mode);
		editor = prefs.edit();
	}

	/**
	 * Field name inside the JSON stored under the "is_approver" preference key, not a preference
	 * key itself.
	 */
	private static final String ISAPPROVER_KEY_APPROVER = "isApprover";
	/**
	 * Compared ignoring case by isApprover and isAllowOwnerToReport, so both "y" and "Y" count as
	 * yes.
	 */
	private static final String FLAG_YES = "Y";

	/**
	 * Parses the JSON saved under "is_approver" and returns true only when its "isApprover" field
	 * equals "Y" ignoring case; {"isApprover":"y"} gives true, {"isApprover":"N"} gives false, and
	 * a null, empty or malformed value or a missing field leaves the default false after the
	 * exception is printed.
	 */
	public boolean isApprover() {
		String jsonData = getApproverData();
		boolean isApprover = false;

		// TextUtils.isEmpty covers both null and "", so the JSONObject constructor is only reached
		// with some text.
		if (!TextUtils.isEmpty(jsonData)) {
			try {
				JSONObject obj = new JSONObject(jsonData);
				String isApproverState = obj.getString(ISAPPROVER_KEY_APPROVER);

				// A JSON null field comes back from getString as the text "null", which does not
				// match and yields false.
				isApprover = isApproverState.equalsIgnoreCase(FLAG_YES);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return isApprover;
	}

	/**
	 * Returns true until saveIsLiveServer stores false, and again after clear removes the key.
	 */
	public boolean isLiveServer(){
		return prefs.getBoolean("is_live_server", true);
	}
	
	/**
	 * Save all lift details available
	 * 
	 * @param liftDetails
	 * @param latestUpdateBleLift
	 */
	public void saveLiftDetails(String liftDetails, String latestUpdateBleLift){
		// Removing the old key first does not change the outcome: SharedPreferences.Editor applies
		// all removals before any puts on commit, so the new value always replaces the old one.
		// Passing null instead removes the key, because putString with null acts as remove.
		if (prefs.getString("liftdetails", null) != null) {
			editor.remove("liftdetails");
		}
		editor.putString("liftdetails", liftDetails);
		if (prefs.getString("latest_update_ble_lift", null) != null) {
			editor.remove("latest_update_ble_lift");
		}
		editor.putString("latest_update_ble_lift", latestUpdateBleLift);
		// Both keys go out in one synchronous commit on the calling thread, so the lift data and
		// its update stamp change together.
		editor.commit();
	}
	
	/**
	 * Save all lift details available for My Visit module
	 * 
	 * @param liftDetailsMyVisit
	 * @param latestUpdateBleLiftMyVisit
	 */
	public void saveLiftDetailsMyVisit(String liftDetailsMyVisit, String latestUpdateBleLiftMyVisit){
		// The "_myvisit" keys keep this data apart from what saveLiftDetails stores; the same
		// remove-then-put pattern and the null-removes rule apply.
		if (prefs.getString("liftdetails_myvisit", null) != null) {
			editor.remove("liftdetails_myvisit");
		}
		editor.putString("liftdetails_myvisit", liftDetailsMyVisit);
		if (prefs.getString("latest_update_ble_lift_myvisit", null) != null) {
			editor.remove("latest_update_ble_lift_myvisit");
		}
		editor.putString("latest_update_ble_lift_myvisit", latestUpdateBleLiftMyVisit);
		editor.commit();
	}
	
	public void saveIsLiveServer(boolean isLiveServer){
		// Read back by isLiveServer, which falls back to true when this key is absent.
		editor.putBoolean("is_live_server", isLiveServer);
		editor.commit();
	}
	
	/**
	 * Save available pass
	 * 
	 * @param availablePass
	 */
	public void saveAvailablePass(String availablePass){
		// A null argument clears the key; otherwise the string replaces any prior value, and
		// getAvailablePass reads it back.
		if (prefs.getString("available_pass", null) != null) {
			editor.remove("available_pass");
		}
		editor.putString("available_pass", availablePass);
		editor.commit();
	}
	
	/**
	 * Save block details
	 * 
	 * @param blockDetails
	 */
	public void saveBlockDetails(String blockDetails){
		// Writes the same "blockdetails" key that saveAccountSettings writes, so whichever call
		// commits last decides what getBlockList and getContactList parse.
		if (prefs.getString("blockdetails", null) != null) {
			editor.remove("blockdetails");
		}
		editor.putString("blockdetails", blockDetails);
		editor.commit();
	}

	/**
	 * Save Visitor extra field
	 * 
	 * @param extraField
	 */
	public void saveVisitorExtraField(String extraField){
		// getVisitorExtraFieldList later parses this string as a JSON array of objects with "id"
		// and "name".
		if (prefs.getString("visitor_extra_field", null) != null) {
			editor.remove("visitor_extra_field");
		}
		editor.putString("visitor_extra_field", extraField);
		editor.commit();
	}

	/**
	 * Save Hardware Interlink
	 * 
	 * @param hardwareInterlink
	 */
	public void saveHardwareInterlink(String hardwareInterlink){
		// Stored as given; getInterlinkedHardwares expects a JSON array whose entries each have
		// "action", "type" and "DETAIL".
		if (prefs.getString("hardware_interlink", null) != null) {
			editor.remove("hardware_interlink");
		}
		editor.putString("hardware_interlink", hardwareInterlink);
		editor.commit();
	}

	/**
	 * Save Smart Lock Details
	 * 
	 * @param lockDetails
	 * @param latestUpdateSmartAccess
	 */
	public void saveLockDetails(String lockDetails, String latestUpdateSmartAccess){
		// Lock details and their update stamp are committed together, mirroring saveLiftDetails.
		if (prefs.getString("lockdetails", null) != null) {
			editor.remove("lockdetails");
		}
		editor.putString("lockdetails", lockDetails);
		if (prefs.getString("latest_update_smart_access", null) != null) {
			editor.remove("latest_update_smart_access");
		}
		editor.putString("latest_update_smart_access", latestUpdateSmartAccess);
		editor.commit();
	}
	
	/**
	 * Save Smart Lock Details for My Visit module
	 * 
	 * @param lockDetailsMyVisit
	 * @param latestUpdateSmartAccessMyVisit
	 */
	public void saveLockDetailsMyVisit(String lockDetailsMyVisit, String latestUpdateSmartAccessMyVisit){
		// The "_myvisit" keys keep this data separate from what saveLockDetails stores.
		if (prefs.getString("lockdetails_myvisit", null) != null) {
			editor.remove("lockdetails_myvisit");
		}
		editor.putString("lockdetails_myvisit", lockDetailsMyVisit);
		if (prefs.getString("latest_update_smart_access_myvisit", null) != null) {
			editor.remove("latest_update_smart_access_myvisit");
		}
		editor.putString("latest_update_smart_access_myvisit", latestUpdateSmartAccessMyVisit);
		editor.commit();
	}
	
	/**
	 * Save important contacts
	 * 
	 * @param importantContact
	 */
	public void saveImportantContact(String importantContact){
		// getImportantContacts parses this as a JSON object with "CONTACT_FOLDER" and
		// "CONTACT_ONLY" members.
		if (prefs.getString("important_contact", null) != null) {
			editor.remove("important_contact");
		}
		editor.putString("important_contact", importantContact);
		editor.commit();
	}
	
	/**
	 * Save facility availabilities and other account settings
	 * 
	 * @param facilityAvailability
	 * @param smartlockAvailability
	 * @param epicameraAvailability
	 * 
	 */
	public void saveAccountSettings(String facilityAvailability, String facilityRequireBooking, String smartlockAvailability, String epicameraAvailability, 
			String ble2Availability, String blockDetails, String iadvEnable, String iadvSuspended, String iadvPopupFullscreen, String iadvBottomBanner, 
			String iadvScrollerAdv, String bleliftAvailability, String emergencyContact, String panicEnable, String panicLatitude, String panicLongitude, 
			String panicRadius, String systemRole, String blockLevel, String moduleSetting, String defectReport, String isApprover, String accounting) {
		
		// Each of the 23 arguments has its own key; the removals below do not alter the result
		// because the editor applies removals before puts, and any null argument ends up removing
		// its key. All 23 keys are replaced together by the single commit at the end.
		if(prefs.getString("facility_availability", null) != null){
			editor.remove("facility_availability");
		}
		if(prefs.getString("facility_require_booking", null) != null){
			editor.remove("facility_require_booking");
		}
		if(prefs.getString("smartlock_availability", null) != null){
			editor.remove("smartlock_availability");
		}
		if(prefs.getString("epicamera_availability", null) != null){
			editor.remove("epicamera_availability");
		}
		if(prefs.getString("ble2_availability", null) != null){
			editor.remove("ble2_availability");
		}
		if(prefs.getString("blockdetails", null) != null){
			editor.remove("blockdetails");
		}
		if(prefs.getString("iadv_enable", null) != null){
			editor.remove("iadv_enable");
		}
		if(prefs.getString("iadv_suspended", null) != null){
			editor.remove("iadv_suspended");
		}
		if(prefs.getString("iadv_popup_fullscreen", null) != null){
			editor.remove("iadv_popup_fullscreen");
		}
		if(prefs.getString("iadv_bottom_banner", null) != null){
			editor.remove("iadv_bottom_banner");
		}
		if(prefs.getString("iadv_scroller_adv", null) != null){
			editor.remove("iadv_scroller_adv");
		}
		if(prefs.getString("blelift_availability", null) != null){
			editor.remove("blelift_availability");
		}
		if(prefs.getString("emergency_contact", null) != null){
			editor.remove("emergency_contact");
		}
		if(prefs.getString("panic_enable", null) != null){
			editor.remove("panic_enable");
		}
		if(prefs.getString("panic_latitude", null) != null){
			editor.remove("panic_latitude");
		}
		if(prefs.getString("panic_longitude", null) != null){
			editor.remove("panic_longitude");
		}
		if(prefs.getString("panic_radius", null) != null){
			editor.remove("panic_radius");
		}
		if(prefs.getString("system_role", null) != null){
			editor.remove("system_role");
		}
		if(prefs.getString("block_level", null) != null){
			editor.remove("block_level");
		}
		if(prefs.getString("module_setting", null) != null){
			editor.remove("module_setting");
		}
		if(prefs.getString("defect_report", null) != null){
			editor.remove("defect_report");
		}
		if(prefs.getString("is_approver", null) != null){
			editor.remove("is_approver");
		}
		if(prefs.getString("accounting", null) != null){
			editor.remove("accounting");
		}
		
		editor.putString("facility_availability", facilityAvailability);
		editor.putString("facility_require_booking", facilityRequireBooking);
		editor.putString("smartlock_availability", smartlockAvailability);
		editor.putString("epicamera_availability", epicameraAvailability);
		editor.putString("ble2_availability", ble2Availability);
		// Shares the "blockdetails" key with saveBlockDetails, so this call replaces whatever that
		// method last stored.
		editor.putString("blockdetails", blockDetails);
		editor.putString("iadv_enable", iadvEnable);
		editor.putString("iadv_suspended", iadvSuspended);
		editor.putString("iadv_popup_fullscreen", iadvPopupFullscreen);
		editor.putString("iadv_bottom_banner", iadvBottomBanner);
		editor.putString("iadv_scroller_adv", iadvScrollerAdv);
		editor.putString("blelift_availability", bleliftAvailability);
		editor.putString("emergency_contact", emergencyContact);
		editor.putString("panic_enable", panicEnable);
		editor.putString("panic_latitude", panicLatitude);
		editor.putString("panic_longitude", panicLongitude);
		editor.putString("panic_radius", panicRadius);
		// loadSystemRoles parses this value into CommonUtilities.systemRoleManagers.
		editor.putString("system_role", systemRole);
		editor.putString("block_level", blockLevel);
		// loadModuleSettings parses this value, so it must be called again after saving for
		// CommonUtilities.moduleSettingManagers to match.
		editor.putString("module_setting", moduleSetting);
		// getDefectAdminRole and isAllowOwnerToReport read single fields out of this JSON.
		editor.putString("defect_report", defectReport);
		// Read back as raw text by getApproverData and as a flag by isApprover.
		editor.putString("is_approver", isApprover);
		// getAccountingValue looks up individual fields in this JSON.
		editor.putString("accounting", accounting);
		
		editor.commit();
		
	}

	/**
	 * Rebuilds CommonUtilities.moduleSettingManagers from the "module_setting" JSON array; each
	 * element needs "module" and "enable", and only an exact "Y" enables it, case-sensitive unlike
	 * isApprover. For [{"module":"A","enable":"Y"},{"module":"B","enable":"y"}], A is enabled and
	 * B is not. The map is cleared first so modules from earlier data do not linger; if parsing
	 * fails partway, entries added before the failure stay and the rest are missing.
	 */
	public void loadModuleSettings(Context context){
		CommonUtilities.moduleSettingManagers.clear();

		String jsonString = getModuleSetting();
		try{
			// Only null is skipped here; an empty string reaches the JSONArray constructor,
			// throws, and is caught, leaving the map empty.
			if (jsonString != null) {
				JSONArray jsonArray = new JSONArray(jsonString);
				for (int i=0; i<jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String title = jsonObject.getString("module");
					boolean isEnabled = jsonObject.getString("enable").equals("Y")?true:false;

					CommonUtilities.moduleSettingManagers.put(title, new ModuleSettingManager(title, isEnabled));

				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds CommonUtilities.systemRoleManagers from the "system_role" JSON, an outer array
	 * whose objects each carry an "ACCESS" list of permission entries. The map is cleared first,
	 * and null or empty input leaves it empty; on a parse failure, entries added before it remain.
	 */
	public void loadSystemRoles(Context context){
		CommonUtilities.systemRoleManagers.clear();

		String jsonString = getSystemRole();
		// Logs the whole raw role string at debug level.
		Log.d("AccountSettingManager", "rawdata: " + jsonString);
		if(jsonString != null && !jsonString.equals("")){
			try {
				JSONArray jsonArray = new JSONArray(jsonString);

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);

					// Read as a string and parsed again, so "ACCESS" may hold either a nested JSON
					// array or a string containing one.
					String accessData = jsonObject.getString("ACCESS");
					JSONArray jsonArrayRole = new JSONArray(accessData);

					for (int j=0; j<jsonArrayRole.length(); j++) {
						JSONObject jsonObjectRole = jsonArrayRole.getJSONObject(j);
						String role_title = jsonObjectRole.getString("title");
						String module = jsonObjectRole.getString("module");
						// A permission is granted only for the exact string "1"; any other value,
						// such as "0" or "true", gives false.
						boolean allowView = jsonObjectRole.getString("allowView").equals("1")?true:false;
						boolean allowEdit = jsonObjectRole.getString("allowEdit").equals("1")?true:false;

						// Entries are keyed by title and module joined with an underscore, so
						// title "T" and module "M" give the key "T_M", which is also stored as the
						// entry's own name.
						String var = role_title + "_" + module;

						CommonUtilities.systemRoleManagers.put(var, new SystemRoleManager(var, allowView, allowEdit));
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	
	/**
	 * Get importantContacts
	 * 
	 * @return ArrayList<HashMap<String, Object>>
	 */
	public ArrayList<HashMap<String, Object>> getImportantContacts(Context context) {
		
		// Returns null when nothing or an empty string is saved; otherwise returns a list,
		// possibly empty, of maps with contactId, contactName, contactDesc, contactTel and
		// contactEmail, listing folder contacts first and standalone contacts after them.
		ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();
		
		String message = getImportantContact();
		if (TextUtils.isEmpty(message)) {
			return null;
		}
		
		try {
			JSONObject jsonObject = new JSONObject(message);
		
			// org.json's getString turns a JSON null into the text "null", which this comparison
			// detects; a missing "CONTACT_FOLDER" member throws, and the method returns the still
			// empty list.
			String contactFolder = jsonObject.getString("CONTACT_FOLDER");
			if (!contactFolder.equalsIgnoreCase("null")) {
				
				// Here the member must be an actual JSON array, because getJSONArray throws when
				// it is a string.
				JSONArray contactFolderJsonArray = jsonObject.getJSONArray("CONTACT_FOLDER");
				for (int i=0; i<contactFolderJsonArray.length(); i++) {
					
					JSONObject contactFolderJsonObject = contactFolderJsonArray.getJSONObject(i);

					String contact = contactFolderJsonObject.getString("CONTACT");
					// A folder whose "CONTACT" is empty or JSON null is skipped, and the loop goes
					// on with the next folder.
					if(TextUtils.isEmpty(contact) || contact.equalsIgnoreCase("null")){
						continue;
					}
					
					// Parsed from its string form, so "CONTACT" may be an array or a string
					// holding one.
					JSONArray contactJsonArray = new JSONArray(contactFolderJsonObject.getString("CONTACT"));
					for (int j=0; j<contactJsonArray.length(); j++) {
						JSONObject contactJsonObject = contactJsonArray.getJSONObject(j);
						
						// A contact missing any of these five fields throws and ends parsing;
						// contacts already added are still returned.
						String contactId = contactJsonObject.getString("contactId");
						String contactName = contactJsonObject.getString("contactName");
						String contactDesc = contactJsonObject.getString("contactDesc");
						String contactTel = contactJsonObject.getString("contactTel");
						String contactEmail = contactJsonObject.getString("contactEmail");
						
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("contactId", contactId);
						item.put("contactName", contactName);
						item.put("contactDesc", contactDesc);
						item.put("contactTel", contactTel);
						item.put("contactEmail", contactEmail);
						arrayList.add(item);
					}
				}
				
			}
			
			// Checked with case-sensitive equals, unlike the folder check; a missing
			// "CONTACT_ONLY" member throws after the folder contacts were collected, so those are
			// still returned.
			String contactOnly = jsonObject.getString("CONTACT_ONLY");
			if (!contactOnly.equals("null")) {
				JSONArray contactOnlyJsonArray = new JSONArray(jsonObject.getString("CONTACT_ONLY"));
				for (int k=0; k<contactOnlyJsonArray.length(); k++) {
					JSONObject contactOnlyJsonObject = contactOnlyJsonArray.getJSONObject(k);
					
					String contactId = contactOnlyJsonObject.getString("contactId");
					String contactName = contactOnlyJsonObject.getString("contactName");
					String contactDesc = contactOnlyJsonObject.getString("contactDesc");
					String contactTel = contactOnlyJsonObject.getString("contactTel");
					String contactEmail = contactOnlyJsonObject.getString("contactEmail");
					
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put("contactId", contactId);
					item.put("contactName", contactName);
					item.put("contactDesc", contactDesc);
					item.put("contactTel", contactTel);
					item.put("contactEmail", contactEmail);
					arrayList.add(item);
				}
			}
			
			Log.d("AccountSettingManager", "Important Contact list[" + arrayList.size() + "]: " + arrayList);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return arrayList;
	}

	/**
	 * Get ArrayList<HashMap<String, Object>> data for blocks with their units, residents and contacts
	 * 
	 * @return ArrayList
	 */
	public ArrayList<HashMap<String, Object>> getBlockList(Context context) {
		
		// Builds a nested copy of "blockdetails": each block map holds blockStreetId, type, name
		// and, when "Unit" is not null, a "unitList"; each unit holds propertyid, unit, status,
		// homeTel and, when "Residents" is not null, a "ResidentsList"; each resident map may hold
		// "residentList" of people and "contactList". Returns null only when nothing is saved.
		ArrayList<HashMap<String, Object>> arrayList = null;
		
		String message = getBlockDetails();
		if (message == null) {
			Log.d("AccountSettingManager", "getBlockList: No saved data for resident's block list");
			return null;
		}
		
		arrayList = new ArrayList<HashMap<String, Object>>();
		// These first lists are placeholders; each is replaced by a fresh list before it is
		// filled, so no two blocks, units or residents share a list object.
		ArrayList<HashMap<String, Object>> unitList = new ArrayList<HashMap<String,Object>>();
		ArrayList<HashMap<String, Object>> residentList = new ArrayList<HashMap<String,Object>>();
		ArrayList<HashMap<String, Object>> personList = new ArrayList<HashMap<String,Object>>();
		ArrayList<HashMap<String, Object>> contactList = new ArrayList<HashMap<String,Object>>();
		
		try {
			// An empty or malformed string throws here, and the method returns the empty list
			// created above.
			JSONArray jsonArrayBlock = new JSONArray(message);
			for (int i=0; i<jsonArrayBlock.length(); i++) {
				JSONObject block = jsonArrayBlock.getJSONObject(i);
				
				String blockStreetId = block.getString("blockStreetId");
				String type = block.getString("type");
				String name = block.getString("name");
				String Unit = block.getString("Unit");
				
				// Save all block details in HashMap<String, Object>
				HashMap<String, Object> blockItem = new HashMap<String, Object>();
				blockItem.put("blockStreetId", blockStreetId);
				blockItem.put("type", type);
				blockItem.put("name", name);
				
				// getString yields "null" for a JSON null "Unit"; such a block is still added,
				// only without a "unitList" key.
				if(!Unit.equalsIgnoreCase("null")){
			
					// getJSONArray requires a real array, so a string-valued "Unit" throws and
					// stops parsing of this and every later block.
					JSONArray jsonArrayUnit = new JSONArray(block.getJSONArray("Unit").toString());
					unitList = new ArrayList<HashMap<String,Object>>();
					for (int j=0; j<jsonArrayUnit.length(); j++) {
						JSONObject unit_obj = jsonArrayUnit.getJSONObject(j);
						String propertyid = unit_obj.getString("propertyid");
						String unitnumber = unit_obj.getString("unit");
						String status = unit_obj.getString("status");
						String homeTel = unit_obj.getString("homeTel");
						String residents = unit_obj.getString("Residents");
						
						// Save all units details in HashMap<String, Object>
						HashMap<String, Object> unitItem = new HashMap<String, Object>();
						unitItem.put("propertyid", propertyid);
						unitItem.put("unit", unitnumber);
						unitItem.put("status", status);
						unitItem.put("homeTel", homeTel);
						if(!residents.equalsIgnoreCase("null")){
							
							JSONArray jsonArrayResidents = new JSONArray(unit_obj.getJSONArray("Residents").toString());
							residentList = new ArrayList<HashMap<String,Object>>();
							for (int k=0; k<jsonArrayResidents.length(); k++) {
								JSONObject residentJsonObj = jsonArrayResidents.getJSONObject(k);
								String resident = residentJsonObj.getString("Resident");
								String contact = residentJsonObj.getString("Contact");
								
								// A map is added for every resident element, even an empty one
								// when both "Resident" and "Contact" are JSON null.
								HashMap<String, Object> residentItem = new HashMap<String, Object>();
								if(!resident.equalsIgnoreCase("null")){
									
									JSONArray jsonArrayPerson = new JSONArray(residentJsonObj.getJSONArray("Resident").toString());
									personList = new ArrayList<HashMap<String,Object>>();
									for (int l=0; l<jsonArrayPerson.length(); l++) {
										JSONObject person_Obj = jsonArrayPerson.getJSONObject(l);
										String residentId = person_Obj.getString("residentId");
										String residentName = person_Obj.getString("residentName");
										String residentType = person_Obj.getString("residentType");
										String residentRelation = person_Obj.getString("residentRelation");
										
										// Save all residents details in HashMap<String, Object>
										HashMap<String, Object> personItem = new HashMap<String, Object>();
										personItem.put("residentId", residentId);
										personItem.put("residentName", residentName);
										personItem.put("residentType", residentType);
										personItem.put("residentRelation", residentRelation);
										personList.add(personItem);
									}
									residentItem.put("residentList", personList);
								}
								if(!contact.equalsIgnoreCase("null")) {
									JSONArray jsonArrayContact = new JSONArray(residentJsonObj.getJSONArray("Contact").toString());
									contactList = new ArrayList<HashMap<String,Object>>();
									for (int m=0; m<jsonArrayContact.length(); m++) {
										JSONObject contact_Obj = jsonArrayContact.getJSONObject(m);
										String contactId = contact_Obj.getString("contactId");
										String priority = contact_Obj.getString("priority");
										// The JSON "name" field is stored under "contactName" in
										// the output map.
										String contactName = contact_Obj.getString("name");
										String mobile = contact_Obj.getString("mobile");
										
										// Save all contact details in HashMap<String, Object>
										HashMap<String, Object> contactItem = new HashMap<String, Object>();
										contactItem.put("contactId", contactId);
										contactItem.put("priority", priority);
										contactItem.put("contactName", contactName);
										contactItem.put("mobile", mobile);
	
										contactList.add(contactItem);
									}
									residentItem.put("contactList", contactList);
								}
								residentList.add(residentItem);
							}// end of looping
							unitItem.put("ResidentsList", residentList);
							}
						unitList.add(unitItem);
						}
						// Add all data into blockItem
						blockItem.put("unitList", unitList);
					}
				
				// A block is appended only after all its units parse, so an exception partway
				// leaves that block out while earlier blocks remain.
				arrayList.add(blockItem);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return arrayList;
	}
	
	/**
	 * Get contact list for unit
	 * 
	 * @return ArrayList
	 */
	public ArrayList<HashMap<String, Object>> getContactList(Context context) {
		
		// Flattens every contact under every resident of every unit into one list, each item
		// tagged with its blockName and unitName; resident people are not included. Branches whose
		// nested member is JSON null contribute nothing.
		ArrayList<HashMap<String, Object>> arrayList = null;
		
		String message = getBlockDetails();
		if (message == null) {
			// Shows a Toast instead of logging, so this method has to run on a thread that can
			// show one, normally the UI thread, whenever no block data is saved.
			Toast.makeText(context, "No saved data.", Toast.LENGTH_SHORT).show();
			return null;
		}
		
		arrayList = new ArrayList<HashMap<String, Object>>();
		
		try {
			JSONArray jsonArrayBlock = new JSONArray(message);
			for (int i=0; i<jsonArrayBlock.length(); i++) {
				JSONObject block = jsonArrayBlock.getJSONObject(i);
				String blockName = block.getString("name");
				if (!block.getString("Unit").equalsIgnoreCase("null")) {
					JSONArray jsonArrayUnit = new JSONArray(block.getJSONArray("Unit").toString());
					for (int j=0; j<jsonArrayUnit.length(); j++) {
						JSONObject units = jsonArrayUnit.getJSONObject(j);
						String unit = units.getString("unit");
						// Same null checks as getBlockList, but a skipped branch here adds no item
						// at all.
						if (!units.getString("Residents").equalsIgnoreCase("null")) {
							JSONArray jsonArrayResident = new JSONArray(units.getJSONArray("Residents").toString());
							for (int k=0; k<jsonArrayResident.length(); k++) {
								JSONObject residents = jsonArrayResident.getJSONObject(k);
								if (!residents.getString("Contact").equalsIgnoreCase("null")) {
									JSONArray jsonArrayContact = new JSONArray(residents.getJSONArray("Contact").toString());
									for (int l=0; l<jsonArrayContact.length(); l++) {
										JSONObject contact = jsonArrayContact.getJSONObject(l);
										String priority = contact.getString("priority");
										String contactName = contact.getString("name");
										String mobile = contact.getString("mobile");
										
										HashMap<String, Object> item = new HashMap<String, Object>();
										item.put("blockName", blockName);
										item.put("unitName", unit);
										item.put("priority", priority);
										item.put("contactName", contactName);
										item.put("mobile", mobile);
										arrayList.add(item);
									}
								}
							}
						}
					}
				}
			}
			
			// Logs every collected item at debug level.
			Log.d("AccountSettingManager", "Contact list[" + arrayList.size() + "]: " + arrayList);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return arrayList;
	}

	/**
	 * Get ArrayList<HashMap<String, Object>> data for visitor extra fields
	 * 
	 * @return ArrayList
	 */
	public ArrayList<HashMap<String, Object>> getVisitorExtraFieldList(Context context) {

		// Returns null when nothing is saved, otherwise one map per array element with "id" and
		// "name"; only JSONException is caught, and on it the entries parsed so far are returned.
		ArrayList<HashMap<String, Object>> arrayList = null;

		String message = getVisitorExtraField();
		if (message == null) {
			Log.d("AccountSettingManager", "getVisitorList: No saved data for extra field");
			return null;
		}

		arrayList = new ArrayList<HashMap<String, Object>>();

		try {
			JSONArray jsonArrayBlock = new JSONArray(message);
			for (int i=0; i<jsonArrayBlock.length(); i++) {
				JSONObject block = jsonArrayBlock.getJSONObject(i);

				String id = block.getString("id");
				String name = block.getString("name");

				// Save each extra field in HashMap<String, Object>
				HashMap<String, Object> blockItem = new HashMap<String, Object>();
				blockItem.put("id", id);
				blockItem.put("name", name);

				arrayList.add(blockItem);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return arrayList;
	}
	
	/**
	 * Get available pass
	 * 
	 * @return String
	 */
	public String getAvailablePass() {
		// Returns null when the key has never been saved or was saved as null.
		return prefs.getString("available_pass", null);
	}
	
	/**
	 * Get accounting
	 *
	 * @return String
	 */
	public String getAccounting() {
		return prefs.getString("accounting", null);
	}

	/**
	 * Get a value from the accounting data
	 *
	 * @param key
	 * @return String, empty if there is no accounting data or it cannot be read
	 */
	public String getAccountingValue(String key) {
		// Returns "" when no accounting JSON is stored or when the key is absent, and a JSON null
		// value comes back as the text "null". With {"a":"1"} stored, getAccountingValue("a")
		// returns "1" and getAccountingValue("b") returns "".
		String jsonData = getAccounting();
		String value = "";

		if (!TextUtils.isEmpty(jsonData)) {
			try {
				JSONObject jsonObject = new JSONObject(jsonData);
				value = jsonObject.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return value;
	}

	/**
	 * Get Account Setting block details
	 * 
	 * @return String
	 */
	public String getBlockDetails() {
		// Raw JSON array that both getBlockList and getContactList parse.
		return prefs.getString("blockdetails", null);
	}

	/**
	 * Get Account Setting Visitor Extra Field
	 *
	 * @return String
	 */
	public String getVisitorExtraField() {
		return prefs.getString("visitor_extra_field", null);
	}

	/**
	 * Get Hardware Interlink
	 *
	 * @return String
	 */
	public String getHardwareInterlink() {
		// Raw JSON array parsed by getInterlinkedHardwares.
		return prefs.getString("hardware_interlink", null);
	}
	
	/**
	 * Get all lift details saved in settings
	 * 
	 * @return String
	 */
	public String getLiftDetails() {
		return prefs.getString("liftdetails", null);
	}
	
	/**
	 * Get all lift details saved in settings for My Visit module
	 * 
	 * @return String
	 */
	public String getLiftDetailsMyVisit() {
		return prefs.getString("liftdetails_myvisit", null);
	}
	
	/**
	 * Get all Smart Access/Smart Lock saved in settings
	 * 
	 * @return String
	 */
	public String getLockDetails() {
		return prefs.getString("lockdetails", null);
	}
	
	/**
	 * Get all Smart Access/Smart Lock saved in settings for My Visit module
	 * 
	 * @return String
	 */
	public String getLockDetailsMyVisit() {
		return prefs.getString("lockdetails_myvisit", null);
	}

	/**
	 * Get Module Settings
	 *
	 * @return String
	 */
	public String getModuleSetting() {
		return prefs.getString("module_setting", null);
	}
	
	/**
	 * Get important contacts saved in settings
	 * 
	 * @return String
	 */
	public String getImportantContact() {
		return prefs.getString("important_contact", null);
	}

	/**
	 * Get ocrSettings parameters
	 *
	 * @return HashMap<String, Object>
	 */
	public HashMap<String, Object> getOcrSettings() {

		// Each value is an Integer, so callers must cast; the fixed defaults apply to any key not
		// present in the file, and no method in this class writes these keys.
		HashMap<String, Object> ocrSettings = new HashMap<>();
		ocrSettings.put("width_ocr", prefs.getInt("width_ocr", 1200));
		ocrSettings.put("height_ocr", prefs.getInt("height_ocr",1600));
		ocrSettings.put("left_ocr", prefs.getInt("left_ocr",134));
		ocrSettings.put("top_ocr", prefs.getInt("top_ocr",628));
		ocrSettings.put("right_ocr", prefs.getInt("right_ocr",988));
		ocrSettings.put("bottom_ocr", prefs.getInt("bottom_ocr",1169));

		return ocrSettings;
	}
	
	/**
	 * Get availiability map consists of facility (facilityAvailability, smartlockAvailability) and iAdvertisement (iadvEnable, iadvSuspended, 
	 * iadvPopupFullscreen,iadvBottomBanner,iadvScrollerAdv)
	 * @return HashMap<String,String>
	 */
	public HashMap<String, String> getAvailabilityMap() {
		
		// Collects 20 raw strings written by saveAccountSettings; any never saved map to null, and
		// defect_report, is_approver and accounting are not included.
		HashMap<String, String> availabilityMap = new HashMap<String, String>();
		availabilityMap.put("facility_availability", prefs.getString("facility_availability", null));
		availabilityMap.put("facility_require_booking", prefs.getString("facility_require_booking", null));
		availabilityMap.put("smartlock_availability", prefs.getString("smartlock_availability", null));
		availabilityMap.put("epicamera_availability", prefs.getString("epicamera_availability", null));
		availabilityMap.put("blockdetails", prefs.getString("blockdetails", null));
		availabilityMap.put("ble2_availability", prefs.getString("ble2_availability", null));
		availabilityMap.put("iadv_enable", prefs.getString("iadv_enable", null));
		availabilityMap.put("iadv_suspended", prefs.getString("iadv_suspended", null));
		availabilityMap.put("iadv_popup_fullscreen", prefs.getString("iadv_popup_fullscreen", null));
		availabilityMap.put("iadv_bottom_banner", prefs.getString("iadv_bottom_banner", null));
		availabilityMap.put("iadv_scroller_adv", prefs.getString("iadv_scroller_adv", null));
		availabilityMap.put("blelift_availability", prefs.getString("blelift_availability", null));
		availabilityMap.put("emergency_contact", prefs.getString("emergency_contact", null));
		availabilityMap.put("panic_enable", prefs.getString("panic_enable", null));
		availabilityMap.put("panic_latitude", prefs.getString("panic_latitude", null));
		availabilityMap.put("panic_longitude", prefs.getString("panic_longitude", null));
		availabilityMap.put("panic_radius", prefs.getString("panic_radius", null));
		availabilityMap.put("system_role", prefs.getString("system_role", null));
		availabilityMap.put("block_level", prefs.getString("block_level", null));
		availabilityMap.put("module_setting", prefs.getString("module_setting", null));
		
		return availabilityMap;
	}
	
	/**
	 * Load menu availability for Facility, Smart Lock, EPI Camera, BLE2 and BLE Lift
	 * then insert into MenuAvailability object
	 *
	 */
	public void loadMenuAvailability() {
		
		// Clears CommonUtilities.menuAvailabilityManagers and refills it with five entries; a
		// missing key defaults to "N", and only an exact, case-sensitive "Y" makes a menu
		// available, so "y" counts as unavailable.
		CommonUtilities.menuAvailabilityManagers.clear();
		
		CommonUtilities.menuAvailabilityManagers.put("facility_availability", new MenuAvailabilityManager(
				"facility_availability", prefs.getString("facility_availability", "N").equals("Y")?true:false));
		CommonUtilities.menuAvailabilityManagers.put("smartlock_availability", new MenuAvailabilityManager(
				"smartlock_availability", prefs.getString("smartlock_availability", "N").equals("Y")?true:false));
		CommonUtilities.menuAvailabilityManagers.put("epicamera_availability", new MenuAvailabilityManager(
				"epicamera_availability", prefs.getString("epicamera_availability", "N").equals("Y")?true:false));
		CommonUtilities.menuAvailabilityManagers.put("ble2_availability", new MenuAvailabilityManager(
				"ble2_availability", prefs.getString("ble2_availability", "N").equals("Y")?true:false));
		CommonUtilities.menuAvailabilityManagers.put("blelift_availability", new MenuAvailabilityManager(
				"blelift_availability", prefs.getString("blelift_availability", "N").equals("Y")?true:false));
	}
	
	/**
	 * Save latest update data
	 * 
	 * @param latestUpdate
	 */
	public void saveLatestUpdate(String latestUpdate){
		// The general update stamp, kept apart from the lift and smart-access stamps saved
		// alongside their details.
		if (prefs.getString("latest_update", null) != null) {
			editor.remove("latest_update");
		}
		editor.putString("latest_update", latestUpdate);
		editor.commit();
	}
	
	/**
	 * Get latest update
	 * 
	 * @return String
	 */
	public String getLatestUpdate() {
		// Returns null until saveLatestUpdate has stored a value.
		return prefs.getString("latest_update", null);
	}

	/**
	 * Get latest update ble lift data
	 * 
	 * @return String
	 */
	public String getLatestUpdateBleLift() {
		// Written only by saveLiftDetails, in the same commit as the lift data.
		return prefs.getString("latest_update_ble_lift", null);
	}

	/**
	 * Get latest update smart access/smart lock data
	 *
	 * @return String
	 */
	public String getLatestUpdateSmartAccess() {
		// Written only by saveLockDetails, in the same commit as the lock data.
		return prefs.getString("latest_update_smart_access", null);
	}

	/**
	 * Save Visit Interval Time
	 *
	 * @param intervalTime
	 */
	public void saveVisitIntervalTime(String intervalTime) {
		// Stored as the caller's string; no parsing or range check happens here or in
		// getVisitIntervalTime.
		if (prefs.getString("visit_interval_time", null) != null) {
			editor.remove("visit_interval_time");
		}
		editor.putString("visit_interval_time", intervalTime);
		editor.commit();
	}

	/**
	 * Save Visit Watermark
	 *
	 * @param watermark
	 */
	public void saveVisitWatermark(String watermark) {
		if (prefs.getString("visit_watermark", null) != null) {
			editor.remove("visit_watermark");
		}
		editor.putString("visit_watermark", watermark);
		editor.commit();
	}

	/**
	 * Get system role
	 *
	 * @return String
	 */
	public String getSystemRole() {
		// Raw JSON that loadSystemRoles parses into the shared role map.
		return prefs.getString("system_role", null);
	}

	/**
	 * Get Defect Report
	 *
	 * @return String
	 */
	public String getDefectReport() {
		return prefs.getString("defect_report", null);
	}

	/**
	 * Get Approver Essentials
	 *
	 * @return String
	 */
	public String getApproverData() {
		// Raw JSON behind isApprover, returned unparsed.
		return prefs.getString("is_approver", null);
	}

	private static final String KEY_DEFECT_ADMIN_ROLE = "defectAdminRole";

	/**
	 * Returns the "defectAdminRole" field of the saved defect report JSON, or "" when none is
	 * saved, it does not parse, or the field is missing.
	 */
	public String getDefectAdminRole() {
		String jsonData = getDefectReport();
		String defectAdminRole = "";

		if (!TextUtils.isEmpty(jsonData)) {
			try {
				JSONObject jsonObject = new JSONObject(jsonData);
				defectAdminRole = jsonObject.getString(KEY_DEFECT_ADMIN_ROLE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return defectAdminRole;
	}

	private static final String KEY_ALLOW_OWNER_TO_REPORT = "AllowOwnerToReport";

	/**
	 * True only when "AllowOwnerToReport" equals "Y" ignoring case; no data, bad JSON or a missing
	 * field fall back to false.
	 */
	public boolean isAllowOwnerToReport() {
		String jsonData = getDefectReport();
		boolean allowOwnerToReport = false;

		if (!TextUtils.isEmpty(jsonData)) {
			try {
				JSONObject jsonObject = new JSONObject(jsonData);
				allowOwnerToReport = jsonObject.getString(KEY_ALLOW_OWNER_TO_REPORT).equalsIgnoreCase(FLAG_YES);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return allowOwnerToReport;
	}

	/**
	 * Get Visit Interval Time
	 *
	 * @return String
	 */
	public String getVisitIntervalTime() {
		return prefs.getString("visit_interval_time", null);
	}

	/**
	 * Get Visit Watermark
	 *
	 * @return String
	 */
	public String getVisitWatermark() {
		return prefs.getString("visit_watermark", null);
	}

	/**
	 * Save Required Mobile
	 *
	 * @param requiredMobile
	 */
	public void saveRequiredMobile(String requiredMobile){
		// Same pattern as the other string saves: null clears the key, and getRequiredMobile
		// returns the stored text or null.
		if (prefs.getString("required_mobile", null) != null) {
			editor.remove("required_mobile");
		}
		editor.putString("required_mobile", requiredMobile);
		editor.commit();
	}

	/**
	 * Get Required Mobile
	 *
	 * @return String
	 */
	public String getRequiredMobile() {
		return prefs.getString("required_mobile", null);
	}

	/**
	 * Save Required Approval
	 *
	 * @param requiredApproval
	 */
	public void saveRequiredApproval(String requiredApproval){
		if (prefs.getString("required_approval", null) != null) {
			editor.remove("required_approval");
		}
		editor.putString("required_approval", requiredApproval);
		editor.commit();
	}

	/**
	 * Get Required Approval
	 *
	 * @return String
	 */
	public String getRequiredApproval() {
		return prefs.getString("required_approval", null);
	}

	/**
	 * Save Required Identity Type
	 *
	 * @param requiredIdentityType
	 */
	public void saveRequiredIdentityType(String requiredIdentityType){
		if (prefs.getString("required_identity_type", null) != null) {
			editor.remove("required_identity_type");
		}
		editor.putString("required_identity_type", requiredIdentityType);
		editor.commit();
	}

	/**
	 * Get Required Identity Type
	 *
	 * @return String
	 */
	public String getRequiredIdentityType() {
		return prefs.getString("required_identity_type", null);
	}

	/**
	 * Save Required Gender
	 *
	 * @param requiredGender
	 */
	public void saveRequiredGender(String requiredGender){
		if (prefs.getString("required_gender", null) != null) {
			editor.remove("required_gender");
		}
		editor.putString("required_gender", requiredGender);
		editor.commit();
	}

	/**
	 * Get Required Gender
	 *
	 * @return String
	 */
	public String getRequiredGender() {
		return prefs.getString("required_gender", null);
	}

	/**
	 * Get all interlinked hardwares saved in settings
	 *
	 * @return ArrayList
	 */
	public ArrayList<HashMap<String, Object>> getInterlinkedHardwares(Context context) {

		// Returns null when nothing is saved; otherwise one map per entry holding action, type,
		// the raw DETAIL string and six detail fields, where the fields an entry's type does not
		// supply are null.
		ArrayList<HashMap<String, Object>> arrayList = null;

		String message = getHardwareInterlink();
		if (message == null) {
			Log.d("AccountSettingManager", "getInterlinkedHardwares: No saved data for interlinked hardware");
			return null;
		}

		arrayList = new ArrayList<HashMap<String, Object>>();

		try {
			JSONArray jsonArrayBlock = new JSONArray(message);

			// Detail values of the entry being read
			String model = null;
			String name = null;
			String pairingCode = null;
			String password = null;
			String macAddress = null;
			String serialNo = null;

			for (int i=0; i<jsonArrayBlock.length(); i++) {
				JSONObject block = jsonArrayBlock.getJSONObject(i);

				String action = block.getString("action");
				String type = block.getString("type");
				// Read as a string and parsed again, so "DETAIL" may be a nested object or a
				// string containing one.
				String detail = block.getString("DETAIL");

				JSONObject jsonObjectDetail = new JSONObject(detail);

				// Only "SMART_LOCK" entries set the lock fields, and other entries set only
				// "macAddress"; the fields an entry does not set stay null.
				model = name = pairingCode = password = macAddress = serialNo = null;
				// The match is case-sensitive; a lock entry missing any of its five fields, or
				// another entry missing "macAddress", throws and ends parsing with the entries
				// gathered so far.
				if(type.equals("SMART_LOCK")){
					model = jsonObjectDetail.getString("model");
					name = jsonObjectDetail.getString("name");
					pairingCode = jsonObjectDetail.getString("pairingCode");
					password = jsonObjectDetail.getString("password");
					serialNo = jsonObjectDetail.getString("serialNo");
				}else{
					macAddress = jsonObjectDetail.getString("macAddress");
				}

				// Save all hardware details in HashMap<String, Object>
				HashMap<String, Object> blockItem = new HashMap<String, Object>();
				blockItem.put("action", action);
				blockItem.put("type", type);
				// The raw DETAIL text is kept alongside the extracted fields, so callers can read
				// members this method does not extract.
				blockItem.put("DETAIL", detail);

				blockItem.put("model", model);
				blockItem.put("name", name);
				blockItem.put("pairingCode", pairingCode);
				blockItem.put("password", password);
				blockItem.put("macAddress", macAddress);
				blockItem.put("serialNo", serialNo);

				arrayList.add(blockItem);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return arrayList;
	}

	/**
	 * Clear all properties in shared preferences
	 */
	public void clear() {
		// Removes every key in this file, including "is_live_server", so isLiveServer reports true
		// afterward; the commit writes synchronously.
		editor.clear();
		editor.commit();
	}
}
