/*
 * Holds one remark on a defect report: who left it (name, gender, photo), its text and when it was
 * created. It is built either empty or from a JSON object. The JSON constructor fills fields in
 * order and stops at the first missing key, so that field and every later one stay null. Name and
 * remark text are returned through CommonUtilities.decodeText, while the stored values stay as
 * received.
 */
package com.ixririx.pruksa.entity.DefectReport;

import com.ixririx.pruksa.utils.CommonUtilities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Remark implements Serializable {

    private String id;
    private String name;
    private String gender;
    private String photo;
    private String remark;
    private String createdTime;

    /**
     * Every field starts as an empty string, so none is null until a setter changes it.
     */
    public Remark() {

        setId("");
        setName("");
        setGender("");
        setPhoto("");
        setRemark("");
        setCreatedTime("");
    }

    public Remark(JSONObject json) {

        try {

            setId(json.getString("id"));
            setName(json.getString("name"));
            setGender(json.getString("gender"));
            setPhoto(json.getString("photo"));
            setRemark(json.getString("remark"));
            setCreatedTime(json.getString("createdTime"));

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

    public String getName() {
        return CommonUtilities.decodeText(name);
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getRemark() {
        return CommonUtilities.decodeText(remark);
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
