/*
 * Builds a SystemSnapshot body from the game's system info and the device memory figures;
 * createSystemSnapshotBody must run before createLog, or the body goes out empty.
 */
package com.callalin.nexonanalyticssdk.log;

import android.app.ActivityManager;
import android.content.Context;

import com.callalin.nexonanalyticssdk.util.NxUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's system info together with the device's memory state at the time.
 */
public class NxSystemSnapshotLog extends NxLog {
    public static final String TYPE_NAME = "SystemSnapshot";

    private final Object systemInfo;
    private final Map<String, Object> snapshotBody = new HashMap<>();

    public NxSystemSnapshotLog(Object systemInfo) {
        super(TYPE_NAME, null, true);
        this.systemInfo = systemInfo;
    }

    public void createSystemSnapshotBody(Context context) {
        // A string is parsed into nested collections, so it goes out as JSON structure; any other
        // value is kept as it is.
        snapshotBody.put("systeminfo", systemInfo instanceof String
                ? NxUtils.parseToMultiCollection((String) systemInfo) : systemInfo);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        // Memory values are in bytes, read when this method runs, not when the log is built.
        snapshotBody.put("totalmemory", memoryInfo.totalMem);
        snapshotBody.put("availablememory", memoryInfo.availMem);
        snapshotBody.put("lowmemory", memoryInfo.lowMemory);
    }

    @Override
    protected Map<String, Object> createBody() {
        return snapshotBody;
    }
}
