/*
 * Holds a resident's id, name and type read from JSON; UnitProperty builds one for each entry of
 * its nested Resident array. A missing key is printed and leaves that field and the ones after it
 * null.
 */
package com.ixririx.pruksa.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Resident implements Serializable {

    private String id;
    private String name;
    private String type;

    public Resident(JSONObject jsonObject) {
        try {
            this.id = jsonObject.getString("residentId");
            this.name = jsonObject.getString("residentName");
            this.type = jsonObject.getString("residentType");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getResidentId() {
        return this.id;
    }

    public String getResidentName() {
        return this.name;
    }

    public String getResidentType() {
        return this.type;
    }

}
