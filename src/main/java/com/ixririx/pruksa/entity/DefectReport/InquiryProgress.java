/*
 * Represents one entry in a defect ticket's inquiry timeline, either built blank or parsed from a
 * server JSON object. Setting the type also sets the enquiry flag, so isInquiry follows whatever
 * type was set last; the flag has no JSON key of its own. Name and message are passed through
 * CommonUtilities.decodeText when read, while the reply count and time are returned as stored
 * text.
 */
package com.ixririx.pruksa.entity.DefectReport;

import com.ixririx.pruksa.utils.CommonUtilities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class InquiryProgress implements Serializable {
    private String id, name, gender, photo, type, message, status, totalReply, createdTime;
    private boolean enquiry;

    /**
     * The fields start as empty strings. setType("") falls into the default case, so the enquiry
     * flag is already false before the explicit reset.
     */
    public InquiryProgress() {
        setId("");
        setName("");
        setGender("");
        setPhoto("");
        setType("");
        setPhoto("");
        setType("");
        setMessage("");
        setStatus("");
        setTotalReply("");
        setCreatedTime("");
        setEnquiry(false);
    }

    public InquiryProgress(JSONObject object) {
        try {
            setId(object.getString("id"));
            setName(object.getString("name"));
            setGender(object.getString("gender"));
            setPhoto(object.getString("photo"));
            // setType also derives the enquiry flag. If a key before this one is missing, parsing
            // stops early and the flag keeps its default of false.
            setType(object.getString("type"));
            setTotalReply(object.getString("totalReply"));
            setMessage(object.getString("message"));
            setStatus(object.getString("status"));
            setCreatedTime(object.getString("createdTime"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getDateTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public void setEnquiry(boolean enquiry) {
        this.enquiry = enquiry;
    }

    public String getId() {
        return id;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getMessage() {
        return CommonUtilities.decodeText(message);
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return CommonUtilities.decodeText(name);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns the totalReply text exactly as received, not a parsed number.
     */
    public String getReplyCount() {
        return totalReply;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public boolean isInquiry() {
        return enquiry;
    }

    public void setTotalReply(String totalReply) {
        this.totalReply = totalReply;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;

        // Only the "ENQUIRY" type counts as an enquiry; every other type resets the flag
        switch (type) {
            case "ENQUIRY":
                setEnquiry(true);
                break;
            case "LOG":
            default:
                setEnquiry(false);
                break;
        }
    }
}
