package com.sysavio.neptune.authorization.ejb;

import com.sysavio.neptune.authorization.entity.IPermission;
import com.sysavio.neptune.authorization.service.internal.IEJB3RoleGenerator;

import javax.ejb.Stateless;

/**
 * Builds role names as "MODULE_permission", the form in which the container's login realm
 * grants a module's permission.
 */
@Stateless
public class EJB3RoleGenerator implements IEJB3RoleGenerator {

    public String generateRole(String moduleName, String permissionName) {
        if (moduleName == null || permissionName == null) {
            return null;
        }
        return moduleName + "_" + permissionName;
    }

    public String generateRole(IPermission permission) {
        return (permission == null) ? null : generateRole(permission.getModuleName(), permission.getName());
    }
}
