/*
 * Checked database error; sendSummary catches it and stops the scheduler.
 */
package com.callalin.nexonanalyticssdk.exception;

public class NxDatabaseException extends Exception {
    public NxDatabaseException(String message) {
        super(message);
    }
}
