/*
 * Holds the user name and password from the RemoteConnection element and answers JSch's
 * authentication prompts with them, offering no key passphrase.
 */
package com.dorratra.fieldext.epaplugins.logreader;

import com.jcraft.jsch.UserInfo;

public class LogReaderUserInfo implements UserInfo {
    private String password=null;
    private String name;
    @Override
    public String getPassphrase() {
        return null;
    }
    
    @Override
    public String getPassword() {
        return this.password;
    }
    
    public String getUser() {
        return this.name;
    }
    
    public void setPassword(String pass) {
        this.password=pass;
    }
    
    public void setUser(String user) {
        this.name=user;
    }
    
    @Override
    public boolean promptPassphrase(String message) {
        return true;
    }
    
    /**
     * Returning true lets JSch go on to read getPassword.
     */
    @Override
    public boolean promptPassword(String message) {
        return true;
    }
    
    /**
     * Every yes/no question, such as accepting an unknown host key, is answered no.
     */
    @Override
    public boolean promptYesNo(String s) {
        return false;
    }
    
    @Override
    public void showMessage(String message) {
    }   
}
