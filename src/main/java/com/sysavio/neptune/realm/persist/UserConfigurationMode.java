package com.sysavio.neptune.realm.persist;

/**
 * Where the realm's users are configured: in the realm database itself, or in an external
 * account directory that the realm users are synchronized from.
 */
public enum UserConfigurationMode {
    Internal,
    External
}
