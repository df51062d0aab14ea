package com.sysavio.neptune.usermgmt.service;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.ApplicationException;

/**
 * A user action was refused. The code names the reason; the parameters are the values that a
 * message for it shows.
 */
@ApplicationException(rollback = true)
public class UserActionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final List<String> parameters = new ArrayList<String>();

    public UserActionException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public List<String> getParameters() {
        return parameters;
    }
}
