package com.pelnenix.bearing.client.global.model.list;

/**
 * A list model whose rows are split into sections, each led by a header row.
 */
public interface ISectionedModel {

    /**
     * @return the header text when the row at the position is a section header, otherwise null
     */
    String getHeaderStringForPosition(int position);
}
