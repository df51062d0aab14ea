package com.sysavio.neptune.rolemgmt.ejb;

import com.sysavio.cms.portal.util.paging.PageTarget;
import com.sysavio.cms.portal.util.paging.PagingAspect;
import com.sysavio.neptune.realm.conf.IRealmConfigurationService;
import com.sysavio.neptune.realm.persist.Permission;
import com.sysavio.neptune.realm.persist.Role;
import com.sysavio.neptune.realm.persist.RoleKey;
import com.sysavio.neptune.realm.persist.SearchMetadata;
import com.sysavio.neptune.realm.persist.SearchResult;
import com.sysavio.neptune.realm.search.EntitySearchService;
import com.sysavio.neptune.rolemgmt.service.IRoleManager;
import com.sysavio.neptune.rolemgmt.service.IRoleValidityService;
import com.sysavio.neptune.rolemgmt.service.RoleValidationException;
import com.sysavio.neptune.validation.ValidationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.aspectj.runtime.internal.AroundClosure;

/**
 * Stateless EJB Session Bean implementation for the {@link IRoleManager} interface.
 */
@Stateless
@Local(IRoleManager.class)
@TransactionAttribute
public class RoleManager implements IRoleManager {

    @PersistenceContext(unitName = "NeptuneRealm")
    private EntityManager entityManager;

    @EJB
    protected IRealmConfigurationService realmConfiguration;

    private EntitySearchService<Role> searchService = new EntitySearchService<Role>(Role.class, Role.ID_FIELD_NAME);

    /**
     * Returns a list of all roles in the security realm.
     * @return A list of all roles in the security realm.
     */
    @PageTarget(entityClass = "Role", entityName = "role")
    public List<Role> getRoles()  {
        try {
            /* expose the paging annotation of this method to the paging aspect for the duration of the call */
            Object[] pageTargets = new Object[1];
            // getDeclaredMethod with no parameter types picks the no-argument getRoles, not the
            // getRoles(SearchMetadata) overload, so only this method's PageTarget is exposed.
            pageTargets[0] = RoleManager.class.getDeclaredMethod("getRoles").getAnnotation(PageTarget.class);
            // Every push must be matched by the pop in the finally block below, so the paging
            // stack stays balanced even when the query throws.
            PagingAspect.ajc$cflowStack$0.push(pageTargets);
            try {
                String queryString = "SELECT role FROM Role role";
                // Paging is considered only while a PageTarget is on the control-flow stack.
                // Otherwise every role is returned unsorted.
                final Query query = PagingAspect.ajc$cflowStack$0.isValid()
                        ? createRoleQueryWithPaging(this, entityManager, queryString, PagingAspect.aspectOf(),
                                (PageTarget) PagingAspect.ajc$cflowStack$0.get(0), entityManager, queryString, null)
                        : createRoleQuery(this, entityManager, queryString);
                return query.getResultList();
            } finally {
                PagingAspect.ajc$cflowStack$0.pop();
            }
        } catch (Throwable undeclared) {
            // rethrow never returns normally. The throw keyword only satisfies the compiler, and
            // any checked exception reaches the caller unwrapped.
            throw rethrow(undeclared);
        }
    }
    
    /**
     * Queries for a list of roles matching the specified search criteria.
     * @param searchMetadata The search criteria.
     * @return A list of roles which match the search criteria.
     * @see SearchMetadata
     */
    public SearchResult<Role> getRoles(SearchMetadata searchMetadata) {
        // Hidden roles are excluded here but not from the unfiltered getRoles().
        String additionalWhereClause = "WHERE (hidden=0)";
        
        return searchService.getSearchResult(entityManager, "role", additionalWhereClause, null, searchMetadata);
    }

    /**
     * Retrieves the {@code Role} associated with the specified key. Returns {@code null} if a role is not found for the
     * specified id.
     * @param roleKey The {@code key} associated with the {@code Role} being searched for.
     * @return The role identified by the key or {@code null} if a role is not found for the specified key.
     */
    public Role getRole(RoleKey roleKey) {
        return find(roleKey.getId());
    }

    /**
     * Retrieves the {@code Role} with the given name. Returns {@code null} if a role with the specified name cannot be
     * found.
     * @param name The name of the role being searched for.
     * @return The role with the specified name, {@code null} if the role cannot be found.
     */
    public Role getRole(String name) {
        Query query = entityManager.createNamedQuery("Role.FindByName");
        query.setParameter("roleName", name);

        Role role = null;

        try {
            // An absent name yields null. getSingleResult still throws if more than one role
            // matches.
            role = (Role) query.getSingleResult();
        } catch (NoResultException nre) {
        }

        return role;
    }
    
    /**
     * Creates the {@code Role} in the realm.
     * @param role The role to be created.
     * @return The created role.
     * @throws ValidationException Thrown if the <code>Role</code> cannot be created.
     */
    public Role createRole(Role role) throws ValidationException {
        // validate may replace the role's permissions before persist, so the stored role carries
        // the loaded permission instances.
        validate(role);

        entityManager.persist(role);

        return role;
    }

    /**
     * Updates the {@code Role} in the realm.
     * @param role The role to be updated.
     * @return The updated role.
     * @throws ValidationException Thrown if the <code>Role</code> cannot be updated.
     */
    public Role updateRole(Role role) throws ValidationException {
        validate(role);
        // merge returns the managed instance. Callers must use the returned role, not the
        // argument.
        Role updated = entityManager.merge(role);

        return updated;
    }

    /**
     * Deletes the {@code Role} with the specified id.
     * @param roleKey The key associated with the role being deleted.
     * @return {@code true} if the role was deleted, {@code false} if the role did not exist.
     * @throws ValidationException If users are still associated with the role.
     */
    public boolean deleteRole(RoleKey roleKey) throws ValidationException {
        /*
         * If user count is set and is greater than 0 throw a ValidationException. It is the
         * responsibility of the caller to handle the exception and provide feedback to the user (ex. display message in
         * UI stating the operation cannot complete because the role is still associated with at least one user).
         */
        Role existingRole = this.getRole(roleKey);
        // A missing role skips this check and is reported later by returning false.
        Integer userCount = (existingRole != null) ? existingRole.getUserCount() : null;
        if ((userCount != null) && (userCount > 0)) {
            List<String> validationMessages = new ArrayList<String>();
            validationMessages.add("There are users associated with this role.");
            
            throw new ValidationException(validationMessages);
        }

        // The user-count check comes before the read-only check. A read-only role that still has
        // users therefore gets a ValidationException rather than the runtime exception.
        Role role = find(roleKey.getId());

        if (role != null) {
            if (isReadOnly(role)) {
                String errorMessage = "The role '" + role.getName() + "' is read-only, cannot delete the role.";
                throw new RuntimeException(errorMessage);
            }

            if (role.getUserCount() != 0) {
                String errorMessage = "Cannot delete role '" + role.getName()
                        + "' since there are still users associated with it.";
                throw new RuntimeException(errorMessage);
            }

            entityManager.remove(role);
        }

        // The result is false only when no role exists for the key's id.
        return (role != null);
    }

    /**
     * Deletes the {@code roles} referenced by the role ids.
     * @param roleKeys The keys associated with the roles being deleted.
     * @return {@code true} if all roles in the list were deleted, {@code false} if any of the given roles did not
     *         exist.
     * @throws RuntimeException Thrown if a validation problem prevents a role from being removed. The checked
     *        exception of {@link IRoleManager#deleteRole(RoleKey)} is wrapped in a runtime exception, so this
     *        method does not need to be wrapped in a try/catch block.
     */
    public boolean deleteRoles(RoleKey... roleKeys) {
        boolean result = true;

        for (RoleKey roleKey : roleKeys) {
            try {
                // The non-short-circuit & keeps deleting after a missing key, and the result is
                // true only if every key existed. A validation failure stops the loop, leaving
                // later keys unprocessed.
                result = result & deleteRole(roleKey);
            } catch (ValidationException e) {
                // The checked exception is wrapped so callers need no try/catch. This matches the
                // interface contract.
                throw new RuntimeException(e.getLocalizedMessage(), e);
            }
        }

        return result;
    }
    
    @Override
    public Role assignAllPermissions(RoleKey roleKey) {
        Role role = getRole(roleKey);
        if (role == null) {
            throw new IllegalArgumentException("No role exists for key " + roleKey);
        }

        Query query = entityManager.createNamedQuery("Permission.FindAll");
        // The role returned by getRole is managed, so permissions added to its collection are
        // written when the transaction commits.
        List<Permission> permissions = query.getResultList();
        
        for (Permission permission : permissions) {
            role.getPermissions().add(permission);
        }
        
        return role;
    }

    /**
     * Determines whether or not roles are read-only. Always returns {@code false}.
     * @return <code>false</code>.
     */
    @Deprecated
    public boolean isReadOnly() {
        // TODO: This method must receive the name of the role so that we can determine whether the role can be
        // updated so that permissions can be assigned and so that the role can also be cloned.
        return false;
    }

    /**
     * Determines whether or not the given role is read-only.
     * </p>
     * A read-only role can be viewed, but not edited, copied, or deleted. If the given role is {@code null}, this
     * method returns {@code false}.
     * </p>
     * @param role The <code>Role</code> to check.
     * @return
     *     <code>true</code> if the role is read-only and should not be modified, <code>false</code> otherwise.
     */
    @Deprecated
    public boolean isReadOnly(Role role) {
        // A role is read-only exactly when its key is in the configured administrator keys. A null
        // role is never read-only.
        return (role != null && getAdministratorRoleKeys().contains(role.getRoleKey()));
    }

    /**
     * Obtains a list of role {@code keys} which identify an administrator role in the TMCS system. 
     * @return A list of role {@code keys} which identity an administrator role for the TMCS system.
     */
    public List<RoleKey> getAdministratorRoleKeys() {
        return realmConfiguration.getAdministratorRoleKeys();
    }

    /**
     * Obtains a list of {@link Role} instances which reference an administrator role in the TMCS system.
     * @return A list of roles which identify the administrator role for the TMCS system.
     */
    public List<Role> getAdministratorRoles() {
        final List<Role> administratorRoles = new ArrayList<Role>();
        
        // Configured keys with no stored role are skipped, so the list may be shorter than the key
        // list.
        for (RoleKey roleKey : getAdministratorRoleKeys()) {
            Role role = getRole(roleKey);
            
            if (role != null) {
                administratorRoles.add(role);
            }
        }
        
        return administratorRoles;
    }

    private Role find(Long roleId) {
        return entityManager.find(Role.class, roleId);
    }

    private void validate(Role role) throws ValidationException {
        List<String> validationMessages = new ArrayList<String>();

        // Administrator roles are refused on both create and update.
        if (getAdministratorRoleKeys().contains(role.getRoleKey())) {
            validationMessages.add("Role is read-only.");
        }
        
        if (this.isBlank(role.getName())) {
            validationMessages.add("Name is required.");
        }

        // The lookup runs even for a blank name. A stored role equal to this one (as Role.equals
        // decides) may keep its own name on update.
        Role existingRole = getRole(role.getName());
        if (existingRole != null) {
            if (!existingRole.equals(role)) {
                validationMessages.add("Name already exists.");
            }
        }

        // This runs even when earlier checks failed, so all messages are reported together in one
        // ValidationException.
        validateWithComponents(role, validationMessages);

        if (!validationMessages.isEmpty()) {
            throw new ValidationException(validationMessages);
        }
    }

    private void validateWithComponents(Role role, List<String> validationMessages) throws ValidationException {
        /* we need to attach a detached permission from role to an attached permission entity */
        String queryString = "SELECT permission FROM Permission permission";
        // This permission lookup is paged only when a paged call is on the control-flow stack.
        // Otherwise every permission is loaded.
        Query query = PagingAspect.ajc$cflowStack$0.isValid()
                ? createPermissionQueryWithPaging(this, entityManager, queryString, PagingAspect.aspectOf(),
                        (PageTarget) PagingAspect.ajc$cflowStack$0.get(0), entityManager, queryString, null)
                : createPermissionQuery(this, entityManager, queryString);
        List<Permission> permissions = query.getResultList();
        Map<Long, Permission> permissionIdMap = new HashMap<Long, Permission>();
        for (Permission perm : permissions) {
            permissionIdMap.put(perm.getId(), perm);
        }
        final Set<Permission> completePermissions = new HashSet<Permission>();
        for (Permission permission : role.getPermissions()) {
            // Each permission on the role is replaced by the loaded instance with the same id. An
            // id with no loaded permission is left out.
            Permission completePermission = permissionIdMap.get(permission.getId());
            if (completePermission != null) {
                completePermissions.add(completePermission);
            }
        }
        // The role's permission collection is replaced by a new set, so the caller's original set
        // is no longer attached to the role.
        role.setPermissions(completePermissions);
        
        // Validators are discovered through ServiceLoader on every call. Each
        // RoleValidationException becomes one message, and any other exception propagates.
        ServiceLoader<IRoleValidityService> validators = ServiceLoader.load(IRoleValidityService.class);

        for (IRoleValidityService validator : validators) {
            try {
                validator.validate(role);
            } catch (RoleValidationException e) {
                validationMessages.add(e.getLocalizedMessage());
            }
        }
    }

    /**
     * A name made only of whitespace counts as blank.
     */
    private boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
    

    /**
     * Paging happens only if start, length, sortBy and isAscending are all non-null. If any one is
     * missing, the query runs unsorted and unlimited, and the count is left untouched.
     */
    private static final Query createRoleQueryWithPaging(RoleManager target, EntityManager manager, String originalQueryString, final PagingAspect aspect, final PageTarget pageTarget, final EntityManager em, final String queryString, final AroundClosure aroundClosure) {
        /*
         * look for parameters - if any param is missing, we should load all results. If all params present -
         * paging should be in action.
         */
        if (PagingAspect.ajc$inlineAccessFieldGet$com_sysavio_cms_portal_util_paging_PagingAspect$com_sysavio_cms_portal_util_paging_PagingAspect$_start(aspect).get() != null &&
                PagingAspect.ajc$inlineAccessFieldGet$com_sysavio_cms_portal_util_paging_PagingAspect$com_sysavio_cms_portal_util_paging_PagingAspect$_length(aspect).get() != null &&
                PagingAspect.ajc$inlineAccessFieldGet$com_sysavio_cms_portal_util_paging_PagingAspect$com_sysavio_cms_portal_util_paging_PagingAspect$_sortBy(aspect).get() != null &&
                PagingAspect.ajc$inlineAccessFieldGet$com_sysavio_cms_portal_util_paging_PagingAspect$com_sysavio_cms_portal_util_paging_PagingAspect$_isAscending(aspect).get() != null) {
            /*
             * we have valid params - adjust the query and count the complete result
             */
            final StringBuilder orderedQueryString = new StringBuilder(queryString);

            // The sort property is concatenated into the JPQL text, so it must pass sortProperty
            // first. For example, sortBy "name" ascending with entityName "role" gives "SELECT
            // role FROM Role role ORDER BY role.name ASC".
            orderedQueryString.append(" ORDER BY ").append(pageTarget.entityName()).append('.').append(sortProperty(PagingAspect.ajc$inlineAccessFieldGet$com_sysavio_cms_portal_util_paging_PagingAspect$com_sysavio_cms_portal_util_paging_PagingAspect$_sortBy(aspect).get())).append(' ');
            if (PagingAspect.ajc$inlineAccessFieldGet$com_sysavio_cms_portal_util_paging_PagingAspect$com_sysavio_cms_portal_util_paging_PagingAspect$_isAscending(aspect).get()) {
                orderedQueryString.append("ASC");
            } else {
                orderedQueryString.append("DESC");
            }

            final Query query = createRoleQuery(target, em, orderedQueryString.toString());
            // start is the zero-based first row and length is the maximum number of rows.
            query.setFirstResult(PagingAspect.ajc$inlineAccessFieldGet$com_sysavio_cms_portal_util_paging_PagingAspect$com_sysavio_cms_portal_util_paging_PagingAspect$_start(aspect).get());
            query.setMaxResults(PagingAspect.ajc$inlineAccessFieldGet$com_sysavio_cms_portal_util_paging_PagingAspect$com_sysavio_cms_portal_util_paging_PagingAspect$_length(aspect).get());
            final StringBuilder countQueryString = new StringBuilder();
            // The count wraps the unsorted queryString, not the ordered one. With entityClass
            // "Role" and entityName "role" it reads "select count(role) from Role role where role
            // in (SELECT role FROM Role role)".
            countQueryString.append("select count(").append(pageTarget.entityName()).append(") from ").append(pageTarget.entityClass()).append(' ').append(pageTarget.entityName()).append(" where ").append(pageTarget.entityName()).append(" in (").append(queryString).append(')');
            final Query countQuery = em.createQuery(countQueryString.toString());
            // The count is the total number of matches, not the page size. It is narrowed from
            // Long to int.
            PagingAspect.ajc$inlineAccessFieldGet$com_sysavio_cms_portal_util_paging_PagingAspect$com_sysavio_cms_portal_util_paging_PagingAspect$_count(aspect).set(((Long) countQuery.getSingleResult()).intValue());

            return query;
        }
        
        return createRoleQuery(target, em, originalQueryString);
    }

    /**
     * Applies the paging advice of getRoles() to the query of another page target: the method of
     * the class with that name and no parameters, whose PageTarget names the entity.
     */
    public static Query createQueryWithPaging(EntityManager em, String queryString, Class<?> target, String method) {
        try {
            PageTarget pageTarget = target.getDeclaredMethod(method).getAnnotation(PageTarget.class);
            return createRoleQueryWithPaging(null, em, queryString, PagingAspect.aspectOf(), pageTarget, em, queryString, null);
        } catch (NoSuchMethodException e) {
            throw rethrow(e);
        }
    }

    private static final Query createRoleQuery(final RoleManager roleManager, final EntityManager entityManager, final String queryString) {
        return entityManager.createQuery(queryString);
    }

    private static final Query createPermissionQueryWithPaging(RoleManager target, EntityManager manager, String originalQueryString, final PagingAspect aspect, final PageTarget pageTarget, final EntityManager em, final String queryString, final AroundClosure aroundClosure) {
        /*
         * look for parameters - if any param is missing, we should load all results. If all params present -
         * paging should be in action.
         */
        if (PagingAspect.ajc$inlineAccessFieldGet$com_sysavio_cms_portal_util_paging_PagingAspect$com_sysavio_cms_portal_util_paging_PagingAspect$_start(aspect).get() != null &&
                PagingAspect.ajc$inlineAccessFieldGet$com_sysavio_cms_portal_util_paging_PagingAspect$com_sysavio_cms_portal_util_paging_PagingAspect$_length(aspect).get() != null &&
                PagingAspect.ajc$inlineAccessFieldGet$com_sysavio_cms_portal_util_paging_PagingAspect$com_sysavio_cms_portal_util_paging_PagingAspect$_sortBy(aspect).get() != null &&
                PagingAspect.ajc$inlineAccessFieldGet$com_sysavio_cms_portal_util_paging_PagingAspect$com_sysavio_cms_portal_util_paging_PagingAspect$_isAscending(aspect).get() != null) {
            /*
             * we have valid params - adjust the query and count the complete result
             */
            final StringBuilder orderedQueryString = new StringBuilder(queryString);

            // The same rule applies as for roles: the validated property is appended after the
            // entity alias, followed by ASC or DESC.
            orderedQueryString.append(" ORDER BY ").append(pageTarget.entityName()).append('.').append(sortProperty(PagingAspect.ajc$inlineAccessFieldGet$com_sysavio_cms_portal_util_paging_PagingAspect$com_sysavio_cms_portal_util_paging_PagingAspect$_sortBy(aspect).get())).append(' ');
            if (PagingAspect.ajc$inlineAccessFieldGet$com_sysavio_cms_portal_util_paging_PagingAspect$com_sysavio_cms_portal_util_paging_PagingAspect$_isAscending(aspect).get()) {
                orderedQueryString.append("ASC");
            } else {
                orderedQueryString.append("DESC");
            }

            final Query query = createPermissionQuery(target, em, orderedQueryString.toString());
            query.setFirstResult(PagingAspect.ajc$inlineAccessFieldGet$com_sysavio_cms_portal_util_paging_PagingAspect$com_sysavio_cms_portal_util_paging_PagingAspect$_start(aspect).get());
            query.setMaxResults(PagingAspect.ajc$inlineAccessFieldGet$com_sysavio_cms_portal_util_paging_PagingAspect$com_sysavio_cms_portal_util_paging_PagingAspect$_length(aspect).get());
            final StringBuilder countQueryString = new StringBuilder();
            // The count again wraps the original unsorted query text.
            countQueryString.append("select count(").append(pageTarget.entityName()).append(") from ").append(pageTarget.entityClass()).append(' ').append(pageTarget.entityName()).append(" where ").append(pageTarget.entityName()).append(" in (").append(queryString).append(')');
            final Query countQuery = em.createQuery(countQueryString.toString());
            PagingAspect.ajc$inlineAccessFieldGet$com_sysavio_cms_portal_util_paging_PagingAspect$com_sysavio_cms_portal_util_paging_PagingAspect$_count(aspect).set(((Long) countQuery.getSingleResult()).intValue());

            return query;
        }
        
        return createPermissionQuery(target, em, originalQueryString);
    }

    private static final Query createPermissionQuery(final RoleManager roleManager, final EntityManager entityManager, final String queryString) {
        return entityManager.createQuery(queryString);
    }

    /* accepts only a (possibly dotted) property path for use in an ORDER BY clause */
    private static String sortProperty(final String property) {
        // The limit of -1 keeps trailing empty parts, so "name." and "a..b" are rejected. For
        // example, "role.name" splits into "role" and "name", and both are accepted.
        for (String part : property.split("\\.", -1)) {
            if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
                throw new IllegalArgumentException("Invalid sort property: " + property);
            }
            for (int i = 1; i < part.length(); i++) {
                // Identifier-ignorable characters are refused even though isJavaIdentifierPart
                // accepts them. This keeps invisible characters out of the ORDER BY clause.
                if (!Character.isJavaIdentifierPart(part.charAt(i)) || Character.isIdentifierIgnorable(part.charAt(i))) {
                    throw new IllegalArgumentException("Invalid sort property: " + property);
                }
            }
        }
        return property;
    }

    /* rethrows any throwable without having to declare it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so it never fails. The original throwable is
        // thrown as is, whatever its type.
        throw (T) thrown;
    }

}
