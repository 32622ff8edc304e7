/*
 * Holds the values read from an identity card. Each getter returns its field, or a fresh empty
 * string when the field is null, so callers never receive null.
 */
package com.calsanix.reader.myid;

public class CardData {
    private String number;
    private String address;
    private String dateOfBirth;
    private String name;
    private String gender;
    private String secondaryId;

    /**
     * Because new String("") makes a distinct instance on each call, a reference check against the
     * literal "" is false for these results, so test emptiness with isEmpty or equals.
     */
    public String getName() {
        if (name == null) {
            return new String("");
        }
        return name;
    }

    public String getAddress() {
        if (address == null) {
            return new String("");
        }
        return address;
    }

    public String getNumber() {
        if (number == null) {
            return new String("");
        }
        return number;
    }

    public String getDateOfBirth() {
        if (dateOfBirth == null) {
            return new String("");
        }
        return dateOfBirth;
    }

    /** "L" (male) or "P" (female), as the card stores it. */
    public String getGender() {
        if (gender == null) {
            return new String("");
        }
        return gender;
    }

    /** The card's other id number, read when the NRIC is empty. */
    public String getSecondaryId() {
        if (secondaryId == null) {
            return new String("");
        }
        return secondaryId;
    }
}
