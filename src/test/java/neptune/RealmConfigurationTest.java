/*
 * Tests the realm configuration bean: values read from its properties file, parsing of the
 * administrator user name and role ids from the live Properties object, and start reloading the
 * file. Both tests change shared state, either the configuration or the file on disk, and restore
 * it in finally blocks so later tests see the original values.
 */
package neptune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sysavio.neptune.realm.conf.IRealmConfigurationService;
import com.sysavio.neptune.realm.conf.RealmConfigurationException;
import com.sysavio.neptune.realm.persist.RoleKey;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

public class RealmConfigurationTest {

    @Test
    public void startReadsTheFileAndTheAdministratorValues() throws Exception {
        IRealmConfigurationService realm = Container.bean("RealmConfigurationService");
        Properties configuration = realm.getConfiguration();
        assertEquals("1", configuration.getProperty("NeptuneRealm.AdministratorRoleIDs"));
        assertEquals("admin", realm.getAdministratorUserName());
        assertEquals(Arrays.asList(new RoleKey(1L)), realm.getAdministratorRoleKeys());

        // Editing the returned Properties changes what the getters return, so they read it on each
        // call; the name comes back trimmed.
        configuration.setProperty("NeptuneRealm.AdministratorUserName", "  root ");
        // Blanks around ids and empty entries are skipped, e.g. "1, 2,,3" gives role keys 1, 2 and
        // 3.
        configuration.setProperty("NeptuneRealm.AdministratorRoleIDs", "1, 2,,3");
        try {
            assertEquals("root", realm.getAdministratorUserName());
            assertEquals(Arrays.asList(new RoleKey(1L), new RoleKey(2L), new RoleKey(3L)), realm.getAdministratorRoleKeys());
            configuration.setProperty("NeptuneRealm.AdministratorRoleIDs", "1, two");
            realm.getAdministratorRoleKeys();
            fail("a non-numeric role id is refused");
        } catch (RuntimeException e) {
            // A non-numeric id fails as a RuntimeException whose cause is
            // RealmConfigurationException.
            assertTrue(e.getCause() instanceof RealmConfigurationException);
        } finally {
            // start reloads the file and undoes the edits above, which the next assertion checks.
            realm.start();
        }
        assertEquals(Arrays.asList(new RoleKey(1L)), realm.getAdministratorRoleKeys());
    }

    @Test
    public void startFailsWithoutTheFile() throws Exception {
        IRealmConfigurationService realm = Container.bean("RealmConfigurationService");
        File file = new File("neptune_realm.properties");
        File moved = new File("target/neptune_realm.properties.moved");
        // The path is relative to the working directory; moving the file aside makes start fail,
        // and finally moves it back even when the assertions fail.
        assertTrue(file.renameTo(moved));
        try {
            realm.start();
            fail("start needs the file");
        } catch (Exception e) {
            assertTrue(e instanceof RealmConfigurationException || e.getCause() instanceof RealmConfigurationException);
        } finally {
            assertTrue(moved.renameTo(file));
        }
    }
}
