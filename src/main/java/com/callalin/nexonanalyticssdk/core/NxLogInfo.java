/*
 * Holds the device, app and session values that go into every log record, kept in one process-wide
 * enum instance. initialize fills most of them in a fixed order. It resolves the device mid from
 * stored preferences or the caller's map and writes it back into that map. It then reads the
 * machine id, local IPv4 address, package name and carrier, loads the resource identifier from
 * external files, and finally flags the info as initialized. Advertising ID, App Set ID and system
 * info are loaded by separate calls that block or read other singletons, and the getters and
 * setters let other code read and override the shared values. Only getSequenceNo and
 * checkAndSetOnlyOnceType are synchronized; every other field is read and written without locking.
 */
package com.callalin.nexonanalyticssdk.core;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.callalin.nexonanalyticssdk.feature.systemsnapshot.NxSystemInfo;
import com.callalin.nexonanalyticssdk.storage.NxSharedPreference;
import com.callalin.nexonanalyticssdk.util.NxLogcat;
import com.callalin.nexonanalyticssdk.util.NxUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

public enum NxLogInfo {

    /**
     * The only instance, so every caller of getInstance reads and writes the same fields.
     */
    INSTANCE;

    public static NxLogInfo getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, Map<String, Object> gameClientInfo) {
        // The cast throws ClassCastException if the map holds a non-String under KEY_MID; an
        // absent key gives null, which midForDevice treats as having no server mid.
        String deviceMid = midForDevice(context, (String) gameClientInfo.get(NxLogInfo.KEY_MID));
        // Writes into the caller's own map, so the map later returned by getGameClientInfo carries
        // the same mid that is stored in preferences.
        gameClientInfo.put(NxLogInfo.KEY_MID, deviceMid);
        mid = deviceMid;
        this.gameClientInfo = gameClientInfo;
        uuid2 = NxUtils.loadMachineId(context);
        clientIPAddress = NxUtils.getLocalIpV4Address();
        appId = context.getApplicationContext().getPackageName();
        carrierName = loadCarrierName(context);
        // The boolean result is ignored, so a missing or unreadable identifier file leaves
        // resourceUserIdentifier unchanged and initialization carries on.
        loadResourceUserIdentifier();
        // Set last, so isInitLogInfo turns true only when every step above returned without
        // throwing.
        setInitLogInfo(true);
    }

    /**
     * The advertising ID lookup blocks the calling thread. Any exception is logged and swallowed,
     * the field keeps its previous value (VALUE_NOT_LOADED until a load or setAdid succeeds), and
     * that value is returned.
     */
    public String loadADID(Context context)
    {
        try {
            adid = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            NxLogcat.w("load Adid : " + adid);
        } catch (Exception exception) {
            NxLogcat.e("loadADID, Exception : " + exception.getMessage());
        }

        return adid;
    }

    public void loadAppSetId(Context context) {
        // Waits at most 3000 ms on the calling thread; on execution failure, interruption or
        // timeout appSetId keeps its previous value, VALUE_NOT_LOADED until a load or setAppSetId
        // succeeds, and the result is read through getAppSetId.
        Task<AppSetIdInfo> task = AppSet.getClient(context).getAppSetIdInfo();

        try {
            AppSetIdInfo appSetIdInfo = Tasks.await(task, 3000, TimeUnit.MILLISECONDS);
            appSetId = appSetIdInfo.getId();
            // The scope is only logged; nothing stores it.
            NxLogcat.i("App set scope : " + appSetIdInfo.getScope() + ", app set id : " + appSetId);
        } catch (ExecutionException ee) {
            NxLogcat.e("load App set id Execution error : " + ee.toString());
        } catch (InterruptedException ie) {
            NxLogcat.e("load App set id interrupted error : " + ie.toString());
            // The caller's thread keeps its interrupt.
            Thread.currentThread().interrupt();
        } catch (TimeoutException te){
            NxLogcat.e("load App set id timeout error : " + te.toString());
        }
    }

    /**
     * Returns the name without storing it; initialize assigns the result to carrierName.
     */
    public String loadCarrierName(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = telephonyManager.getNetworkOperatorName();
        String sim = telephonyManager.getSimOperator();

        // With no SIM operator code the name is blanked even when a network operator name was
        // reported, so a device that sees a network but has no SIM returns an empty string.
        if (sim == null || sim.isEmpty()) {
            carrierName = "";
        }

        NxLogcat.i("This phone Carrier name : " + carrierName + ", sim : " + sim);
        return carrierName;
    }

    // The "resources" file holds the path of the file that contains the identifier.
    public boolean loadResourceUserIdentifier() {

        // Uses the Context held by NxContextManager, not one passed in; if that is null, the
        // NullPointerException lands in the outer catch and the method returns false.
        Context context = NxContextManager.getInstance().getContext();
        String path = null;

        try {
            // getExternalFilesDir(null) returns null when shared storage is unavailable, which
            // again ends in the NullPointerException catch; an IOException from getCanonicalPath
            // ends in the outer IOException catch.
            path = context.getExternalFilesDir(null).getCanonicalPath() + "/resources";
            File resourceUserIdentifierFile = new File(path);

            // No pointer file means no identifier; resourceUserIdentifier is left as it was.
            if (resourceUserIdentifierFile.exists() == false) {
                NxLogcat.i("Resource identifier file is not exist!");
                return false;
            }

            BufferedReader resourceUserIdentifierReader = null;
            BufferedReader realResourceUserIdentifierReader = null;

            try {
                String realResourceUserIdentifierFilePath;
                resourceUserIdentifierReader = new BufferedReader(new FileReader(resourceUserIdentifierFile));
                // Only the first line is used as the target path. An empty pointer file yields
                // null here, and new File(null) throws NullPointerException, which the outer catch
                // turns into false.
                realResourceUserIdentifierFilePath = resourceUserIdentifierReader.readLine();

                File realResourceUserIdentifierFile = new File(realResourceUserIdentifierFilePath);

                // A pointer to a missing file returns true without changing
                // resourceUserIdentifier; the finally block still closes the first reader.
                if (realResourceUserIdentifierFile.exists() == false) {
                    return true;
                }

                realResourceUserIdentifierReader = new BufferedReader(new FileReader(realResourceUserIdentifierFile));
                // Only the first line is kept; an empty target file stores null.
                resourceUserIdentifier = realResourceUserIdentifierReader.readLine();

            } catch (FileNotFoundException fe) {
                NxLogcat.e("NxLogInfo.loadResourceUserIdentifier(), " + fe.toString());
                return false;
            } catch (IOException ie) {
                NxLogcat.e("NxLogInfo.loadResourceUserIdentifier(), " + ie.toString());
                return false;
            } finally {
                // Runs on every exit from the inner try, including the early return true, when the
                // second reader is still null.
                NxUtils.close(resourceUserIdentifierReader);
                NxUtils.close(realResourceUserIdentifierReader);
            }

        } catch (NullPointerException ne) {
            NxLogcat.e("NxLogInfo.loadResourceUserIdentifier(), path : " + path + ", error : " + ne.toString());
            return false;
        } catch (IOException ie) {
            NxLogcat.e("NxLogInfo.loadResourceUserIdentifier(), " + ie.toString());
            return false;
        }

        return true;
    }

    /**
     * A stored mid always wins; only when the preference reports "isNotExist" is a new one chosen
     * and saved. For example, a first run with gameServerMid "abc" stores and returns "abc", and a
     * later run with "xyz" still returns "abc". The sharedPreference field is replaced by a new
     * instance on each call.
     */
    public String midForDevice(Context context, final String gameServerMid) {
        sharedPreference = new NxSharedPreference();
        String mid = sharedPreference.getUuidInNxPreference(context);

        if(mid.equals("isNotExist")) {
            if(gameServerMid != null) {
                NxLogcat.d("UUID is not exist In preference!");
                mid = gameServerMid;
            } else {
                // With neither a stored nor a server mid, a generated UUID becomes the persistent
                // mid.
                mid = NxUtils.generateUUID();
            }

            // Saved under KEY_MID, the same key initialize writes into gameClientInfo.
            sharedPreference.setDataInNxPreference(context, KEY_MID, mid);
        }

        return mid;
    }

    /**
     * Copies values from the NxSystemInfo singleton. initialize does not call it, so these fields
     * stay null (appVersionCode 0) until this method or the matching setters run.
     */
    public void loadSystemInfo() {
        NxSystemInfo systemInfo = NxSystemInfo.getInstance();

        deviceName = systemInfo.getDeviceName();
        osName = systemInfo.getOsName();
        appVersionCode = systemInfo.getVersionCode();
        appVersion = systemInfo.getVersionName();
        deviceCodeName = systemInfo.getDeviceCodeName();
    }

    /**
     * True only the first time a given logType is added, false on every later call for the same
     * type. The set is static and is never cleared, so this holds for the life of the process.
     * Synchronized, since threads log through the shared set at the same time.
     */
    public static synchronized boolean checkAndSetOnlyOnceType(final String logType) {
        return onceTypeContainer.add(logType);
    }

    /**
     * prevStage holds -3 until the first call here.
     */
    public void setPrevStage( int stage ) {
        prevStage = stage;
    }
    public int getPrevStage() {
        return prevStage;
    }

    /**
     * The counter is created lazily at 0 and incremented before returning, so the first call
     * returns 1, the next 2. setSequenceNo can swap the counter: the next call returns the new
     * counter's value plus one, and passing null restarts the count at 1.
     */
    public synchronized  long getSequenceNo()  {
        if( null == sequenceNo ){
            sequenceNo = new AtomicLong(0);
            sequenceNo.set(0);
            NxLogcat.d( "Set sequenceNo 0" ) ;
        }

        return sequenceNo.incrementAndGet();
    }

    public String getToyVersion() {
        return toyVersion;
    }

    public void setToyVersion(String version) {
        toyVersion = version;
    }

    public String getAdid() {
        return adid;
    }

    public String getMid() {
        return mid;
    }
    public String getAppSetId() { return appSetId; }
    /**
     * Overrides whatever loadAppSetId stored; a later successful load overwrites this again.
     */
    public void setAppSetId(final String id) { appSetId = id; }
    public String getUuid2() {
        return uuid2;
    }
    public String getClientIPAddress() {
        return clientIPAddress;
    }

    /**
     * Starts at 0 until setCurrentLogKey runs.
     */
    public long getCurrentLogKey() {
        return currentLogKey;
    }

    public void setCurrentLogKey(long currentLogKey) {
        this.currentLogKey = currentLogKey;
    }

    /**
     * Returns the same map reference given to initialize or setGameClientInfo, so changes made
     * through it are seen by every reader.
     */
    public Map<String, Object> getGameClientInfo() {
        return gameClientInfo;
    }

    /**
     * Writes the same field as setClientIPAddress, replacing the address initialize read from the
     * local interfaces.
     */
    public void setIpAdress(String ipAddress) {
        this.clientIPAddress = ipAddress;
    }

    public String getAppVersion() {
        return appVersion;
    }
    public long getAppVersionCode() {
        return appVersionCode;
    }
    public String getOsName() {
        return osName;
    }
    public String getDeviceName() {
        return deviceName;
    }
    public String getLogServer() {
        return logServer;
    }

    public void setLogServer(String logServer) {
        this.logServer = logServer;
    }
    public void setUuid2(String uuid2) {
        this.uuid2 = uuid2;
    }
    public void setAdid(String adid) {
        this.adid = adid;
    }
    public void setMid(String mid) {
        this.mid = mid;
    }
    public void setClientIPAddress(String clientIPAddress) {
        this.clientIPAddress = clientIPAddress;
    }
    public void setSequenceNo(AtomicLong sequenceNo) {
        this.sequenceNo = sequenceNo;
    }
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
    public void setAppVersionCode(long versionCode) {
        this.appVersionCode = versionCode;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setGameClientInfo(Map<String, Object> gameClientInfo) {
        this.gameClientInfo = gameClientInfo;
    }

    public int getDevLogLevel() {
        return devLogLevel;
    }

    public void setDevLogLevel( int level ) {
        this.devLogLevel = level;
    }

    public boolean isTimeSync() {
        // Starts false until setTimeSync runs.
        return timeSync;
    }

    public void setTimeSync(boolean timeSync) {
        this.timeSync = timeSync;
    }

    public String getResourceUserIdentifier() {
        return resourceUserIdentifier;
    }

    public void setResourceUserIdentifier(String resourceUserIdentifier) {
        this.resourceUserIdentifier = resourceUserIdentifier;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public boolean isEnterGameScreen() {
        return enterGameScreen;
    }

    public void setEnterGameScreen(boolean enterGameScreen) {
        this.enterGameScreen = enterGameScreen;
    }

    public boolean isInitLogInfo() {
        // False until initialize finishes or setInitLogInfo is called.
        return initLogInfo;
    }

    public void setInitLogInfo(boolean setLogInfo) {
        this.initLogInfo = setLogInfo;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getOstype() {
        return ostype;
    }

    public void setOstype(String ostype) {
        this.ostype = ostype;
    }

    /**
     * Raw Map with no type parameters, so callers cast its keys and values themselves.
     */
    public Map getCommonBodyInfo() {
        return commonBodyInfo;
    }

    public void setCommonBodyInfo(Map commonBodyInfo) {
        this.commonBodyInfo = commonBodyInfo;
    }

    public String getDeviceCodeName() {
        return deviceCodeName;
    }

    public void setDeviceCodeName(String deviceCodeName) {
        this.deviceCodeName = deviceCodeName;
    }

    public Map<String, Object> getExtraCommonFieldInfo() {
        return extraCommonFieldInfo;
    }

    public void setExtraCommonFieldInfo(Map<String, Object> extraCommonFieldInfo) {
        this.extraCommonFieldInfo = extraCommonFieldInfo;
    }

    /**
     * Grows by one entry for each new log type passed to checkAndSetOnlyOnceType and is touched
     * nowhere else.
     */
    private static Set<String> onceTypeContainer = new HashSet<String>();

    /**
     * Assigned on each midForDevice call; null before the first one.
     */
    private NxSharedPreference sharedPreference;

    /**
     * adid and appSetId hold VALUE_NOT_LOADED until a load succeeds or a setter runs.
     */
    private String adid = VALUE_NOT_LOADED;
    private String appSetId = VALUE_NOT_LOADED;
    /**
     * mid, uuid2, appId, carrierName and clientIPAddress are null until initialize or their
     * setters assign them.
     */
    private String mid;
    private String clientIPAddress;
    private String uuid2;
    private String appId;
    private String carrierName;

    private long currentLogKey;
    private int devLogLevel = 99999;

    /**
     * Null until the first getSequenceNo call creates it.
     */
    private AtomicLong sequenceNo = null;
    private Map<String, Object> gameClientInfo;

    private String appVersion;
    private long appVersionCode;
    private String osName;
    private String deviceName;
    private String deviceCodeName;
    private String toyVersion;
    private String logServer;
    private String resourceUserIdentifier;

    private boolean timeSync;

    private Map commonBodyInfo;
    private Map<String, Object> extraCommonFieldInfo;
    private String serviceId;
    /**
     * Defaults to VALUE_OSTYPE_ANDROID until setOstype changes it.
     */
    private String ostype = VALUE_OSTYPE_ANDROID;
    private boolean enterGameScreen;
    private boolean initLogInfo;

    /**
     * Holds -3 until setPrevStage runs.
     */
    private int      prevStage    = -3;

    public static final String KEY_TOYLOG_TYPE = "TOY_";
    public static final String KEY_DEV_LOG_TYPE = "NXLog_DevLog";
    public static final String KEY_STABILITY_TYPE  = "stability";
    public static final String ONLYONCE_PRE_TAG = "OncePerKeyLog_";
    public static final String KEY_INFO_USER_TYPE = "Info_User";

    /**
     * Field names used as keys in log records; KEY_MID is also the key under which midForDevice
     * saves the mid and initialize rewrites gameClientInfo.
     */
    public static final String KEY_ADID                  = "adid";
    public static final String KEY_APPLOCALE             = "applocale";
    public static final String KEY_APPVERSION            = "appversion";
    public static final String KEY_APPVERSIONCODE        = "appversioncode";
    public static final String KEY_APPID                 = "appid";
    public static final String KEY_CREATE_DATE           = "createdate";
    public static final String KEY_COMMENT               = "comment";
    public static final String KEY_CURRENT_STEP          = "currentstep";
    public static final String KEY_DEVICENAME            = "devicename";
    public static final String KEY_OSNAME                = "osname";
    public static final String KEY_COUNTRYNAME           = "countryname";
    public static final String KEY_CARRIERNAME           = "carriername";
    public static final String KEY_IDFV                  = "idfv";
    public static final String KEY_MID                   = "mid";    // The specification is same as UUID.
    public static final String KEY_ERROR_CODE            = "errorCode";
    public static final String KEY_FUNNEL_INFO           = "funnelinfo";
    public static final String KEY_CLIENT_IP_ADDRESS     = "ipaddress";
    public static final String KEY_MOBILE_FUNNEL_TYPE    = "Mobile_Funnel";
    public static final String KEY_LOG_TYPE              = "type";
    public static final String KEY_DEV_MESSAGE           = "message";
    public static final String KEY_DEV_LEVEL             = "level";
    public static final String KEY_SEQUENCE_NO           = "sequenceno";
    public static final String KEY_SESSION_ID            = "sessionid";
    public static final String KEY_FUNNEL_STAGE_NAME     = "funnelstagename";
    public static final String KEY_VERSION               = "version";
    public static final String KEY_OSTYPE                = "ostype";
    public static final String KEY_SERVICE_ID            = "serviceid";
    public static final String KEY_DEVICE_CODE_NAME      = "devicecodename";
    public static final String KEY_TIME_SYNC             = "timesync";
    public static final String KEY_PREV_STAGE_CODE       = "prevStage";
    public static final String KEY_STAGE_CODE            = "stage";
    public static final String KEY_EXTERNAL_PERIOD       = "external_period";
    public static final String KEY_EXTERNAL_TIMEUNIT     = "external_timeunit";
    public static final String KEY_NULL_TYPE             = "null_type";
    public static final String KEY_INFO_USER_BODY_TYPE   = "info_user";
    public static final String KEY_INITIALIZE_TYPE        = "initialize";
    public static final String KEY_COMMON_BODY_GAME_STATE = "nasdk_gamestate";
    public static final String KEY_UUID = "uuid";
    public static final String KEY_UUID2 = "uuid2";

    public static final String VALUE_DEFAULT_TYPE = "log";
    /**
     * Holds the literal date pattern text, not a real timestamp.
     */
    public static final String VALUE_DEFAULT_CREATE_DATE = "YYYY-MM-DDTHH:MM:SS.SSSZ";
    public static final String VALUE_DEFAULT_TIME_SYNC = "XXXXX";
    public static final String VALUE_OSTYPE_ANDROID = "2";

    public static final String VALUE_NEXON_ANALYTICS_SDK_VERSION = "2.3.15.0";
    public static final String VALUE_NXLOG_VERSION = "1.0.0";
    /**
     * Initial value of adid and appSetId, still returned by their getters while no load or setter
     * has succeeded.
     */
    public static final String VALUE_NOT_LOADED = "NotLoaded";
    public static final int    VALUE_EXECUTION_STAGE = 4; // Execute Stage
    public static final int    VALUE_STAGE_INVALID_CODE = -9999;

}
