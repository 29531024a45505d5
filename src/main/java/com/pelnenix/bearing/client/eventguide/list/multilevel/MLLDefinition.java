package com.pelnenix.bearing.client.eventguide.list.multilevel;

/**
 * Where the paging of a multi-level list stands: the offset of the next page and the total number
 * of rows the list has (-1 until it is counted).
 */
public class MLLDefinition {

    /**
     * The number of rows in a page.
     */
    public static final int PAGE_SIZE = 25;

    /**
     * Starts at 0, so the first page loaded begins with the first row.
     */
    private int offset;

    /**
     * The list's total number of rows, -1 while not counted.
     */
    int totalRecordsCount = -1;

    /**
     * @return the index of the first row of the page to load
     */
    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * @return the list's total number of rows, -1 while not counted
     */
    public int getTotalRecordsCount() {
        return totalRecordsCount;
    }

    /**
     * Setting -1 marks the list as not counted again.
     */
    public void setTotalRecordCount(int count) {
        this.totalRecordsCount = count;
    }
}
