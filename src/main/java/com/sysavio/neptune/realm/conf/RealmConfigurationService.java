/*
 * Loads the realm properties file when the service starts and answers questions about the
 * administrator user name and administrator role IDs from it. The start method must succeed first,
 * because it fills the configuration field that every getter reads. Start also calls the two user
 * configuration factory getters and only logs their failures. The Depends annotation makes the
 * container start the named configuration service before this one.
 */
package com.sysavio.neptune.realm.conf;

import com.sysavio.neptune.realm.persist.RoleKey;
import com.sysavio.neptune.usermgmt.external.UserConfigurationFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jboss.ejb3.annotation.Depends;
import org.jboss.ejb3.annotation.Service;

/**
 * Reads the neptune_realm.properties file and provides access to the realm
 * configuration properties.
 */
@Service (objectName = RealmConfigurationService.OBJECT_NAME)
@Depends("Neptune:service=com.sysavio.neptune.configuration.service.IConfigurationService")
public class RealmConfigurationService implements IRealmConfigurationService {
	
	private static final Logger logger = Logger.getLogger(RealmConfigurationService.class);

    private RealmConfigurationReader configurationReader = new RealmConfigurationReader();
    // Stays null until start succeeds; calling a getter before then throws NullPointerException.
    private Properties configuration = null;
    private String filePath = PROPS;
    static private final String PROPS = "./neptune_realm.properties";
    
    /* (non-Javadoc)
     * @see com.sysavio.neptune.realm.conf.IRealmConfigurationService#start()
     */
    public void start() throws Exception {
    	
    	try {
    		// Any read failure is rethrown as a RealmConfigurationException naming the file, and
    		// configuration stays null.
    		configuration = configurationReader.readRealmConfiguration(PROPS);
    	} catch (Exception e) {
        	String msg = "[Configuration Error] " + PROPS + " is missing, error: " + e.getLocalizedMessage();
        	
            throw new RealmConfigurationException(msg, e);									
    	}

		try {
			// Failures here are logged and not rethrown, so the service still starts with the
			// properties already loaded.
			UserConfigurationFactory.getFactory();
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
		}

		try {
			UserConfigurationFactory.getInternalModeFactory();
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
		}

    }
    
    /* (non-Javadoc)
     * @see com.sysavio.neptune.realm.conf.IRealmConfigurationService#getConfiguration()
     */
    public Properties getConfiguration() {
        return this.configuration;
    }
    
    /* (non-Javadoc)
     * @see com.sysavio.neptune.realm.conf.IRealmConfigurationService#getAdministratorUserName()
     */
	public String getAdministratorUserName() throws RealmConfigurationException {
		String userName = configuration.getProperty("NeptuneRealm.AdministratorUserName");
						
		// Surrounding whitespace is removed, so "  admin " becomes "admin". A missing property
		// gives null.
		return (userName != null ? userName.trim() : null);  		
	}

	/* (non-Javadoc)
	 * @see com.sysavio.neptune.realm.conf.IRealmConfigurationService#getAdministratorRoleKeys()
     */
	public List<RoleKey> getAdministratorRoleKeys() throws RealmConfigurationException {
		List<RoleKey> roleKeys = new ArrayList<RoleKey>();
		
		String key = "NeptuneRealm.AdministratorRoleIDs";
		String value = configuration.getProperty(key);
		// A missing property gives an empty list, so the method returns no role keys.
		List<String> allValues = getValues(value, ",");

		for (String roleKeyValue : allValues) {
			RoleKey roleKey = new RoleKey();
			try {
				// For "1, x", the value 1 parses, but "x" throws. The keys built so far are
				// discarded, and the whole call fails with the exception below.
				Long roleId = new Long(roleKeyValue);
				roleKey.setId(roleId);				
			} catch (Exception e) {
	        	String msg = "[Configuration Error] " + 
	        				 key + " " + this.filePath + " failed to parse the list of administrator role IDs, " +
	        				 "value: " + roleKeyValue + " is not a valid role ID.";
	        	
	            throw new RealmConfigurationException(msg, e);				
			}
			
			roleKeys.add(roleKey);			
		}

		return roleKeys;
	}  
 	
	/**
	 * Utility method that parses a separated list and returns a list of the 
	 * values.  This method will not return any null or blank values.
	 * @param valueList The string to parse.
	 * @param separator The separator splitting each value.
	 * @return A list of the values in the string.
	 */ 
	private List<String> getValues(String valueList, String separator) {
		List<String> allValues = new ArrayList<String>();
		
		if (valueList != null) {
			// Split treats the separator as a regular expression, which is harmless for ",".
			// Trailing empty pieces are dropped, so " 1, ,2 ," yields "1" and "2" after the
			// trimming below.
			String[] values = valueList.split(separator);
			
			if (values != null) {
				for (String value : values) {
					if (value != null) {
						value = value.trim();
						
						// Pieces that are empty or only whitespace are skipped rather than
						// returned as blank values.
						if (value.length() > 0) {
							allValues.add(value);
						}						
					} 
				}
			}			
		}
		
		return allValues;
	}  


}
