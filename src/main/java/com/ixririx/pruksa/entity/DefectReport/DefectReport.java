/*
 * Models a defect report ticket parsed from a server JSON object, for use in both listings and
 * details. The isDetails flag chooses which extra fields are read: unit, name and day count for
 * details, or the due date otherwise. An optional RATING object becomes a Rating, and the name and
 * unit are passed through CommonUtilities.decodeText when read.
 */
package com.ixririx.pruksa.entity.DefectReport;

import android.text.TextUtils;

import com.ixririx.pruksa.utils.CommonUtilities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DefectReport implements Serializable {
    private String ticketId, ticketNo, name, status, unit, createdTime, modifiedTime, dueDate, closeTime, dayTaken;
    private Rating rating;

    public DefectReport(JSONObject object, boolean isDetails) {
        try {
            setTicketId(object.getString("ticketId"));
            setTicketNo(object.getString("ticketNo"));
            setStatus(object.getString("status"));
            setCreatedTime(object.getString("createdTime"));
            setModifiedTime(object.getString("modifiedTime"));
            setCloseTime(object.getString("closeTime"));

            // When isDetails is true, dueDate stays null. When it is false, unit, name and
            // dayTaken stay null, so getFormattedName and getFormattedUnit then pass null to
            // decodeText.
            if (isDetails) {
                setUnit(object.getString("unit"));
                setName(object.getString("name"));
                setDayTaken(object.getString("dayTaken"));
            } else {
                setDueDate(object.getString("dueDate"));
            }

            // RATING is read in both shapes. If the key is missing, this line throws and rating
            // stays null, but the fields already set above are kept.
            String strRating = object.getString("RATING");

            // An empty value or the text "null" means no rating, so getRating returns null;
            // otherwise the value's text is parsed as a JSON object.
            if (!TextUtils.isEmpty(strRating) && !strRating.equalsIgnoreCase("null")) {
                JSONObject objRating = new JSONObject(object.get("RATING").toString());
                setRating(new Rating(objRating));
            } else
                setRating(null);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCloseTime() {
        return closeTime;
    }

    public void setRating(Rating rating) {
        this.rating = rating;
    }

    public void setCloseTime(String closeTime) {
        this.closeTime = closeTime;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public String getDayTaken() {
        return dayTaken;
    }

    public void setDayTaken(String dayTaken) {
        this.dayTaken = dayTaken;
    }

    public String getModifiedTime() {
        return modifiedTime;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public String getFormattedName() {
        return CommonUtilities.decodeText(name);
    }

    public void setModifiedTime(String modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public Rating getRating() {
        return rating;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public String getTicketNo() {
        return ticketNo;
    }

    public void setTicketNo(String ticketNo) {
        this.ticketNo = ticketNo;
    }

    public String getFormattedUnit() {
        return CommonUtilities.decodeText(unit);
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

}
