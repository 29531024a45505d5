package com.pelnenix.util;

/**
 * The Hub environment the app talks to, from the string resource cc_environment.
 */
public enum Environment {
    PRODUCTION,
    STAGING
}
