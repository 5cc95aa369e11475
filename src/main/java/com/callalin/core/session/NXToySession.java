package com.callalin.core.session;

/**
 * A signed-in user's session; kept as JSON (field names as here).
 */
public class NXToySession {
    private long npsn;
    private String nptoken;
    private int type;
    private String umKey;
    private long nexonSn;

    public NXToySession() {
    }

    public NXToySession(long npsn, String nptoken, int type) {
        this.npsn = npsn;
        this.nptoken = nptoken;
        this.type = type;
    }

    public long getNpsn() {
        return npsn;
    }

    public String getNptoken() {
        return nptoken;
    }

    /**
     * The login type (NXToyLoginType value).
     */
    public int getType() {
        return type;
    }

    public String getUMKey() {
        return umKey;
    }

    public long getNexonSn() {
        return nexonSn;
    }
}
