package com.sysavio.neptune.usermgmt.ejb;

import com.sysavio.neptune.realm.persist.User;
import com.sysavio.neptune.validation.ValidationException;

import java.util.ArrayList;
import java.util.List;

/**
 * Validates users before the user manager stores them. Every message goes into one
 * ValidationException.
 */
class UserValidator {

    private final UserManager userManager;

    UserValidator(UserManager userManager) {
        this.userManager = userManager;
    }

    /** A new user: name, unique name and password. */
    void validateUser(User user) throws ValidationException {
        validate(user, null, true);
    }

    /** A stored user whose password is reset: name, name unique but for its own, password. */
    void validateUser(User user, User persistedUser) throws ValidationException {
        validate(user, persistedUser, true);
    }

    /** A stored user that keeps its password: name, name unique but for its own. */
    void validateUserWithoutPassword(User user, User persistedUser) throws ValidationException {
        validate(user, persistedUser, false);
    }

    private void validate(User user, User persistedUser, boolean withPassword) throws ValidationException {
        List<String> messages = new ArrayList<String>();

        if (isBlank(user.getUserName())) {
            messages.add("User name is required.");
        } else {
            User existing = userManager.getUser(user.getUserName());
            if (existing != null && (persistedUser == null || !existing.getId().equals(persistedUser.getId()))) {
                messages.add("User name already exists.");
            }
        }

        if (withPassword && isBlank(user.getPassword())) {
            messages.add("Password is required.");
        }

        if (!messages.isEmpty()) {
            throw new ValidationException(messages);
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
