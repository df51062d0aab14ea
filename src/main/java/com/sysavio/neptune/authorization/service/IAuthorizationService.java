package com.sysavio.neptune.authorization.service;

import com.sysavio.neptune.authorization.entity.IModule;
import com.sysavio.neptune.authorization.entity.IPermission;

import java.util.Set;

import javax.ejb.Local;

/**
 * Answers what the calling user is authorized for.
 */
@Local
public interface IAuthorizationService {

    /** @return The calling user's name, or null for an anonymous caller. */
    String getUserName();

    boolean isAuthorized(String role);

    boolean isAuthorized(String moduleName, String permissionName);

    boolean isAuthorized(IPermission permission);

    Set<String> getAuthorizedRoles();

    Set<IPermission> getAuthorizedPermissions();

    Set<IModule> getAuthorizedPermissionsByModule();

    /** @return The module with the caller's permissions, or null if it has none or is unknown. */
    IModule getAuthorizedPermissionsByModule(String moduleName);
}
