/*
 * Local EJB contract for reading, searching, creating, updating, deleting and synchronizing realm
 * users. The create and update methods declare ValidationException, which gathers all messages in
 * one throw; deletions and setActiveStatus declare none.
 */
package com.sysavio.neptune.usermgmt.service;

import com.sysavio.neptune.realm.persist.SearchMetadata;
import com.sysavio.neptune.realm.persist.SearchResult;
import com.sysavio.neptune.realm.persist.User;
import com.sysavio.neptune.realm.persist.UserConfigurationMode;
import com.sysavio.neptune.realm.persist.UserKey;
import com.sysavio.neptune.validation.ValidationException;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Local;

/**
 * Manages the users of the security realm.
 */
@Local
public interface IUserManager {

    /**
     * The unpaged list returns every user; the SearchMetadata overloads take a sort field, an
     * order, a first record and a page size, leave out any null part, and return one page with the
     * total count.
     */
    List<User> getUsers();

    List<User> getUsersWithPermission(String moduleName, String permissionName);

    SearchResult<User> getUsers(SearchMetadata searchMetadata);

    /** Users whose user, first or last name contains the criteria, ignoring case. */
    SearchResult<User> getUsers(String userCriteria, SearchMetadata searchMetadata);

    User getUser(UserKey userKey);

    User getUser(String userName);

    User getUserByExternalKey(String externalKey);

    User createUser(User user) throws ValidationException;

    User updateUser(User user) throws ValidationException;

    User updateUserWithPassword(User user) throws ValidationException;

    boolean deleteUser(UserKey userKey);

    boolean deleteUsers(UserKey... userKeys);

    User setActiveStatus(UserKey userKey, boolean active);

    @Deprecated
    boolean isReadOnly();

    @Deprecated
    boolean isReadOnly(User user);

    String getAdministratorUserName();

    User getAdministratorUser();

    UserConfigurationMode getUserConfigurationMode();

    User synchronizeUser(UserKey userKey);

    /** Each user, or the named one, with the "MODULE_permission" names its roles grant. */
    Map<User, Set<String>> getUsersAndRoleSets(String userName);
}
