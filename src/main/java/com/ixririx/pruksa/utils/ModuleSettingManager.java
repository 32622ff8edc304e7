/*
 * Holds a module name and an enabled flag, both fixed at construction; only the flag can be read
 * back, through isEnabled.
 */
package com.ixririx.pruksa.utils;

public class ModuleSettingManager {

    private boolean moduleEnabled;
    private String moduleName;

    public ModuleSettingManager(String moduleName, boolean moduleEnabled){
        this.moduleName = moduleName;
        this.moduleEnabled = moduleEnabled;
    }

    public boolean isEnabled(){
        return moduleEnabled;
    }

}
