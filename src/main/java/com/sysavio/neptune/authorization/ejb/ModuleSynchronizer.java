package com.sysavio.neptune.authorization.ejb;

import com.sysavio.neptune.authorization.entity.IModule;
import com.sysavio.neptune.authorization.entity.IPermission;
import com.sysavio.neptune.authorization.service.IInternalModuleSynchronizer;
import com.sysavio.neptune.authorization.service.IModuleProvider;
import com.sysavio.neptune.realm.conf.IRealmConfigurationService;
import com.sysavio.neptune.realm.persist.Module;
import com.sysavio.neptune.realm.persist.Permission;
import com.sysavio.neptune.realm.persist.Role;
import com.sysavio.neptune.realm.persist.RoleKey;
import com.sysavio.neptune.rolemgmt.service.IRoleManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.regex.Pattern;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;

/**
 * Keep the internal module database in synch with the applications on 
 * the running appliance.
 *
 */
@Stateless
public class ModuleSynchronizer implements IInternalModuleSynchronizer {
    
	/** The logger. */
	private static final Logger logger = Logger.getLogger(ModuleSynchronizer.class);
	
	/** Pattern used to validate module and permission names. */
    private static final Pattern NAME_PATTERN = Pattern.compile("\\p{Alnum}+");
    
    /** The new line character. */
	private static final String NEW_LINE = System.getProperty("line.separator");
	
    /** The entity manager. */
    @PersistenceContext(unitName = "NeptuneRealm")
    private EntityManager entityManager;
    
    /** Realm configuration service. */
	@EJB
	private IRealmConfigurationService realmConfiguration;
	
	/** The role manager */
	@EJB
	private IRoleManager roleManager;

	/*
     * (non-Javadoc)
     * @see com.sysavio.neptune.authorization.service.IInternalModuleSynchronizer#synchronize()
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW) 
    public void synchronize() {
        // Build module map for the current installation applications.
        Map<String, List<ComponentModule>> moduleMap = buildComponentModuleMap();
        // Invalid and duplicate-named modules are dropped here, before persistence is compared. A
        // persisted module whose provider now supplies it invalid is therefore treated as missing
        // and deleted below.
        Map<String, IModule> applicationModules = getComponentModules(moduleMap);
       
        // Retrieve the persisted internal modules.
        Map<String, Module> persistedModules = getPersistedModules(null);
        
        // New or updated modules.
        for (String moduleName : applicationModules.keySet()) {
            IModule applicationModule = applicationModules.get(moduleName);
            Module persistedModule = persistedModules.get(moduleName);
            
            // A null component ID marks the module as internal.
            synchronizeModule(null, applicationModule, persistedModule);
        }
        
        // Missing modules.
        for (String moduleName : persistedModules.keySet()) {
            if (!applicationModules.containsKey(moduleName)) {
                Module persistedModule = persistedModules.get(moduleName);
                
                // The module is no longer provided. Its permissions are unlinked from roles, then
                // the module is removed.
                synchronizeModule(null, null, persistedModule);
            }
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.sysavio.neptune.authorization.service.IInternalModuleSynchronizer#synchronize(java.lang.Long, com.sysavio.neptune.authorization.service.IModuleProvider)
     */
    @Override
    public void synchronize(Long componentId, IModuleProvider moduleProvider) {
        // Build module map for the the provider.
        Map<String, List<ComponentModule>> moduleMap = buildComponentModuleMap(moduleProvider);
        // Only this provider's modules are considered. A name clash with another provider's module
        // is not detected here.
        Map<String, IModule> applicationModules = getComponentModules(moduleMap);
       
        // Retrieve the persisted internal modules.
        Map<String, Module> persistedModules = getPersistedModules(componentId);
        
        // New or updated modules.
        for (String moduleName : applicationModules.keySet()) {
            IModule applicationModule = applicationModules.get(moduleName);
            Module persistedModule = persistedModules.get(moduleName);
            
            synchronizeModule(componentId, applicationModule, persistedModule);
        }
        
        // Missing modules.
        for (String moduleName : persistedModules.keySet()) {
            if (!applicationModules.containsKey(moduleName)) {
                Module persistedModule = persistedModules.get(moduleName);
                
                // Only modules owned by this component can be deleted here.
                synchronizeModule(componentId, null, persistedModule);
            }
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.sysavio.neptune.authorization.service.IInternalModuleSynchronizer#updateAdministratorRoles()
     */
    @Override
    public void updateAdministratorRoles() {
        // Each administrator role is given every permission. The first failure stops the loop, so
        // later role keys stay unchanged. The RuntimeException thrown from this EJB method marks
        // the container transaction for rollback.
        List<RoleKey> roleKeys = realmConfiguration.getAdministratorRoleKeys();
        
        for (RoleKey roleKey : roleKeys) {
            try {
                roleManager.assignAllPermissions(roleKey);
            } catch (Exception e) {
                String msg = "Failed to update administrator role[" + roleKey
                             + "] with all permissions"
                             + ", error: " + e.getLocalizedMessage();
                throw new RuntimeException(msg, e);
            }
        }
    }
    
    /**
     * Persist module and permission changes.
     * 
     * @param componentId The owning component ID. This can be <tt>null</tt> for internal modules.
     * @param componentModule The application module.
     * @param persistedModule The persisted module where the changes are applied.
     */
    private void synchronizeModule(Long componentId, IModule componentModule, Module persistedModule) {
        // This should never happen.
        if (componentModule == null && persistedModule == null) {
            // With neither side present there is nothing to add, update or delete.
            return; 
        }
        
        if (componentModule == null) {
            // Delete removed module
            for (Permission persistedPermission : new ArrayList<Permission>(persistedModule.getPermissions())) {
                // Role links are cleared before the module is removed, so no role keeps referring
                // to one of its permissions.
                deletePermission(persistedPermission);
            }
            entityManager.remove(persistedModule);
        } else {
            // New module?
            if (persistedModule == null) {
                persistedModule = new Module();
            }
            
            // Persist the basic changes.
            persistedModule.setName(componentModule.getName());
            persistedModule.setDisplayName(componentModule.getDisplayName());
            // The component ID is rewritten on every pass. The module ends up owned by whichever
            // caller synchronized it last; internal synchronization sets it to null.
            persistedModule.setComponentId(componentId);
            // Only a module without an ID is persisted. An existing module is already managed, and
            // its setter changes flush with the transaction.
            if (persistedModule.getId() == null) {
                entityManager.persist(persistedModule);
            }
            
            // Both maps are keyed by permission name. If two permissions share a name, the later
            // one wins.
            Map<String, IPermission> modulePermissions = getPermissions(componentModule);
            Map<String, Permission> persistedPermissions = getPermissions(persistedModule);   
            
            // Remove persisted permissions that are not found in the application module.
            for (String permissionName : persistedPermissions.keySet()) {
                if (!modulePermissions.containsKey(permissionName)) {
                	// Stale permissions are deleted here, while still attached to the module,
                	// because deletePermission reaches the module through permission.getModule().
                	deletePermission(persistedPermissions.get(permissionName));
                }
            }
            
            // Remove all permissions from the parent before adding the current ones back.
            persistedModule.removeAllPermissions();
                       
            // Create or update the module permissions.
            for (IPermission permission : componentModule.getPermissions()) {
                // An existing permission is matched by name and reused, so its ID and its role
                // assignments survive the re-add.
                Permission persistedPermission = persistedPermissions.get(permission.getName());
                
                persistPermission(persistedModule, permission, persistedPermission);
            }
        }
    }
    
    /**
     * Get the module permissions as a {@link Map}. The permission name is the key and
     * the the permission is the value.  
     */
    private Map<String, IPermission> getPermissions(IModule module) {
        Map<String, IPermission> permissionMap = new HashMap<String, IPermission>();
        
        for (IPermission permission : module.getPermissions()) {
            permissionMap.put(permission.getName(), permission);
        }
        
        return permissionMap;
    }
    
    /**
     * Get the persisted permissions as a {@link Map}.
     * 
     * @return The map where the permission name is the key and the permision is the value.
     */
    private Map<String, Permission> getPermissions(Module module) {
        Map<String, Permission> permissionMap = new HashMap<String, Permission>();
        
        for (Permission permission : module.getPermissions()) {
            permissionMap.put(permission.getName(), permission);
        }
        
        return permissionMap;
    }
    
    /**
     * Persist the permission
     * 
     * @param parent Parent module entity.
     * @param modulePermission The permission defined in the module.
     * @param persistedPermission The permission as it exists in internal persistence.
     */
    private void persistPermission(Module parent, IPermission modulePermission, Permission persistedPermission) {
        // New permission?
        if (persistedPermission == null) {
            persistedPermission = new Permission();
        }
        
        // Persist the basic changes.
        persistedPermission.setName(modulePermission.getName());
        persistedPermission.setDisplayName(modulePermission.getDisplayName());

        // New and existing permissions alike are reattached here after removeAllPermissions.
        parent.addPermission(persistedPermission);
    }
    
    /**
     * Delete the specified permission.
     * 
     * @param permission The entity that should be deleted.
     */
    @SuppressWarnings("unchecked")
    private void deletePermission(Permission permission) {
    	// Make certain to delete the permission from all roles before
    	// deleting it from the module.
        Query query = entityManager.createNamedQuery("Role.FindByPermissionId");
        // Roles are looked up by permission ID before any link is broken, so every role
        // referencing the permission is found.
        query.setParameter("permissionId", permission.getId());
        List<Role> roles = query.getResultList();
        
        // Remove relationship from parent role
        for (Role role : roles) {
        	role.getPermissions().remove(permission);
        }
        
        // Remove relationship from parent module.
		permission.getModule().removePermission(permission);
    }
    
    /**
     * Get the persisted internal modules.
     * 
     * @param componentId The component identifier or <tt>null</tt> if the module must not
     *                    be associated with a component.
     * @return The map where the module name is the key and the module is the value.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Module> getPersistedModules(Long componentId) {
        Map<String, Module> moduleMap = new HashMap<String, Module>();
        
        Query query;
        // A null component ID selects only internal modules, not every module.
        if (null == componentId) {
        	// Find all internal modules.
        	query = entityManager.createNamedQuery("Module.FindAllInternal");
        } else {
        	// Find all modules associated with the component.
        	query = entityManager.createNamedQuery("Module.FindAllByComponentId");
        	query.setParameter("componentId", componentId);
        }
        
        List<Module> modules = query.getResultList();
        if (modules != null) {
            for (Module module : modules) {
                // If two persisted modules share a name, the later one overwrites the earlier and
                // escapes the comparison.
                moduleMap.put(module.getName(), module);
            }
        }
        
        return moduleMap;
    }
    
    
    /**
     * Get the application modules that pass validation.  This ensures that there is only
     * ony module from each name.
     * 
     * @return The valid module map where the name is the key and the module is the value.
     */
    private Map<String, IModule> getComponentModules(Map<String, List<ComponentModule>> moduleMap) {
        // This call edits the map it is given, in place.
        discardInvalidModules(moduleMap);
        
        Map<String, IModule> validModuleMap = new HashMap<String, IModule>();
        for (String moduleName : moduleMap.keySet()) {
            // After the discard step every remaining list holds exactly one entry, so index 0 is
            // the module.
            List<ComponentModule> componentModules = moduleMap.get(moduleName);
            
            // Fill the valid module map. Only the first entry from the componentModules list
            // is relevant now since invalid(duplicate name) modules were
            // filtered out already.
            validModuleMap.put(moduleName, componentModules.get(0).module);
        }
        
        return validModuleMap;
    }
    
    /**
     * Use the service loader to find the implementors of {@link IModuleProvider}
     * in the application container, get their configured modules and build a map.
     * 
     * @return A map where the module name is the key and the component module information
     *         is the value.
     */
    private Map<String, List<ComponentModule>> buildComponentModuleMap() {
        Map<String, List<ComponentModule>> moduleMap = new HashMap<String, List<ComponentModule>>();
        
        // Providers are discovered through ServiceLoader, which uses the thread context class
        // loader.
        ServiceLoader<IModuleProvider> providerLoader = ServiceLoader.load(IModuleProvider.class);
        for (IModuleProvider moduleProvider : providerLoader) {
        	
            // Skip the provider for this service loader round if it doesn't provide any module information.
        	Collection<IModule> providedModules = moduleProvider.getModules();
        	// A null collection is skipped. An empty collection likewise adds nothing.
        	if (providedModules == null) {
        		continue;
        	}
        	
        	for (IModule module : providedModules) {
	            String moduleName = module.getName();
	            ComponentModule componentModule = new ComponentModule(moduleProvider, module);
	            
	            // Same-named modules, even from one provider, collect in one list so the duplicate
	            // check can see them.
	            List<ComponentModule> componentModules = moduleMap.get(moduleName);
	            if (componentModules == null) {
	                componentModules = new ArrayList<ComponentModule>();
	                moduleMap.put(moduleName, componentModules);
	            }
	            
	            
	            componentModules.add(componentModule);
        	}
        }
        
        return moduleMap;
    }
    
    /**
     * Build module map using only the module provided by the specified {@link IModuleProvider} implementation.
     * 
     * @param moduleProvider The provider that should be used to build the module map.
     * @return A map where the module name is the key and the component module information
     *         is the value.
     */
    private Map<String, List<ComponentModule>> buildComponentModuleMap(IModuleProvider moduleProvider) {
        Map<String, List<ComponentModule>> moduleMap = new HashMap<String, List<ComponentModule>>();
        
        // Ignore the provider if it doesn't provide any module information.
        Collection<IModule> providedModules = moduleProvider.getModules();
        // A null collection yields an empty map. Synchronization then deletes every module of the
        // component.
        if (providedModules != null) {
        	for (IModule module : providedModules) {
	            String moduleName = module.getName();
	            ComponentModule componentModule = new ComponentModule(moduleProvider, module);
	            
	            List<ComponentModule> componentModules = moduleMap.get(moduleName);
	            if (componentModules == null) {
	                componentModules = new ArrayList<ComponentModule>();
	                moduleMap.put(moduleName, componentModules);
	            }
	            
	            componentModules.add(componentModule);
	        }
        }
        
        return moduleMap;
    }
    
    /**
     * Filter the module map removing any modules that do not pass validation.<br />
     * 
     * The filter discards modules:
     * <ul>
     * <li>Duplicate name
     * <li>Does not have a valid name
     * <li>Has no permissions
     * <li>Does not have a valid permission name
     * </ul>
     * 
     * In the event validation errors are found, an error report will be sent to the log.
     * 
     * @param moduleMap The map to validate.
     */
    private void discardInvalidModules(Map<String, List<ComponentModule>> moduleMap) {
        Set<String> invalidModuleNames = new HashSet<String>();
        StringBuilder errorReport = new StringBuilder();
        
        errorReport.append("Module synchronization error report: ");
        errorReport.append(NEW_LINE);
        
        for (String moduleName : moduleMap.keySet()) {
            List<ComponentModule> componentModules = moduleMap.get(moduleName);
            
            // Duplicate module name?
            if (componentModules.size() > 1) {
                // Every copy of a duplicated name is rejected, not just the extras, so none of
                // them is synchronized.
                invalidModuleNames.add(moduleName);
                
                errorReport.append("\tModule[name='").append(moduleName);
                errorReport.append("', providerImpl={");
                boolean first = true;
                for (ComponentModule componentModule : componentModules) {
                    if (first) {
                        first = false;
                    } else {
                        errorReport.append(", ");
                    }
                    
                    errorReport.append(componentModule.moduleProvider.getClass().getName());
                }
                errorReport.append("}] does not have a unique name(");
                errorReport.append(componentModules.size());
                errorReport.append(" duplicates).");
                errorReport.append(NEW_LINE);
            } else {
                // Valid name?
                if (moduleName != null && NAME_PATTERN.matcher(moduleName).matches()) {
                    ComponentModule componentModule = componentModules.get(0);
                    
                    // Any permissions?
                    List<IPermission> permissions = componentModule.module.getPermissions();
                    // A null permission list counts as zero permissions and rejects the module.
                    int permissionCount = (permissions == null) ? 0 : permissions.size();
                    
                    if (permissionCount == 0) {
                        invalidModuleNames.add(moduleName);
                        
                        errorReport.append("\t").append(componentModule);
                        errorReport.append(" does not have any permissions.");
                        errorReport.append(NEW_LINE);
                    } else {
                        // Do all permissions have a valid name?
                        for (IPermission permission : permissions) {
                            String name = permission.getName();
                            // One badly named permission rejects the whole module. Every bad name
                            // is still listed in the report.
                            if (name != null && NAME_PATTERN.matcher(name).matches()) {
                                // Valid permission name.
                            } else {
                                invalidModuleNames.add(moduleName);
                                
                                errorReport.append("\t").append(componentModule);
                                errorReport.append(" contains a permission with invalid name: '");
                                errorReport.append(name).append("', ");
                                errorReport.append("the name must consist of 1 or more ");
                                errorReport.append("alphanumeric characters.");
                                errorReport.append(NEW_LINE);
                            }
                        }
                    }
                } else {
                    invalidModuleNames.add(moduleName);
                    errorReport.append("\t").append(componentModules.get(0));
                    errorReport.append(" does not have a valid name, ");
                    errorReport.append("the name must consist of 1 or more alphanumeric characters.");
                    
                    errorReport.append(NEW_LINE);
                }
            }
        }
        
        // Log the validation errors and remove invalid modules from the module map.
        if (invalidModuleNames.size() > 0) {
            // All problems go out as one error entry. Nothing is logged when every module is
            // valid.
            logger.error(errorReport.toString());
            
            for (String name : invalidModuleNames) {
                // Removal waits until after the keySet loop, since removing during that iteration
                // would break it.
                moduleMap.remove(name);
            }
        }
    }
    
    /**
     * Module + provider.
     */
    private class ComponentModule {
        /**
         * The provider is kept so the error report can name the class that supplied each module.
         */
        private IModuleProvider moduleProvider;
        private IModule module;
        
        public ComponentModule(IModuleProvider moduleProvider, IModule module) {
            this.moduleProvider = moduleProvider;
            this.module = module;
        }
        
        @Override
        public String toString() {
            String desc = "Module[name='" + module.getName() + "', providerImpl="
                          + moduleProvider.getClass().getName() + "]";
            
            return desc;
        }
    }
}
