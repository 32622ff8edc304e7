/*
 * Holds a security guard's profile read from JSON. The full form has contact, position and
 * document fields, while the short form has only id, name, gender and photo. The hide-aware
 * getters return the stored value when it is non-empty; for an empty one they return "" if hide is
 * true or "-" if it is false.
 */
package com.ixririx.pruksa.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SecurityGuard implements Serializable {

    private String id;
    private String name;
    private String gender;

    private String nationality;
    private String email;
    private String mobile;

    private String position;
    private String passport;
    private String permit;

    private String photo;

    /**
     * Takes the id from the caller rather than from the JSON and reads every other profile key. A
     * missing key is printed and leaves that field and later ones null.
     */
    public SecurityGuard(String id, JSONObject jsonObject) {
        try {
            this.id = id;
            this.name = jsonObject.getString("name");
            this.gender = jsonObject.getString("gender");
            this.nationality = jsonObject.getString("nationality");

            this.email = jsonObject.getString("email");
            this.mobile = jsonObject.getString("mobile");

            this.position = jsonObject.getString("position");
            this.passport = jsonObject.getString("passport");
            this.permit = jsonObject.getString("permit");

            this.photo = jsonObject.getString("photo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the id from the JSON. Nationality, email, mobile, position, passport and permit stay
     * null, so the hide-aware getters need an object made by the two-argument constructor.
     */
    public SecurityGuard(JSONObject jsonObject) {
        try {
            this.id = jsonObject.getString("id");
            this.name = jsonObject.getString("name");
            this.gender = jsonObject.getString("gender");
            this.photo = jsonObject.getString("photo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getGender() {
        return this.gender;
    }

    /**
     * For example, an empty email gives "" with hide true and "-" with hide false; the mobile,
     * nationality, passport and permit getters follow the same rule.
     */
    public String getEmail(boolean hide) {
        if(this.email.equalsIgnoreCase("")){
            return (hide ? this.email : "-");
        }
        return this.email;
    }

    public String getId() {
        return this.id;
    }

    public String getMobile(boolean hide) {
        if(this.mobile.equalsIgnoreCase("")){
            return (hide ? this.mobile : "-");
        }
        return this.mobile;
    }

    public String getName() {
        return this.name;
    }

    public String getNationality(boolean hide) {
        if(this.nationality.equalsIgnoreCase("")){
            return (hide ? this.nationality : "-");
        }
        return this.nationality;
    }

    public String getPhoto() {
        return this.photo;
    }

    public String getPassport(boolean hide) {
        if(this.passport.equalsIgnoreCase("")){
            return (hide ? this.passport : "-");
        }
        return this.passport;
    }

    public String getPosition() {
        return this.position;
    }

    public String getPermit(boolean hide) {
        if(this.permit.equalsIgnoreCase("")){
            return (hide ? this.permit : "-");
        }
        return this.permit;
    }
}
