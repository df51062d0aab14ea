package com.sysavio.neptune.rolemgmt.service;

import com.sysavio.neptune.realm.persist.Role;

/**
 * A validator of roles, supplied by an application that plugs in and found by ServiceLoader.
 * It runs before a role is created or updated.
 */
public interface IRoleValidityService {

    /**
     * @param role The role to validate.
     * @throws RoleValidationException Thrown if the role is not valid.
     */
    void validate(Role role) throws RoleValidationException;
}
