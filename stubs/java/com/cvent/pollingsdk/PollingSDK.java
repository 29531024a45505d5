/*
 * Stands in for the polling SDK (com.cvent.pollingsdk), the maker's own library that no package
 * registry serves. Only what the app calls is here. The polling server cannot be had, so a
 * launch does not fetch the survey: it readies the survey for PollingSDKActivity at once.
 */
package com.cvent.pollingsdk;

import android.content.Context;

import com.cvent.pollingsdk.init.LaunchStatus;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Launches surveys and polls. The app initialises it once, launches a survey, and on SUCCESS
 * opens {@link com.cvent.pollingsdk.view.PollingSDKActivity}, which shows the launched survey.
 */
public class PollingSDK {

    private static Context context;

    private static UUID surveyId;
    private static UUID surveyContext;
    private static Map<String, Object> metadata = Collections.emptyMap();

    /**
     * Initialises the SDK; later calls keep the first context.
     */
    public static synchronized void init(Context appContext) {
        if (context == null) {
            context = appContext.getApplicationContext();
        }
    }

    /**
     * Readies the survey for PollingSDKActivity and tells the callback: SUCCESS, or NOT_READY
     * when there is no survey id.
     *
     * @throws NotInitializedException when {@link #init(Context)} was not called
     */
    public static synchronized void launch(UUID surveyId, UUID surveyContext, Map<String, Object> metadata,
                                           LaunchStatus callback) throws NotInitializedException {
        if (context == null) {
            throw new NotInitializedException("PollingSDK.init was not called");
        }
        if (surveyId == null) {
            callback.call(LaunchStatus.LaunchStateEnum.NOT_READY);
            return;
        }
        PollingSDK.surveyId = surveyId;
        PollingSDK.surveyContext = surveyContext;
        PollingSDK.metadata = metadata == null ? Collections.<String, Object>emptyMap()
                : new HashMap<String, Object>(metadata);
        callback.call(LaunchStatus.LaunchStateEnum.SUCCESS);
    }

    /**
     * @return the id of the survey launched last, null before any launch
     */
    public static synchronized UUID getSurveyId() {
        return surveyId;
    }

    /**
     * @return the context the last survey was launched in
     */
    public static synchronized UUID getSurveyContext() {
        return surveyContext;
    }

    /**
     * @return the metadata the last survey was launched with
     */
    public static synchronized Map<String, Object> getMetadata() {
        return metadata;
    }
}
