/*
 * Static lookups that turn raw codes and server names into display text. Month numbers become
 * three-letter English abbreviations, known facility names become localized string resources, and
 * role codes become readable English labels. Each method falls back instead of failing: it returns
 * an empty string for an out-of-range month, the trimmed input for an unknown facility, and the
 * original code for an unknown role.
 */
package com.ixririx.pruksa.utils;

import android.content.Context;
import android.content.res.Resources;

import com.ixririx.pruksa.R;

public final class CommonString {

    /**
     * month is 1-based: 1 gives "JAN" and 12 gives "DEC", while 0, 13 or any negative value gives
     * an empty string.
     */
    public static String getMonthName(int month) {
        String monthName = "";
        switch (month){
            case 1:
                monthName = "JAN";
                break;
            case 2:
                monthName = "FEB";
                break;
            case 3:
                monthName = "MAR";
                break;
            case 4:
                monthName = "APR";
                break;
            case 5:
                monthName = "MAY";
                break;
            case 6:
                monthName = "JUN";
                break;
            case 7:
                monthName = "JUL";
                break;
            case 8:
                monthName = "AUG";
                break;
            case 9:
                monthName = "SEP";
                break;
            case 10:
                monthName = "OCT";
                break;
            case 11:
                monthName = "NOV";
                break;
            case 12:
                monthName = "DEC";
        }

        return monthName;
    }


    /**
     * The input is trimmed and compared ignoring case, so " squash " and "SQUASH COURT" both map
     * to txt_squash_court. The message "Booking date has passed" is also localized here. Any other
     * name comes back trimmed but not translated. A null getName throws NullPointerException.
     */
    public static String getLocalizedFacilityName(Context context, String getName) {
        String mFacilityName;
        if (getName.trim().equalsIgnoreCase("Badminton Court")) {
            mFacilityName = context.getResources().getString(
                    R.string.txt_badminton_court);

        } else if (getName.trim().equalsIgnoreCase("Squash Court") || getName.trim().equalsIgnoreCase("Squash")) {
            mFacilityName = context.getResources().getString(
                    R.string.txt_squash_court);

        } else if (getName.trim().equalsIgnoreCase("Tennis Court")) {
            mFacilityName = context.getResources().getString(
                    R.string.txt_tennis_court);

        } else if (getName.trim().equalsIgnoreCase("Basketball Court")) {
            mFacilityName = context.getResources().getString(
                    R.string.txt_basketball_court);

        } else if (getName.trim().equalsIgnoreCase("Swimming Pool")) {
            mFacilityName = context.getResources().getString(
                    R.string.txt_swimming_pool);

        } else if (getName.trim().equalsIgnoreCase("Saunas")) {
            mFacilityName = context.getResources().getString(
                    R.string.txt_saunas);

        } else if (getName.trim().equalsIgnoreCase("Gymnasium")) {
            mFacilityName = context.getResources().getString(
                    R.string.txt_gymnasium);

        } else if (getName.trim().equalsIgnoreCase("Yoga Room")) {
            mFacilityName = context.getResources().getString(
                    R.string.txt_yoga_room);

        } else if (getName.trim().equalsIgnoreCase("Children Playground")) {
            mFacilityName = context.getResources().getString(
                    R.string.txt_children_playground);

        } else if (getName.trim().equalsIgnoreCase("Barbeque Pit")) {
            mFacilityName = context.getResources().getString(
                    R.string.txt_barbeque_pit);

        } else if (getName.trim().equalsIgnoreCase("Laundry Service")) {
            mFacilityName = context.getResources().getString(
                    R.string.txt_laundry_service);

        }else if (getName.trim().equalsIgnoreCase("Booking date has passed")) {
            mFacilityName = context.getResources().getString(
                    R.string.txt_booking_date_pssed);

        } else {
            mFacilityName = getName.trim();
        }
        return mFacilityName;
    }

    /**
     * Matching is exact and case-sensitive on upper-case codes. "MASTERTENANT" gives "Master
     * Tenant", while "owner" falls to the default and is returned unchanged. The labels are fixed
     * English text, not resources, and a null roleName throws NullPointerException in the string
     * switch.
     */
    public static String getRoleDisplayName(String roleName) {
        String getRoleName = null;
        switch (roleName) {
            case "OWNER":
                getRoleName = "Owner";
                break;
            case "FAMILY":
                getRoleName = "Family";
                break;
            case "FRIEND":
                getRoleName = "Friend";
                break;
            case "TENANT":
                getRoleName = "Tenant";
                break;
            case "MASTERTENANT":
                getRoleName = "Master Tenant";
                break;
            case "TENANTFAMILY":
                getRoleName = "Tenant's Family";
                break;
            case "TENANTFRIEND":
                getRoleName = "Tenant's Friend";
                break;
            case "MAID":
                getRoleName = "Maid";
                break;
            case "VACANT":
                getRoleName = "Vacant";
                break;
            case "NON_MEMBER":
                getRoleName = "Non-Member";
                break;
            default:
                getRoleName = roleName;
                break;
        }

        return getRoleName;
    }
}
