/*
 * Holds a security company's identity, contact numbers, logo, coordinates and address, all read as
 * strings from one JSON object. Several getters take a hide flag that matters only for empty
 * values. An empty field comes back as "" when hide is true and as "-" when it is false, while
 * getFullAddress always turns an empty value into "-". Coordinates stay as strings and are not
 * parsed here.
 */
package com.ixririx.pruksa.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SecurityCompany implements Serializable {

    private String id;
    private String name;
    private String regNo;
    private String telephone;

    private String logo;
    private String latitude;
    private String longitude;

    private String address;
    private String area;
    private String postcode;
    private String state;
    private String country;
    private String fullAddress;

    private String guardHouseTel;

    private String guardHouseTel2;

    /**
     * Assigns in key order. On the first missing key the JSONException is printed and every later
     * field stays null, so the hide-aware getters expect a complete object.
     */
    public SecurityCompany(JSONObject jsonObject) {
        try {
            this.id = jsonObject.getString("companyId");
            this.name = jsonObject.getString("companyName");
            this.regNo = jsonObject.getString("companyRegNo");
            this.telephone = jsonObject.getString("companyTelephone");

            this.logo = jsonObject.getString("companyLogo");
            this.latitude = jsonObject.getString("companyLatitude");
            this.longitude = jsonObject.getString("companyLongitude");

            this.address = jsonObject.getString("companyAddress");
            this.area = jsonObject.getString("companyArea");
            this.postcode = jsonObject.getString("companyPostcode");
            this.state = jsonObject.getString("companyState");
            this.country = jsonObject.getString("companyCountry");
            this.fullAddress = jsonObject.getString("fullAddress");

            this.guardHouseTel = jsonObject.getString("guardHouseTel");
            this.guardHouseTel2 = jsonObject.getString("guardHouseTel2");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCompanyCountry() {
        return this.country;
    }

    public String getCompanyAddress() {
        return this.address;
    }

    public String getCompanyArea() {
        return this.area;
    }

    public String getLatitude() {
        return this.latitude;
    }

    public String getLongitude() {
        return this.longitude;
    }

    public String getCompanyName() {
        return this.name;
    }

    public String getCompanyLogo() {
        return this.logo;
    }

    public String getCompanyPostcode() {
        return this.postcode;
    }

    public String getCompanyState() {
        return this.state;
    }

    /**
     * For example, with an empty telephone, hide true returns "" and hide false returns "-"; a
     * non-empty number is returned unchanged either way.
     */
    public String getCompanyTelephone(boolean hide) {
        if(telephone.equalsIgnoreCase("")){
            return (hide ? telephone : "-");
        }
        return telephone;
    }

    public String getFullAddress() {
        return (fullAddress.equalsIgnoreCase("") ? "-" : fullAddress);
    }

    /**
     * Applies the same empty-value rule as the telephone getter to the registration number.
     */
    public String getCompanyRegNo(boolean hide) {
        if(regNo.equalsIgnoreCase("")){
            return (hide ? regNo : "-");
        }
        return regNo;
    }

    /**
     * Applies the same empty-value rule to both guard house numbers, and each getter checks only
     * its own field.
     */
    public String getGuardHouseTel(boolean hide) {
        if(guardHouseTel.equalsIgnoreCase("")){
            return (hide ? guardHouseTel : "-");
        }
        return guardHouseTel;
    }

    public String getGuardHouseTel2(boolean hide) {
        if(guardHouseTel2.equalsIgnoreCase("")){
            return (hide ? guardHouseTel2 : "-");
        }
        return guardHouseTel2;
    }
}
