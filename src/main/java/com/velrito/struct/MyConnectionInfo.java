/*
 * Immutable connection settings. The constructor rejects a null server, login or psw, and
 * hasSettings returns true only when both login and psw are non-empty, whatever the server holds.
 */
package com.velrito.struct;

public class MyConnectionInfo
{
    public final String server;
    public final String login;
    public final String psw;
    public MyConnectionInfo(String server, String login, String psw)
    {
        if (server == null)
            throw new IllegalArgumentException("server is null");
        if (login == null)
            throw new IllegalArgumentException("login is null");
        if (psw == null)
            throw new IllegalArgumentException("psw is null");

        this.server = server;
        this.login = login;
        this.psw = psw;
    }
    public boolean hasSettings()
    {
        return login.length() > 0 && psw.length() > 0;
    }
}
