/*
 * Holds the community-home response: the home model, the community's country codes, id, alias,
 * language and user title, and a list of region-change entries. Each entry repeats the identifying
 * fields and adds display flags. All three constructors lead into the NXToyResult error-code
 * constructor.
 */
package kr.co.callalin.npaccount.board.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.npaccount.board.result.model.NXToyCommunityHome;

/**
 * 커뮤니티 홈 정보 응답 정보
 */
public class NXToyGetCommunityResult extends NXToyResult {
    public NXToyCommunityHome communityHome;
    public List<String> countryCodes;
    public long communityId;
    public String alias;
    public String languageCode;
    public String userTitle;
    /**
     * Starts as an empty list rather than null, so readers can iterate it even when the response
     * has no region changes.
     */
    public List<NXPCommunityRegionChange> regionChangeList = new ArrayList<>();

    /**
     * 커뮤니티 지역 변경 정보.
     */
    public class NXPCommunityRegionChange extends NXClassInfo {
        public List<String> countryCodes;
        public long communityId;
        public String alias;
        public String languageCode;
        public String userTitle;
        public String communityType;
        public String gaCode;
        public String stickerUseYn;
        public String sdkFooterYn;
    }

    public NXToyGetCommunityResult(int errorCode, String errorText, String detailInfo){
        super(errorCode, errorText, detailInfo);
    }

    /**
     * Default construction passes error code 0 and empty error and detail texts.
     */
    public NXToyGetCommunityResult() {
        this(0, "", "");
    }

    public NXToyGetCommunityResult(int errorCode, String errorText) {
        this(errorCode, errorText, "");
    }

}
