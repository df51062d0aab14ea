package com.ericsson.neptune.alerts.entity;

/**
 * The severity of an alert.
 */
public enum SeverityType {
    Error,
    Warning,
    Informational
}
