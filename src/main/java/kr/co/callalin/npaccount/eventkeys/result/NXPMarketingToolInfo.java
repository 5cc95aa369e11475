package kr.co.callalin.npaccount.eventkeys.result;

/**
 * Which marketing tools the service uses, and the Adjust app token.
 */
public class NXPMarketingToolInfo {

    public boolean useNxLog;
    public boolean useFA;
    public boolean useAdjust;
    public String adjustAppToken;
}
