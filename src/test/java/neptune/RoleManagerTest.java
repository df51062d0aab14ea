/*
 * Tests the role manager bean: create, read, update, search and delete, the validation messages it
 * collects and administrator handling. A ROLES module with view and edit permissions is
 * synchronized once before the tests, and role() builds roles that point at those stored
 * permissions by id. Tests share one database and keep their roles, so assertions compare against
 * lists read back from the bean rather than fixed totals, and each test uses its own role names.
 */
package neptune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sysavio.neptune.authorization.service.IInternalModuleSynchronizer;
import com.sysavio.neptune.realm.conf.IRealmConfigurationService;
import com.sysavio.neptune.realm.persist.Role;
import com.sysavio.neptune.realm.persist.RoleKey;
import com.sysavio.neptune.realm.persist.SearchMetadata;
import com.sysavio.neptune.realm.persist.SearchMetadata.SortOrder;
import com.sysavio.neptune.realm.persist.SearchResult;
import com.sysavio.neptune.rolemgmt.service.IRoleManager;
import com.sysavio.neptune.validation.ValidationException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.ejb.EJBException;

import org.junit.BeforeClass;
import org.junit.Test;

public class RoleManagerTest {

    private static IRoleManager roles;

    @BeforeClass
    public static void modules() throws Exception {
        roles = Container.bean("RoleManager");
        IInternalModuleSynchronizer modules = Container.bean("ModuleSynchronizer");
        // Registers the ROLES module under id 100 through a provider built in memory; role() needs
        // these permission rows to exist.
        modules.synchronize(100L, Container.provider(Container.module("ROLES", "view", "edit")));
    }

    /**
     * Only permissions of the ROLES module can be named; an unknown name fails inside
     * Container.permissionId.
     */
    static Role role(String name, String... permissions) throws Exception {
        Role role = new Role();
        role.setName(name);
        for (String permissionName : permissions) {
            role.getPermissions().add(Container.permission("ROLES", permissionName));
        }
        return role;
    }

    /**
     * Creates the role when it has no id and updates it otherwise, and expects a refusal; fail
     * throws before return null is reached, so only the caught messages are ever returned.
     */
    private static List<String> messages(Role role) throws Exception {
        try {
            if (role.getId() == null) {
                roles.createRole(role);
            } else {
                roles.updateRole(role);
            }
            fail("refused: " + role.getName());
            return null;
        } catch (ValidationException e) {
            return e.getMessages();
        }
    }

    @Test
    public void createReadAndUpdate() throws Exception {
        Role created = roles.createRole(role("Viewers", "view"));
        assertNotNull(created.getId());
        Role read = roles.getRole(created.getRoleKey());
        assertEquals("Viewers", read.getName());
        assertEquals("view", read.getPermissions().iterator().next().getName());
        // Lookup by name finds the same row, and an unknown name gives null rather than an
        // exception.
        assertEquals(created.getId(), roles.getRole("Viewers").getId());
        assertNull(roles.getRole("Nobody"));

        read.setDescription("may view");
        // Adding edit to the one view permission read back gives two permissions after the update.
        read.getPermissions().add(Container.permission("ROLES", "edit"));
        Role updated = roles.updateRole(read);
        assertEquals(2, updated.getPermissions().size());
        assertEquals("may view", roles.getRole(created.getRoleKey()).getDescription());
    }

    @Test
    public void refusalsComeInOneException() throws Exception {
        // Editors exists so that a second role with that name hits the duplicate-name check.
        roles.createRole(role("Editors"));
        Role administrator = roles.getRole(new RoleKey(1L));
        // Role key 1 is the configured administrator role, so it is read-only; the blank name and
        // the "refuse" description add two more messages, and all three come back in one
        // ValidationException in this order.
        administrator.setName(" ");
        administrator.setDescription("refuse");
        assertEquals(Arrays.asList("Role is read-only.", "Name is required.", "Refused by the application."),
                messages(administrator));
        // A new role named Editors, with no description, gets only the duplicate-name message.
        assertEquals(Arrays.asList("Name already exists."), messages(role("Editors")));
    }

    @Test
    public void searchSortsPagesAndLeavesHiddenRolesOut() throws Exception {
        Role hidden = role("Hidden");
        // hidden 1 keeps the role out of search results but not out of getRoles, as the lines
        // below check.
        hidden.setHidden(1);
        roles.createRole(hidden);
        roles.createRole(role("Auditors"));
        roles.createRole(role("Bakers"));
        List<String> visible = roles.getRoles().stream().filter(r -> r.getHidden() == 0)
                .map(Role::getName).sorted(Collections.reverseOrder()).collect(Collectors.toList());
        assertTrue(roles.getRoles().stream().anyMatch(r -> r.getName().equals("Hidden")));

        // Sort by name descending, skip one, take two; the total counts visible roles only.
        SearchResult<Role> page = roles.getRoles(new SearchMetadata("name", SortOrder.Descending, 1, 2));
        assertEquals(visible.subList(1, 3), page.getResults().stream().map(Role::getName).collect(Collectors.toList()));
        assertEquals(visible.size(), page.getTotalCount());
        try {
            // A sort field that holds a direction and a second field is refused with
            // IllegalArgumentException wrapped in EJBException.
            roles.getRoles(new SearchMetadata("name desc, role.id", null, null, null));
            fail("invalid sort field");
        } catch (EJBException e) {
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
    }

    @Test
    public void deleteRefusesHeldAndAdministratorRoles() throws Exception {
        Role held = roles.createRole(role("Held"));
        // One user holding the role, added by SQL, makes getUserCount 1 and deletion is refused
        // with the message below.
        Container.user("holder", null, held.getId());
        assertEquals(Integer.valueOf(1), roles.getRole(held.getRoleKey()).getUserCount());
        try {
            roles.deleteRole(held.getRoleKey());
            fail("a held role stays");
        } catch (ValidationException e) {
            assertEquals("There are users associated with this role.", e.getMessage());
        }

        Role free = roles.createRole(role("Free"));
        IRealmConfigurationService realm = Container.bean("RealmConfigurationService");
        // Adding the new role's id to the administrator ids makes it read-only, so delete fails;
        // this refusal arrives wrapped in EJBException, not as ValidationException.
        realm.getConfiguration().setProperty("NeptuneRealm.AdministratorRoleIDs", "1," + free.getId());
        try {
            assertTrue(roles.isReadOnly(free));
            roles.deleteRole(free.getRoleKey());
            fail("an administrator role stays");
        } catch (EJBException e) {
            assertTrue(e.getCause().getMessage().contains("read-only"));
        } finally {
            // Reloading the file drops the extra id, so the role is no longer read-only and can
            // then be deleted.
            realm.start();
        }
        assertFalse(roles.isReadOnly(free));
        assertTrue(roles.deleteRole(free.getRoleKey()));
        assertNull(roles.getRole(free.getRoleKey()));
        // An unknown key gives false rather than an exception.
        assertFalse(roles.deleteRole(new RoleKey(-1L)));

        Role one = roles.createRole(role("One"));
        Role two = roles.createRole(role("Two"));
        // deleteRoles gives false when any key is missing, yet Two is still deleted, so keys after
        // a miss are still processed.
        assertFalse(roles.deleteRoles(one.getRoleKey(), new RoleKey(-1L), two.getRoleKey()));
        assertNull(roles.getRole("Two"));
    }

    @Test
    public void administratorRolesGetAllPermissions() throws Exception {
        // With the configuration restored, only key 1 is listed, so there is exactly one
        // administrator role, named Administrator.
        List<Role> administrators = roles.getAdministratorRoles();
        assertEquals(1, administrators.size());
        assertEquals("Administrator", administrators.get(0).getName());
        assertTrue(roles.isReadOnly(administrators.get(0)));

        Role role = roles.assignAllPermissions(roles.createRole(role("All")).getRoleKey());
        // The role gets every stored permission row, including those of modules synchronized by
        // other tests, so the expected count is read from the table.
        long all = ((Number) Container.sql("SELECT COUNT(*) FROM Permission")).longValue();
        assertEquals(all, role.getPermissions().size());
        assertEquals(all, roles.getRole("All").getPermissions().size());
    }
}
