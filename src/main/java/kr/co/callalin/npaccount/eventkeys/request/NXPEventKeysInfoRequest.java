package kr.co.callalin.npaccount.eventkeys.request;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.requestpostman.request.NXToyRequest;

import kr.co.callalin.npaccount.eventkeys.result.NXPEventKeysInfoResult;

/**
 * Asks the toy server for the service's event keys and marketing tool settings.
 */
public class NXPEventKeysInfoRequest extends NXToyRequest {

    public NXPEventKeysInfoRequest() {
        super(NXPApplicationConfigInterface.ServerType.Bolt, "/eventkeys/info", NXPEventKeysInfoResult.class);
        putBody("service_id", NXPApplicationConfigManager.getInstance().getServiceId());
    }
}
