/*
 * Serializable bean for one alert from a provider: an id, a severity, a message, the time it was
 * raised and the recovery options offered for it. Getters and setters only store and return the
 * given values, with no checks or copies.
 */
package com.ericsson.neptune.alerts.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * One alert of an alert provider, as its JSON sends it.
 */
public class Alert implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private SeverityType severity;
    private String message;
    private Date raised;
    /**
     * Holds the list reference it was given, and stays null until set.
     */
    private List<RecoveryOption> recoveryOptions;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public SeverityType getSeverity() {
        return severity;
    }

    public void setSeverity(SeverityType severity) {
        this.severity = severity;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getRaised() {
        return raised;
    }

    public void setRaised(Date raised) {
        this.raised = raised;
    }

    public List<RecoveryOption> getRecoveryOptions() {
        return recoveryOptions;
    }

    public void setRecoveryOptions(List<RecoveryOption> recoveryOptions) {
        this.recoveryOptions = recoveryOptions;
    }

    @Override
    public String toString() {
        // Leaves the recovery options out, so a logged alert stays on one line.
        return "Alert[id=" + id + ", severity=" + severity + ", message=" + message + ", raised=" + raised + "]";
    }
}
