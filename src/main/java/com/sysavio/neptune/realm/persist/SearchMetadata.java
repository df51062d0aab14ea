package com.sysavio.neptune.realm.persist;

import java.io.Serializable;

/**
 * Sorting and paging of a search: the property to sort by, its order, the zero-based first
 * record and the maximum number of records. A null value leaves that part out.
 */
public class SearchMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum SortOrder {
        Ascending,
        Descending
    }

    private String sortField;
    private SortOrder sortOrder;
    private Integer startRecord;
    private Integer maximumRecordCount;

    public SearchMetadata() {
    }

    public SearchMetadata(String sortField, SortOrder sortOrder, Integer startRecord, Integer maximumRecordCount) {
        this.sortField = sortField;
        this.sortOrder = sortOrder;
        this.startRecord = startRecord;
        this.maximumRecordCount = maximumRecordCount;
    }

    public String getSortField() {
        return sortField;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Integer getStartRecord() {
        return startRecord;
    }

    public void setStartRecord(Integer startRecord) {
        this.startRecord = startRecord;
    }

    public Integer getMaximumRecordCount() {
        return maximumRecordCount;
    }

    public void setMaximumRecordCount(Integer maximumRecordCount) {
        this.maximumRecordCount = maximumRecordCount;
    }
}
