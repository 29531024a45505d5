package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import com.pelnenix.util.CCLogger;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * A survey or poll of the event, run by the polling SDK. Kept in the event database.
 */
@DatabaseTable(tableName = "surveys")
public class Survey extends SyncObject {

    private static final String TAG = Survey.class.getSimpleName();

    private static final String SURVEY_TYPE = "survey_type";
    private static final String CVENT_SURVEY_ID = "cvent_survey_id";
    private static final String IS_LIVE = "is_live";
    private static final String CONTEXT_UUID_GENERATOR_TYPE = "context_uuid_generator_type";

    /**
     * Generator type giving one context per event: every answer to the survey in the event
     * shares it.
     */
    private static final String GENERATOR_EVENT = "event";

    /**
     * Generator type giving one context per external reference of the related session (falling
     * back to the related entity when it has none).
     */
    private static final String GENERATOR_EXTERNAL_REF = "external_ref";

    /**
     * The kinds of survey; the value is what the survey_type column holds.
     */
    public enum SurveyType {
        STANDARD("standard"),
        POLLING("polling");

        private final String value;

        SurveyType(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    public Survey() {
        super();
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put(SURVEY_TYPE, String.class);
        toReturn.put(CVENT_SURVEY_ID, String.class);
        toReturn.put(IS_LIVE, Boolean.class);
        toReturn.put(CONTEXT_UUID_GENERATOR_TYPE, String.class);
        return toReturn;
    }

    /**
     * Returns the survey type, a {@link SurveyType} value such as "polling".
     */
    public String getSurveyType() {
        return getAsString(SURVEY_TYPE);
    }

    /**
     * Returns the survey's id at the polling service, or null when it has none or it is not a
     * UUID.
     */
    public UUID getCventSurveyId() {
        String id = getAsString(CVENT_SURVEY_ID);
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        try {
            // Surrounding whitespace is dropped before parsing. Text that is still not a UUID is
            // logged and read as null rather than thrown.
            return UUID.fromString(id.trim());
        } catch (IllegalArgumentException e) {
            CCLogger.warn(TAG, "getCventSurveyId", String.format("survey %s has an invalid id %s", getOid(), id));
            return null;
        }
    }

    /**
     * Returns true when the survey is open for answers.
     */
    public boolean isLive() {
        return getAsBoolean(IS_LIVE);
    }

    /**
     * Returns how the survey context is made: "event", "external_ref", or anything else for one
     * context per related entity.
     */
    public String getContextUuidGeneratorType() {
        return getAsString(CONTEXT_UUID_GENERATOR_TYPE);
    }

    /**
     * Makes the context UUID under which answers to a survey are grouped. The same inputs always
     * give the same UUID: per event for the "event" generator type, per external reference for
     * "external_ref" (per related entity when the reference is empty), and per related entity
     * otherwise.
     */
    public static UUID generateSurveyContext(String eventOid, String surveyId, String relatedEntityOid,
                                             String uuidGeneratorType, String externalRef) {
        String scope;
        if (GENERATOR_EVENT.equals(uuidGeneratorType)) {
            // Only the event and survey go into the name, so every entity and reference shares one
            // context. For "e1" and "s1" the name is "e1:s1".
            scope = "";
        } else if (GENERATOR_EXTERNAL_REF.equals(uuidGeneratorType) && !TextUtils.isEmpty(externalRef)) {
            // The ":ref:" and ":entity:" markers keep a reference and an entity oid with the same
            // text apart, as in "e1:s1:ref:R7" versus "e1:s1:entity:R7".
            scope = ":ref:" + externalRef;
        } else {
            // Also reached by "external_ref" with an empty reference. A null entity oid gives
            // ":entity:", so all such calls share one context.
            scope = ":entity:" + (relatedEntityOid == null ? "" : relatedEntityOid);
        }
        // A null event oid or survey id goes into the name as the text "null".
        String name = eventOid + ":" + surveyId + scope;
        // The UUID is derived from the name, so any change to the name's layout or encoding gives
        // every input a different context.
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }
}
