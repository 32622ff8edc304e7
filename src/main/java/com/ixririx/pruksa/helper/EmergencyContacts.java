package com.ixririx.pruksa.helper;

/**
 * One selectable emergency contact. info holds, in order: id, userid, mobile, status, name, gender,
 * userphoto. The contact is identified to the server by its user id.
 */
public class EmergencyContacts {
    private String userId;
    private String name;
    private String gender;
    private String photoUrl;
    private boolean checked;

    public EmergencyContacts(String[] info, boolean checked, boolean swipeOpen, boolean pullOut) {
        this.userId = info[1];
        this.name = info[4];
        this.gender = info[5];
        this.photoUrl = info[6];
        this.checked = checked;
    }

    public String getContactId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
