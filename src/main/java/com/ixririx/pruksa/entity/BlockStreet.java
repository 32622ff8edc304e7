/*
 * Builds a block or street record from JSON, including its unit properties, each parsed by
 * UnitProperty from the nested Unit array.
 */
package com.ixririx.pruksa.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockStreet {

    private String id;
    private String type;
    private String name;
    private ArrayList<UnitProperty> units = new ArrayList<>();

    public BlockStreet(JSONObject jsonObject) {
        try {
            this.id = jsonObject.getString("blockStreetId");
            this.type = jsonObject.getString("type");
            this.name = jsonObject.getString("name");

            // getString turns a JSON null into the text "null", which is skipped. Anything else is
            // re-read as array text, so a missing Unit key or a non-array value ends in the catch,
            // keeping the units gathered so far.
            if (!jsonObject.getString("Unit").equalsIgnoreCase("null")) {
                String strUnits = jsonObject.getString("Unit");
                JSONArray units = new JSONArray(strUnits);
                for (int i = 0; i < units.length(); i++){
                    JSONObject unit = units.getJSONObject(i);
                    this.units.add(new UnitProperty(unit));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getBlockStreetId() {
        return this.id;
    }

    public String getBlockStreetName() {
        return this.name;
    }

    /**
     * Returns the internal list itself, so changes made by the caller show up in this object.
     */
    public ArrayList<UnitProperty> getUnitPropertyList() {
        return units;
    }
}
