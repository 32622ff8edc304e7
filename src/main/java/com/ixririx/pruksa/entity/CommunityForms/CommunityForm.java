/*
 * Holds one community form entry built from a server JSON object. The constructor copies five
 * string fields, and the getters hand them back; the form name goes through
 * CommonUtilities.decodeText on each read rather than when it is parsed.
 */
package com.ixririx.pruksa.entity.CommunityForms;

import com.ixririx.pruksa.utils.CommonUtilities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CommunityForm implements Serializable {
    private String creatorId, creatorName, formId, formName, lastUpdated;

    /**
     * A missing key stops parsing at that key, so fields read before it keep their values and the
     * later ones stay null.
     */
    public CommunityForm(JSONObject object){
        try {
            formId = object.getString("formId");
            formName = object.getString("formName");
            creatorId = object.getString("creatorId");
            creatorName = object.getString("creatorName");
            lastUpdated = object.getString("lastUpdated");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCreatorName() {
        return creatorName;
    }

    public String getFormId() {
        return formId;
    }

    public String getFormName() {
        return CommonUtilities.decodeText(formName);
    }

    public String getLastUpdated() {
        return lastUpdated;
    }
}
