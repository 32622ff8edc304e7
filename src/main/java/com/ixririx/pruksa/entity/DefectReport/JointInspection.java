/*
 * Holds whether a joint inspection has been scheduled for a ticket and, when the server sends
 * them, its JointInspectionDetails. The raw hadScheduled text is kept and is also turned into the
 * boolean that hasDetails returns.
 */
package com.ixririx.pruksa.entity.DefectReport;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class JointInspection implements Serializable {
    private String hadScheduled;
    private JointInspectionDetails details;
    private boolean scheduled;

    public JointInspection(JSONObject object) {
        try {
            setHadScheduled(object.getString("hadScheduled"));
            String strDetails= object.getString("DETAIL");

            // An empty or "null" DETAIL leaves details null; otherwise the value's text is parsed
            // as a single JSON object.
            if (!TextUtils.isEmpty(strDetails) && !strDetails.equalsIgnoreCase("null")) {
                JSONObject objDetails = new JSONObject(object.get("DETAIL").toString());
                setDetails(new JointInspectionDetails(objDetails));
            } else
                setDetails(null);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JointInspectionDetails getDetails() {
        return details;
    }

    public void setDetails(JointInspectionDetails details) {
        this.details = details;
    }

    public void setHadScheduled(String hadScheduled) {
        this.hadScheduled = hadScheduled;
        // Only "Y", in either case, marks it scheduled. hasDetails reports this flag, not whether
        // details was parsed.
        setScheduled(hadScheduled.equalsIgnoreCase("Y"));
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public boolean hasDetails() {
        return scheduled;
    }
}
