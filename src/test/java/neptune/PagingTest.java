/*
 * Tests that paging set through PagingAspect's static calls shapes getRoles and getUsers: the
 * first row, page size, sort property and direction narrow and order the results, and a total
 * count is published afterwards. Paging state is cleared after each test so it does not shape the
 * next one.
 */
package neptune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sysavio.cms.portal.util.paging.PagingAspect;
import com.sysavio.neptune.realm.persist.Role;
import com.sysavio.neptune.realm.persist.User;
import com.sysavio.neptune.rolemgmt.service.IRoleManager;
import com.sysavio.neptune.usermgmt.service.IUserManager;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.ejb.EJBException;

import org.junit.After;
import org.junit.Test;

public class PagingTest {

    @After
    public void clear() {
        PagingAspect.clear();
    }

    private static List<String> names(List<Role> roles) {
        return roles.stream().map(Role::getName).collect(Collectors.toList());
    }

    @Test
    public void getRolesPagesWhenAllFourValuesAreSet() throws Exception {
        IRoleManager roles = Container.bean("RoleManager");
        for (String name : new String[] {"Paged C", "Paged A", "Paged B"}) {
            roles.createRole(RoleManagerTest.role(name));
        }
        List<String> all = names(roles.getRoles());
        // The expected order comes from an unpaged call, so roles created by other tests are
        // included too.
        List<String> descending = all.stream().sorted((a, b) -> b.compareTo(a)).collect(Collectors.toList());

        // Skip one row, take two, sort by name, with false as descending; with at least three
        // roles this gives elements 1 and 2 of the descending list.
        PagingAspect.setPaging(1, 2, "name", false);
        assertEquals(descending.subList(1, 3), names(roles.getRoles()));
        assertEquals(Integer.valueOf(all.size()), PagingAspect.getCount());

        PagingAspect.clear();
        // A null direction leaves paging unapplied: every role comes back and no count is set.
        PagingAspect.setPaging(1, 2, "name", null);
        assertEquals(all.size(), roles.getRoles().size());
        assertNull(PagingAspect.getCount());
    }

    @Test
    public void getUsersPagesLikeGetRoles() throws Exception {
        IUserManager users = Container.bean("UserManager");
        Container.user("Abel", null);
        Container.user("Aaron", null);
        // true sorts ascending; Aaron and Abel come first only while no stored user name sorts
        // before them.
        PagingAspect.setPaging(0, 2, "userName", true);
        assertEquals(Arrays.asList("Aaron", "Abel"), users.getUsers().stream().map(User::getUserName).collect(Collectors.toList()));
        // The published count is the full User row count, not the size of the page.
        assertEquals(((Number) Container.sql("SELECT COUNT(*) FROM User")).intValue(), PagingAspect.getCount().intValue());
    }

    @Test
    public void sortByMustBeAPropertyPath() throws Exception {
        IRoleManager roles = Container.bean("RoleManager");
        // A sort value that is not a property path must be refused with IllegalArgumentException,
        // which the container wraps in EJBException.
        PagingAspect.setPaging(0, 10, "name; DROP TABLE Role", true);
        try {
            roles.getRoles();
            fail("not a property path");
        } catch (EJBException e) {
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
    }
}
