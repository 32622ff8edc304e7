package com.calsanix.reader.myid;

/**
 * Getters never return null; a missing field reads as an empty string.
 */
public class CardData {
    private String number;
    private String address;
    private String dateOfBirth;
    private String name;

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
}
