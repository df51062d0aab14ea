package com.sysavio.neptune.authorization.entity;

import java.util.List;

/**
 * A module of an application and its permissions.
 */
public interface IModule {

    String getName();

    String getDisplayName();

    List<IPermission> getPermissions();
}
