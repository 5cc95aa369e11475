package kr.co.callalin.npaccount.eventkeys.result;

/**
 * One event title and its key at each marketing tool.
 */
public class NXPEventKeysInfo {

    public static final String NXLogKey = "nxlog";
    public static final String FirebaseAnalyticsKey = "firebaseAnalytics";
    public static final String AdjustKey = "adjust";

    public String title;
    public String nxLogKey;
    public String fAKey;
    public String adjustKey;
}
