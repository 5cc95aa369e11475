// Stands in for the Adjust 4.x SDK's log levels (the ones the event-key provider and the stand-in use).
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE,
    INFO
}
