package com.callalin.nexonanalyticssdk.thread;

/**
 * Base of the SDK's own threads.
 */
public class NxDefaultThread extends Thread {
    public NxDefaultThread(String name) {
        super(name);
    }
}
