package com.sysavio.neptune.alerts.service;

import com.ericsson.neptune.alerts.entity.Alert;
import com.ericsson.neptune.alerts.entity.AlertsSummary;

import java.util.List;

/**
 * Holds the alerts gathered from the alert providers.
 */
public interface IAlertsAggregationService {

    /** Schedules the polling of the alert providers. */
    void start() throws Exception;

    AlertsSummary getSummary();

    /** @return The alerts of the last poll, or null before the first one. */
    List<Alert> getAlerts();

    /** Replaces the alerts. */
    void setAlerts(List<Alert> alerts);
}
