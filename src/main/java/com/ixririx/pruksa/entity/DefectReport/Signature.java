/*
 * Records a signature on a defect report: the signer's name, relationship and type, a remark, a
 * force-close flag and the time it was made. The constructor reads keys with getString, so a
 * missing key stops parsing and leaves later fields unset; only isForceClose is optional. setType
 * also derives the owner flag from the type text.
 */
package com.ixririx.pruksa.entity.DefectReport;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Signature implements Serializable {

    private String name;
    private String relationship;
    private String type;
    private boolean owner;
    private String remark;
    private boolean forceClose;
    private String createdTime;

    public Signature(JSONObject json) {
        try {

            setName(json.getString("name"));
            setRelationship(json.getString("relationship"));
            setType(json.getString("type"));
            setRemark(json.getString("remark"));
            // optString returns an empty string for a missing key, so an absent flag leaves
            // forceClose false instead of aborting the parse.
            setForceCloseFlag(json.optString("isForceClose"));
            setCreatedTime(json.getString("createdTime"));


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return name;
    }

    public String getRelationship() {
        return relationship;
    }

    public String getRemark() {
        return remark;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    /**
     * A signature counts as signed once the server has given it a signing time.
     */
    public boolean isSigned() {
        return createdTime != null && !createdTime.isEmpty() && !createdTime.equalsIgnoreCase("null");
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    public boolean isForceClose() {
        return forceClose;
    }

    /**
     * Only an exact, case-sensitive "Y" sets the flag. Any other value leaves it as it was rather
     * than clearing it.
     */
    public void setForceCloseFlag(String isForceClose) {
        if(isForceClose.equals("Y"))
            this.forceClose = true;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRelationship(String relationship) {
        this.relationship = relationship;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * owner becomes true when the type is "OWNER" in any case, for example "owner"; any other type
     * gives false.
     */
    public void setType(String type) {
        this.type = type;
        setOwner(type.equalsIgnoreCase("OWNER"));
    }

}
