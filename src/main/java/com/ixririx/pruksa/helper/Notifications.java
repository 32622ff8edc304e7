/*
 * Holds one notification row parsed from a string array by position, together with the list's UI
 * state: selected, swiped open and pulled out. The read flag is parsed once in the constructor and
 * can change afterwards through setRead, just as selection and swipe state can.
 */
package com.ixririx.pruksa.helper;

/**
 * One notification row. data holds, in order: id, userphoto, gender, title, createdtime, content,
 * read, type, typeid, senderid.
 */
public class Notifications {
    private String id;
    private String userPhoto;
    private String gender;
    private String title;
    private String createdTime;
    private String content;
    private boolean read;
    private String type;
    private String typeId;
    private boolean selected;
    private boolean swipeOpen;
    /**
     * Set only by the constructor; there is no setter.
     */
    private boolean pullOut;

    /**
     * read is "Y", "1" or "true" (any case) for a read notification.
     */
    public Notifications(String[] data, boolean selected, boolean swipeOpen, boolean pullOut) {
        // Only indices 0 to 8 are read, so the array needs at least nine entries or the
        // constructor throws ArrayIndexOutOfBoundsException.
        this.id = data[0];
        this.userPhoto = data[1];
        this.gender = data[2];
        this.title = data[3];
        this.createdTime = data[4];
        this.content = data[5];
        // The comparisons are called on the literals, so a null entry counts as unread without
        // throwing; "N", "0" or "false" also give unread.
        this.read = "Y".equalsIgnoreCase(data[6]) || "1".equals(data[6]) || "true".equalsIgnoreCase(data[6]);
        this.type = data[7];
        this.typeId = data[8];
        this.selected = selected;
        this.swipeOpen = swipeOpen;
        this.pullOut = pullOut;
    }

    public String getId() {
        return id;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public String getGender() {
        return gender;
    }

    public String getTitle() {
        return title;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getContent() {
        return content;
    }

    public String getType() {
        return type;
    }

    public String getTypeId() {
        return typeId;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSwipeOpen() {
        return swipeOpen;
    }

    public void setSwipeOpen(boolean swipeOpen) {
        this.swipeOpen = swipeOpen;
    }

    public boolean isPullOut() {
        return pullOut;
    }
}
