/*
 * Holds one unit's property id, unit number, status and current residents, parsed from JSON.
 * Residents sit two levels deep: the first element of the Residents array carries a Resident
 * array, and each of its entries becomes a Resident.
 */
package com.ixririx.pruksa.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitProperty implements Serializable {

    private String propertyId;
    private String unit;
    private String status;

    private ArrayList<Resident> residents = new ArrayList<>();

    public UnitProperty(JSONObject jsonObject) {
        try {
            this.propertyId = jsonObject.getString("propertyid");
            this.unit = jsonObject.getString("unit");
            this.status = jsonObject.getString("status");

            // A JSON null reads as the text "null" and is skipped at both levels. Only index 0 of
            // Residents is read, so later entries are ignored. An empty Residents array throws at
            // getJSONObject(0), which leaves the list empty.
            if (!jsonObject.getString("Residents").equalsIgnoreCase("null")) {
                String strResidents = jsonObject.getString("Residents");
                JSONArray readResidents = new JSONArray(strResidents);
                JSONObject currentResidents = readResidents.getJSONObject(0);

                if (!currentResidents.getString("Resident").equalsIgnoreCase("null")) {
                    String strCurrentResidents = currentResidents.getString("Resident");
                    JSONArray residents = new JSONArray(strCurrentResidents);
                    for (int i = 0; i < residents.length(); i++){
                        JSONObject resident = residents.getJSONObject(i);
                        this.residents.add(new Resident(resident));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getPropertyId() {
        return propertyId;
    }

    public String getUnitNo() {
        return unit;
    }

    /**
     * Returns the internal list itself, so changes made by the caller show up in this object.
     */
    public ArrayList<Resident> getResidentList() {
        return residents;
    }

    public String getStatus() {
        return status;
    }
}
