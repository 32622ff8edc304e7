/*
 * Represents one defect case in a defect report, either created empty for the user to fill in or
 * parsed from a server JSON object. The JSON constructor copies the text fields through the
 * setters, turns the ATTACHMENT value into a list of Attachment objects, and starts with selected
 * set to false. The selected flag is never read from JSON. Location and remark are passed through
 * CommonUtilities.decodeText when read.
 */
package com.ixririx.pruksa.entity.DefectReport;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixririx.pruksa.entity.Attachment;
import com.ixririx.pruksa.utils.CommonUtilities;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Case implements Serializable, Parcelable {
    private String id, type, code, item, location, remark, status;
    private boolean selected;
    private ArrayList<Attachment> attachments;

    /**
     * Every field except location starts as an empty string and attachments starts as an empty
     * list, so location is the only field left null.
     */
    public Case() {
        setId("");
        setType("");
        setCode("");
        setItem("");
        setRemark("");
        setStatus("");
        setSelected(false);
        setAttachments(new ArrayList<Attachment>());
    }

    public Case(JSONObject object) {
        try {
            setId(object.getString("id"));
            setType(object.getString("type"));
            setCode(object.getString("code"));
            setItem(object.getString("item"));
            setRemark(object.getString("remark"));
            setLocation(object.getString("location"));
            setStatus(object.getString("status"));
            // Parsed cases always start unselected, whatever the server sends.
            setSelected(false);

            String strAttachment = object.getString("ATTACHMENT");
            // Unlike the no-argument constructor, this one leaves attachments null when the value
            // is empty or "null", so callers must check for null before iterating.
            if (!TextUtils.isEmpty(strAttachment) && !strAttachment.equalsIgnoreCase("null")) {
                // Re-parsing the value's text accepts both a real array and a string holding array
                // JSON.
                JSONArray arrAttachment = new JSONArray(object.get("ATTACHMENT").toString());
                ArrayList<Attachment> attachmentArrayList = new ArrayList<>();
                for (int i = 0; i < arrAttachment.length(); i++) {
                    JSONObject attachmentJSON = arrAttachment.getJSONObject(i);
                    attachmentArrayList.add(new Attachment(attachmentJSON));
                }
                setAttachments(attachmentArrayList);
            } else
                setAttachments(null);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(ArrayList<Attachment> attachments) {
        this.attachments = attachments;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getFormattedLocation() {
        return CommonUtilities.decodeText(location);
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getFormattedRemark() {
        return CommonUtilities.decodeText(remark);
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
