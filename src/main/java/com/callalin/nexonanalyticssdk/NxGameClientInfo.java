package com.callalin.nexonanalyticssdk;

/**
 * What the game tells the SDK about itself at initialization.
 */
public class NxGameClientInfo {
    public String serviceId;
    public String mid;
    /** Collector address, e.g. "https://host/path"; handed to NxLogSendWorker.setDomain. */
    public String regionDomain;
    public String appLocale;
    public String countryName;
    public String toyVersion;
}
