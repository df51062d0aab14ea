/*
 * Local EJB contract for reading, paging, creating, updating and deleting realm roles and for
 * finding the administrator roles. Creating, updating and deleting a single role declare
 * ValidationException, whose one instance carries every validation message.
 */
package com.sysavio.neptune.rolemgmt.service;

import com.sysavio.neptune.realm.persist.Role;
import com.sysavio.neptune.realm.persist.RoleKey;
import com.sysavio.neptune.realm.persist.SearchMetadata;
import com.sysavio.neptune.realm.persist.SearchResult;
import com.sysavio.neptune.validation.ValidationException;

import java.util.List;

import javax.ejb.Local;

/**
 * Manages the roles of the security realm.
 */
@Local
public interface IRoleManager {

    List<Role> getRoles();

    SearchResult<Role> getRoles(SearchMetadata searchMetadata);

    Role getRole(RoleKey roleKey);

    Role getRole(String name);

    Role createRole(Role role) throws ValidationException;

    Role updateRole(Role role) throws ValidationException;

    boolean deleteRole(RoleKey roleKey) throws ValidationException;

    /**
     * Unlike deleteRole, the bulk delete declares no ValidationException and reports its outcome
     * only as a boolean.
     */
    boolean deleteRoles(RoleKey... roleKeys);

    /** Grants every permission to the role. */
    Role assignAllPermissions(RoleKey roleKey);

    @Deprecated
    boolean isReadOnly();

    @Deprecated
    boolean isReadOnly(Role role);

    List<RoleKey> getAdministratorRoleKeys();

    List<Role> getAdministratorRoles();
}
