package kr.co.callalin.npaccount.board.result.model;

import java.util.List;

/**
 * Home screen of a community: main banners (place1), sub banners (place2) and threads (place3).
 */
public class NXToyCommunityHome {
    public BannerPlace place1;
    public BannerPlace place2;
    public ThreadPlace place3;

    public static class BannerPlace {
        public List<NXToyCommunityBanner> banners;
    }

    public static class ThreadPlace {
        public List<NXToyCommunityThread> threads;
    }
}
