/*
 * Keeps one user's app settings: credentials and refresh token, map type and position,
 * auto-refresh, sleep and tracking switches, track display options, warning-check timing, devices,
 * checkpoint lists and a set of extra-function names. Boolean options go through getFlag and
 * setFlag, keyed by the FLAG_ constants. setOtherSettings pulls preferences from another instance.
 * normalize either trims devices or clears account data, depending on mLocarusID.
 */
package com.velrito.struct;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserSettings {
    private String mLogin = "";
    private String mPsw = "";
    /**
     * Starts null and is set back to null by normalize when mLocarusID is false.
     */
    private String mRefreshToken;

    private int mMapType = 0;
    /**
     * Set by setMapType only when the clamped type really changes. It is read and reset through
     * FLAG_NEEDMAPTYPECHANGE.
     */
    private boolean mNeedMapTypeChange;
    private boolean mTracking = false;
    private boolean mAutoRefresh = false;
    /**
     * Only positive values from setAutoRefreshTime replace this. Zero or negative requests keep
     * the current value.
     */
    private int mAutoRefreshTime = 5000;
    private MyMapPosition mPos = new MyMapPosition(new LatLng(0, 0), 1.f);
    private boolean mSleepMode = false;
    private MyDeviceList mDevices = new MyDeviceList();
    private Map<String, List<CheckPointInfo>> mChecks = new HashMap<>();
    private int mMaxSpeed = 0;

    private int mWrgCheckFilters;
    private long mWrgCheckPeriod;
    private long mLastWrgCheck;
    private boolean mDevWrgMonitorEnable;

    private boolean mShowDevTitle = false;
    private boolean mDevTraskShowStop = true;
    private boolean mDevTraskShowWrg = true;
    private boolean mDevTraskShowCheck = true;
    private boolean mDevTraskShowPanel = false;

    /**
     * Chooses the branch in normalize. True keeps only devices with an account_id; false clears
     * every account_id and the refresh token.
     */
    private boolean mLocarusID;
    private boolean mDisDev = true;

    private boolean mStartStopPoint = true;

    private DevWrgList devWarnings = new DevWrgList();

    /**
     * The same set instance lives as long as the object. setExtraFunctions clears and refills it,
     * so a set returned earlier by getExtraFunctions sees the change.
     */
    private Set<String> mExtraFunctions = new HashSet<>();

    public void setmDevices(MyDeviceList mDevices) {
        this.mDevices = mDevices;
    }

    public String getmPsw() {
        return mPsw;
    }

    /**
     * IDs 111 to 123 select a flag in getFlag and setFlag. Any other ID reads as false and is
     * ignored on write.
     */
    public final static int FLAG_AUTOREFRESH = 111;
    public final static int FLAG_SLEEPMODE = 112;
    public final static int FLAG_TRACKING = 113;
    public final static int FLAG_NEEDMAPTYPECHANGE = 114;
    public final static int FLAG_SHOW_DEV_TITLE = 115;
    public final static int FLAG_DEV_WRG_MONITOR_ENABLE = 116;
    public final static int FLAG_TRACK_SHOW_STOP = 117;
    public final static int FLAG_TRACK_SHOW_WRG = 118;
    public final static int FLAG_TRACK_SHOW_CHECK = 119;
    public final static int FLAG_TRACK_SHOW_PANEL = 120;
    public final static int FLAG_LOCARUS_ID = 121;
    public final static int FLAG_SHOW_DEVICES_ON_TRACK = 122;
    public final static int FLAG_START_STOP_POINTS_SHOW = 123;

    public synchronized void setLogin(String login) {
        mLogin = login;
    }

    public synchronized void setPassword(String pass) {
        mPsw = pass;
    }

    public synchronized MyDeviceList getDeviceList() {
        return mDevices;
    }

    public synchronized DevWrgList getDevWarnings() {
        return devWarnings;
    }

    public synchronized int getMapType() {
        return mMapType;
    }

    public synchronized void setMapType(int type) {
        // Out-of-range types become 0. For example, 7 turns into 0, and if the map is already type
        // 0, nothing changes and the change flag stays as it was.
        type = checkMapType(type);
        if (mMapType != type) {
            mMapType = type;
            mNeedMapTypeChange = true;
        }
    }

    public synchronized MyMapPosition getMapPosition() {
        return mPos;
    }

    public synchronized void setMapPosition(MyMapPosition pos) {
        mPos = pos;
    }

    public synchronized int getAutoRefreshTime() {
        return mAutoRefreshTime;
    }

    public synchronized void setAutoRefreshTime(int refreshTime) {
        if (refreshTime > 0) {
            mAutoRefreshTime = refreshTime;
        }
    }

    public synchronized boolean getFlag(int ID) {
        switch (ID) {
            case FLAG_AUTOREFRESH:
                return mAutoRefresh;
            case FLAG_SLEEPMODE:
                return mSleepMode;
            case FLAG_TRACKING:
                // Reading this flag has a side effect: with an empty device list, false is stored
                // before being returned.
                if (mDevices.isEmpty()) {
                    mTracking = false;
                }
                return mTracking;
            case FLAG_NEEDMAPTYPECHANGE:
                return mNeedMapTypeChange;
            case FLAG_SHOW_DEV_TITLE:
                return mShowDevTitle;
            case FLAG_DEV_WRG_MONITOR_ENABLE:
                return mDevWrgMonitorEnable;
            case FLAG_TRACK_SHOW_STOP:
                return mDevTraskShowStop;
            case FLAG_TRACK_SHOW_WRG:
                return mDevTraskShowWrg;
            case FLAG_TRACK_SHOW_CHECK:
                return mDevTraskShowCheck;
            case FLAG_TRACK_SHOW_PANEL:
                return mDevTraskShowPanel;
            case FLAG_LOCARUS_ID:
                return mLocarusID;
            case FLAG_SHOW_DEVICES_ON_TRACK:
                return mDisDev;
            case FLAG_START_STOP_POINTS_SHOW:
                return mStartStopPoint;
            default:
                return false;
        }
    }

    public synchronized void setFlag(int ID, boolean value) {
        switch (ID) {
            case FLAG_AUTOREFRESH:
                mAutoRefresh = value;
                return;
            case FLAG_SLEEPMODE:
                mSleepMode = value;
                return;
            case FLAG_TRACKING:
                mTracking = value;
                // The check runs after the assignment, so setFlag(FLAG_TRACKING, true) with no
                // devices leaves tracking false.
                if (mDevices.isEmpty()) {
                    mTracking = false;
                }
                return;
            case FLAG_NEEDMAPTYPECHANGE:
                mNeedMapTypeChange = value;
                return;
            case FLAG_SHOW_DEV_TITLE:
                mShowDevTitle = value;
                return;
            case FLAG_DEV_WRG_MONITOR_ENABLE:
                mDevWrgMonitorEnable = value;
                return;
            case FLAG_TRACK_SHOW_STOP:
                mDevTraskShowStop = value;
                return;
            case FLAG_TRACK_SHOW_WRG:
                mDevTraskShowWrg = value;
                return;
            case FLAG_TRACK_SHOW_CHECK:
                mDevTraskShowCheck = value;
                return;
            case FLAG_TRACK_SHOW_PANEL:
                mDevTraskShowPanel = value;
                return;
            case FLAG_LOCARUS_ID:
                mLocarusID = value;
                return;
            case FLAG_SHOW_DEVICES_ON_TRACK:
                mDisDev = value;
                return;
            case FLAG_START_STOP_POINTS_SHOW:
                mStartStopPoint = value;
        }
    }

    /**
     * Replaces every checkpoint list with the entries of userinfo.chks, so tags missing from
     * userinfo disappear. The lists themselves are shared with userinfo, not copied.
     */
    public synchronized void update(UserInfo userinfo) {
        mChecks.clear();
        mChecks.putAll(userinfo.chks);
    }

    /**
     * An unknown tag counts as 0 checkpoints.
     */
    public synchronized int getCheckSize(String s) {
        List<CheckPointInfo> checks = mChecks.get(s);
        return checks == null ? 0 : checks.size();
    }

    /**
     * Returns null for an unknown tag or an index at or past the end. With 3 checkpoints, i = 3
     * gives null and i = 2 gives the last one.
     */
    public synchronized CheckPointInfo getCheck(String s, int i) {
        List<CheckPointInfo> checks = mChecks.get(s);
        return checks == null || i >= checks.size() ? null : checks.get(i);
    }

    /**
     * Adds or replaces the list for one tag and leaves the other tags untouched.
     */
    public synchronized void setCheckPoints(String id, List<CheckPointInfo> checks) {
        mChecks.put(id, checks);
    }

    /**
     * Returns the map's live key view, so later update or setCheckPoints calls change what the
     * caller holds.
     */
    public synchronized Set<String> getCheckTags() {
        return mChecks.keySet();
    }

    public synchronized int getMaxSpeed() {
        return mMaxSpeed;
    }

    public synchronized void setMaxSpeed(int max_speed) {
        mMaxSpeed = max_speed;
    }

    public synchronized long getWrgLastCheck() {
        return mLastWrgCheck;
    }

    public synchronized void setWrgLastCheck(long stamp) {
        mLastWrgCheck = stamp;
    }

    public synchronized long getWrgCheckPeriod() {
        return mWrgCheckPeriod;
    }

    public synchronized void setWrgCheckPeriod(long stamp) {
        mWrgCheckPeriod = stamp;
    }

    public synchronized void setWrgCheckFilters(int filters) {
        mWrgCheckFilters = filters;
    }

    public synchronized int getWrgCheckFilters() {
        return mWrgCheckFilters;
    }

    public synchronized String getLogin() {
        return mLogin;
    }

    /**
     * Copies only preference fields. Login, password, refresh token, devices, checkpoints, map
     * position, tracking, mNeedMapTypeChange, mDisDev and mStartStopPoint keep this instance's
     * values. mMapType is copied as is, with neither checkMapType nor the change flag. Extra
     * functions are merged with addAll, so names already present stay even if usr_sett lacks them.
     */
    public synchronized void setOtherSettings(UserSettings usr_sett) {
        mAutoRefresh = usr_sett.mAutoRefresh;
        mAutoRefreshTime = usr_sett.mAutoRefreshTime;
        mDevWrgMonitorEnable = usr_sett.mDevWrgMonitorEnable;
        mWrgCheckFilters = usr_sett.mWrgCheckFilters;
        mWrgCheckPeriod = usr_sett.mWrgCheckPeriod;
        mLastWrgCheck = usr_sett.mLastWrgCheck;
        mMapType = usr_sett.mMapType;
        mMaxSpeed = usr_sett.mMaxSpeed;
        mShowDevTitle = usr_sett.mShowDevTitle;
        mSleepMode = usr_sett.mSleepMode;
        mDevTraskShowStop = usr_sett.mDevTraskShowStop;
        mDevTraskShowWrg = usr_sett.mDevTraskShowWrg;
        mDevTraskShowCheck = usr_sett.mDevTraskShowCheck;
        mDevTraskShowPanel = usr_sett.mDevTraskShowPanel;
        mLocarusID = usr_sett.mLocarusID;
        mExtraFunctions.addAll(usr_sett.mExtraFunctions);
    }

    public AccountInfo getAccauntInfo() {
        return new AccountInfo(mLogin, mPsw);
    }

    public Set<String> getExtraFunctions() {
        return mExtraFunctions;
    }

    public void setExtraFunctions(Set<String> extraFunctions) {
        mExtraFunctions.clear();
        mExtraFunctions.addAll(extraFunctions);
    }

    public void addExtraFunction(String func) {
        mExtraFunctions.add(func);
    }

    public void removeExtraFunction(String func) {
        mExtraFunctions.remove(func);
    }

    public boolean hasExtraFunc(String func) {
        return mExtraFunctions.contains(func);
    }

    /**
     * Accepts 0 to 4 inclusive and maps anything else to 0. For example, 5 becomes 0 and 3 stays
     * 3.
     */
    private static int checkMapType(int type) {
        return type < 0 || type > 4 ? 0 : type;
    }

    public void normalize() {
        if (mLocarusID) {
            // Imeis are collected first and removed afterwards, so the index loop never walks a
            // list that is shrinking. The set also turns duplicate imeis into a single remove
            // call.
            Set<String> removeDevs = new HashSet<>();
            for (int i = 0; i < mDevices.size(); ++i) {
                MyDevice dev = mDevices.get(i);
                if(dev.account_id == null || dev.account_id.length() == 0){
                    removeDevs.add(dev.imei);
                }
            }
            for(String imei:removeDevs){
                mDevices.remove(imei);
            }
        }else {
            mRefreshToken = null;
            for (int i = 0; i < mDevices.size(); ++i) {
                MyDevice dev = mDevices.get(i);
                dev.account_id = null;
            }
        }
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        mRefreshToken = refreshToken;
    }

    /**
     * Name kept in the extra-functions set. hasExtraFunc(EXTRA_FUNC_RULER) tells whether it is
     * present.
     */
    public static final String EXTRA_FUNC_RULER = "EXTRA_FUNC_RULER";
}
