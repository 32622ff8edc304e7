/*
 * Persists a login session in the private SharedPreferences file "iNeighbourPref" and sends the
 * user to LoginActivity when no session exists or on logout. Either save method sets IsLoggedIn
 * and writes the user's fields, isLoggedIn and getUserDetails read them back, and logout and
 * clearSession wipe the whole file. All writes go through one editor made in the constructor and
 * end in commit, so they reach storage before the call returns.
 */
package com.ixririx.pruksa.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixririx.pruksa.activity.LoginActivity;

import java.util.HashMap;

public class SessionManager {

    Context context;
    SharedPreferences prefs;
    /**
     * One editor is reused for every write, and its edits only land in prefs when a method calls
     * commit.
     */
    SharedPreferences.Editor editor;
    int mode = 0; // 0 - for private mode

    public SessionManager(Context ctx){
        context = ctx;
        prefs = context.getSharedPreferences("iNeighbourPref", mode);
        editor = prefs.edit();
    }

    /**
     * Does nothing while IsLoggedIn is true; otherwise it opens the login screen.
     */
    public void redirectToLogin(){
        if(!this.isLoggedIn()){
            Intent i = new Intent(context, LoginActivity.class);
            // NEW_TASK lets startActivity work when context is not an Activity, such as an
            // application context, and CLEAR_TOP closes any activities above an existing
            // LoginActivity in the task.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
        }
    }

    /**
     * Writes a short session without clearing first, so keys it does not touch, such as companyid,
     * keep whatever an earlier save stored.
     */
    public void saveLoginSession(String token, String userid, String username, String usergender, String useridlicense,
                                 String userphoto, String useraccountsinfo, String useraccountcount){

        editor.putBoolean("IsLoggedIn", true);

        editor.putString("token",token);
        editor.putString("userid",userid);
        editor.putString("username",username);
        editor.putString("usergender",usergender);
        editor.putString("userIdLicense",useridlicense);
        editor.putString("userphoto",userphoto);
        editor.putString("useraccountsinfo",useraccountsinfo);
        editor.putString("useraccountcount",useraccountcount);

        editor.commit();
    }

    /**
     * Unlike saveLoginSession, this swaps most null arguments for "" so that getUserDetails
     * returns "" rather than null; token, userid, usertype, username, usergender, useridlicense
     * and userphoto are stored exactly as given.
     */
    public void saveFullLoginSession(String token, String userid, String companyid, String cloudcompanyid,
                                 String companytype, String companypropertytype, String usertype, String username,
                                     String usergender, String useridlicense, String companyname, String condoid,
                                     String companylogo, String userphoto, String useraccountsinfo, String useraccountcount,
                                     String unitno, String unitId, String profileId){


        editor.putBoolean("IsLoggedIn", true);

        editor.putString("token",token);
        editor.putString("userid",userid);


        if(companyid != null){
            editor.putString("companyid",companyid);
        }
        else{
            editor.putString("companyid","");
        }


        if(cloudcompanyid != null){
            editor.putString("cloudcompanyid",cloudcompanyid);
        }
        else{
            editor.putString("cloudcompanyid","");
        }

        if(companytype != null){
            editor.putString("companytype",companytype);
        }
        else{
            editor.putString("companytype","");
        }

        if(companypropertytype != null){
            editor.putString("companypropertytype",companypropertytype);
        }
        else{
            editor.putString("companypropertytype","");
        }

        editor.putString("usertype",usertype);
        editor.putString("username",username);
        editor.putString("usergender",usergender);
        editor.putString("userIdLicense",useridlicense);

        if(companyname != null){
            editor.putString("companyname",companyname);
        }
        else{
            editor.putString("companyname","");
        }

        if(condoid != null){
            editor.putString("condoid", condoid);
        }
        else{
            editor.putString("condoid", "");
        }

        if(companylogo != null){
            editor.putString("companylogo", companylogo);
        }
        else{
            editor.putString("companylogo", "");
        }

        editor.putString("userphoto",userphoto);

        if(useraccountsinfo != null){
            editor.putString("useraccountsinfo", useraccountsinfo);
        }
        else{
            editor.putString("useraccountsinfo", "");
        }

        if(useraccountcount != null){
            editor.putString("useraccountcount", useraccountcount);
        }
        else{
            // A missing account count is stored as "1", not "".
            editor.putString("useraccountcount", "1");
        }

        if(unitno != null){
            editor.putString("unitno", unitno);
        }
        else{
            editor.putString("unitno", "");
        }

        if(unitId != null){
            // Stored under lowercase "unitid", the key that getUserDetails reads.
            editor.putString("unitid", unitId);
        }
        else{
            editor.putString("unitid", "");
        }

        if(profileId != null){
            editor.putString("profileid", profileId);
        }
        else{
            editor.putString("profileid", "");
        }

        editor.commit();

    }

    /**
     * Builds a new map from the stored values on every call, and any key never saved maps to null.
     * For example, on a fresh file after only saveLoginSession, companyid is null, while after
     * saveFullLoginSession with a null companyid it is "".
     */
    public HashMap<String, String> getUserDetails(){

        HashMap<String, String> user = new HashMap<>();
        user.put("token", prefs.getString("token", null));
        user.put("userid", prefs.getString("userid", null));
        user.put("companyid", prefs.getString("companyid", null));
        user.put("cloudcompanyid", prefs.getString("cloudcompanyid", null));
        user.put("companytype", prefs.getString("companytype", null));
        user.put("companypropertytype", prefs.getString("companypropertytype", null));
        user.put("usertype", prefs.getString("usertype", null));
        user.put("companyname", prefs.getString("companyname", null));
        user.put("username", prefs.getString("username", null));
        user.put("usergender", prefs.getString("usergender", null));
        // The mixed-case key "userIdLicense" must match the key the save methods write.
        user.put("userIdLicense", prefs.getString("userIdLicense", null));
        user.put("condoid", prefs.getString("condoid", null));
        user.put("companylogo", prefs.getString("companylogo", null));
        user.put("userphoto", prefs.getString("userphoto", null));
        user.put("useraccountsinfo", prefs.getString("useraccountsinfo", null));
        user.put("useraccountcount", prefs.getString("useraccountcount", null));
        user.put("unitno", prefs.getString("unitno", null));
        user.put("unitid", prefs.getString("unitid", null));
        user.put("profileid", prefs.getString("profileid", null));

        return user;
    }

    /**
     * Returns false when the flag was never written, or after logout or clearSession has wiped the
     * file.
     */
    public boolean isLoggedIn(){
        return prefs.getBoolean("IsLoggedIn", false);
    }

    /**
     * Clears every key, IsLoggedIn included, before opening the login screen, so isLoggedIn
     * already reads false there; unlike redirectToLogin, it navigates without checking anything.
     */
    public void logout(){
        editor.clear();
        editor.commit();

        Intent i = new Intent(context, LoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

    /**
     * Performs the same wipe as logout, but the caller stays on its current screen.
     */
    public void clearSession(){
        editor.clear();
        editor.commit();
    }
}
