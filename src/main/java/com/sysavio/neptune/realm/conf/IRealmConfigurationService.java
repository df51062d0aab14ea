package com.sysavio.neptune.realm.conf;

import com.sysavio.neptune.realm.persist.RoleKey;

import java.util.List;
import java.util.Properties;

import javax.ejb.Local;

import org.jboss.ejb3.annotation.Management;

/**
 * JBoss service for reading the realm module configuration. Several of the realm
 * module components require configuration information.  This service allows
 * the realm module components get their configuration information via 
 * a standard interface.  The configuration information is stored in the 
 * neptune_realm.properties file.
 */
@Local
@Management
public interface IRealmConfigurationService {
	
    /** Default service object name. */
    public static final String OBJECT_NAME = "Neptune:service=com.sysavio.neptune.realm.conf.IRealmConfigurationService";

    /**
     * Starts the configuration service and loads the configuration properties.
     * @throws RealmConfigurationException Thrown if an error occurs reading the configuration
     *          file.
     */
    void start() throws Exception;
    
    /**
     * Returns a reference to the configuration properties.
     * @return The configuration properties.
     * @throws RealmConfigurationException Thrown if an error occurs reading the configuration
     *          file.
     */
    Properties getConfiguration() throws RealmConfigurationException;
        
    /**
     * Reads the administrator UserID from the realm configuration.
     * @return The realm administrator UserID.  Returns null if it is not defined.
     * @throws RealmConfigurationException Thrown if an error occurs reading the configuration
     *          file.
     */
    String getAdministratorUserName() throws RealmConfigurationException;
    
    /**
     * Reads the administrator role keys from the realm configuration.
     * @return A list of the administrator role keys.
     * @throws RealmConfigurationException Thrown if an error occurs reading the configuration
     *          file.
     */
    List<RoleKey> getAdministratorRoleKeys() throws RealmConfigurationException;
}
