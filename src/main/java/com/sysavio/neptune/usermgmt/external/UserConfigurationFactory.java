package com.sysavio.neptune.usermgmt.external;

import com.sysavio.neptune.realm.persist.User;
import com.sysavio.neptune.realm.persist.UserConfigurationMode;

/**
 * Tells where the realm's users are configured. The installation names its factory class in the
 * system property {@link #FACTORY_PROPERTY}; without it the internal mode applies, where users
 * are kept in the realm database only.
 */
public abstract class UserConfigurationFactory {

    /** The system property naming the installation's factory class. */
    public static final String FACTORY_PROPERTY = UserConfigurationFactory.class.getName();

    private static final UserConfigurationFactory INTERNAL_MODE_FACTORY = new UserConfigurationFactory() {
        @Override
        public UserConfigurationMode getUserConfigurationMode() {
            return UserConfigurationMode.Internal;
        }

        @Override
        public User getExternalUser(String externalKey) {
            return null;
        }
    };

    /**
     * @return The factory that the installation configures, else the internal mode factory.
     * @throws IllegalStateException Thrown if the configured class cannot be made a factory.
     */
    public static UserConfigurationFactory getFactory() {
        String className = System.getProperty(FACTORY_PROPERTY);
        if (className == null || className.trim().isEmpty()) {
            return getInternalModeFactory();
        }
        try {
            return (UserConfigurationFactory) Class.forName(className.trim(), true,
                    Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create the user configuration factory " + className, e);
        }
    }

    public static UserConfigurationFactory getInternalModeFactory() {
        return INTERNAL_MODE_FACTORY;
    }

    public abstract UserConfigurationMode getUserConfigurationMode();

    /**
     * Reads an external account.
     * @param externalKey The account's key in the external directory.
     * @return A user holding the values the account owns (first and last name, active), or null
     *         if there is no such account.
     */
    public abstract User getExternalUser(String externalKey);
}
