package kr.co.callalin.npaccount.board.request;

import com.callalin.core.requestpostman.request.NXToyCommunityRequest;

import kr.co.callalin.npaccount.board.result.NXToyGetCommunityResult;

/**
 * Asks for the home of the community that holds a board or a thread.
 *
 * @param type "board" or "thread"
 * @param id   the board id or thread id
 */
public class NXToyGetCommunityInfoRequest extends NXToyCommunityRequest {

    public NXToyGetCommunityInfoRequest(String type, String id, String countryCode, long lastAccessCommunityId) {
        super("/home/meta", NXToyGetCommunityResult.class);
        putBody("type", type);
        putBody("id", id);
        putBody("countryCode", countryCode);
        putBody("lastAccessCommunityId", lastAccessCommunityId);
    }
}
