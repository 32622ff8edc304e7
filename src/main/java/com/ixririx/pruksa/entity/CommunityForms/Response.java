/*
 * Models one submission to a community form, parsed from a JSON object by its constructor. The
 * isReplySubmission flag picks between a summary shape and a detailed shape. Only the detailed
 * shape fills remark, the share-guard flag, creator role and mobile, and the list of
 * ResponseProgress entries. The instance is Serializable so it can be passed along whole, and the
 * creator photo is fetched on demand through the shared image loader.
 */
package com.ixririx.pruksa.entity.CommunityForms;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Response implements Serializable {
    private String formId, formName, responseId, status, createdTime, remark, creatorName, creatorPhoto, creatorGender, creatorRole, creatorMobile, unitNo, unitBlock;
    private ArrayList<ResponseProgress> progress;
    private boolean shareGuard;
    /**
     * Transient, so it is not written when the object is serialized and comes back null after
     * deserialization; getPhotoBitmap re-fetches the singleton in that case.
     */
    private transient ImageLoader imageLoader = ImageLoader.getInstance();

    public Response(JSONObject object, boolean isReplySubmission) {
        try {
            responseId = object.getString("responseId");
            status = object.getString("responseStatus");
            createdTime = object.getString("responseCreatedTime");
            formId = object.getString("formId");
            formName = object.getString("formName");
            creatorName = object.getString("creatorName");
            creatorPhoto = object.getString("creatorPhoto");
            creatorGender = object.getString("creatorGender");
            unitNo = object.getString("unitNo");
            unitBlock = object.getString("unitBlock");

            // When this is false, remark, creatorRole, creatorMobile and progress stay null and
            // shareGuard stays false.
            if (isReplySubmission) {
                remark = object.getString("responseRemark");
                setShareGuard(object.getString("responseShareGuard"));
                creatorRole = object.getString("creatorRole");
                creatorMobile = object.getString("creatorMobile");

                String strProgress = object.getString("PROGRESS");

                // For a JSON null, getString returns the text "null", so both an empty value and
                // that text mean no progress and leave the list null rather than empty.
                if (!TextUtils.isEmpty(strProgress) && !strProgress.equalsIgnoreCase("null")) {
                    // The value is read again and its text is re-parsed, so PROGRESS works whether
                    // the server sends a real array or a string holding array JSON.
                    JSONArray arrProgress = new JSONArray(object.get("PROGRESS").toString());
                    ArrayList<ResponseProgress> progressArrayList = new ArrayList<>();
                    for (int i = 0; i < arrProgress.length(); i++) {
                        JSONObject progressJSON = arrProgress.getJSONObject(i);
                        progressArrayList.add(new ResponseProgress(progressJSON));
                    }
                    setProgress(progressArrayList);
                } else
                    setProgress(null);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Bitmap getPhotoBitmap() {
        if (imageLoader == null)
            imageLoader = ImageLoader.getInstance();
        // loadImageSync blocks the calling thread until the image at the creator photo URL is
        // loaded.
        return imageLoader.loadImageSync(this.creatorPhoto);
    }

    public void setShareGuard(String shareGuard) {
        // Only "Y", in either case, sets the flag; any other value, including an empty string,
        // clears it.
        this.shareGuard = shareGuard.equalsIgnoreCase("Y") ? true : false;
    }

    public void setProgress(ArrayList<ResponseProgress> progress) {
        this.progress = progress;
    }

    public String getDate() {
        return createdTime;
    }

    public String getGender() {
        return creatorGender;
    }

    public String getContact() {
        return creatorMobile;
    }

    public String getName() {
        return creatorName;
    }

    public String getPhotoUrl() {
        return creatorPhoto;
    }

    public String getUserRole() {
        return creatorRole;
    }

    public String getFormId() {
        return formId;
    }

    public String getFormName() {
        return formName;
    }

    public String getResponseId() {
        return responseId;
    }

    public ArrayList<ResponseProgress> getProgressList() {
        return progress;
    }

    public String getRemark() {
        return remark;
    }

    public String getStatus() {
        return status;
    }

    public String getUnitBlock() {
        return unitBlock;
    }

    public String getUnitNo() {
        return unitNo;
    }

    public boolean isSharedToGuard() {
        return shareGuard;
    }

}
