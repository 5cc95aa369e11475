/*
 * Holds the Info_User map and the flag that lets NxScheduler send it every five minutes; both
 * fields are volatile, so the scheduler thread sees the latest values.
 */
package com.callalin.nexonanalyticssdk.feature.infouser;

import java.util.Map;

/**
 * Data assigned through assignInfoUser, sent periodically as an Info_User log while the flag is set.
 */
public class NxInfoUser {
    private volatile boolean scheduledInfoUserFlag;
    private volatile Map<String, Object> periodicInfoUserData;

    private NxInfoUser() {
    }

    public static NxInfoUser getInstance() {
        return Singleton.INSTANCE;
    }

    private static class Singleton {
        private static final NxInfoUser INSTANCE = new NxInfoUser();
    }

    public void clearPeriodicInfoUser() {
        scheduledInfoUserFlag = false;
        periodicInfoUserData = null;
    }

    public boolean isScheduledInfoUserFlag() {
        return scheduledInfoUserFlag;
    }

    public void setScheduledInfoUserFlag(boolean flag) {
        scheduledInfoUserFlag = flag;
    }

    public void putInfoUserData(String key, Object value) {
        // Read once into a local, so a concurrent clear cannot null the map between the check and
        // the put; with no map set, the value is dropped.
        Map<String, Object> data = periodicInfoUserData;
        if (data != null) {
            data.put(key, value);
        }
    }

    /**
     * The map is stored by reference, so later puts write into the caller's map.
     */
    public void setPeriodicInfoUserData(Map<String, Object> data) {
        periodicInfoUserData = data;
    }

    public Map<String, Object> getPeriodicInfoUserData() {
        return periodicInfoUserData;
    }
}
