package com.pelnenix.bearing.client.model;

/**
 * The social networks a user can link to the account; the lower-case name is what the user's
 * "authentications" list holds.
 */
public enum SocialNetwork {
    /**
     * Renaming a constant changes the text matched in the list, e.g. LINKEDIN matches "linkedin".
     */
    FACEBOOK,
    TWITTER,
    LINKEDIN
}
