/*
 * Holds application-wide state shared across screens: a list of user settings with the index of
 * the current one, a free-form concurrent map, track info, a device list, and a rotating set of
 * reserve server addresses. The user methods keep mCurUser and mCurSettings pointing at the same
 * list entry as users are added, removed, sorted or swapped; these methods are not synchronized.
 * The server methods are synchronized and cycle through the reserve list when a connection fails.
 * getConnectionInfo combines the current server with the current user's login and password.
 */
package com.velrito.struct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MyGlobal {

    private static final boolean DEBUG_SERVER = false;

    public static final String DEVICE_WRG_MONITOR_PERIOD = "DEVICE_WRG_MONITOR_PERIOD";
    public static final String DEVICE_WRG_MONITOR_LAST_TIME = "DEVICE_WRG_MONITOR_LAST_TIME";
    public static final String DEVICE_WRG_MONITOR_ENABLE = "DEVICE_WRG_MONITOR_ENABLE";

    public static final String[] reserveServers = {host("https://r1.fleet-server.example:8094"),
            host("https://r2.fleet-server.example:8094"),
            host("https://r3.fleet-server.example:8094"),
            host("https://203.0.113.60:8094/")};

    /**
     * With the system property velrito.host (host:port) set, the address with its host part
     * replaced by that value, keeping scheme and path; without it, the address as written.
     */
    public static String host(String address) {
        String h = System.getProperty("velrito.host");
        return h == null ? address : address.replaceFirst("^(\\w+://)?[^/]+", "$1" + h);
    }

    public String serverVersion;
    public ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<>();
    private boolean mHasSettings = false;
    /**
     * Index of mCurSettings inside mUsers, or -1 after clearUsers.
     */
    private int mCurUser = 0;
    private List<UserSettings> mUsers = new ArrayList<>();
    private UserSettings mCurSettings;
    public MainTrackInfo trackInfo;
    public List<MyPair<MyDevice, Boolean>> allDevices;

    public MyGlobal() {

        // Starts with one default user so that mCurSettings and mCurUser 0 agree from the start.
        mUsers.add(mCurSettings = new UserSettings());

        trackInfo = new MainTrackInfo();

        allDevices = new ArrayList<>();

        mReserveServers = new String[]{host("https://r1.fleet-server.example:8094"),
                host("https://r2.fleet-server.example:8094"),
                host("https://r3.fleet-server.example:8094"),
                host("https://203.0.113.60:8094/")};
        // The current server starts at the first reserve address.
        mServerIndex = 0;
        mServer = mReserveServers[mServerIndex];
    }

    public UserSettings getUserByNumber(int index) {
        return mUsers.get(index);
    }

    public boolean hasSettings() {
        return mHasSettings;
    }

    public UserSettings getCurSettings() {
        return mCurSettings;
    }

    public int getCurUser() {
        return mCurUser;
    }

    public Iterator<UserSettings> getSettingsIterator() {
        return mUsers.iterator();
    }

    public void addUser(UserSettings s) {
        mUsers.add(s);
    }

    /**
     * Returns false and changes nothing for an out-of-range index; the previous user's tails are
     * removed only when the index actually changes.
     */
    public boolean setCurUser(int pos) {
        if (pos >= 0 && pos < mUsers.size()) {

            if (mCurUser != pos) {
                //при смене пользователя удаляем tails
                if (mCurSettings != null) {
                    mCurSettings.getDeviceList().removeTails();
                }

                mCurSettings = mUsers.get(pos);
                mCurUser = pos;
            }

            return true;
        }

        return false;
    }

    public void setHasSettingsFlag(boolean has) {
        mHasSettings = has;
    }

    public int getUserCount() {
        return mUsers.size();
    }

    /**
     * Leaves no current user (null settings, index -1) until resetUser or addUser followed by
     * setCurUser.
     */
    public void clearUsers() {
        mUsers.clear();
        mCurSettings = null;
        mCurUser = -1;
    }

    /**
     * Selects the first user and returns true; with an empty list it installs a fresh default
     * UserSettings at index 0 and returns false.
     */
    public boolean resetUser() {

        boolean result;
        if (mUsers.size() > 0) {
            mCurSettings = mUsers.get(0);
            mCurUser = 0;
            result = true;
        } else {
            clearUsers();
            mCurSettings = new UserSettings();
            mUsers.add(mCurSettings);
            mCurUser = 0;
            result = false;
        }

        return result;

    }

    /**
     * Removing shifts later indexes, so the current user is searched again by login. For example,
     * with users A, B, C, current C at 2, removing 0 finds C at 1. If the removed user was the
     * current one, no match is found and the first user is selected.
     */
    public void removeUser(int index) {

        if ((index >= 0) && (index < mUsers.size())) {
            mUsers.remove(index);
            if (mUsers.size() == 0) {
                resetUser();
            } else {
                //найдем в списке предыдущего пользователя
                mCurUser = -1;
                for (int i = 0; i < mUsers.size(); i++) {
                    if (mUsers.get(i).getLogin().equals(mCurSettings.getLogin())) {
                        mCurUser = i;
                        mCurSettings = mUsers.get(mCurUser);
                        break;
                    }
                }

                //если не нашли, то используем первого пользователя
                if (mCurUser == -1) {
                    resetUser();
                }
            }

        }
    }

    //*******************************************************************ВСТАВЛЯЕМ ДЛЯ РАБОТЫ С СЕРВЕРАМИ********************************************************************************************
    private String[] mReserveServers;
    private int mServerIndex;
    private String mServer;

    /**
     * Advances only when the caller's failed server is still current, so several threads reporting
     * the same failure move on once. The index wraps: with four addresses, index 3 goes to 0.
     */
    public synchronized void nextServer(String server) {
        if (mServer.equals(server)) {
            ++mServerIndex;
            mServerIndex %= mReserveServers.length;
            mServer = mReserveServers[mServerIndex];
        }
    }

    public synchronized int getServerCount() {
        return mReserveServers.length;
    }

    /**
     * Reads the current user's account, so a current user must be set.
     */
    public synchronized MyConnectionInfo getConnectionInfo() {
        AccountInfo accauntInfo = mCurSettings.getAccauntInfo();
        return new MyConnectionInfo(mServer, accauntInfo.login, accauntInfo.psw);
    }

    public synchronized int getCurrentServer() {
        return mServerIndex;
    }

    public synchronized void setCurrentServer(int index) {
        // Out-of-range indexes fall back to 0.
        mServerIndex = index;

        if (mServerIndex < 0 || mServerIndex >= mReserveServers.length) {
            mServerIndex = 0;
        }
        mServer = mReserveServers[mServerIndex];
    }

    /**
     * The current user is found again after sorting by identity, not by equals.
     */
    public void sortUsers(Comparator<UserSettings> c) {
        UserSettings us = mCurSettings;

        Collections.sort(mUsers, c);

        if (us != null) {
            int i = 0;
            while (i < mUsers.size() && mUsers.get(i) != us) {
                ++i;
            }

            if (i < mUsers.size()) {
                // The current user only moved, so its index follows it and its tails stay.
                mCurUser = i;
            } else {
                // setCurUser(0) switches only if the current index is not already 0.
                setCurUser(0);
            }
        } else {
            setCurUser(0);
        }
    }

    /**
     * Both indexes must be valid for Collections.swap. The current index follows its user: with
     * current 2, moveUser(2, 5) makes it 5, and moveUser(5, 2) also makes it 5.
     */
    public void moveUser(int i, int j) {
        Collections.swap(mUsers, i, j);
        if (mCurUser == i) {
            mCurUser = j;
        } else if (mCurUser == j) {
            mCurUser = i;
        }

    }
}
