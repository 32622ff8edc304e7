/*
 * Holds a menu name and an availability flag, both fixed at construction; only the flag can be
 * read back, through isAvailable.
 */
package com.ixririx.pruksa.utils;

public class MenuAvailabilityManager {

    private boolean menuAvailable;
    private String menuName;

    public MenuAvailabilityManager(String menuName, boolean menuAvailable){
        this.menuName = menuName;
        this.menuAvailable = menuAvailable;
    }

    public boolean isAvailable(){
        return menuAvailable;
    }

}
