/*
 * Serializable holder of three independent counters, one for each SeverityType. Nothing ties them
 * to a list of alerts, so the code that fills it has to keep them in step.
 */
package com.ericsson.neptune.alerts.entity;

import java.io.Serializable;

/**
 * The number of alerts of each severity.
 */
public class AlertsSummary implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each count starts at 0, and no setter rejects negative values.
     */
    private int totalErrors;
    private int totalWarnings;
    private int totalInformationals;

    public int getTotalErrors() {
        return totalErrors;
    }

    public void setTotalErrors(int totalErrors) {
        this.totalErrors = totalErrors;
    }

    public int getTotalWarnings() {
        return totalWarnings;
    }

    public void setTotalWarnings(int totalWarnings) {
        this.totalWarnings = totalWarnings;
    }

    public int getTotalInformationals() {
        return totalInformationals;
    }

    public void setTotalInformationals(int totalInformationals) {
        this.totalInformationals = totalInformationals;
    }
}
