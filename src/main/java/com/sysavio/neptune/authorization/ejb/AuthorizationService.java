/*
 * Answers authorization questions for the current caller in a stateless EJB. Each module and
 * permission name pair is turned into a role name by the injected role generator, and every check
 * ends in the session context's isCallerInRole. The listing methods load the persisted modules
 * through named queries, keep only the permissions whose role the caller holds, and copy them into
 * BasicModule and BasicPermission objects. The caller's name comes from the JBoss
 * SecurityAssociation, not from the session context.
 */
package com.sysavio.neptune.authorization.ejb;

import com.sysavio.neptune.authorization.entity.BasicModule;
import com.sysavio.neptune.authorization.entity.BasicPermission;
import com.sysavio.neptune.authorization.entity.IModule;
import com.sysavio.neptune.authorization.entity.IPermission;
import com.sysavio.neptune.authorization.service.IAuthorizationService;
import com.sysavio.neptune.authorization.service.internal.IEJB3RoleGenerator;
import com.sysavio.neptune.realm.persist.Module;
import com.sysavio.neptune.realm.persist.Permission;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.jboss.security.SecurityAssociation;

/**
 * Implementation of the public API for security role authorizations. 
 *
 */
@Stateless
public class AuthorizationService implements IAuthorizationService {
	
    /** The entity manager. */
    @PersistenceContext(unitName = "NeptuneRealm")
    protected EntityManager entityManager;
	
	/** The role name generator. */
	@EJB
	protected IEJB3RoleGenerator roleGenerator;
	
	/** The EJB session context. */
	@Resource
	protected SessionContext sessionContext;
	
	/*
	 * (non-Javadoc)
	 * @see com.sysavio.neptune.authorization.service.IAuthorizationService#getUserName()
	 */
	@Override
	public String getUserName() {
	    // The principal is read from the JBoss security association bound to the current thread,
	    // so an unauthenticated call can yield null here.
	    Principal principal = getCallerPrincipal();
	    
	    // Returns null instead of failing when no principal is associated.
	    return null != principal ? principal.getName() : null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.sysavio.neptune.authorization.service.IAuthorizationService#isAuthorized(String)
	 */
	public boolean isAuthorized(String role) {
	    // If a role generator returns null, both overloads below end here and report the caller as
	    // not authorized.
	    if (null == role) {
	        return false;
	    }
	    
	    // The container decides membership from the caller's security roles; this method keeps no
	    // state of its own.
	    return sessionContext.isCallerInRole(role);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.sysavio.neptune.authorization.service.IAuthorizationService#isAuthorized(String, String)
	 */
	public boolean isAuthorized(String moduleName, String permissionName) {
        // The pair is reduced to one role name, so the module-and-permission check gives the same
        // result as checking that generated role directly.
        String role = roleGenerator.generateRole(moduleName, permissionName);
        
        return isAuthorized(role);
    }
	
	/*
	 * (non-Javadoc)
	 * @see com.sysavio.neptune.authorization.service.IAuthorizationService#isAuthorized(IPermission)
	 */
    public boolean isAuthorized(IPermission permission) {
        // Same as the pair overload, but the generator derives the role from the permission
        // object.
        String role = roleGenerator.generateRole(permission);
        
        return isAuthorized(role);
    }
    
    /*
     * (non-Javadoc)
     * @see com.sysavio.neptune.authorization.service.IAuthorizationService#getAuthorizedRoles()
     */
    @TransactionAttribute
    public Set<String> getAuthorizedRoles() {
        // A set, so a role produced by more than one permission is listed once.
        Set<String> roles = new HashSet<String>();
        List<Module> persistedModules = getAllModules();
        
        for (Module persistedModule : persistedModules) {
            for (Permission persistedPermission : persistedModule.getPermissions()) {
                // The role is built from the module the permission itself points to, matching how
                // buildPermission sets the module name.
                String moduleName = persistedPermission.getModule().getName();
                String permissionName = persistedPermission.getName();
                String role = roleGenerator.generateRole(moduleName, permissionName);
                
                // Only roles the caller actually holds are kept; unmatched roles are silently
                // skipped.
                if (isAuthorized(role)) {
                    roles.add(role);
                }
            }
        }
        
        return roles;
    }
    
    /*
     * (non-Javadoc)
     * @see com.sysavio.neptune.authorization.service.IAuthorizationService#getAuthorizedPermissions()
     */
    @TransactionAttribute
    public Set<IPermission> getAuthorizedPermissions() {
        Set<IPermission> permissions = new HashSet<IPermission>();
        List<Module> persistedModules = getAllModules();
        
        for (Module persistedModule : persistedModules) {
            // The same result set is filled for all modules, so the flat result loses which module
            // each permission came from, apart from its module name field.
            addAuthorizedPermissions(persistedModule.getPermissions(), permissions);
        }
        
        return permissions;
    }
    
    /*
     * (non-Javadoc)
     * @see com.sysavio.neptune.authorization.service.IAuthorizationService#getAuthorizedPermissionsByModule()
     */
    @TransactionAttribute
    public Set<IModule> getAuthorizedPermissionsByModule() {
        // For example, if a module has three permissions and the caller holds the role for only
        // one, the returned module lists just that one.
        Set<IModule> modules = new HashSet<IModule>();
        List<Module> persistedModules = getAllModules();
        
        for (Module persistedModule : persistedModules) {
            List<IPermission> authorizedPermissions = new ArrayList<IPermission>();
            
            addAuthorizedPermissions(persistedModule.getPermissions(), authorizedPermissions);
            
            // Modules in which the caller holds no permission are left out entirely instead of
            // being returned empty.
            if (authorizedPermissions.size() > 0) {
                IModule module = buildModule(persistedModule, authorizedPermissions);
                modules.add(module);
            }
        }
        
        return modules;
    }
    
    /*
     * (non-Javadoc)
     * @see com.sysavio.neptune.authorization.service.IAuthorizationService#getAuthorizedPermissionsByModule(java.lang.String)
     */
    @TransactionAttribute
    public IModule getAuthorizedPermissionsByModule(String moduleName) {
        IModule module = null;
        // An unknown or null name yields null, the same result as a module where no permission is
        // authorized.
        Module persistedModule = getModule(moduleName);
        if (persistedModule == null) {
            return null;
        }
           
        List<IPermission> authorizedPermissions = new ArrayList<IPermission>();
        addAuthorizedPermissions(persistedModule.getPermissions(), authorizedPermissions);
        if (authorizedPermissions.size() > 0) {
            module = buildModule(persistedModule, authorizedPermissions);
        }
              
        return module;
    }
    
    /**
     * Filter <code>permissions</code> according to user authorization. Authorized
     * permissions are converted to IPermission objects and added to
     * <code>authorizedPermissions</code>.
     * 
     * @param permissions Permissions to filter.
     * @param authorizedPermissions The collection of permissions the user is authorized for.
     */
    private void addAuthorizedPermissions(Collection<Permission> permissions, Collection<IPermission> authorizedPermissions) {
        // Works with any target collection: a set in getAuthorizedPermissions, a list for the
        // per-module methods.
        for (Permission permission : permissions) {
            String moduleName = permission.getModule().getName();
            String permissionName = permission.getName();
            // Goes through the name-based check, so the role is generated from names exactly as in
            // getAuthorizedRoles.
            if (isAuthorized(moduleName, permissionName)) {
                IPermission authorizedPermission = buildPermission(permission);
                authorizedPermissions.add(authorizedPermission);
            }
        }
    }
    
    /**
     * Build <code>IModule</code> from the persisted module entity.
     */
    private IModule buildModule(Module persistedModule, List<IPermission> authorizedPermissions) {
        BasicModule module = new BasicModule();
        module.setName(persistedModule.getName());
        module.setDisplayName(persistedModule.getDisplayName());
        
        // The module receives only the filtered list, not all persisted permissions.
        module.setPermissions(authorizedPermissions);
        
        return module;
    }
    
    /**
     * Build <code>IPermission</code> from the persisted permission entity.
     */
    private IPermission buildPermission(Permission persistedPermission) {
        BasicPermission permission = new BasicPermission();
        permission.setName(persistedPermission.getName());
        permission.setDisplayName(persistedPermission.getDisplayName());
        // The module name is copied onto each permission so it stays identifiable outside its
        // module.
        permission.setModuleName(persistedPermission.getModule().getName());
        
        return permission;
    }
    
    /**
     * Retrieve all modules.
     */
    private List<Module> getAllModules() {
        // Every module is loaded, internal and component-owned alike, so each listing checks the
        // caller against all known permissions.
        Query query = entityManager.createNamedQuery("Module.FindAll");
        
        // The raw list from the query is returned without a type check on its elements.
        return query.getResultList();
    }
    
    /**
     * Retrieve the specified module.
     * 
     * @return The module or <tt>null</tt> if the module doesn't exist.
     */
    private Module getModule(String moduleName) {
        Module result = null;
        
        // A null name returns early, so no query is built with a null parameter.
        if (moduleName == null) {
            return result;
        }
        
        Query query = entityManager.createNamedQuery("Module.FindByName");
        query.setParameter("name", moduleName);
        
        try {
            // getSingleResult throws NoResultException when the name matches no module; that case
            // is turned into null below.
            result = (Module) query.getSingleResult();
        } catch (NoResultException nre) {
            result = null;
        }
    
        return result;
    }
    
    /**
     * Get the {@link Principal} for the caller.
     */
    private Principal getCallerPrincipal() {
        // Reads the principal from the JBoss thread-bound security state, which is why getUserName
        // works without the session context.
        return SecurityAssociation.getCallerPrincipal();
    }

}
