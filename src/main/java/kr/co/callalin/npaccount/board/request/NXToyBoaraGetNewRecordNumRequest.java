/*
 * Builds a request to the BoaraServer path /record/new-count that sends the configured Boara API
 * key with the sender id. The reply is parsed as NXPCommunityAlarmInfoResult.
 */
package kr.co.callalin.npaccount.board.request;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.requestpostman.request.NXToyRequest;

import kr.co.callalin.npaccount.board.result.NXPCommunityAlarmInfoResult;

/**
 * Asks the board server how many new records the sender (one per community) has.
 */
public class NXToyBoaraGetNewRecordNumRequest extends NXToyRequest {

    public NXToyBoaraGetNewRecordNumRequest(String senderId) {
        super(NXPApplicationConfigInterface.ServerType.BoaraServer, "/record/new-count", NXPCommunityAlarmInfoResult.class);
        // The API key is read from the config manager when the request is constructed, not when it
        // is sent.
        putBody("apiKey", NXPApplicationConfigManager.getInstance().getBoaraApiKey());
        putBody("senderId", senderId);
    }
}
