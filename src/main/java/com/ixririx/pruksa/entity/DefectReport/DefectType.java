/*
 * Groups defect items under one defect type, parsed from a JSON object whose ITEM value holds an
 * array of item objects that each become a DefectItem.
 */
package com.ixririx.pruksa.entity.DefectReport;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefectType {
    private String id, type;
    /**
     * Starts as an empty list and is never reassigned, so getItems never returns null, even when
     * ITEM is "null" or parsing fails.
     */
    private ArrayList<DefectItem> items = new ArrayList<>();

    public DefectType(JSONObject jsonObject){
        try {
            id = jsonObject.getString("id");
            type = jsonObject.getString("type");

            // Only the text "null" skips the array. An empty string goes to the JSONArray parser,
            // which throws and leaves the list empty.
            if(jsonObject.getString("ITEM").equalsIgnoreCase("null") == false) {
                String strItem = jsonObject.getString("ITEM");
                JSONArray arrItem = new JSONArray(strItem);

                for (int i = 0; i < arrItem.length(); i++) {
                    JSONObject itemJSON = arrItem.getJSONObject(i);
                    DefectItem item = new DefectItem(itemJSON);
                    items.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<DefectItem> getItems() {
        return items;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
