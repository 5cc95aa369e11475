package com.callalin.nexonanalyticssdk.core;

import com.callalin.nexonanalyticssdk.NxUserInfo;
import com.callalin.nexonanalyticssdk.util.NxLogcat;

import java.util.HashMap;
import java.util.Map;

/**
 * User 정보와, User가 별도로 설정한 Property 정보를 관리하는 클래스
 */
public enum NxUserManager {
    /**
     * As an enum constant, this single instance is created by the JVM on first use.
     */
    INSTANCE;
    
    private NxUserInfo userInfo;
    private Map<String, Object> userExtraInfo;

    private boolean firstLogin;

    public static NxUserManager getInstance() {
        return INSTANCE;
    }

    public NxUserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(NxUserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public boolean isFirstLogin() {
        return firstLogin;
    }

    public void setFirstLogin(boolean firstLogin) {
        this.firstLogin = firstLogin;
    }

    /**
     * 유저 정보 등록 여부
     * @return 등록되었다면 true
     */
    public boolean isExistUserInfo() {
        return userInfo == null ? false : true;
    }

    /**
     * 유저가 별도로 설정한 Property 정보 저장
     * @param key Property 키
     * @param value Property 값
     * @return 유저 정보가 없으면 false
     */
    public boolean setUserExtraInfo(String key, Object value) {
        // Extra info may only be stored after setUserInfo has been given a non-null value;
        // otherwise nothing is kept.
        if (userInfo == null) {
            NxLogcat.w("UserInfo data is empty! Can't save User Extra info.");
            return false;
        }

        // The map is created on the first successful call, so getUserExtraInfo() returns null
        // until then.
        if (userExtraInfo == null) {
            userExtraInfo = new HashMap<>();
        }

        // Writing an existing key replaces its previous value.
        userExtraInfo.put(key, value);

        return true;
    }

    public Map<String, Object> getUserExtraInfo() {
        return userExtraInfo;
    }

    public void clearUserExtraInfo() {
        // The map is emptied but kept, so afterwards getUserExtraInfo() returns an empty map, not
        // null.
        if (userExtraInfo != null) {
            userExtraInfo.clear();
        }
    }
}
