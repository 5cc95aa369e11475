package kr.co.callalin.npaccount.eve.request;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.requestpostman.request.NXToyRequest;

import java.util.List;

import kr.co.callalin.npaccount.eve.result.NXPEveRedDotResult;

/**
 * Asks the push server which of the character's placements carry a red dot.
 */
public class NXPGetEveRedDotRequest extends NXToyRequest {

    public NXPGetEveRedDotRequest(String characterID, List<String> placementIDs) {
        super(NXPApplicationConfigInterface.ServerType.Push, "/eve/red-dots", NXPEveRedDotResult.class);
        putBody("characterID", characterID);
        putBody("placementIDs", placementIDs);
    }
}
