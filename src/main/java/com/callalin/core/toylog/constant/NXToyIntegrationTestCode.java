package com.callalin.core.toylog.constant;

/**
 * Marks log lines that an integration check looks for.
 */
public enum NXToyIntegrationTestCode {
    UseNGSM,
    ActivateGoogleSignIn
}
