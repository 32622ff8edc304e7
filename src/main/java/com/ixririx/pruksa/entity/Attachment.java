/*
 * Models a file attached to a record, built from JSON or field by field, and classifies it by its
 * format string as image, video or document. Thumbnails are filled on demand by loadThumbnail.
 * Videos get a frame pulled with MediaMetadataRetriever, images are fetched synchronously through
 * the shared Universal Image Loader with memory and disk caching, and other formats get none. The
 * thumbnail is transient, so a serialized copy comes back without it and needs loadThumbnail
 * again.
 */
package com.ixririx.pruksa.entity;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Attachment implements Serializable {

    private String id;
    private String name;
    private String link;
    private String format;
    private transient Bitmap thumbnail;
    private String mediaType;

    /**
     * Starts every text field as an empty string so the getters return "" rather than null, and
     * classifies the empty format as a document.
     */
    public Attachment() {
        setId("");
        setName("");
        setLink("");
        setFormat("");
        setThumbnail((Bitmap) null);
        resolveMediaType("");
    }

    /**
     * Reads the four keys in order. A missing key raises JSONException, which is printed and stops
     * the assignments there, so a missing attachmentFormat leaves both format and mediaType null.
     */
    public Attachment(JSONObject jsonObject) {
        try {
            this.id = jsonObject.getString("attachmentId");
            this.name = jsonObject.getString("attachmentName");
            this.link = jsonObject.getString("attachmentLink");
            this.format = jsonObject.getString("attachmentFormat");
            this.resolveMediaType(this.format);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the frame picked by getFrameAtTime with no argument, or null when the source cannot
     * be opened or decoded; the finally block releases the retriever whether or not extraction
     * worked.
     */
    private Bitmap extractFrame(String link){
        MediaMetadataRetriever metaRetrieve = null;
        Bitmap bitmap;
        try {
            metaRetrieve = new MediaMetadataRetriever();
            metaRetrieve.setDataSource(link, new HashMap<String, String>());
            bitmap = metaRetrieve.getFrameAtTime();

        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        } finally {
            if (metaRetrieve != null) {
                try {
                metaRetrieve.release();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * Matches the format exactly and case-sensitively, so "JPG" and "pdf" both fall through to
     * document. The same format lists are repeated in loadThumbnail and must be kept in step.
     */
    private void resolveMediaType(String format) {
        switch(format){
            case "jpg":
            case "jpeg":
            case "png":
            case "pneg":
                this.mediaType = "image";
                break;
            case "mp4":
            case "mov":
            case "flv":
            case "wmv":
            case "avi":
                this.mediaType = "video";
                break;
            default:
                this.mediaType = "document";
                break;
        }
    }

    public Bitmap getThumbnail() {
        return this.thumbnail;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setThumbnail(Bitmap icon) {
        this.thumbnail = icon;
    }

    /**
     * Uses its arguments rather than the stored link and format, and blocks the calling thread
     * while the image loads or the video frame is extracted.
     */
    public void loadThumbnail(String link, String format) {
        Bitmap thumbnail;
        ImageLoader imageLoader = ImageLoader.getInstance();
        switch (format) {
            case "mp4":
            case "mov":
            case "flv":
            case "wmv":
            case "avi":
                thumbnail = this.extractFrame(link);
                break;
            case "jpg":
            case "jpeg":
            case "png":
            case "pneg":
                    // An empty image link returns early and keeps whatever thumbnail was already
                    // set, unlike the default branch, which clears it.
                    if(link.equalsIgnoreCase("")){
                        return;
                    }
                    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                    builder.cacheInMemory(true);
                    builder.cacheOnDisk(true);
                    builder.considerExifParams(true);
                    thumbnail = imageLoader.loadImageSync(link, builder.build());
                break;
            default:
                thumbnail = null;
                break;
        }
        this.thumbnail = thumbnail;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLink() {
        return this.link;
    }

    public String getFormat() {
        return this.format;
    }
}
