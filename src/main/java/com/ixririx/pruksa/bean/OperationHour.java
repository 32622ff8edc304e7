package com.ixririx.pruksa.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One opening-hours range of a neighbourhood. The day is given as its three-letter name
 * ("MON" ... "SUN"); times are "HH:mm" text. The id is "" for a range not yet saved.
 */
public class OperationHour implements Parcelable {
    private static final String[] DAYS = {"MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"};

    private String id;
    private String dayName;
    private String startTime;
    private String endTime;

    public OperationHour(String id, String dayName, String startTime, String endTime) {
        this.id = id;
        this.dayName = dayName;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    protected OperationHour(Parcel in) {
        id = in.readString();
        dayName = in.readString();
        startTime = in.readString();
        endTime = in.readString();
    }

    public static final Creator<OperationHour> CREATOR = new Creator<OperationHour>() {
        @Override
        public OperationHour createFromParcel(Parcel in) {
            return new OperationHour(in);
        }

        @Override
        public OperationHour[] newArray(int size) {
            return new OperationHour[size];
        }
    };

    public String getId() {
        return id;
    }

    /**
     * 1 = Monday ... 7 = Sunday; 0 for a day name that is not one of the seven.
     */
    public int getDayOfWeek() {
        if (dayName == null || dayName.length() < 3) return 0;
        String day = dayName.substring(0, 3).toUpperCase();
        for (int i = 0; i < DAYS.length; i++) {
            if (DAYS[i].equals(day)) return i + 1;
        }
        return 0;
    }

    /**
     * The day for display, e.g. "Mon" for "MON".
     */
    public String getDayName() {
        if (dayName == null || dayName.isEmpty()) return "";
        return dayName.substring(0, 1).toUpperCase() + dayName.substring(1).toLowerCase();
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(dayName);
        dest.writeString(startTime);
        dest.writeString(endTime);
    }
}
