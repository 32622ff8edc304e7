/*
 * Describes a proposed joint inspection: who suggested it, its status and remark, the person's
 * name, gender and photo, and a list of candidate Schedule entries parsed from the SCHEDULE array.
 * getApprovedSchedule picks the first schedule whose status is "A", and the two date checks build
 * on it. hasApprovalPassed asks whether now is after that schedule's date and time, and
 * isApprovalDue is true on that calendar day or at any time after. Both checks return false
 * instead of throwing when there is no approved schedule or its date cannot be parsed.
 */
package com.ixririx.pruksa.entity.DefectReport;

import android.text.TextUtils;
import android.util.Log;

import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JointInspectionDetails implements Serializable {
    private String inspectionId, suggestedBy, status, remark, name, gender, photo, createdTime;
    private ArrayList<Schedule> schedules;

    /**
     * Starts with empty strings and an empty schedule list, unlike the JSON constructor, which
     * leaves schedules null when SCHEDULE is empty or "null".
     */
    public JointInspectionDetails() {
        setInspectionId("");
        setSuggestedBy("");
        setStatus("");
        setRemark("");
        setName("");
        setGender("");
        setPhoto("");
        setCreatedTime("");
        setSchedules(new ArrayList<Schedule>());
    }

    public JointInspectionDetails(JSONObject object) {
        try {
            setInspectionId(object.getString("inspectionId"));
            setSuggestedBy(object.getString("suggestedBy"));
            setStatus(object.getString("status"));
            setRemark(object.getString("remark"));
            setName(object.getString("name"));
            setGender(object.getString("gender"));
            setPhoto(object.getString("photo"));
            setCreatedTime(object.getString("createdTime"));

            String strSchedule = object.getString("SCHEDULE");
            // An empty value or the text "null" gives a null list. Otherwise the value's text is
            // re-parsed, so both a real array and a string holding array JSON work.
            if (!TextUtils.isEmpty(strSchedule) && !strSchedule.equalsIgnoreCase("null")) {
                JSONArray arrSchedule = new JSONArray(object.get("SCHEDULE").toString());
                ArrayList<Schedule> scheduleArrayList = new ArrayList<>();

                for (int i = 0; i < arrSchedule.length(); i++) {
                    JSONObject scheduleJSON = arrSchedule.getJSONObject(i);
                    scheduleArrayList.add(new Schedule(scheduleJSON));
                }
                setSchedules(scheduleArrayList);
            }else
                setSchedules(null);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans in list order and returns the first schedule whose status is exactly "A", matched
     * case-sensitively. Returns null when schedules is null or empty, or when no entry matches.
     */
    public Schedule getApprovedSchedule() {
        Schedule schedule = null;

        if(schedules != null && schedules.size() > 0) {
            for (int x = 0; x < schedules.size(); x++) {
                Schedule schedule1 = schedules.get(x);
                if (schedule1.getStatus().equals("A"))
                    return schedule1;
            }
        }
        return schedule;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public void setSchedules(ArrayList<Schedule> schedules) {
        this.schedules = schedules;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getInspectionId() {
        return inspectionId;
    }

    public void setInspectionId(String inspectionId) {
        this.inspectionId = inspectionId;
    }

    public String getFormattedName() {
        return CommonUtilities.decodeText(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormattedRemark() {
        return CommonUtilities.decodeText(remark);
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public ArrayList<Schedule> getSchedules() {
        return schedules;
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

    public String getSuggestedBy() {
        return suggestedBy;
    }

    public void setSuggestedBy(String suggestedBy) {
        this.suggestedBy = suggestedBy;
    }

    public boolean isApprovalDue(){
        try {
            // With no approved schedule, getApprovedSchedule returns null; the
            // NullPointerException raised here is caught below, so the method returns false.
            String inspectionDate = getApprovedSchedule().getDate();

            if(TextUtils.isEmpty(inspectionDate) || inspectionDate.equalsIgnoreCase("null"))
                return false;

            // Reduces the stored date, written in the dd MMM yyyy (hh:mm a) pattern, to its
            // yyyy-MM-dd day, so string equality with today's day ignores the time.
            String dateApproved = DateUtils.convertDate("dd MMM yyyy (hh:mm a)", "yyyy-MM-dd", inspectionDate);
            String currentDate =  DateUtils.formatNow("yyyy-MM-dd");
            Log.d("JointInspectionDetails", "date approved: " + dateApproved);
            Log.d("JointInspectionDetails", "current date: " + currentDate);

            // True on the approved day even before the scheduled time, and also at any time after
            // it through hasApprovalPassed.
            if(dateApproved.equals(currentDate) || hasApprovalPassed())
                return true;

            return false;
        }catch(Exception e){
            Log.e("JointInspectionDetails", "exception", e);
            return false;
        }
    }

    /**
     * Parses the approved schedule's date together with its time of day and compares it with the
     * current instant, so the result turns true only once that exact time is past.
     */
    public boolean hasApprovalPassed(){
        try {
            String inspectionDate = getApprovedSchedule().getDate();

            if(TextUtils.isEmpty(inspectionDate) || inspectionDate.equalsIgnoreCase("null"))
                return false;

            Date dateApproved = DateUtils.parseDate("dd MMM yyyy (hh:mm a)", inspectionDate);
            Date currentDate =  DateUtils.now();
            Log.d("JointInspectionDetails", "date approved: " + DateUtils.formatDate("dd MMM yyyy, hh:mm a", dateApproved));
            Log.d("JointInspectionDetails", "current date: " + DateUtils.formatNow("dd MMM yyyy, hh:mm a"));

            if(currentDate.after(dateApproved))
                return true;

            return false;
        }catch(Exception e){
            Log.e("JointInspectionDetails", "exception", e);
            return false;
        }
    }
}
