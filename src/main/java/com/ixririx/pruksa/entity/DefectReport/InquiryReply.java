/*
 * Holds one reply to an inquiry, either created blank or parsed from a server JSON object whose
 * six keys are copied through the setters. The name and message are passed through
 * CommonUtilities.decodeText on each read, while id, gender and photo have no getters here.
 */
package com.ixririx.pruksa.entity.DefectReport;

import com.ixririx.pruksa.utils.CommonUtilities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class InquiryReply implements Serializable {
    private String id, name, gender, photo, message, createdTime;

    /**
     * Starts every field as an empty string, so no getter returns null on a blank reply.
     */
    public InquiryReply(){
        setId("");
        setName("");
        setGender("");
        setPhoto("");
        setMessage("");
        setCreatedTime("");
    }

    /**
     * A missing key stops parsing there, leaving that field and the later ones null.
     */
    public InquiryReply(JSONObject object){
        try {
            setId(object.getString("id"));
            setName(object.getString("name"));
            setGender(object.getString("gender"));
            setPhoto(object.getString("photo"));
            setMessage(object.getString("message"));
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

    public String getFormattedMessage() {
        return CommonUtilities.decodeText(message);
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getFormattedName() {
        return CommonUtilities.decodeText(name);
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
}
