/*
 * Keeps a record, in one private SharedPreferences file, of the notifications the app has posted,
 * of the dialog popups waiting to be shown, and of a set of "Y" flags that tell screens which
 * popup is due. Each stored list is a JSON string: a method reads it, parses it with org.json,
 * edits it and writes it back through one shared editor. saveNotificationSettings adds entries
 * when a notification arrives. turnOffShowingNotification, cancelDisabledNotifications, closePanic
 * and closeModule take entries out again. The is... getters and getNextDialogType report what is
 * left, and clearAllSettings wipes the file and cancels the app's notifications.
 */
package com.ixririx.pruksa.entity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances built from the same Context and file name get the same SharedPreferences object, so
 * one instance sees at once what another has written.
 */
public class NotificationSettings {

    Context context;
    /**
     * Created once and reused for every write. apply() writes to disk in the background but
     * updates prefs in memory at once, so a getString right after an apply already sees the new
     * value; the methods below rely on this when they read back what they just stored.
     */
    SharedPreferences.Editor editor;
    SharedPreferences prefs;
    /**
     * Private mode keeps the file readable only by this app.
     */
    int mode = Context.MODE_PRIVATE;

    public NotificationSettings(Context context) {
        this.context = context;
        // Every key used by this class lives in this one named file.
        prefs = this.context.getSharedPreferences("iNeighbourNotificationPref", mode);
        editor = prefs.edit();
    }

    /**
     * Drops every entry of notification_list whose notification_showing is "N", ignoring case. It
     * removes the key itself when nothing is left, so later null checks treat the list as absent
     * rather than as "[]".
     */
    private void clearInactiveNotifications() {
        //remove inactive notification data
        Log.d("NotificationSettings", "before clearInactiveNotificationList getall: " + prefs.getAll());
        if (prefs.getString("notification_list", null) != null) {
            String notificationListJson = prefs.getString("notification_list", null);
            try {
                JSONArray notificationListArray = new JSONArray(notificationListJson);
                ArrayList<Integer> removeList = new ArrayList<>();
                // Indices are collected from the end toward the start, so removeList is descending
                // and each removal leaves the lower indices still pointing at the same entries.
                // Example: entries 0 "N", 1 "Y", 2 "N" give removeList [2, 0]; removing 2 then 0
                // leaves the old entry 1.
                for (int i = notificationListArray.length() - 1; i >= 0; i--) {
                    JSONObject json_data = notificationListArray.getJSONObject(i);
                    // An entry without notification_showing throws JSONException here, which ends
                    // the cleanup before anything is written, so the stored list stays as it was.
                    String notificationShowing = json_data.getString("notification_showing");
                    if (notificationShowing.equalsIgnoreCase("N")) {
                        removeList.add(i);
                    }
                }

                for (int i = 0; i < removeList.size(); i++) {
                    // The Integer is unboxed, so the index overload of JSONArray.remove is called
                    // rather than a lookup by value.
                    notificationListArray.remove(removeList.get(i));
                }

                if (notificationListArray.length() > 0) {
                    editor.putString("notification_list", notificationListArray.toString()).apply();
                } else {
                    editor.remove("notification_list").apply();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d("NotificationSettings", "after clearInactiveNotificationList getall: " + prefs.getAll());
    }

    /**
     * Empties every key in the file, including activity_name and rate_and_review, then cancels all
     * notifications this app has posted.
     */
    public void clearAllSettings() {
        editor.clear();
        // commit() blocks until the cleared file is written, unlike the apply() calls elsewhere.
        editor.commit();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancel all notifications
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Takes one panic id out of panic_or_sirenkit_id_list and one type out of the dialog_type
     * list. When the dialog list ends up empty, it also removes the module_or_system,
     * dialog_on_hold and dialog_triggered flags. rate_and_review is left as it is.
     */
    public void closePanic(String notificationType, String panic_id) {
        //panic id list
        Log.d("NotificationSettings", "before close panic getall: " + prefs.getAll());
        // Checked before the dialog list is edited below, so the flag is cleared whenever either
        // panic type is still queued at call time, whatever notificationType is.
        if (hasDialogType("PANIC") || hasDialogType("PANIC_SIRENKIT")) {
            editor.remove("panic_or_sirenkit").apply();
        }

        if (prefs.getString("panic_or_sirenkit_id_list", null) != null) {
            Log.d("NotificationSettings", "panic id to be removed: " + panic_id);

            String panicIdListJson = prefs.getString("panic_or_sirenkit_id_list", null);
            try {
                JSONArray panicIdListArray = new JSONArray(panicIdListJson);
                // An id equal to panic_id, ignoring case, is taken out of the array.
                for (int i = 0; i < panicIdListArray.length(); i++) {
                    String id = panicIdListArray.getString(i);
                    if (id.equalsIgnoreCase(panic_id)) {
                        panicIdListArray.remove(i);
                    }
                }

                // An empty list removes the key, so the next panic saved by
                // saveNotificationSettings starts a fresh array.
                if (panicIdListArray.length() > 0) {
                    editor.putString("panic_or_sirenkit_id_list", panicIdListArray.toString()).apply();
                } else {
                    editor.remove("panic_or_sirenkit_id_list").apply();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (prefs.getString("dialog_type", null) != null) {
            String dialogTypeListJson = prefs.getString("dialog_type", null);
            // try parse the string to a JSON object
            try {
                JSONArray dialogTypeListArray = new JSONArray(dialogTypeListJson);
                for (int i = 0; i < dialogTypeListArray.length(); i++) {
                    // Unlike the id match above, this comparison is case-sensitive and compares
                    // the stored element with the given String.
                    if (dialogTypeListArray.get(i).equals(notificationType)) {
                        dialogTypeListArray.remove(i);
                    }
                }

                // Only an empty dialog list clears the related flags; while other dialogs remain,
                // their flags stay set.
                if (dialogTypeListArray.length() > 0) {
                    editor.putString("dialog_type", dialogTypeListArray.toString()).apply();
                } else {
                    editor.remove("dialog_type").apply();
                    editor.remove("module_or_system").apply();
                    editor.remove("dialog_on_hold").apply();
                    editor.remove("dialog_triggered").apply();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d("NotificationSettings", "after close panic getall: " + prefs.getAll());
    }

    /**
     * moduleList is a JSON array. When type is MODULE_SETTING, each element has module and enable,
     * and each module with enable "N" becomes a category. Otherwise each element has an ACCESS
     * string holding an array of objects with title, module and allowView, and each access without
     * allowView "1" becomes the category title_module. Categories map to notification types, and
     * stored notifications of those types that share a profile id with profileList are cancelled
     * and removed. A JSONException at any stage is printed and stops the rest.
     */
    public void cancelDisabledNotifications(String moduleList, String type, String profileList) {
        ArrayList<String> categoryList = new ArrayList<>();
        // Used as a set: key and value are always the same, and only containsValue is read later,
        // so types added by two categories appear once.
        HashMap<String, String> turnOffList = new HashMap<>();

        try {
            JSONArray jsonArray = new JSONArray(moduleList);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String title = "";
                String module = "";
                if (type.equalsIgnoreCase("MODULE_SETTING")) {
                    module = jsonObject.getString("module");
                    if (jsonObject.getString("enable").equalsIgnoreCase("N")) {
                        categoryList.add(module);
                    }
                } else {
                    // ACCESS holds JSON array text inside a string field, so it is parsed a second
                    // time.
                    String accessList = jsonObject.getString("ACCESS");
                    JSONArray accessArray = new JSONArray(accessList);
                    for (int j = 0; j < accessArray.length(); j++) {
                        JSONObject accessObject = accessArray.getJSONObject(j);
                        title = accessObject.getString("title");
                        module = accessObject.getString("module");

                        // Example: title "REPORT" and module "INCIDENT_REPORT" give
                        // "REPORT_INCIDENT_REPORT", which the switch below maps to the REPORT
                        // type.
                        String dialogType = title + "_" + module;

                        // Compared as the exact string "1"; any other value, such as "0" or "",
                        // counts as not allowed.
                        if (!accessObject.getString("allowView").equals("1")) {
                            categoryList.add(dialogType);
                        }
                    }
                }
            }
            Log.d("NotificationSettings", "categoryList: " + categoryList);

            for (int i = 0; i < categoryList.size(); i++) {
                // A module name and its title_module access form fall through to the same
                // notification types. Categories not listed reach default and add nothing.
                switch (categoryList.get(i)) {
                    case "PANIC_BUTTON":
                    case "REPORT_EMERGENCY_EVENT_HISTORY":
                        turnOffList.put("PANIC_COMMENT", "PANIC_COMMENT");
                        turnOffList.put("PANIC", "PANIC");
                        turnOffList.put("PANIC_CANCEL", "PANIC_CANCEL");
                        turnOffList.put("PANIC_SIRENKIT", "PANIC_SIRENKIT");
                        turnOffList.put("PANIC_CANCEL_SIRENKIT", "PANIC_CANCEL_SIRENKIT");
                        break;
                    case "ANNOUNCEMENTS":
                    case "NEIGHBOUR_ANNOUNCEMENTS":
                        turnOffList.put("ANNOUNCEMENT", "ANNOUNCEMENT");
                        turnOffList.put("ANNOUNCEMENT_EDIT", "ANNOUNCEMENT_EDIT");
                        turnOffList.put("ANNOUNCEMENT_UNPLISHED", "ANNOUNCEMENT_UNPLISHED");
                        break;
                    case "FACILITIES":
                    case "FACILITY_BOOKING_MANAGE_FACILITY_BOOKING":
                        turnOffList.put("FACILITY_BOOKING", "FACILITY_BOOKING");
                        break;
                    case "MANAGE_EVENT":
                    case "NEIGHBOUR_MANAGE_EVENT":
                        turnOffList.put("EVENT", "EVENT");
                        turnOffList.put("EVENT_NOTICE", "EVENT_NOTICE");
                        turnOffList.put("EVENT_INQUIRY", "EVENT_INQUIRY");
                        break;
                    case "E-POLLING":
                    case "NEIGHBOUR_E_POLLING":
                        turnOffList.put("EPOLLING_CREATED", "EPOLLING_CREATED");
                        turnOffList.put("EPOLLING_PUBLISHED", "EPOLLING_PUBLISHED");
                        turnOffList.put("EPOLLING_EXPIRED", "EPOLLING_EXPIRED");
                        turnOffList.put("EPOLLING_VOTED", "EPOLLING_VOTED");
                        turnOffList.put("EPOLLING_REMINDER_EXPIRED", "EPOLLING_REMINDER_EXPIRED");
                        turnOffList.put("EPOLLING_REMINDER_VOTED", "EPOLLING_REMINDER_VOTED");
                        turnOffList.put("EPOLLING_REMINDER_UNVOTED", "EPOLLING_REMINDER_UNVOTED");
                        turnOffList.put("EPOLLING_CANCELLED", "EPOLLING_CANCELLED");
                        turnOffList.put("EPOLLING_EDIT", "EPOLLING_EDIT");
                        break;
                    case "INCIDENT_REPORT":
                    case "REPORT_INCIDENT_REPORT":
                        turnOffList.put("REPORT", "REPORT");
                        break;
                    case "E-BILLING":
                        turnOffList.put("INVOICE", "INVOICE");
                        turnOffList.put("INVOICE_REMINDER", "INVOICE_REMINDER");
                        break;
                    case "ACCOUNT_STATEMENT":
                        turnOffList.put("ACC_STATEMENT", "ACC_STATEMENT");
                        break;
                    case "NEIGHBOUR_COMMITTEE_MEMBER":
                        turnOffList.put("COMMITTEE_MEMBER", "COMMITTEE_MEMBER");
                        break;
                    case "KEY_COLLECTION":
                    case "NEIGHBOUR_KEY_COLLECTION":
                        turnOffList.put("KEY_COLLECTION_UPDATE", "KEY_COLLECTION_UPDATE");
                        turnOffList.put("KEY_COLLECTION_REMINDER", "KEY_COLLECTION_REMINDER");
                        turnOffList.put("KEY_COLLECTION_CREATED", "KEY_COLLECTION_CREATED");
                        turnOffList.put("KEY_COLLECTION_RATING", "KEY_COLLECTION_RATING");
                        break;
                    case "DEFECT_REPORT":
                    case "REPORT_DEFECT_REPORT":
                        turnOffList.put("DEFECT_REPORT_ADMIN", "DEFECT_REPORT_ADMIN");
                        turnOffList.put("DEFECT_REPORT_RESIDENT", "DEFECT_REPORT_RESIDENT");
                        turnOffList.put("DEFECT_REPORT_RATING", "DEFECT_REPORT_RATING");
                        break;
                    default:
                        break;
                }
            }

            Log.d("NotificationSettings", "turnOffList: " + turnOffList);

            // Parsed before any notification is touched, so a malformed profileList jumps to the
            // outer catch and nothing is cancelled.
            JSONArray myProfileArr = new JSONArray(profileList);

            // clear pending notifications
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // getNotificationList returns "" rather than null when the key is absent, which is
                // why both cases are tested.
                String notificationListJson = getNotificationList(); //get the pending notification list
                if (notificationListJson != null && !notificationListJson.equalsIgnoreCase("")) {
                    // try parse the string to a JSON Array
                    try {
                        JSONArray notificationListArray = new JSONArray(notificationListJson);
                        for (int i = 0; i < notificationListArray.length(); i++) {
                            boolean found = false;

                            JSONObject json_data = notificationListArray.getJSONObject(i);
                            String notification_type = json_data.getString("notification_type");
                            String notification_id_str = json_data.getString("notification_id");
                            String profileIdList = json_data.getString("profile_ids");

                            // Only entries whose type is switched off are checked against
                            // profiles. All other entries keep found false and stay in the list.
                            if (turnOffList.containsValue(notification_type)) {
                                JSONArray notificationProfileArr = new JSONArray(profileIdList);

                                // The found check stops the outer loop once a shared profile is
                                // seen. Example: own profiles ["a","b"] and notification profiles
                                // ["B"]: j=0 finds nothing, j=1 matches ignoring case and sets
                                // found.
                                for (int j = 0; j < myProfileArr.length(); j++) {
                                    if (found) {
                                        break;
                                    }

                                    String myProfile = myProfileArr.getString(j);

                                    for (int k = 0; k < notificationProfileArr.length(); k++) {
                                        String profile = notificationProfileArr.getString(k);
                                        if (myProfile.equalsIgnoreCase(profile)) {
                                            found = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (found) {
                                // The stored type is used as the tag and the stored id, parsed to
                                // int, as the id, so both must equal the pair used when the
                                // notification was posted. A non-numeric id throws
                                // NumberFormatException, which the JSONException catches do not
                                // handle.
                                notificationManager.cancel(notification_type, Integer.parseInt(notification_id_str));
                                notificationListArray.remove(i);
                                // Stepping back re-examines slot i, which now holds the entry that
                                // followed the removed one.
                                i--;
                            }
                        }

                        // store the notification list
                        editor.putString("notification_list", notificationListArray.toString()).apply();

                        //remove inactive notification data
                        clearInactiveNotifications();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records one incoming notification under several keys. The notification list gets an entry
     * unless the type is one of the four dialog-only types; a panic type gets one only when
     * confirmPopupShown and sameProfile are both true. The dialog list gets the type if it is one
     * of six dialog types, and matching flags and the panic id list are updated. Example: "PANIC"
     * with confirmPopupShown true and sameProfile false adds no list entry, but is still queued as
     * a dialog, sets flags and stores typeId.
     */
    public void saveNotificationSettings(String notificationType, String typeId, String clientNotificationID,
                                         String profileIdList, boolean sameProfile, boolean confirmPopupShown) {
        Log.d("NotificationSettings", "before saveNotificationSettings getall: " + prefs.getAll());
        //store the notification info to be displayed when user decald to receive notifications
        if (!notificationType.equalsIgnoreCase("MODULE_SETTING")
                && !notificationType.equalsIgnoreCase("SYSTEM_ROLE_UPDATE")
                && !notificationType.equalsIgnoreCase("KEY_COLLECTION_RATING")
                && !notificationType.equalsIgnoreCase("DEFECT_REPORT_RATING")
                && ((!notificationType.equalsIgnoreCase("PANIC") && !notificationType.equalsIgnoreCase("PANIC_SIRENKIT")) || (confirmPopupShown && sameProfile))) {
            // Both branches build the same entry. This one starts a new array; the other appends
            // to the parsed stored one. If the stored text fails to parse, the stored list is kept
            // and this entry is not saved.
            if (prefs.getString("notification_list", null) == null) {
                JSONArray notificationListArray = new JSONArray();
                JSONObject notificationObject = new JSONObject();
                try {
                    notificationObject.put("notification_type", notificationType);
                    notificationObject.put("notification_id", clientNotificationID);
                    notificationObject.put("notification_type_id", typeId);
                    notificationObject.put("profile_ids", profileIdList);
                    // Stored as a JSON boolean, while notification_showing is a "Y"/"N" string.
                    notificationObject.put("same_profile", sameProfile);
                    // Every new entry starts as showing. turnOffShowingNotification later sets it
                    // to "N", after which clearInactiveNotifications drops it.
                    notificationObject.put("notification_showing", "Y");

                    notificationListArray.put(notificationObject);
                    editor.putString("notification_list", notificationListArray.toString()).apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                String notificationListJson = prefs.getString("notification_list", null);
                try {
                    JSONArray notificationListArray = new JSONArray(notificationListJson);
                    JSONObject notificationObject = new JSONObject();
                    notificationObject.put("notification_type", notificationType);
                    notificationObject.put("notification_id", clientNotificationID);
                    notificationObject.put("notification_type_id", typeId);
                    notificationObject.put("profile_ids", profileIdList);
                    notificationObject.put("same_profile", sameProfile);
                    notificationObject.put("notification_showing", "Y");

                    // Putting at index length appends to the end, the same as put(value).
                    notificationListArray.put(notificationListArray.length(), notificationObject);
                    editor.putString("notification_list", notificationListArray.toString()).apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        //store the dialog list
        if (prefs.getString("dialog_type", null) == null) {
            // When no list is stored yet, the key is written even for a type that is not a dialog,
            // leaving "[]". Later saves then take the parsing branch below.
            JSONArray dialogTypeListArray = new JSONArray();

            boolean store = false;
            // Case-sensitive, unlike the equalsIgnoreCase filter above, so only the exact
            // upper-case names are queued as dialogs.
            switch (notificationType) {
                case "SYSTEM_ROLE_UPDATE":
                case "MODULE_SETTING":
                case "DEFECT_REPORT_RATING":
                case "KEY_COLLECTION_RATING":
                case "PANIC":
                case "PANIC_SIRENKIT":
                    store = true;
                    break;
                default:
                    break;
            }

            if (store) {
                dialogTypeListArray.put(notificationType);
            }

            editor.putString("dialog_type", dialogTypeListArray.toString()).apply();
        } else {
            String dialogTypeListJson = prefs.getString("dialog_type", null);

            try {
                JSONArray dialogTypeListArray = new JSONArray(dialogTypeListJson);

                // A non-empty list is scanned first so a dialog type is never queued twice. An
                // empty list cannot hold a duplicate, so that branch appends directly.
                if (dialogTypeListArray.length() > 0) {
                    boolean exist = false;
                    for (int i = 0; i < dialogTypeListArray.length(); i++) {
                        // The scan runs to the end without breaking; exist only records whether
                        // any element matched.
                        if (dialogTypeListArray.get(i).equals(notificationType)) {
                            exist = true;
                        }
                    }

                    boolean store = false;
                    switch (notificationType) {
                        case "SYSTEM_ROLE_UPDATE":
                        case "MODULE_SETTING":
                        case "DEFECT_REPORT_RATING":
                        case "KEY_COLLECTION_RATING":
                        case "PANIC":
                        case "PANIC_SIRENKIT":
                            store = true;
                            break;
                        default:
                            break;
                    }

                    if (store) {
                        if (!exist) {
                            dialogTypeListArray.put(dialogTypeListArray.length(), notificationType);
                        }
                    }
                } else {
                    boolean store = false;
                    switch (notificationType) {
                        case "SYSTEM_ROLE_UPDATE":
                        case "MODULE_SETTING":
                        case "DEFECT_REPORT_RATING":
                        case "KEY_COLLECTION_RATING":
                        case "PANIC":
                        case "PANIC_SIRENKIT":
                            store = true;
                            break;
                        default:
                            break;
                    }

                    if (store) {
                        dialogTypeListArray.put(notificationType);
                    }
                }

                editor.putString("dialog_type", dialogTypeListArray.toString()).apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //store the panic or sirenkit flag
        if (prefs.getString("panic_or_sirenkit", null) == null) {
            // Each flag below is written as "Y" only when its key is absent. Once set, it stays
            // until closePanic, closeModule, clearDialogTriggered or clearAllSettings removes it.
            if (notificationType.equalsIgnoreCase("PANIC") || notificationType.equalsIgnoreCase("PANIC_SIRENKIT")) {
                editor.putString("panic_or_sirenkit", "Y").apply();
            }
        } else {
            if (prefs.getString("panic_or_sirenkit", null) == null) {
                if (notificationType.equalsIgnoreCase("PANIC") || notificationType.equalsIgnoreCase("PANIC_SIRENKIT")) {
                    editor.putString("panic_or_sirenkit", "Y").apply();
                }
            }
        }

        //store the module or system flag
        if (prefs.getString("module_or_system", null) == null) {
            if (notificationType.equalsIgnoreCase("MODULE_SETTING") || notificationType.equalsIgnoreCase("SYSTEM_ROLE_UPDATE")) {
                // Set by the module-setting and system-role types. It is cleared by closeModule,
                // or by closePanic once the dialog list is empty.
                editor.putString("module_or_system", "Y").apply();
            }
        } else {
            if (prefs.getString("module_or_system", null) == null) {
                if (notificationType.equalsIgnoreCase("MODULE_SETTING") || notificationType.equalsIgnoreCase("SYSTEM_ROLE_UPDATE")) {
                    editor.putString("module_or_system", "Y").apply();
                }
            }
        }

        //store the rate and review flag
        if (prefs.getString("rate_and_review", null) == null) {
            if (notificationType.equalsIgnoreCase("KEY_COLLECTION_RATING") || notificationType.equalsIgnoreCase("DEFECT_REPORT_RATING")) {
                // Set by the two rating types. Within this class only clearAllSettings removes
                // this key.
                editor.putString("rate_and_review", "Y").apply();
            }
        } else {
            if (prefs.getString("rate_and_review", null) == null) {
                if (notificationType.equalsIgnoreCase("KEY_COLLECTION_RATING") || notificationType.equalsIgnoreCase("DEFECT_REPORT_RATING")) {
                    editor.putString("rate_and_review", "Y").apply();
                }
            }
        }

        //store the dialog on hold flag
        if (prefs.getString("dialog_on_hold", null) == null) {
            if (notificationType.equalsIgnoreCase("PANIC") || notificationType.equalsIgnoreCase("PANIC_SIRENKIT")) {
                // Set by the panic types, though closeModule also removes it when a module dialog
                // is queued.
                editor.putString("dialog_on_hold", "Y").apply();
            }
        } else {
            if (prefs.getString("dialog_on_hold", null) == null) {
                if (notificationType.equalsIgnoreCase("PANIC") || notificationType.equalsIgnoreCase("PANIC_SIRENKIT")) {
                    editor.putString("dialog_on_hold", "Y").apply();
                }
            }
        }

        //store the dialog triggered flag
        if (prefs.getString("dialog_triggered", null) == null) {
            if (notificationType.equalsIgnoreCase("MODULE_SETTING") || notificationType.equalsIgnoreCase("SYSTEM_ROLE_UPDATE")) {
                // Set by the same types as module_or_system. clearDialogTriggered removes it on
                // its own.
                editor.putString("dialog_triggered", "Y").apply();
            }
        } else {
            if (prefs.getString("dialog_triggered", null) == null) {
                if (notificationType.equalsIgnoreCase("MODULE_SETTING") || notificationType.equalsIgnoreCase("SYSTEM_ROLE_UPDATE")) {
                    editor.putString("dialog_triggered", "Y").apply();
                }
            }
        }

        //store the panic id
        if (prefs.getString("panic_or_sirenkit_id_list", null) == null) {
            // Every panic arrival appends typeId without a duplicate check, so one id can appear
            // more than once; closePanic takes ids back out.
            if (notificationType.equalsIgnoreCase("PANIC") || notificationType.equalsIgnoreCase("PANIC_SIRENKIT")) {
                JSONArray panicIdListArray = new JSONArray();
                panicIdListArray.put(typeId);
                editor.putString("panic_or_sirenkit_id_list", panicIdListArray.toString()).apply();
            }
        } else {
            if (notificationType.equalsIgnoreCase("PANIC") || notificationType.equalsIgnoreCase("PANIC_SIRENKIT")) {
                String panicIdListJson = prefs.getString("panic_or_sirenkit_id_list", null);
                try {
                    JSONArray panicIdListArray = new JSONArray(panicIdListJson);
                    panicIdListArray.put(panicIdListArray.length(), typeId);
                    editor.putString("panic_or_sirenkit_id_list", panicIdListArray.toString()).apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d("NotificationSettings", "after saveNotificationSettings getall: " + prefs.getAll());
    }

    /**
     * Exact, case-sensitive match against the queued dialog types. Returns false when the key is
     * absent or its text fails to parse.
     */
    public boolean hasDialogType(String notificationType) {
        boolean exist = false;
        if (prefs.getString("dialog_type", null) != null) {
            String dialogTypeListJson = prefs.getString("dialog_type", null);
            // try parse the string to a JSON object
            try {
                JSONArray dialogTypeListArray = new JSONArray(dialogTypeListJson);
                for (int i = 0; i < dialogTypeListArray.length(); i++) {
                    if (dialogTypeListArray.get(i).equals(notificationType)) {
                        exist = true;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return exist;
    }

    /**
     * Returns "" when nothing matches, when the key is absent or when parsing fails. With
     * popupName "MS" (any case), RESIDENT and RESIDENTOWNER roles get only MODULE_SETTING, and any
     * other role gets MODULE_SETTING or SYSTEM_ROLE_UPDATE. Any other popupName returns the first
     * queued type. Example: list ["PANIC","SYSTEM_ROLE_UPDATE"] gives "" for "MS" and RESIDENT,
     * "SYSTEM_ROLE_UPDATE" for "MS" and another role, and "PANIC" for any other popupName.
     */
    public String getNextDialogType(String popupName, String role) {
        String dialogType = "";
        if (prefs.getString("dialog_type", null) != null) {
            String dialogTypeListJson = prefs.getString("dialog_type", null);
            // try parse the string to a JSON object
            try {
                JSONArray dialogTypeListArray = new JSONArray(dialogTypeListJson);
                for (int i = 0; i < dialogTypeListArray.length(); i++) {
                    if (popupName.equalsIgnoreCase("MS")) {
                        if (role.equalsIgnoreCase("RESIDENT") || role.equalsIgnoreCase("RESIDENTOWNER")) {
                            if (dialogTypeListArray.getString(i).equalsIgnoreCase("MODULE_SETTING")) {
                                dialogType = dialogTypeListArray.getString(i);
                                break;
                            }
                        } else {
                            if (dialogTypeListArray.getString(i).equalsIgnoreCase("MODULE_SETTING")
                                    || dialogTypeListArray.getString(i).equalsIgnoreCase("SYSTEM_ROLE_UPDATE")) {
                                dialogType = dialogTypeListArray.getString(i);
                                break;
                            }
                        }
                    } else {
                        dialogType = dialogTypeListArray.getString(i);
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return dialogType;
    }

    /**
     * Takes both module dialog types out of the dialog list, and clears the module flags if either
     * was queued. When the list ends up empty, it also removes dialog_type and panic_or_sirenkit.
     */
    public void closeModule() {
        //check whether mS popup is shown and clear mS popup
        Log.d("NotificationSettings", "before close module getall: " + prefs.getAll());
        if (hasDialogType("MODULE_SETTING") || hasDialogType("SYSTEM_ROLE_UPDATE")) {
            editor.remove("module_or_system").apply();
            editor.remove("dialog_triggered").apply();
            editor.remove("dialog_on_hold").apply();
        }

        if (prefs.getString("dialog_type", null) != null) {
            String dialogTypeListJson = prefs.getString("dialog_type", null);

            // try parse the string to a JSON object
            try {
                JSONArray dialogTypeListArray = new JSONArray(dialogTypeListJson);
                ArrayList<Integer> finalRemoveList = new ArrayList<>();

                // Collected from the end so the list is descending and each removal keeps the
                // lower indices valid, as in clearInactiveNotifications.
                for (int i = dialogTypeListArray.length() - 1; i >= 0; i--) {
                    if (dialogTypeListArray.get(i).equals("MODULE_SETTING") || dialogTypeListArray.get(i).equals("SYSTEM_ROLE_UPDATE")) {
                        finalRemoveList.add(i);
                    }
                }

                for (int i = 0; i < finalRemoveList.size(); i++) {
                    // The int cast picks JSONArray's index overload of remove.
                    dialogTypeListArray.remove((int) finalRemoveList.get(i));
                }

                if (dialogTypeListArray.length() > 0) {
                    editor.putString("dialog_type", dialogTypeListArray.toString()).apply();
                } else {
                    editor.remove("dialog_type").apply();
                    editor.remove("panic_or_sirenkit").apply();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d("NotificationSettings", "after close module getall: " + prefs.getAll());
    }

    /**
     * commit() writes the name synchronously. It is kept until clearAllSettings empties the file.
     */
    public void setActivityName(String activityName) {
        //store the activity name when closing the activity
        editor.putString("activity_name", activityName);
        editor.commit();
    }

    /**
     * Returns null when no name has been stored or after clearAllSettings.
     */
    public String getActivityName() {
        String activityName = null;
        activityName = prefs.getString("activity_name", null);

        return activityName;
    }

    /**
     * Every entry whose notification_id equals the given id, ignoring case, is marked "N".
     * clearInactiveNotifications then removes the marked entries, so the net effect is deletion
     * from the list.
     */
    public void turnOffShowingNotification(String clientNotificationID) {
        //change notification showing to N after the notification has been cleared from notification bar
        Log.d("NotificationSettings", "before turnOffShowingNotificationInList getall: " + prefs.getAll());
        if (prefs.getString("notification_list", null) != null) {
            String notificationListJson = prefs.getString("notification_list", null);
            try {
                JSONArray notificationListArray = new JSONArray(notificationListJson);
                for (int i = 0; i < notificationListArray.length(); i++) {
                    JSONObject json_data = notificationListArray.getJSONObject(i);
                    String notification_id_str = json_data.getString("notification_id");
                    if (notification_id_str.equalsIgnoreCase(clientNotificationID)) {
                        // getJSONObject hands back the element held by the array, so this edit
                        // shows up in notificationListArray.toString() below.
                        json_data.put("notification_showing", "N");
                    }
                }

                editor.putString("notification_list", notificationListArray.toString()).apply();

                //remove inactive notification data
                clearInactiveNotifications();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d("NotificationSettings", "after turnOffShowingNotificationInList getall: " + prefs.getAll());
    }

    /**
     * Returns "" rather than null when nothing is stored; callers such as
     * cancelDisabledNotifications test for both.
     */
    public String getNotificationList() {
        //get notification list
        String notificationList = "";
        if (prefs.getString("notification_list", null) != null) {
            notificationList = prefs.getString("notification_list", null);
        }
        Log.d("NotificationSettings", "getNotificationList getall: " + prefs.getAll());
        return notificationList;
    }

    /**
     * True only when module_or_system holds "Y" in any case; an absent key gives false.
     */
    public boolean isModuleOrSystem() {
        boolean mS = false;

        if (prefs.getString("module_or_system", null) != null) {
            String moduleOrSystem = prefs.getString("module_or_system", null);
            if (moduleOrSystem != null && moduleOrSystem.equalsIgnoreCase("Y")) {
                mS = true;
            }
        }

        return mS;
    }

    /**
     * True only when panic_or_sirenkit holds "Y" in any case; an absent key gives false.
     */
    public boolean isPanicOrSirenkit() {
        boolean panicOrSirenkit = false;

        if (prefs.getString("panic_or_sirenkit", null) != null) {
            String panicSirenkit = prefs.getString("panic_or_sirenkit", null);
            if (panicSirenkit != null && panicSirenkit.equalsIgnoreCase("Y")) {
                panicOrSirenkit = true;
            }
        }

        return panicOrSirenkit;
    }

    /**
     * True only when rate_and_review holds "Y" in any case. Since only clearAllSettings removes
     * the key, it stays true after the first rating notification.
     */
    public boolean isRateAndReview() {
        boolean rateAndReview = false;

        if (prefs.getString("rate_and_review", null) != null) {
            String rateReview = prefs.getString("rate_and_review", null);
            if (rateReview != null && rateReview.equalsIgnoreCase("Y")) {
                rateAndReview = true;
            }
        }

        return rateAndReview;
    }

    /**
     * True only when dialog_on_hold holds "Y" in any case; an absent key gives false.
     */
    public boolean isDialogOnHold() {
        boolean dialogOnHold = false;

        if (prefs.getString("dialog_on_hold", null) != null) {
            String dialogHold = prefs.getString("dialog_on_hold", null);
            if (dialogHold != null && dialogHold.equalsIgnoreCase("Y")) {
                dialogOnHold = true;
            }
        }

        return dialogOnHold;
    }

    /**
     * True only when dialog_triggered holds "Y" in any case; an absent key gives false.
     */
    public boolean isDialogTriggered() {
        boolean dialogTriggered = false;

        if (prefs.getString("dialog_triggered", null) != null) {
            String dialogTrigger = prefs.getString("dialog_triggered", null);
            if (dialogTrigger != null && dialogTrigger.equalsIgnoreCase("Y")) {
                dialogTriggered = true;
            }
        }

        return dialogTriggered;
    }

    /**
     * Removes only dialog_triggered and leaves the other flags and lists alone. Does nothing when
     * the key is absent.
     */
    public void clearDialogTriggered() {
        //clear the dialog triggered flag
        if (prefs.getString("dialog_triggered", null) != null) {
            editor.remove("dialog_triggered").apply();
        }
    }

}
