/*
 * Tests the user manager bean against the shared realm database. It covers refusals, reported as
 * UserActionException codes or ValidationException messages, criteria search, password handling on
 * update, deletion and active status, synchronization of external users from the configured
 * directory, and permissions resolved through role inheritance. Users are inserted directly with
 * Container.user. Callback effects are checked through RecordingUserCallback's static list, which
 * is cleared right before the action under test.
 */
package neptune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sysavio.neptune.authorization.service.IInternalModuleSynchronizer;
import com.sysavio.neptune.realm.persist.Role;
import com.sysavio.neptune.realm.persist.SearchMetadata;
import com.sysavio.neptune.realm.persist.User;
import com.sysavio.neptune.realm.persist.UserConfigurationMode;
import com.sysavio.neptune.realm.persist.UserKey;
import com.sysavio.neptune.rolemgmt.service.IRoleManager;
import com.sysavio.neptune.usermgmt.service.IUserManager;
import com.sysavio.neptune.usermgmt.service.UserActionException;
import com.sysavio.neptune.validation.ValidationException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

public class UserManagerTest {

    private static IUserManager users;

    @BeforeClass
    public static void manager() throws Exception {
        users = Container.bean("UserManager");
    }

    /**
     * Returns the code of the expected UserActionException; fail throws AssertionError, which this
     * catch does not take, so a missing refusal still fails the test.
     */
    private static String refusal(Runnable action) {
        try {
            action.run();
            fail("refused");
            return null;
        } catch (UserActionException e) {
            return e.getCode();
        }
    }

    /**
     * Chooses the update call by withPassword and returns the ValidationException messages; any
     * other exception fails the test.
     */
    private static List<String> validation(User user, boolean withPassword) {
        try {
            if (withPassword) {
                users.updateUserWithPassword(user);
            } else {
                users.updateUser(user);
            }
            fail("invalid");
            return null;
        } catch (ValidationException e) {
            return e.getMessages();
        }
    }

    @Test
    public void createIsRefusedByTheSeatLicence() {
        User user = new User();
        user.setUserName("newcomer");
        user.setPassword("secret");
        // ValidationException is checked, so inside the Runnable it is rethrown as AssertionError;
        // only a UserActionException with the seat licence code passes.
        assertEquals("UserAction-SEAT_LICENSE", refusal(() -> {
            try {
                users.createUser(user);
            } catch (ValidationException e) {
                throw new AssertionError(e);
            }
        }));
        // The refused user must not have been stored.
        assertNull(users.getUser("newcomer"));
    }

    @Test
    public void criteriaMatchWildcardsLiterally() throws Exception {
        // The names hold the LIKE wildcards % and _ and a !, so each criterion must match only the
        // name that holds that character literally.
        for (String name : new String[] {"Pct%Mark", "under_score", "bang!mark", "plainname"}) {
            Container.user(name, null);
        }
        // PCT%M also finds Pct%Mark, so the match ignores case.
        for (String[] match : new String[][] {{"%", "Pct%Mark"}, {"_", "under_score"}, {"!", "bang!mark"}, {"PCT%M", "Pct%Mark"}}) {
            List<User> found = users.getUsers(match[0], new SearchMetadata()).getResults();
            assertEquals(match[0], Arrays.asList(match[1]), found.stream().map(User::getUserName).collect(Collectors.toList()));
        }
        // A blank criterion matches no user, while the unfiltered search sees at least these four
        // users plus the administrator.
        assertEquals(0, users.getUsers(" ", new SearchMetadata()).getTotalCount());
        assertTrue(users.getUsers(new SearchMetadata()).getTotalCount() >= 5);
    }

    @Test
    public void updateKeepsOrDigestsThePassword() throws Exception {
        Container.user("editor", null);
        Container.user("other", null);
        RecordingUserCallback.calls.clear();
        User user = users.getUser("editor");
        user.setFirstName("Eddie");
        // updateUser ignores the new password: the stored password stays null and the callback
        // records exactly one update.
        user.setPassword("ignored");
        users.updateUser(user);
        assertEquals("Eddie", users.getUser("editor").getFirstName());
        assertNull(users.getUser("editor").getPassword());
        assertEquals(Arrays.asList("update editor"), RecordingUserCallback.calls);

        user = users.getUser("editor");
        user.setPassword("secret");
        users.updateUserWithPassword(user);
        // updateUserWithPassword stores a fixed digest rather than the plain text, and sets the
        // modified date.
        assertEquals("e53e230f35ee1f058832fec639bce320e95a6ebf", users.getUser("editor").getPassword());
        assertNotNull(users.getUser("editor").getPasswordModifiedDate());

        // Renaming to an existing user and blanking the password give both messages together, in
        // this order.
        user.setUserName("other");
        user.setPassword(" ");
        assertEquals(Arrays.asList("User name already exists.", "Password is required."), validation(user, true));
        user.setUserName("");
        // Without the password path only the name is checked, so an empty name gives a single
        // message.
        assertEquals(Arrays.asList("User name is required."), validation(user, false));
    }

    @Test
    public void deleteAndActiveStatusRefusals() throws Exception {
        Long id = Container.user("leaver", null);
        Long external = Container.user("outsider", "ext-9");
        UserKey admin = users.getAdministratorUser().getUserKey();
        assertEquals("admin", users.getAdministratorUserName());
        // The administrator can be neither deleted nor deactivated, and an external user's active
        // status cannot be changed; each refusal has its own code.
        assertEquals("UserAction-ADMIN_USER_DELETE", refusal(() -> users.deleteUser(admin)));
        assertEquals("UserAction-ADMIN_ACTIVE_STATUS_CHANGE", refusal(() -> users.setActiveStatus(admin, false)));
        assertEquals("UserAction-EXTERNAL_USER_ACTIVE_STATUS_CHANGE",
                refusal(() -> users.setActiveStatus(new UserKey(external), false)));
        // An internal user can be deactivated.
        users.setActiveStatus(new UserKey(id), false);
        assertFalse(users.getUser("leaver").isActive());

        RecordingUserCallback.calls.clear();
        // Deletion calls the before-delete callback first and then the delete callback.
        assertTrue(users.deleteUser(new UserKey(id)));
        assertEquals(Arrays.asList("beforeDelete leaver", "delete leaver"), RecordingUserCallback.calls);
        assertNull(users.getUser("leaver"));
        // deleteUsers gives false for an unknown key.
        assertFalse(users.deleteUsers(new UserKey(-1L)));
    }

    @Test
    public void externalUsersAreSynchronizedFromTheDirectory() throws Exception {
        // The directory factory set in Container.boot makes the mode External.
        assertEquals(UserConfigurationMode.External, users.getUserConfigurationMode());
        Long id = Container.user("ada", "ext-1");
        // Synchronizing an external user reads its directory entry by external key: the last name,
        // the first name and the inactive status replace the SQL values, and a sync date is set.
        User synced = users.synchronizeUser(new UserKey(id));
        assertEquals("Lovelace", synced.getLastName());
        assertFalse(synced.isActive());
        assertNotNull(synced.getSyncDate());
        assertEquals("Ada", users.getUser(new UserKey(id)).getFirstName());

        Container.user("grace", "ext-2");
        assertEquals("Hopper", users.getUserByExternalKey("ext-2").getLastName());
        // A user without an external key keeps its own values when synchronized and gets no sync
        // date.
        Long insider = Container.user("insider", null);
        assertEquals("insider-last", users.getUser("insider").getLastName());
        assertEquals("insider-last", users.synchronizeUser(new UserKey(insider)).getLastName());
        assertNull(users.getUser("insider").getSyncDate());
    }

    @Test
    public void roleSetsHoldOwnAndInheritedPermissions() throws Exception {
        IInternalModuleSynchronizer modules = Container.bean("ModuleSynchronizer");
        // Registers a USERS module under id 200, separate from the ROLES module set up in
        // RoleManagerTest.
        modules.synchronize(200L, Container.provider(Container.module("USERS", "audit", "edit")));
        IRoleManager roles = Container.bean("RoleManager");
        Role parent = RoleManagerTest.role("Parent");
        parent.getPermissions().add(Container.permission("USERS", "audit"));
        parent = roles.createRole(parent);
        Role child = RoleManagerTest.role("Child");
        child.getPermissions().add(Container.permission("USERS", "edit"));
        child.setParent(parent);
        child = roles.createRole(child);
        // heir holds only the child role, so the audit permission can reach it only through the
        // parent link.
        Container.user("heir", null, child.getId());

        // No other test grants USERS edit, so heir is the only user found.
        assertEquals(Arrays.asList("heir"), users.getUsersWithPermission("USERS", "edit").stream()
                .map(User::getUserName).collect(Collectors.toList()));
        // Role sets are module_permission strings merged from the user's own role and its parent;
        // the heir filter leaves one user.
        Map<User, Set<String>> sets = users.getUsersAndRoleSets("heir");
        assertEquals(Collections.singleton(new HashSet<>(Arrays.asList("USERS_edit", "USERS_audit"))),
                new HashSet<>(sets.values()));
        // A null filter returns every user, while an unknown name gives an empty map.
        assertTrue(users.getUsersAndRoleSets(null).size() >= 2);
        assertTrue(users.getUsersAndRoleSets("nobody").isEmpty());
    }
}
