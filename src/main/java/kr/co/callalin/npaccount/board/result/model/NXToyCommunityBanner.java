/*
 * Describes one community event banner with its image URLs, link target, title and display period,
 * and defines a link-type enum whose constants are looked up by name.
 */
package kr.co.callalin.npaccount.board.result.model;

import androidx.annotation.Nullable;

import com.callalin.core.util.NXStringUtil;

/**
 * 커뮤니티 이벤트 배너 정보.
 */
public class NXToyCommunityBanner {
    public long bannerId;
    public String exposureType;
    public String verticalImageUrl;
    public String horizontalImageUrl;
    public String linkValue;
    public String linkType;
    public String title;
    public String startDate;
    public String endDate;

    public enum NXToyCommunityBannerLinkType {
        WEB_LINK(0),
        THREAD(1),
        BOARD(2),
        META(3),
        NONE(4);

        private int value;

        NXToyCommunityBannerLinkType(int value) {
            this.value = value;
        }

        /**
         * Returns the constant's number as text, so THREAD gives "1" and NONE gives "4".
         */
        public String getValue() {
            return String.valueOf(value);
        }

        /**
         * Matches against the constant name, case-sensitively, so "BOARD" yields BOARD while
         * "board" or "2" yield null. Null also comes back when NXStringUtil.isNull accepts the
         * input.
         */
        @Nullable
        public static NXToyCommunityBannerLinkType valueOrNullOf(String name) {
            if (NXStringUtil.isNull(name)) {
                return null;
            }

            for (NXToyCommunityBannerLinkType linkType : values()) {
                if (name.equals(linkType.name()))
                    return linkType;
            }

            return null;
        }
    }
}
