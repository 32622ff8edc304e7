/*
 * Wraps the detailed view of a single form response. It pulls the RESPONSE entry out of a JSON
 * object and parses it as a Response in its detailed shape by passing true for isReplySubmission.
 */
package com.ixririx.pruksa.entity.CommunityForms;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseDetails implements Serializable {
    private Response response;

    public ResponseDetails(JSONObject object) {
        try {
            String strResponse = object.getString("RESPONSE");

            // An empty value or the text "null" leaves response null, so callers of getResponse
            // must handle null.
            if (!TextUtils.isEmpty(strResponse) && !strResponse.equalsIgnoreCase("null")) {
                JSONObject objResponse = new JSONObject(strResponse);
                response = new Response(objResponse, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Response getResponse() {
        return response;
    }

}
