package com.sysavio.neptune.usermgmt.ejb;

import com.sysavio.neptune.realm.persist.User;
import com.sysavio.neptune.usermgmt.external.UserConfigurationFactory;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Synchronizes users that have an external key with their accounts in the external account
 * directory. Internal users are left as they are.
 */
class UserSynchronizer {

    private static final Logger logger = Logger.getLogger(UserSynchronizer.class);

    private final UserManager userManager;

    UserSynchronizer(UserManager userManager) {
        this.userManager = userManager;
    }

    /** Synchronizes the user if it has an external key and has not been synchronized yet. */
    User trySynchronize(User user) {
        if (user != null && user.getExternalKey() != null && user.getSyncDate() == null) {
            return synchronize(user);
        }
        return user;
    }

    List<User> trySynchronize(List<User> users) {
        for (User user : users) {
            trySynchronize(user);
        }
        return users;
    }

    /**
     * Copies the values that the external account owns onto the user, re-reads its roles and
     * sets the sync date. A user whose account is not found is left as it is.
     */
    User synchronize(User user) {
        if (user.getExternalKey() == null) return user;
        User account = UserConfigurationFactory.getFactory().getExternalUser(user.getExternalKey());
        if (account == null) {
            logger.warn("No external account found for user '" + user.getUserName() + "', key: " + user.getExternalKey());
            return user;
        }
        user.setFirstName(account.getFirstName());
        user.setLastName(account.getLastName());
        user.setActive(account.isActive());
        userManager.updateUserRoles(user);
        user.setSyncDate(new Date());
        return user;
    }
}
