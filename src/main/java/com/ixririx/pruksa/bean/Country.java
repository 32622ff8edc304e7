package com.ixririx.pruksa.bean;

/**
 * One row of the country table. The code is the row id as text, "" until the row is stored.
 */
public class Country {
    private String code = "";
    private String name;
    private String nationality;

    public Country(String name, String nationality) {
        this.name = name == null ? "" : name;
        this.nationality = nationality == null ? "" : nationality;
    }

    public Country(String code, String name, String nationality) {
        this(name, nationality);
        this.code = code == null ? "" : code;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getNationality() {
        return nationality;
    }
}
