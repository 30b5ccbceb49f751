/*
 * Holds a login, its device list and checkpoint lists keyed by string. The copy constructor and
 * Builder keep the given collections by reference, and Builder starts from an empty login and
 * empty collections.
 */
package com.velrito.struct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserInfo {
    public final String login;
    public final List<MyDevice> devs;
    public final Map<String, List<CheckPointInfo>> chks;

    public UserInfo(String login, List<MyDevice> devs, Map<String, List<CheckPointInfo>> chks) {
        this.login = login;
        this.devs = devs;
        this.chks = chks;
    }

    public UserInfo(UserInfo info) {
        this.login = info.login;
        this.devs = info.devs;
        this.chks = info.chks;
    }

    /**
     * Scans in list order and returns the first device whose imei equals the argument. Returns
     * null when nothing matches or the list is empty.
     */
    public MyDevice findDeviceByImei(String imei) {
        for (MyDevice dev : devs) {
            if (dev.imei.equals(imei)) {
                return dev;
            }
        }
        return null;
    }

    public static class Builder {
        private String login = "";
        private List<MyDevice> devs = new ArrayList<>();
        private Map<String, List<CheckPointInfo>> chks = new HashMap<>();

        /**
         * Returns void, so it cannot be chained with setDevs or setChks.
         */
        public void setLogin(String login) {
            this.login = login;
        }

        public Builder setDevs(List<MyDevice> devs) {
            this.devs = devs;
            return this;
        }

        public Builder setChks(Map<String, List<CheckPointInfo>> chks) {
            this.chks = chks;
            return this;
        }

        public UserInfo build() {
            return new UserInfo(login, devs, chks);
        }
    }
}
