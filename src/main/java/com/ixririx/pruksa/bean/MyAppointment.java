/*
 * Holds one booking's id, date, status, remark and rating state. It offers getters only, so the
 * values stay as they were given to the constructor.
 */
package com.ixririx.pruksa.bean;

/**
 * A key collection booking. The three rating values are null while the booking is unrated.
 */
public class MyAppointment {
    private String id;
    private String date;
    private String status;
    private String remark;
    private String rating;
    private String ratingCreatedTime;

    public MyAppointment(String id, String date, String status, String adminName, String remark, String createdTime,
                         String modifiedTime, String rating, String ratingRemark, String ratingCreatedTime) {
        this.id = id;
        this.date = date;
        this.status = status;
        this.remark = remark;
        this.rating = rating;
        this.ratingCreatedTime = ratingCreatedTime;
    }

    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }

    public String getRemark() {
        return remark;
    }

    /**
     * Rated means only that rating is non-null; an empty rating string still counts as rated.
     */
    public boolean isRated() {
        return rating != null;
    }

    public String getRatingCreatedTime() {
        return ratingCreatedTime;
    }
}
