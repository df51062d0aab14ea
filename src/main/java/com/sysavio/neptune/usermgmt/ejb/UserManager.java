package com.sysavio.neptune.usermgmt.ejb;

import com.sysavio.cms.portal.util.paging.PageTarget;
import com.sysavio.neptune.authorization.service.IAuthorizationService;
import com.sysavio.neptune.licensing.ILicenseManager;
import com.sysavio.neptune.realm.conf.IRealmConfigurationService;
import com.sysavio.neptune.realm.persist.Module;
import com.sysavio.neptune.realm.persist.Permission;
import com.sysavio.neptune.realm.persist.Role;
import com.sysavio.neptune.realm.persist.SearchMetadata;
import com.sysavio.neptune.realm.persist.SearchResult;
import com.sysavio.neptune.realm.persist.User;
import com.sysavio.neptune.realm.persist.UserConfigurationMode;
import com.sysavio.neptune.realm.persist.UserKey;
import com.sysavio.neptune.realm.search.EntitySearchService;
import com.sysavio.neptune.rolemgmt.ejb.RoleManager;
import com.sysavio.neptune.usermgmt.external.UserConfigurationFactory;
import com.sysavio.neptune.usermgmt.service.IUserActionCallback;
import com.sysavio.neptune.usermgmt.service.IUserManager;
import com.sysavio.neptune.usermgmt.service.UserActionException;
import com.sysavio.neptune.validation.ValidationException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;

/**
 * The User Manager service bean implementing the methods defined by the
 * IUserManager interface.
 * <p/>
 * Since this service encapsulates interaction with multiple database tables,
 * we explicitly set the transaction attribute to REQUIRED. This will guarantee
 * that the container will automatically start a transaction when a method on
 * this service is called outside of an existing transaction.
 *
 */
@Stateless
/* Set default transaction attribute for all methods to REQUIRED. */
@TransactionAttribute
@Local(IUserManager.class)
public class UserManager implements IUserManager {
    
    private static final Logger logger = Logger.getLogger(UserManager.class);
    
    private static final Character ESCAPE_CHARACTER = Character.valueOf('!');

    private static final String ADMIN_USER_ACTIVE_STATUS_ERROR_CODE = "UserAction-ADMIN_ACTIVE_STATUS_CHANGE";
    private static final String ADMIN_USER_DELETE_ERROR_CODE = "UserAction-ADMIN_USER_DELETE";
    private static final String EXTERNAL_USER_ACTIVE_STATUS_ERROR_CODE = "UserAction-EXTERNAL_USER_ACTIVE_STATUS_CHANGE";
    private static final String INVALID_KEY_ERROR_CODE = "UserAction-INVALID_USERKEY";
    private static final String SEAT_LICENSE_ERROR_CODE = "UserAction-SEAT_LICENSE";
    private static final String UNDEFINED_CONFIG_MODE_ERROR_CODE = "UserAction-UNDEFINED_MODE";

    /**
     * The entity manager used to interact with the persistence layer.
     */
    @PersistenceContext(unitName = "NeptuneRealm")
    private EntityManager entityManager;

    /**
     * The realm configuration service used to query administration related 
     * configuration data.
     */
    @EJB
    private IRealmConfigurationService realmConfiguration;

    /**
     * The ILicenseManager used to get limitation of how many users of this type
     * the system uses.
     */
    @EJB
    private ILicenseManager licenseManager;

    /**
     * An instance of the entity search service used to query user entities.
     */
    private final EntitySearchService<User> searchService = new EntitySearchService<User>(User.class, User.ID_FIELD_NAME);
    
    /**
     * The synchronizer used to synchronize user data with an external account database.
     */
    private final UserSynchronizer synchronizer;
    
    /**
     * The user validator used to perform user validation logic before persisting
     * user data to the Neptune DB.
     */
    private final UserValidator validator;

    /**
     * The authorization service used to get information about the calling user.
     */
    @EJB
    private IAuthorizationService authorizationService;

    public UserManager() {
        synchronizer = new UserSynchronizer(this);
        validator = new UserValidator(this);
    }
    
    @PageTarget(entityClass = "User", entityName = "user")
    public List<User> getUsers() {
        String queryString = "SELECT user FROM User user";
        
        /* Execute query, returning a list of results */
        Query query = RoleManager.createQueryWithPaging(this.entityManager, queryString, UserManager.class, "getUsers");
        
        List<User> users = query.getResultList();
        
        return this.synchronizer.trySynchronize(users);
    }
    
    public List<User> getUsersWithPermission(String moduleName, String permissionName) {
        String queryString = "SELECT user FROM User user, IN(user.roles) role, IN(role.permissions) permission " +
                "where permission.name = :permissionName and permission.module.name = :moduleName";
        
        Query query = this.entityManager.createQuery(queryString);
        
        query.setParameter("moduleName", moduleName);
        query.setParameter("permissionName", permissionName);
        
        List<User> users = query.getResultList();
        
        return this.synchronizer.trySynchronize(users);
    }

    public SearchResult<User> getUsers(SearchMetadata searchMetadata) {
        
        StringBuilder queryBuf = new StringBuilder();
        queryBuf.append("WHERE ");
        queryBuf.append("(hidden=0)");
        
        return getSearchResult("user", queryBuf.toString(), null, searchMetadata);
    }

    public SearchResult<User> getUsers(String userCriteria, SearchMetadata searchMetadata) {

        if (userCriteria != null && userCriteria.trim().length() != 0) {

            // build where clause
            String alias = "user";
            StringBuilder queryBuf = new StringBuilder();
            
            queryBuf.append("WHERE ");
            queryBuf.append("(");
            queryBuf.append("LOWER(").append(alias).append(".").append("userName").append(")");
            queryBuf.append(" LIKE :searchString ESCAPE :escapeCharacter");
            queryBuf.append(" OR ");
            queryBuf.append("LOWER(").append(alias).append(".").append("firstName").append(")");
            queryBuf.append(" LIKE :searchString ESCAPE :escapeCharacter");
            queryBuf.append(" OR ");
            queryBuf.append("LOWER(").append(alias).append(".").append("lastName").append(")");
            queryBuf.append(" LIKE :searchString ESCAPE :escapeCharacter");
            queryBuf.append(")");
            
            String searchString = formatCriteria(userCriteria);
            
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("searchString", searchString);
            parameters.put("escapeCharacter", UserManager.ESCAPE_CHARACTER);
            
            return getSearchResult(alias, queryBuf.toString(), parameters, searchMetadata);
        }
        return new SearchResult<User>(new ArrayList<User>(), 0);
    }

    public User getUser(UserKey userKey) {
        
        User user = find(userKey.getId());
        return this.synchronizer.trySynchronize(user);
    }

    public User getUser(String userName) {
        User user = findByUserName(userName);
        return this.synchronizer.trySynchronize(user);
    }

    public User getUserByExternalKey(String externalKey) {
        if (externalKey == null) {
            throw new IllegalArgumentException("externalKey cannot be null.");
        }
        User user = findByExternalKey(externalKey);
        return this.synchronizer.trySynchronize(user);
    }

    public User createUser(User user) throws ValidationException {
        if (user.getUserKey().isAssigned()) {
            throw new IllegalArgumentException("Cannot create user with assigned id.");
        }
        
        enforceSeatLicenseConstraint();
        
        // Clear synchDate -- createUser is never synchronizing.
        user.setSyncDate(null);
        
        // Just in case application code tries to create a user with sync info that should be
        // resynchronized before creation -- synchronize before performing validation.
        this.synchronizer.trySynchronize(user);
        
        // Validate user.
        this.validator.validateUser(user);

        // Encrypt password.
        encryptPassword(user);

        this.entityManager.persist(user);

        for(IUserActionCallback callback : getUserActionCallbacks()){
        	callback.onCreate(user);
        }
        
        return user;
    }

    private void enforceSeatLicenseConstraint() {
        Integer seatLicense = null;
        try {
            String value = this.licenseManager.getProperty("seatLicense");
            if (value != null && !value.trim().isEmpty()) {
                seatLicense = Integer.parseInt(value.trim());
            }
        } catch (Exception e) {
            logger.warn(
                    "Failure getting the seat license limitation, error: "
                            + e.getLocalizedMessage(), e);
            // We always enforce throwing exception:
            seatLicense = 0;
        }
        if (seatLicense != null) {
            // if not null, means need to enforce:
            int userCount = this.searchService.getEntityCount(this.entityManager,
                    "user", null, null);
            if (userCount >= seatLicense) {
                String message = "The licensed number of users(" + seatLicense
                        + ") has been reached, cannot create new user.";
                UserActionException e = new UserActionException(
                        SEAT_LICENSE_ERROR_CODE, message);
                e.getParameters().add(Integer.toString(seatLicense));
                e.getParameters().add(Integer.toString(userCount));
                throw e;
            }
        }
    }

    public User updateUser(User user) throws ValidationException {
        return updateUser(user, false);
    }

    public User updateUserWithPassword(User user) throws ValidationException {
        return updateUser(user, true);
    }

    private User updateUser(User user, boolean resetPassword) throws ValidationException {
        if (!user.getUserKey().isAssigned()) {
            throw new IllegalArgumentException("Cannot update user without assigned Id.");
        }
        
        // Lookup the original copy of this use in the DB.
        User persistedUser = getPersistedUser(user);

        if (persistedUser == null) {
            String msg = "No user exists for key" + user.getUserKey();
            UserActionException e = new UserActionException(INVALID_KEY_ERROR_CODE, msg);
            e.getParameters().add(String.valueOf(user.getId()));
            throw e;
        }
        
        if (resetPassword) {
            // Have to validate using the persisted user because we may not be using
            // the new password.
            this.validator.validateUser(user, persistedUser);
            // Encrypt password.
            encryptPassword(user);
        } else {
            // There is no use in merging with current persisted password unless
            // we need its value.
            user.setPassword(persistedUser.getPassword());
            user.setPasswordModifiedDate(persistedUser.getPasswordModifiedDate());
            // Validate using the current user so that we do not depend on the
            // persisted user.
            this.validator.validateUserWithoutPassword(user, persistedUser);
        }
        
        // Run user through the synchronizer to overwrite synch'ed properties with the
        // current synch'ed values in the DB.
        user.setSyncDate(null);
        user = this.synchronizer.trySynchronize(user);
        
        // Do the update
        User updatedUser = this.entityManager.merge(user);
        
        for(IUserActionCallback callback : getUserActionCallbacks()){
        	callback.onUpdate(updatedUser);
        }
        
        return updatedUser;
    }

    public boolean deleteUser(UserKey userKey) {
        User user = find(userKey.getId());
        if (user == null) {
            return false;
        }
        String adminUserName = getAdministratorUserName();
        if (adminUserName != null && adminUserName.equals(user.getUserName())) {
            String msg = "The user '" + user.getUserName() + "' is the system administrator user, and cannot be deleted.";
            UserActionException e = new UserActionException(ADMIN_USER_DELETE_ERROR_CODE, msg);
            e.getParameters().add(String.valueOf(user.getId()));
            e.getParameters().add(String.valueOf(user.getUserName()));
            throw e;
        }
        for(IUserActionCallback callback : getUserActionCallbacks()){
        	callback.onBeforeDelete(user);
        }
        
        // Delete.
        this.entityManager.remove(user);
        
        for(IUserActionCallback callback : getUserActionCallbacks()){
        	callback.onDelete(user);
        }
        
        return true;
    }

    public boolean deleteUsers(UserKey... userKeys) {
        boolean result = true;
        for (UserKey userKey : userKeys) {
            result &= deleteUser(userKey);
        }
        return result;
    }

    public User setActiveStatus(UserKey userKey, boolean active) {
        User user = getUser(userKey);
        if (user == null) {
            String msg = "No user exists for key" + userKey;
            UserActionException e = new UserActionException(INVALID_KEY_ERROR_CODE, msg);
            e.getParameters().add(String.valueOf(userKey.getId()));
            throw e;
        }
        if (user.getExternalKey() != null) {
            UserActionException e = new UserActionException(
                            EXTERNAL_USER_ACTIVE_STATUS_ERROR_CODE,
                            "The active status cannot be changed for an external user.");
            e.getParameters().add(String.valueOf(userKey.getId()));
            e.getParameters().add(String.valueOf(user.getUserName()));
            e.getParameters().add(String.valueOf(user.getExternalKey()));
            throw e;
        }
        String adminUserName = getAdministratorUserName();
        if (adminUserName != null && adminUserName.equals(user.getUserName())) {
            UserActionException e = new UserActionException(
                            ADMIN_USER_ACTIVE_STATUS_ERROR_CODE,
                            "The active status cannot be changed for the system administrator user.");
            e.getParameters().add(String.valueOf(userKey.getId()));
            e.getParameters().add(String.valueOf(user.getUserName()));
            throw e;
        }
        user.setActive(active);
        return user;
    }

    @Deprecated
    public boolean isReadOnly() {
        return false;
    }

    @Deprecated
    public boolean isReadOnly(User user) {
        return false;
    }

    public String getAdministratorUserName() {
        return this.realmConfiguration.getAdministratorUserName();
    }

    public User getAdministratorUser() {
        String userName = getAdministratorUserName();
        return userName != null ? getUser(userName) : null;
    }

    public UserConfigurationMode getUserConfigurationMode() {
        UserConfigurationFactory factory = UserConfigurationFactory.getFactory();
        UserConfigurationMode mode = factory.getUserConfigurationMode();
        if (mode == null) {
            String msg = "No user configuration mode defined by UserConfigurationFactory implementation: " + factory.getClass().getName();
            throw new UserActionException(UNDEFINED_CONFIG_MODE_ERROR_CODE, msg);
        }
        return mode;
    }

    public User synchronizeUser(UserKey userKey) {
        User user = find(userKey.getId());
        if (user == null) {
            UserActionException e = new UserActionException(INVALID_KEY_ERROR_CODE, "No user exists for key" + userKey);
            e.getParameters().add(String.valueOf(userKey.getId()));
            throw e;
        }
        return this.synchronizer.synchronize(user);
    }

    //-------------------------------------------------------------------------
    // Internal Methods
    //-------------------------------------------------------------------------
    
    /**
     * Retrieves a user entity from the DB where the user has the specified
     * external key value.
     * 
     * @param externalKey The external key of the user to find.
     * @return The user or <code>null</code> if no user has the specified
     *         external key.
     */
    User findByExternalKey(String externalKey) {
        if (externalKey == null) {
            return null;
        }
        
        User match = null;        
        Query query = this.entityManager.createNamedQuery("User.FindByExternalKey");
        query.setParameter("externalKey", externalKey);
        try {
            match = (User) query.getSingleResult();
        } catch (NoResultException nre) {
            match = null;
        }

        return match;
    }
    
    /**
     * Update the user's roles to reflect the data in the DB. This method is intended to
     * be used when we want to merge the local user data with external data.
     * 
     * @param user The user whose roles should be updated.
     */
    void updateUserRoles(User user) {
        // make sure the user's roles are registered with the entity manager
        Set<Role> roles = user.getRoles();
        if ((roles != null) && !roles.isEmpty()) {
            Set<Object> roleIds = new HashSet<Object>();
            for (Role role : roles) {
                roleIds.add(role.getId());
            }
            String queryString = "SELECT role FROM Role role WHERE role.id IN (:roleIds)";
            Query query = this.entityManager.createQuery(queryString);
            query.setParameter("roleIds", roleIds);
            List<Role> managedRoles = query.getResultList();
            user.setRoles(new HashSet<Role>(managedRoles));
        }
    }
    
    /**
     * Get the name of the calling user.
     * 
     * @return The calling user's name.
     */
    String getCurrentUser() {
        return this.authorizationService.getUserName();
    }

    //-------------------------------------------------------------------------
    // Private Helper Methods
    //-------------------------------------------------------------------------
    
    private String formatCriteria(String criteria) {
        String searchString = criteria.trim().toLowerCase();

        String pattern = "[" + UserManager.ESCAPE_CHARACTER + "_%]";
        String replacement = UserManager.ESCAPE_CHARACTER + "$0";
        
        searchString = searchString.replaceAll(pattern, replacement);
        searchString = "%" + searchString + "%";
        return searchString;
    }
    
    private SearchResult<User> getSearchResult(String alias, String whereClause,
            Map<String, Object> parameters, SearchMetadata metadata) {
        
        List<User> users = this.searchService.getEntityList(entityManager,
                alias, whereClause, parameters, metadata);
        users = this.synchronizer.trySynchronize(users);
        
        int count = this.searchService.getEntityCount(entityManager, alias,
                whereClause, parameters);
        
        return new SearchResult<User>(users, count);
        
    }

    private User find(Long userId) {
        return this.entityManager.find(User.class, userId);
    }
    
    private User findByUserName(String userName) {
        // Lookup user by user name.
        User match = null;
        Query query = this.entityManager.createNamedQuery("User.FindByUserName");
        query.setParameter("userName", userName);
        try {
            match = (User) query.getSingleResult();
        } catch (NoResultException nre) {
            match = null;
        }
        return match;
    }
    
    /**
     * Retrieves the original DB version of the given user.
     * 
     * @param user
     *            The user to load the original values of from the database.
     * @return The currently persisted version of the user or <code>null</code>
     *         if one cannot be found.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    private User getPersistedUser(User user) {
        return find(user.getId());
    }
    
    private void encryptPassword(User user) {
        if (user.getPassword() != null) {
            String encryptedPassword = DigestUtil.Digest(user.getPassword(), "SHA");
            user.setPassword(encryptedPassword);
        }
        user.setPasswordModifiedDate(new Date());
    }
    
    private ServiceLoader<IUserActionCallback> getUserActionCallbacks(){
    	return ServiceLoader.load(IUserActionCallback.class);
    }
    
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Map<User, Set<String>> getUsersAndRoleSets(String userName) {

        //Map on which the User as a Key, and the ModuleName_Permissions (separeated) as set are returned
        Map<User, Set<String>> usersNRoles = new HashMap<User, Set<String>>();

        User dbUser = null;
        //Check the parameter user is not null
        List<User> dbUsers = null;
        if (userName == null || userName.trim().length() == 0) {
            //Get all users
            dbUsers = this.getUsers();
        } else {
            //only one User to get
            dbUsers = new ArrayList<User>();

            dbUser = this.getUser(userName);
            if (dbUser != null) {
                dbUsers.add(dbUser);
            }
        }

        Iterator<User> dbUserItr = dbUsers.iterator();
        while (dbUserItr.hasNext()) {

            dbUser = dbUserItr.next();

            Set<String> modulePermissions = new HashSet<String>();

            //Get User's Roles
            Set<Role> dbRoles = dbUser.getRoles();

            //get each Role's Permissions
            Iterator<Role> dbRolesItr = dbRoles.iterator();
            //A Set to hold permissions along with the inherited ones
            Set<Permission> dbPermissions = new HashSet<Permission>();

            while (dbRolesItr.hasNext()) {
                Role dbRole = dbRolesItr.next();

                //add current level permissions
                dbPermissions.addAll(dbRole.getPermissions());

                //get the inherited permissions (if any)
                dbPermissions.addAll(dbRole.getInheritedPermissions());


            }

            //Use the Set to separate permissions per module (Will hold for example: BILLING_manage, BILLING_audit etc)
            Iterator<Permission> dbPermItr = dbPermissions.iterator();
            while (dbPermItr.hasNext()) {
                Permission dbPermission = dbPermItr.next();

                //Get the Associated Module
                Module dbModule = dbPermission.getModule();

                modulePermissions.add(dbModule.getName() + "_" + dbPermission.getName());

            }

            usersNRoles.put(dbUser, modulePermissions);

        }
        return usersNRoles;
    }
    
}
