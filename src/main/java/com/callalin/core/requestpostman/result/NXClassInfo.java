package com.callalin.core.requestpostman.result;

/**
 * Base of the result model classes.
 */
public class NXClassInfo {
}
