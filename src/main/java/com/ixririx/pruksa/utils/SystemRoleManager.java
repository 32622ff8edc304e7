package com.ixririx.pruksa.utils;

/**
 * Holds the view and edit permission of one role function, fixed at construction.
 */
public class SystemRoleManager {

    private boolean allowView;
    private boolean allowEdit;
    private String roleName;

    public SystemRoleManager(String roleName, boolean allowView, boolean allowEdit){
        this.roleName = roleName;
        this.allowView = allowView;
        this.allowEdit = allowEdit;
    }

    public boolean hasPermission(){
        return allowView;
    }

    public boolean canEdit(){
        return allowEdit;
    }

}
