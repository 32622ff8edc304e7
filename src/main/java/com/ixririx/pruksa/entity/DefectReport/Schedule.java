/*
 * Holds one schedule entry with an id, a date and a status, either all empty strings or read from
 * a JSON object. The JSON constructor stops at the first missing key and prints the stack trace,
 * leaving that field and every later one null.
 */
package com.ixririx.pruksa.entity.DefectReport;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Schedule implements Serializable {

    private String id;
    private String date;
    private String status;

    /**
     * Defaults every field to an empty string, so none is null.
     */
    public Schedule(){
        setId("");
        setDate("");
        setStatus("");
    }

    public Schedule(JSONObject json) {
        try {
            setId(json.getString("id"));
            setDate(json.getString("date"));
            setStatus(json.getString("status"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
