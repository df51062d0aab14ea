package com.sysavio.neptune.realm.conf;

/**
 * The realm configuration could not be read or holds an invalid value.
 */
public class RealmConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RealmConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
