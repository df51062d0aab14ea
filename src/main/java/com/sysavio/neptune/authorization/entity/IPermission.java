package com.sysavio.neptune.authorization.entity;

/**
 * A permission of a module.
 */
public interface IPermission {

    String getName();

    String getDisplayName();

    String getModuleName();
}
