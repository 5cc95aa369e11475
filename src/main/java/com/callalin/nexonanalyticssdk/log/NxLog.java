/*
 * Every log type extends this class: the constructor fixes the type and body, and createLog turns
 * them into JSON, kept for getLogToString. Common fields come from NxLogInfo and the user manager
 * and pass through filters preset for the whole process before the body is added. Request-style
 * subclasses override createLog to return false, so no text is made; others override createBody to
 * supply a body filled after construction.
 */
package com.callalin.nexonanalyticssdk.log;

import com.callalin.nexonanalyticssdk.NxUserInfo;
import com.callalin.nexonanalyticssdk.core.NxLogInfo;
import com.callalin.nexonanalyticssdk.core.NxUserManager;
import com.callalin.nexonanalyticssdk.feature.logfilter.NxLogFieldFilterType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A log: its type, its body, and the JSON text built from them with the common fields. The
 * text starts with the created-time and time-sync placeholders that NxDatabase fills when sending.
 */
public class NxLog {
    /** Counted as failed in the summary and not stored. */
    public static final int SUMMARY_TYPE_FAILED = 1;
    public static final int SUMMARY_TYPE_REQUESTED = 2;
    public static final String KEY_BODY = "body";

    /**
     * HTML escaping is off, so characters such as < and & appear as they are; nulls are not
     * serialized by default, so a field filtered to null is left out of the text.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Static and shared by all logs; a later preset for the same key replaces the earlier one and
     * applies to logs built after it.
     */
    private static final Map<String, NxLogFieldFilterType> fieldFilters = new ConcurrentHashMap<>();

    private final String typeName;
    private final Map<String, Object> body;
    private final boolean nxlogType;
    /**
     * Every log counts as requested unless the caller sets it to failed.
     */
    private int summaryType = SUMMARY_TYPE_REQUESTED;
    private String logString;

    public NxLog(String typeName, Map<String, Object> body, boolean nxlogType) {
        // A null type falls back to the null-type key, so the log type field is never empty.
        this.typeName = typeName == null ? NxLogInfo.KEY_NULL_TYPE : typeName;
        this.body = body;
        this.nxlogType = nxlogType;
    }

    public static void presetFieldFilter(String key, NxLogFieldFilterType filterType) {
        fieldFilters.put(key, filterType);
    }

    /**
     * The fields every log carries: game client info, device and app info, extra common fields
     * and the user, with the preset filters applied.
     */
    public static Map<String, Object> buildCommonFields(NxLogInfo logInfo) {
        // Insertion order is the JSON order, and later puts replace earlier ones: fixed fields
        // override game client info with the same key, extra common fields override both, and user
        // fields come last.
        Map<String, Object> fields = new LinkedHashMap<>();
        if (logInfo.getGameClientInfo() != null) {
            fields.putAll(logInfo.getGameClientInfo());
        }
        fields.put(NxLogInfo.KEY_MID, logInfo.getMid());
        fields.put(NxLogInfo.KEY_UUID2, logInfo.getUuid2());
        fields.put(NxLogInfo.KEY_ADID, logInfo.getAdid());
        fields.put("appsetid", logInfo.getAppSetId());
        fields.put(NxLogInfo.KEY_APPID, logInfo.getAppId());
        fields.put(NxLogInfo.KEY_APPVERSION, logInfo.getAppVersion());
        fields.put(NxLogInfo.KEY_APPVERSIONCODE, logInfo.getAppVersionCode());
        fields.put(NxLogInfo.KEY_OSNAME, logInfo.getOsName());
        fields.put(NxLogInfo.KEY_OSTYPE, logInfo.getOstype());
        fields.put(NxLogInfo.KEY_DEVICENAME, logInfo.getDeviceName());
        fields.put(NxLogInfo.KEY_DEVICE_CODE_NAME, logInfo.getDeviceCodeName());
        fields.put(NxLogInfo.KEY_CARRIERNAME, logInfo.getCarrierName());
        fields.put(NxLogInfo.KEY_CLIENT_IP_ADDRESS, logInfo.getClientIPAddress());
        fields.put(NxLogInfo.KEY_VERSION, NxLogInfo.VALUE_NEXON_ANALYTICS_SDK_VERSION);
        fields.put("toyversion", logInfo.getToyVersion());
        fields.put("resourceuseridentifier", logInfo.getResourceUserIdentifier());
        if (logInfo.getExtraCommonFieldInfo() != null) {
            fields.putAll(logInfo.getExtraCommonFieldInfo());
        }
        NxUserInfo user = NxUserManager.getInstance().getUserInfo();
        // Without a user, none of the user keys or user extras are added.
        if (user != null) {
            fields.put("npsn", user.npsn);
            fields.put("nexonsn", user.nexonSn);
            fields.put("umk", user.umk);
            fields.put("tpatype", user.tpaType);
            fields.put("accountno", user.accountNo);
            fields.put(NxLogInfo.KEY_SESSION_ID, user.sessionId);
            if (NxUserManager.getInstance().getUserExtraInfo() != null) {
                fields.putAll(NxUserManager.getInstance().getUserExtraInfo());
            }
        }
        // Filters run after every source is merged, so they reach user fields too; a filter for a
        // key absent from the map does nothing.
        for (Map.Entry<String, NxLogFieldFilterType> filter : fieldFilters.entrySet()) {
            if (fields.containsKey(filter.getKey())) {
                fields.put(filter.getKey(), filter.getValue().apply(fields.get(filter.getKey())));
            }
        }
        return fields;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getSummaryType() {
        return summaryType;
    }

    public void setSummaryType(int summaryType) {
        this.summaryType = summaryType;
    }

    public boolean isNxlogType() {
        return nxlogType;
    }

    public String getLogToString() {
        return logString;
    }

    /**
     * The body as it goes out; subclasses that read it late override this.
     */
    protected Map<String, Object> createBody() {
        return body;
    }

    /**
     * Always returns true here; each call rebuilds and replaces the text, reading the sequence
     * number from logInfo at that time.
     */
    public boolean createLog(NxLogInfo logInfo) {
        Map<String, Object> log = new LinkedHashMap<>();
        // The placeholders come first so that no text of the log can be taken for them.
        log.put(NxLogInfo.KEY_CREATE_DATE, NxLogInfo.VALUE_DEFAULT_CREATE_DATE);
        log.put(NxLogInfo.KEY_TIME_SYNC, NxLogInfo.VALUE_DEFAULT_TIME_SYNC);
        log.put(NxLogInfo.KEY_LOG_TYPE, typeName);
        log.put(NxLogInfo.KEY_SEQUENCE_NO, logInfo.getSequenceNo());
        log.putAll(buildCommonFields(logInfo));
        Map<String, Object> fullBody = new LinkedHashMap<>();
        // Common body info goes in first, so a key in the log's own body overrides it.
        if (logInfo.getCommonBodyInfo() != null) {
            fullBody.putAll(logInfo.getCommonBodyInfo());
        }
        Map<String, Object> created = createBody();
        if (created != null) {
            fullBody.putAll(created);
        }
        log.put(KEY_BODY, fullBody);
        logString = GSON.toJson(log);
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{type=" + typeName + "}";
    }
}
