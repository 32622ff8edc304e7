/*
 * Holds one defect item, with its id, code and item text, parsed from a JSON object by DefectType
 * when it reads its ITEM array. A missing key leaves that field and the later ones null.
 */
package com.ixririx.pruksa.entity.DefectReport;

import org.json.JSONException;
import org.json.JSONObject;

public class DefectItem {
    private String id, code, item;

    public DefectItem(JSONObject jsonObject){
        try {

            id = jsonObject.getString("id");
            code = jsonObject.getString("code");
            item = jsonObject.getString("item");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getId() {
        return id;
    }

    public String getItem() {
        return item;
    }
}
