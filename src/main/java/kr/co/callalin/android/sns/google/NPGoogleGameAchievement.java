package kr.co.callalin.android.sns.google;

/**
 * One achievement as loadAchievementData reports it in JSON.
 */
public class NPGoogleGameAchievement {
    public String achievementID;
    public String name;
    public int type;
    public int state;
    public int currentSteps;
    public int totalSteps;
}
