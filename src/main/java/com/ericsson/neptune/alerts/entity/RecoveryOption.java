/*
 * Serializable bean for one recovery option of an alert. It holds a name, a type telling whether
 * it is run as a Command or shown as a Link, the URL to call or open, and the parameters to send.
 * Setters store the given references unchanged.
 */
package com.ericsson.neptune.alerts.entity;

import java.io.Serializable;
import java.util.Map;

/**
 * A way to recover from an alert: its kind, its URL and the parameters sent to it.
 */
public class RecoveryOption implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private RecoveryOptionType type;
    private String url;
    private Map<String, String> parameters;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RecoveryOptionType getType() {
        return type;
    }

    public void setType(RecoveryOptionType type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    @Override
    public String toString() {
        // Leaves the parameters map out of the text.
        return "RecoveryOption[name=" + name + ", type=" + type + ", url=" + url + "]";
    }
}
