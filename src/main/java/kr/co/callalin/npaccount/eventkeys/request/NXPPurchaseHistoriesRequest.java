/*
 * Builds the Bolt-server request for one player's purchase histories; the reply is parsed into
 * NXPEventKeysPurchaseHistoriesResult.
 */
package kr.co.callalin.npaccount.eventkeys.request;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.requestpostman.request.NXToyRequest;

import kr.co.callalin.npaccount.eventkeys.result.NXPEventKeysPurchaseHistoriesResult;

/**
 * Asks the toy server for the earlier purchases of a player (npsn).
 */
public class NXPPurchaseHistoriesRequest extends NXToyRequest {

    public NXPPurchaseHistoriesRequest(String npsn) {
        super(NXPApplicationConfigInterface.ServerType.Bolt, "/eventkeys/purchase-histories",
                NXPEventKeysPurchaseHistoriesResult.class);
        // The service ID is read from the config manager when the request is built, so that
        // manager must already hold it.
        putBody("service_id", NXPApplicationConfigManager.getInstance().getServiceId());
        putBody("npsn", npsn);
    }
}
