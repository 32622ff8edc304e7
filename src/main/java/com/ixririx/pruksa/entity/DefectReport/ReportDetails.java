/*
 * Models one defect report ticket parsed from a server JSON object, with its cases, joint
 * inspection and signature, and decides who may close it. The constructor reads the scalar keys
 * first with getString, so a missing key aborts parsing and leaves every later field unset,
 * including the nested objects. Only allowAdminForceClose and attempt have fallbacks. The String
 * setters turn Y/N text flags into booleans and keep the raw text. canClose is never read from
 * JSON, so updateCanClose must be called with the viewer's role before isCanClose means anything.
 */
package com.ixririx.pruksa.entity.DefectReport;

import android.text.TextUtils;

import com.ixririx.pruksa.utils.CommonUtilities;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportDetails implements Serializable {

    private String ticketNo;
    private String lotNo;
    private String unitId;
    private String unit;
    private String name;
    private String relationship;
    private String dayTaken;
    private String status;
    private String requireJointInspectionText;
    private String allowOwnerCloseText;
    private String createdTime;
    private String hadLinkedDefectText;
    private String dueDate;
    private String attempt;

    private boolean requireJointInspection;
    private boolean allowOwnerClose;
    private boolean hadLinkedDefect;
    /**
     * Set only by updateCanClose; false until that method runs.
     */
    private boolean canClose;
    /**
     * Stored inverted: setReopened turns a reopened flag of "Y" into false here, and canCrmClose
     * requires it to be true.
     */
    private boolean notReopened;
    private boolean allowAdminForceClose;

    private ArrayList<Case> cases;
    private JointInspection jointInspection;
    private Signature signature;

    public ReportDetails(JSONObject json){
        try {
            setTicketNo(json.getString("ticketNo"));
            setLotNo(json.getString("lotNo"));
            setUnitId(json.getString("unitId"));
            setUnit(json.getString("unit"));
            setName(json.getString("name"));
            setRelationship(json.getString("relationship"));
            setDayTaken(json.getString("dayTaken"));
            setStatus(json.getString("status"));
            setRequireJointInspection(json.getString("requireJointInspection"));
            setAllowOwnerClose(json.getString("allowOwnerClose"));
            setCreatedTime(json.getString("createdTime"));
            setHadLinkedDefect(json.getString("hadLinkedDefect"));
            setReopened(json.getString("reopened"));
            setDueDate(json.getString("dueDate"));
            // These two keys may be absent without aborting the parse: a missing
            // allowAdminForceClose means false and a missing attempt becomes "0".
            try {
                setAllowAdminForceClose(json.getString("allowAdminForceClose"));
            } catch (JSONException e) {
                setAllowAdminForceClose(false);
            }

            try {
                setAttempt(json.getString("attempt"));
            } catch (JSONException e) {
                setAttempt("0");
            }

            // CASE is read as text first so that an empty value or the literal text "null" gives a
            // null case list instead of a parse error. Otherwise the same value is parsed as a
            // JSONArray and each element becomes a Case, in array order.
            String cases = json.getString("CASE");
            if (!TextUtils.isEmpty(cases) && !cases.equalsIgnoreCase("null"))
            {
                JSONArray arrCases = new JSONArray(json.get("CASE").toString());
                ArrayList<Case> locals = new ArrayList<>();

                for(int i = 0; i < arrCases.length(); ++i){
                    JSONObject detailsJSON = arrCases.getJSONObject(i);
                    Case tmpCase = new Case(detailsJSON);
                    locals.add(tmpCase);
                }

                setCases(locals);
            }
            else
                setCases(null);

            // JOINT_INSPECTION and SIGNATURE follow the same rule: empty or "null" text leaves the
            // field null, so callers must null-check getJointInspection and getSignature.
            String jointInspection = json.getString("JOINT_INSPECTION");
            if (!TextUtils.isEmpty(jointInspection) && !jointInspection.equalsIgnoreCase("null")) {
                JSONObject jsonInspection = new JSONObject(json.get("JOINT_INSPECTION").toString());
                setJointInspection(new JointInspection(jsonInspection));
            }
            else
                setJointInspection(null);

            String signature = json.getString("SIGNATURE");
            if (!TextUtils.isEmpty(signature) && !signature.equalsIgnoreCase("null")) {
                JSONObject jsonSignature = new JSONObject(json.get("SIGNATURE").toString());
                setSignature(new Signature(jsonSignature));
            }
            else
                setSignature(null);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getAttempt() {
        return attempt;
    }

    public void setJointInspection(JointInspection jointInspection) {
        this.jointInspection = jointInspection;
    }

    public void setSignature(Signature signature) {
        this.signature = signature;
    }

    /**
     * Only "Y", in any case, counts as true; "N", an empty string or any other text gives false.
     * The other Y/N String setters below use the same test.
     */
    public void setAllowAdminForceClose(String allowAdminForceClose) {
        setAllowAdminForceClose(allowAdminForceClose.equalsIgnoreCase("Y"));
    }

    public void setCases(ArrayList<Case> cases) {
        this.cases = cases;
    }

    public void setAllowAdminForceClose(boolean allowAdminForceClose) {
        this.allowAdminForceClose = allowAdminForceClose;
    }

    /**
     * Resets canClose to false, then sets it true only in the allowed cases. Both branches share
     * one role test: for a valid role the user must be a DM whose role name is DMT in any case;
     * otherwise allowOwnerClose decides. Example: valid role, isDM true and roleName "dmt" passes,
     * while a valid role with roleName "CRM" fails whatever allowOwnerClose is.
     */
    public void updateCanClose(boolean isValidRole, boolean isDM, String roleName){
        setCanClose(false);

        if(isRequireJointInspection()){
            try{
                // When joint inspection is required but has no details, the method falls through
                // and canClose stays false.
                if(getJointInspection().hasDetails()){

                    // The inspection status must be exactly "A" or "EX" (case-sensitive), and the
                    // role test must pass as well.
                    if((getJointInspection().getDetails().getStatus().equals("A")
                        || getJointInspection().getDetails().getStatus().equals("EX"))
                        && (isValidRole ? isDM && roleName.equalsIgnoreCase("DMT") : isAllowOwnerClose()))
                        setCanClose(true);
                    else
                        setCanClose(false);
                    return;
                }

            } catch (NullPointerException e){
                // A null joint inspection, details or status ends up here, so a required
                // inspection that is missing blocks closing.
                setCanClose(false);
                e.printStackTrace();
                return;
            }
        } else {
            // Without a joint-inspection requirement, the role test alone decides.
            if(isValidRole ? isDM && roleName.equalsIgnoreCase("DMT") : isAllowOwnerClose()){
                setCanClose(true);
                return;
            }
        }

    }

    public ArrayList<Case> getCases() {
        return cases;
    }

    public void setAllowOwnerClose(String allowOwnerCloseText) {
        this.allowOwnerCloseText = allowOwnerCloseText;
        setAllowOwnerClose(allowOwnerCloseText.equalsIgnoreCase("Y"));
    }

    public void setCanClose(boolean canClose) {
        this.canClose = canClose;
    }

    /**
     * Independent of canClose: true only for a valid role that is IH, with role name CRM in any
     * case, on a ticket that has not been reopened. An invalid role always gives false.
     */
    public boolean canCrmClose(boolean isValidRole, boolean isIH, String roleName){
        return isValidRole ? isIH && roleName.equalsIgnoreCase("CRM") && isNotReopened() : false;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setReopened(String reopened) {
        this.notReopened = !reopened.equalsIgnoreCase("Y");
    }

    public void setAllowOwnerClose(boolean allowOwnerClose) {
        this.allowOwnerClose = allowOwnerClose;
    }

    public String getDayTaken() {
        return dayTaken;
    }

    public void setAttempt(String attempt) {
        this.attempt = attempt;
    }

    public void setHadLinkedDefect(boolean hadLinkedDefect) {
        this.hadLinkedDefect = hadLinkedDefect;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public void setRequireJointInspection(boolean requireJointInspection) {
        this.requireJointInspection = requireJointInspection;
    }

    public JointInspection getJointInspection() {
        return jointInspection;
    }

    public void setDayTaken(String dayTaken) {
        this.dayTaken = dayTaken;
    }

    public String getLotNo() {
        return lotNo;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    /**
     * Name and unit pass through CommonUtilities.decodeText when read; the stored values stay as
     * received.
     */
    public String getName() {
        return CommonUtilities.decodeText(name);
    }

    public void setHadLinkedDefect(String hadLinkedDefectText) {
        this.hadLinkedDefectText = hadLinkedDefectText;
        setHadLinkedDefect(hadLinkedDefectText.equalsIgnoreCase("Y"));
    }

    /**
     * Builds a new list of the cases whose status is exactly "N". A null case list gives an empty
     * list, and changing the returned list does not affect the stored cases.
     */
    public ArrayList<Case> getOpenCases(){
        ArrayList<Case> currentCases = new ArrayList<>();
        if(cases != null){
            for(int i = 0 ; i < cases.size(); ++i){
                Case aCase = cases.get(i);
                if(aCase.getStatus().equals("N"))
                    currentCases.add(aCase);

            }
        }
        return currentCases;
    }

    public void setLotNo(String lotNo) {
        this.lotNo = lotNo;
    }

    public String getRelationship() {
        return relationship;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Signature getSignature() {
        return signature;
    }

    public void setRelationship(String relationship) {
        this.relationship = relationship;
    }

    public String getStatus() {
        return status;
    }

    public void setRequireJointInspection(String requireJointInspectionText) {
        this.requireJointInspectionText = requireJointInspectionText;
        setRequireJointInspection(requireJointInspectionText.equalsIgnoreCase("Y"));
    }

    public String getTicketNo() {
        return ticketNo;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUnit() {
        return CommonUtilities.decodeText(unit);
    }

    public void setTicketNo(String ticketNo) {
        this.ticketNo = ticketNo;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public boolean isAllowAdminForceClose() {
        return allowAdminForceClose;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public boolean isCanClose() {
        return canClose;
    }

    public boolean isAllowOwnerClose() {
        return allowOwnerClose;
    }

    public boolean isNotReopened() {
        return notReopened;
    }

    public boolean isHadLinkedDefect() {
        return hadLinkedDefect;
    }

    public boolean isRequireJointInspection() {
        return requireJointInspection;
    }
}
