package com.sysavio.neptune.authorization.service;

import javax.ejb.Local;

/**
 * Keeps the stored modules and permissions in step with the applications.
 */
@Local
public interface IInternalModuleSynchronizer {

    /** Synchronizes the internal modules with those of every provider ServiceLoader finds. */
    void synchronize();

    /** Synchronizes the modules of one component with those of its provider. */
    void synchronize(Long componentId, IModuleProvider moduleProvider);

    /** Gives each administrator role every permission. */
    void updateAdministratorRoles();
}
