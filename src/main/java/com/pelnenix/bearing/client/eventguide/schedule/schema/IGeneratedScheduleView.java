package com.pelnenix.bearing.client.eventguide.schedule.schema;

import java.util.List;

/**
 * Describes the columns of a generated schedule view table.
 */
@SuppressWarnings("NullableProblems")
public interface IGeneratedScheduleView {

    /**
     * The list of {@link ScheduleSchemaColumns} for which this table will have.
     */
    List<ScheduleSchemaColumns> getColumns();
}
