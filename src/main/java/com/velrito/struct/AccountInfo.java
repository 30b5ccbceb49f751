/*
 * Holds a login and password pair; both must be non-null when it is built, and hasSettings reports
 * whether both are filled in.
 */
package com.velrito.struct;

public class AccountInfo {
    final public String login;
    final public String psw;

    public AccountInfo(String login, String psw) {
        if (login == null) throw new IllegalArgumentException("login is null");
        if (psw == null) throw new IllegalArgumentException("psw is null");
        this.login = login;
        this.psw = psw;
    }

    public boolean hasSettings() {
        // Empty strings pass the constructor but count as not set here, so either one being empty
        // gives false.
        return login.length() > 0 && psw.length() > 0;
    }
}
