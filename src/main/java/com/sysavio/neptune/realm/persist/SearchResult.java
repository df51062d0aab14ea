/*
 * Holds one page of search results together with the total number of matches; both are set once in
 * the constructor, and the list is kept as the caller passed it.
 */
package com.sysavio.neptune.realm.persist;

import java.io.Serializable;
import java.util.List;

/**
 * One page of search results and the total number of matches.
 */
public class SearchResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<T> results;
    private final int totalCount;

    public SearchResult(List<T> results, int totalCount) {
        this.results = results;
        this.totalCount = totalCount;
    }

    public List<T> getResults() {
        return results;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
