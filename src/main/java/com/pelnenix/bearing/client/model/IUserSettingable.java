package com.pelnenix.bearing.client.model;

/**
 * A setting that may belong to the signed-in user rather than to the event or the app.
 */
public interface IUserSettingable {

    /**
     * Returns true when the setting belongs to the user, so it is removed at log out.
     */
    boolean getIsUserSetting();
}
