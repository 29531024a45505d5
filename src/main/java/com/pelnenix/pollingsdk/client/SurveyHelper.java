/*
 * Launches a survey or poll through the polling SDK for the selected event, optionally tied to a
 * session, organization or person. The instance launchSurvey builds a context UUID and metadata
 * from the related entity and checks feature flags. It then hands off to the static launchSurvey,
 * which logs analytics and calls PollingSDK.launch with this helper as the LaunchStatus callback.
 * The SDK answers through call, which starts PollingSDKActivity on success or shows an error
 * dialog otherwise. A static flag is set before the SDK launch and cleared in call, and it blocks
 * a second launch from any helper while one is pending.
 */
package com.pelnenix.pollingsdk.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Organization;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.cvent.pollingsdk.NotInitializedException;
import com.cvent.pollingsdk.PollingSDK;
import com.cvent.pollingsdk.init.LaunchStatus;
import com.cvent.pollingsdk.view.PollingSDKActivity;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class SurveyHelper implements LaunchStatus
{
    private static final String TAG = SurveyHelper.class.getSimpleName();

    private static final boolean DEBUG = DebugConstants.DEBUG_SURVEYS;

    public final Survey survey;
    public final SyncObject relatedEntity;
    /**
     * Held weakly so a pending SDK callback does not keep the activity alive; call checks for null
     * or a finishing activity before using it.
     */
    public final WeakReference<Context> activityContextRef;
    /**
     * Stays "unknown" unless a non-null survey is present; that value matches neither STANDARD nor
     * POLLING, so the type-specific checks are skipped and failure dialogs use the generic survey
     * message.
     */
    private String surveyType = "unknown";

    /**
     * Static, so every helper shares it: the static launchSurvey sets it just before
     * PollingSDK.launch and refuses new launches while it is true, and call resets it.
     */
    public static boolean isPreparingToLaunchSurvey = false;

    public SurveyHelper(Survey survey, SyncObject relatedEntity, Context activityContext)
    {
        this.survey = survey;
        this.relatedEntity = relatedEntity;
        this.activityContextRef = new WeakReference<>(activityContext);
    }

    private Context getActivityContext()
    {
        return activityContextRef.get();
    }

    /**
     * Does nothing when no event is selected. A null survey skips context generation, and the
     * static overload then reports NOT_READY to call.
     */
    public void launchSurvey()
    {
        Event event = Event.getSelectedEvent();
        UUID cventSurveyContext = null;
        if (event != null) {
            if(survey != null){
                surveyType = survey.getSurveyType();
                String externalRef = null;
                if (relatedEntity instanceof Session) {
                    externalRef = ((Session) relatedEntity).getExternalRef();
                }
                // The context combines the event oid, the survey id as a string, the related
                // entity's oid (null without an entity) and the survey's generator type; an
                // external reference is passed only for sessions.
                cventSurveyContext = Survey.generateSurveyContext(event.getOid(),
                       String.valueOf(survey.getCventSurveyId()),
                       relatedEntity == null ? null : relatedEntity.getOid(),
                       survey.getContextUuidGeneratorType(), externalRef);
            }


            /*
            * Check if this feature is enabled or not
            * */
            if (ApplicationSettings.isFeatureEnabled("polling")) {
                // With polling enabled, standard surveys need the event's SURVEY feature and polls
                // need its POLL feature, compared without regard to case.
                if (!event.featureEnabled(Event.Feature.SURVEY) && Survey.SurveyType.STANDARD.value().equalsIgnoreCase(surveyType)) {
                    showErrorDialog(R.string.survey_not_available_error_message);
                    return;
                }
                if (!event.featureEnabled(Event.Feature.POLL) && Survey.SurveyType.POLLING.value().equalsIgnoreCase(surveyType)) {
                    showErrorDialog(R.string.poll_not_available_error_message);
                    return;
                }
            } else {
                // With polling disabled, every survey type needs the SURVEY feature.
                if (!ApplicationSettings.isFeatureEnabled("polling") && !event.featureEnabled(Event.Feature.SURVEY)) {
                    showErrorDialog(R.string.survey_not_available_error_message);
                    return;
                }
            }


            if (DEBUG)
                CCLogger.log(TAG,
                        String.format("launchSurvey id = %s, surveycontext = %s", survey == null ? null : survey.getCventSurveyId(),
                                cventSurveyContext));

            // Metadata stays empty when there is no related entity, and entityTableName stays null
            // for entity types other than the three below.
            Map<String, Object> metadata = new HashMap<>();
            String capturedName = null;
            String entityTableName = null;
            // make sure surveys related to activity get processed as part of activity
            if (relatedEntity != null) {
                if (relatedEntity instanceof Session) {
                    Session session = (Session) relatedEntity;

                    // The captured name is the session name followed by its start time as
                    // yyyy-MM-dd HH:mm:ss plus a zone abbreviation, in the selected event's time
                    // zone and US locale.
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz", Locale.US);
                    dateFormatter.setTimeZone(Event.getSelectedEventTimeZone());
                    capturedName = String.format("%s %s", session.getName(),
                            dateFormatter.format(session.getStartDatetime()));
                    entityTableName = "activities";
                } else if (relatedEntity instanceof Organization) {
                    Organization organization = (Organization) relatedEntity;
                    capturedName = organization.getOrganizationName();
                    entityTableName = "organizations";
                } else if (relatedEntity instanceof Person) {
                    Person person = (Person) relatedEntity;
                    capturedName = person.getDisplayName();
                    // Falls back to "first last" when the display name is empty; a null part is
                    // formatted as the text "null".
                    if (TextUtils.isEmpty(capturedName))
                        capturedName = String.format("%s %s", person.getFirstName(), person
                                .getLastName());
                    entityTableName = "people";
                }

                if (relatedEntity instanceof Session) {
                    // sessions are reported with the entity type "Activity"
                    metadata.put("entityType", "Activity");
                } else {
                    // Other entities report their simple class name, for example "Organization" or
                    // "Person".
                    metadata.put("entityType", relatedEntity.getClass().getSimpleName());
                }
                metadata.put("entityOid", relatedEntity.getOid());
                metadata.put("capturedName", capturedName);
            }
            // Passes this helper as the callback so the SDK's result comes back to call.
            launchSurvey(survey, cventSurveyContext, metadata, relatedEntity != null ? relatedEntity.getOid() : null, entityTableName, event, this);
        }

    }

    /**
     * Method is called by polling sdk to handle different launch status.
     * On success the polling activity is started, otherwise an error dialog is shown.
     * @param launchStateEnum the results of launching a survey
     */
    @Override
    public void call(LaunchStateEnum launchStateEnum)
    {
        // With no usable activity nothing can be shown, but the static flag is still cleared so
        // later launches are not blocked.
        if (getActivityContext() == null
            || getActivityContext() instanceof Activity && ((Activity) getActivityContext()).isFinishing()){
            CCLogger.error(TAG, "context of SurveyHelper is null, or activity context is finishing");
            isPreparingToLaunchSurvey = false;
            return;
        }

        if (DEBUG)
            CCLogger.log(TAG, "launch survey status: " + launchStateEnum.toString());


        switch (launchStateEnum) {
            // Starts PollingSDKActivity for a result with request code 2937; the context must be
            // an Activity for this cast.
            case SUCCESS:
                ((Activity) getActivityContext())
                    .startActivityForResult(new Intent(getActivityContext(),
                        PollingSDKActivity.class), 2937);
                    break;
            default:
                CCLogger.warn(TAG,
                        "survey or poll is not launched successfully, surveyId: " +
                            (survey == null ? null : survey.getCventSurveyId()) +
                            ", launch status: " + launchStateEnum.toString());

                // Picks the dialog text from surveyType, compared case-sensitively here; unknown
                // types and the polling-disabled case get the survey message.
                if (ApplicationSettings.isFeatureEnabled("polling")) {
                    // Survey/Poll could not be launched for some reason.
                    if (Survey.SurveyType.STANDARD.value().equals(surveyType)) {
                        showErrorDialog(R.string.survey_not_available_error_message);
                    } else if (Survey.SurveyType.POLLING.value().equals(surveyType)) {
                        showErrorDialog(R.string.poll_not_available_error_message);
                    } else {
                        showErrorDialog(R.string.survey_not_available_error_message);
                    }
                } else {
                    showErrorDialog(R.string.survey_not_available_error_message);
                }

        }

        // Reached after success and after every failure, releasing the shared launch guard.
        isPreparingToLaunchSurvey = false;
    }

    /**
     * message is a string resource id; the dialog has no title and a single OK button.
     */
    public void showErrorDialog(int message)
    {
        SimpleAlertDialogBuilder.showSingleButtonDialogWithoutTitle(getActivityContext(), message, R.string.universal_ok, null);
    }

    /**
     * Static so it can run without a helper instance; analytics are logged for any non-null
     * survey, even when the launch is then refused.
     */
    public static void launchSurvey(Survey survey, UUID surveyContext,
                                    Map<String, Object> metadata, String entityOid, String tableName, Event activeEvent, LaunchStatus launchStatusCallback)
    {
        if (survey != null) {
            AnalyticsEngine.logEventSurveyAction(activeEvent, survey, entityOid, tableName);
        }

        // Needs a live survey with an id; otherwise the callback gets NOT_READY at once and the
        // flag is never set.
        if (survey != null && survey.isLive() && survey.getCventSurveyId() != null) {

            if (isPreparingToLaunchSurvey) {
                CCLogger.warn(TAG, "prevent surveyId " + survey.getCventSurveyId() + " from launch because there is other survey during launching state");
                // Returns without calling the callback, so this caller shows no dialog and leaves
                // the flag to the pending launch.
                return;
            } else {
                if (DEBUG)
                    CCLogger.log(TAG, "launch survey with surveyId = " + survey.getCventSurveyId() + ", surveyContext = " + surveyContext);

                // Set before the SDK call so any launch attempted while the SDK is still working
                // is refused.
                isPreparingToLaunchSurvey = true;

                try {
                    PollingSDK.launch(survey.getCventSurveyId(), surveyContext, metadata, launchStatusCallback);
                } catch (NotInitializedException e) {
                    CCLogger.error(TAG, "launchSurvey", e.getMessage());
                    // Reporting SDK_NOT_INITIALIZED through the callback is what clears the flag
                    // again in call.
                    launchStatusCallback.call(LaunchStateEnum.SDK_NOT_INITIALIZED);
                }
            }
        } else {
            launchStatusCallback.call(LaunchStateEnum.NOT_READY);
        }
    }
}
