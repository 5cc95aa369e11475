package kr.co.callalin.npaccount.board.result.model;

/**
 * A post listed on the community home.
 */
public class NXToyCommunityThread {
    public String title;
    public String writer;
    public String createDate;
    public String url;
}
