/*
 * Represents one progress entry in a form response's history, built by Response when it parses the
 * PROGRESS array. The constructor copies the text fields and turns the ATTACHMENT value into a
 * list of Attachment objects, or into null when there is none. The updater photo is loaded on
 * demand, and the message is passed through CommonUtilities.decodeText on read.
 */
package com.ixririx.pruksa.entity.CommunityForms;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.entity.Attachment;
import com.ixririx.pruksa.utils.CommonUtilities;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseProgress implements Serializable {
    private String progressId, progressType, message, createdTime, updaterName, updaterPhoto, updaterGender;
    private ArrayList<Attachment> attachments;
    /**
     * Transient like the loader in Response, so it is null after deserialization and
     * getUpdaterPhotoBitmap re-fetches it.
     */
    private transient ImageLoader imageLoader = ImageLoader.getInstance();

    public ResponseProgress(JSONObject object) {
        try {
            progressId = object.getString("progressId");
            progressType = object.getString("progressType");
            message = object.getString("progressMessage");
            createdTime = object.getString("progressCreatedTime");
            updaterName = object.getString("updaterName");
            updaterPhoto = object.getString("updaterPhoto");
            updaterGender = object.getString("updaterGender");

            String strAttachment = object.getString("ATTACHMENT");

            // An empty value or "null" yields a null list, not an empty one. The text is
            // re-parsed, so both a real array and a string holding array JSON work.
            if (!TextUtils.isEmpty(strAttachment) && !strAttachment.equalsIgnoreCase("null")) {
                JSONArray arrAttachment = new JSONArray(object.get("ATTACHMENT").toString());
                ArrayList<Attachment> attachmentArrayList = new ArrayList<>();
                for (int i = 0; i < arrAttachment.length(); i++) {
                    JSONObject valueJSON = arrAttachment.getJSONObject(i);
                    // Each element must be a JSON object; a non-object element throws and leaves
                    // attachments null for this entry.
                    attachmentArrayList.add(new Attachment(valueJSON));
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

    public Bitmap getUpdaterPhotoBitmap() {
        if (imageLoader == null)
            imageLoader = ImageLoader.getInstance();
        // Blocks the calling thread until the image is loaded.
        return imageLoader.loadImageSync(this.updaterPhoto);
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getProgressId() {
        return progressId;
    }

    public String getDisplayMessage() {
        return CommonUtilities.decodeText(message);
    }

    public String getProgressType() {
        return progressType;
    }

    public String getUpdaterGender() {
        return updaterGender;
    }

    public String getUpdaterName() {
        return updaterName;
    }
}
