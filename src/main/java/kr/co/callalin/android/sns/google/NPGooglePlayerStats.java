package kr.co.callalin.android.sns.google;

/**
 * The player's statistics as getPlayerStats reports them in JSON.
 */
public class NPGooglePlayerStats {
    public float averageSessionLength;
    public int daysSinceLastPlayed;
    public int numberOfPurchases;
    public int numberOfSessions;
    public float sessionPercentile;
    public float spendPercentile;
}
