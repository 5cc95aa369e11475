package kr.co.callalin.npaccount.board.request;

import com.callalin.core.requestpostman.request.NXToyCommunityRequest;

import kr.co.callalin.npaccount.board.result.NXToyGetCommunityResult;

/**
 * Asks the community server for the home of the community that serves the given country.
 * A positive lastAccessCommunityId asks for that community instead.
 */
public class NXToyGetCommunityRequest extends NXToyCommunityRequest {

    public NXToyGetCommunityRequest(String serviceClientId, String countryCode, long lastAccessCommunityId) {
        super("/home", NXToyGetCommunityResult.class);
        putBody("serviceClientId", serviceClientId);
        putBody("countryCode", countryCode);
        putBody("lastAccessCommunityId", lastAccessCommunityId);
    }
}
