package com.sysavio.neptune.rolemgmt.service;

/**
 * A role validator refused a role; the message tells why.
 */
public class RoleValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public RoleValidationException(String message) {
        super(message);
    }
}
