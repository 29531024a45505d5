package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * An organization at the event, such as an exhibitor or sponsor.
 */
@DatabaseTable(tableName = "organizations")
public class Organization extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Both are text columns and are added after the superclass's properties.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("organization_name", String.class);
        // This is null when the organization has no lead retrieval survey.
        toReturn.put("lead_retrieval_survey_oid", String.class);
        return toReturn;
    }

    public String getOrganizationName() {
        return getAsString("organization_name");
    }

    /**
     * @return the oid of the survey the organization's lead gatherers fill in, null when none
     */
    public String getLeadRetrievalSurveyOid() {
        return getAsString("lead_retrieval_survey_oid");
    }
}
