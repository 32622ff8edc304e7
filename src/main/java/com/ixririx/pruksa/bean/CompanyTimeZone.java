package com.ixririx.pruksa.bean;

/**
 * One row of the time zone table: the label shown and the value sent to the server.
 */
public class CompanyTimeZone {
    private String name;
    private String value;

    public CompanyTimeZone(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
