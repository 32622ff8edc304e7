/*
 * Holds the rating given to a defect report: the rating value, a remark and the time it was made,
 * parsed from the RATING object by DefectReport. Only the creation time has a getter here, and a
 * missing key leaves that field and the later ones null.
 */
package com.ixririx.pruksa.entity.DefectReport;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Rating implements Serializable {
    private String rating, remark, createdTime;

    public Rating(JSONObject object) {
        try {
            setRating(object.getString("rating"));
            setRemark(object.getString("remark"));
            setCreatedTime(object.getString("createdTime"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
