package com.sysavio.neptune.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * An entity failed validation; the exception carries every validation message, and its message
 * joins them.
 */
public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final List<String> messages;

    public ValidationException(List<String> messages) {
        super(String.join(" ", messages));
        this.messages = new ArrayList<String>(messages);
    }

    public List<String> getMessages() {
        return messages;
    }
}
