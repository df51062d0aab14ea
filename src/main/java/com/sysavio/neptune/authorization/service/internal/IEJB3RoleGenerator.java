package com.sysavio.neptune.authorization.service.internal;

import com.sysavio.neptune.authorization.entity.IPermission;

import javax.ejb.Local;

/**
 * Builds the container role name of a module's permission: "MODULE_permission".
 */
@Local
public interface IEJB3RoleGenerator {

    /** @return The role name, or null if either name is null. */
    String generateRole(String moduleName, String permissionName);

    /** @return The role name of the permission, or null if it cannot be built. */
    String generateRole(IPermission permission);
}
