/*
 * Reply body of the event-keys request: the event key list and the marketing tool settings, both
 * under result.
 */
package kr.co.callalin.npaccount.eventkeys.result;

import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of {@link kr.co.callalin.npaccount.eventkeys.request.NXPEventKeysInfoRequest}.
 */
public class NXPEventKeysInfoResult extends NXToyResult {

    /**
     * Created with an empty list and default tool settings rather than null.
     */
    public ResultSet result = new ResultSet();

    public static class ResultSet {
        public List<NXPEventKeysInfo> eventKeys = new ArrayList<>();
        public NXPMarketingToolInfo marketingTool = new NXPMarketingToolInfo();
    }
}
