/*
 * Checks authorization, module synchronization and per-user preferences against beans from the
 * test Container. Modules are registered under a component id, and a login as operator or admin
 * sets the caller whose roles and preferences the beans use; each login context is closed in
 * finally, even when an assertion fails. Results are checked through the bean APIs and through
 * direct SQL on the Module, Permission and Role_Permission tables.
 */
package neptune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ericsson.neptune.portaluserprefmgmt.service.IPortalUserPreferenceManager;
import com.sysavio.neptune.authorization.entity.BasicPermission;
import com.sysavio.neptune.authorization.entity.IModule;
import com.sysavio.neptune.authorization.entity.IPermission;
import com.sysavio.neptune.authorization.service.IAuthorizationService;
import com.sysavio.neptune.authorization.service.IInternalModuleSynchronizer;
import com.sysavio.neptune.realm.persist.PortalUserPreference;
import com.sysavio.neptune.realm.persist.Role;
import com.sysavio.neptune.rolemgmt.service.IRoleManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.EJBException;
import javax.naming.Context;

import org.junit.Test;

public class AuthorizationTest {

    /**
     * Returns a scalar query result as a long, going through Number so any numeric type the query
     * yields compares with long literals.
     */
    private static long count(String sql, Object... parameters) throws Exception {
        return ((Number) Container.sql(sql, parameters)).longValue();
    }

    @Test
    public void callerIsAuthorizedForTheRolesTheRealmGrants() throws Exception {
        IInternalModuleSynchronizer modules = Container.bean("ModuleSynchronizer");
        // Registers component 300 with BILLING (manage, audit) and REPORTS (view); operator's
        // roles are expected to grant only BILLING audit.
        modules.synchronize(300L, Container.provider(Container.module("BILLING", "manage", "audit"),
                Container.module("REPORTS", "view")));
        IAuthorizationService authorization = Container.bean("AuthorizationService");
        // Before any login there is no caller, so the user name is null.
        assertNull(authorization.getUserName());
        Context login = Container.login("operator");
        try {
            assertEquals("operator", authorization.getUserName());
            // The combined MODULE_permission name and the module and permission pair are checked
            // separately; a null permission name is refused rather than matching the whole module.
            assertTrue(authorization.isAuthorized("BILLING_audit"));
            assertFalse(authorization.isAuthorized("BILLING", "manage"));
            assertFalse(authorization.isAuthorized("BILLING", null));
            BasicPermission audit = new BasicPermission();
            audit.setModuleName("BILLING");
            audit.setName("audit");
            assertTrue(authorization.isAuthorized(audit));

            assertEquals(Collections.singleton("BILLING_audit"), authorization.getAuthorizedRoles());
            Set<IPermission> permissions = authorization.getAuthorizedPermissions();
            assertEquals(Collections.singletonList("BILLING audit"), permissions.stream()
                    .map(p -> p.getModuleName() + " " + p.getName()).collect(Collectors.toList()));
            Set<IModule> byModule = authorization.getAuthorizedPermissionsByModule();
            assertEquals(1, byModule.size());
            IModule billing = byModule.iterator().next();
            assertEquals("BILLING display", billing.getDisplayName());
            assertEquals("audit display", billing.getPermissions().get(0).getDisplayName());
            assertEquals(1, authorization.getAuthorizedPermissionsByModule("BILLING").getPermissions().size());
            // REPORTS exists but grants the caller nothing, and it yields null just like an
            // unknown module.
            assertNull(authorization.getAuthorizedPermissionsByModule("REPORTS"));
            assertNull(authorization.getAuthorizedPermissionsByModule("UNKNOWN"));
        } finally {
            login.close();
        }
    }

    @Test
    public void synchronizationAddsUpdatesAndRemoves() throws Exception {
        IInternalModuleSynchronizer modules = Container.bean("ModuleSynchronizer");
        IRoleManager roles = Container.bean("RoleManager");
        // Of six modules under component 400 only SYNC and ONE are expected to be stored:
        // bad-name, the permissionless EMPTY and the twice-listed DUP are dropped, as the count of
        // 2 shows.
        modules.synchronize(400L, Container.provider(Container.module("SYNC", "a", "b"), Container.module("bad-name", "x"),
                Container.module("EMPTY"), Container.module("DUP", "a"), Container.module("DUP", "a"), Container.module("ONE", "x")));
        assertEquals(2, count("SELECT COUNT(*) FROM Module WHERE componentId = 400"));
        // A role holding SYNC b and ONE x, so removing those permissions must also clear its
        // links; the ids of a and x are taken before resynchronizing.
        Role holder = RoleManagerTest.role("SyncHolder");
        holder.getPermissions().add(Container.permission("SYNC", "b"));
        holder.getPermissions().add(Container.permission("ONE", "x"));
        holder = roles.createRole(holder);
        Long a = Container.permissionId("SYNC", "a");
        Long x = Container.permissionId("ONE", "x");

        IModule renamed = Container.module("SYNC", "a", "c");
        ((BasicPermission) renamed.getPermissions().get(0)).setDisplayName("A");
        // Resynchronizing with only SYNC (a, c) is expected to drop permission b, the whole ONE
        // module, its permission x and x's Role_Permission rows, leaving the holder role empty.
        modules.synchronize(400L, Container.provider(renamed));
        assertEquals(0, roles.getRole(holder.getRoleKey()).getPermissions().size());
        assertEquals(Arrays.asList(0L, 0L, 0L), Arrays.asList(count("SELECT COUNT(*) FROM Module WHERE name = 'ONE'"),
                count("SELECT COUNT(*) FROM Permission WHERE id = ?", x), count("SELECT COUNT(*) FROM Role_Permission WHERE permissions_id = ?", x)));
        // Permission a keeps its id and takes the display name A, so a matching permission is
        // updated in place; SYNC then holds a and c.
        assertEquals(a, Container.permissionId("SYNC", "a"));
        assertEquals("A", Container.sql("SELECT displayName FROM Permission WHERE id = ?", a));
        assertEquals(2, count("SELECT COUNT(*) FROM Permission WHERE module_id = (SELECT id FROM Module WHERE name = 'SYNC')"));

        // An empty provider removes every module of component 400.
        modules.synchronize(400L, Container.provider());
        assertEquals(0, count("SELECT COUNT(*) FROM Module WHERE componentId = 400"));

        // The no-argument synchronize is expected to leave exactly one module without a component
        // id, named INTERNAL.
        modules.synchronize();
        assertEquals(Arrays.asList("INTERNAL"), Arrays.asList(Container.sql("SELECT name FROM Module WHERE componentId IS NULL")));
        assertEquals(1, count("SELECT COUNT(*) FROM Module WHERE componentId IS NULL"));

        modules.updateAdministratorRoles();
        // After updateAdministratorRoles the first administrator role holds every row of the
        // Permission table.
        assertEquals(count("SELECT COUNT(*) FROM Permission"), roles.getAdministratorRoles().get(0).getPermissions().size());
    }

    @Test
    public void preferencesBelongToTheCaller() throws Exception {
        IPortalUserPreferenceManager preferences = Container.bean("PortalUserPreferenceManager");
        Context login = Container.login("operator");
        try {
            // Operator's light theme is created first, so the admin's later writes can be checked
            // not to touch it.
            preferences.create(new PortalUserPreference("ui", "theme", "light"));
        } finally {
            login.close();
        }
        login = Container.login("admin");
        try {
            preferences.create(new PortalUserPreference("ui", "theme", "dark"));
            preferences.create(Arrays.asList(new PortalUserPreference("ui", "lang", "en"),
                    new PortalUserPreference("grid", "size", "20")));
            try {
                // A second ui/theme for the same caller is refused with an EJBException, and the
                // stored value stays dark.
                preferences.create(new PortalUserPreference("ui", "theme", "again"));
                fail("duplicate");
            } catch (EJBException e) {
                assertEquals("dark", preferences.getPreference("ui", "theme").getValue());
            }
            assertEquals(3, preferences.getPreferences().size());
            PortalUserPreference theme = preferences.getPreference("ui", "theme");
            assertEquals("admin", theme.getUserName());
            theme.setValue("blue");
            // Setting another user name before save is expected not to move the preference: the
            // admin's value turns blue and the operator's stays light.
            theme.setUserName("operator");
            preferences.save(theme);
            assertEquals("blue", preferences.getPreference("ui", "theme").getValue());
            preferences.deletePreference("ui", "theme");
            assertNull(preferences.getPreference("ui", "theme"));
            // Deleting by component removes the remaining ui preference and keeps grid.
            preferences.deletePreferences("ui");
            assertEquals(Arrays.asList("grid"), preferences.getPreferences().stream()
                    .map(PortalUserPreference::getComponent).collect(Collectors.toList()));
        } finally {
            login.close();
        }
        login = Container.login("operator");
        try {
            // Operator still sees only its own light theme, as admin's changes and deletions
            // touched admin's preferences alone.
            assertEquals("light", preferences.getPreference("ui", "theme").getValue());
            assertEquals(1, preferences.getPreferences().size());
        } finally {
            login.close();
        }
    }
}
