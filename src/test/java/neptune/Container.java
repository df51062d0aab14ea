/*
 * Starts the embedded EJB container at most once and gives tests bean lookups, login contexts and
 * direct SQL on the in-memory HSQLDB realm database. Because boot is lazy and synchronized, any
 * test may call bean first, whatever order tests run in. sql underlies user, permissionId and
 * permission, which write or read rows directly rather than going through the beans. module and
 * provider build module definitions in memory for the module synchronizer without touching the
 * database.
 */
package neptune;

import com.sysavio.neptune.authorization.entity.BasicModule;
import com.sysavio.neptune.authorization.entity.BasicPermission;
import com.sysavio.neptune.authorization.entity.IModule;
import com.sysavio.neptune.authorization.entity.IPermission;
import com.sysavio.neptune.authorization.service.IModuleProvider;
import com.sysavio.neptune.realm.persist.Permission;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/** Boots the server stand-in once for all tests, with the test product folder and directory. */
public final class Container {

    /**
     * Set once by boot and not cleared anywhere here; null means the container has not been
     * started yet.
     */
    private static EJBContainer container;

    private Container() {
    }

    /**
     * Synchronized so two concurrent first callers cannot start two containers; once container is
     * set, later calls return at once.
     */
    public static synchronized void boot() throws Exception {
        if (container == null) {
            // These system properties are set before the server is started, so it starts with the
            // test product folder, the directory-based user configuration factory, that factory's
            // properties file and the pool setting; they stay set for the rest of the JVM.
            System.setProperty("com.sysavio.cms.product.dir", "src/test/product");
            System.setProperty("com.sysavio.neptune.usermgmt.external.UserConfigurationFactory",
                    "standin.DirectoryUserConfigurationFactory");
            System.setProperty("standin.directory.file", "src/test/product/directory.properties");
            System.setProperty("JmsXA.PoolMaxSize", "2");
            container = standin.Server.start();
        }
    }

    /**
     * The cast is unchecked, so T is whatever the caller assigns to; a wrong interface only fails
     * at the caller's assignment, with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public static <T> T bean(String name) throws Exception {
        boot();
        // The JNDI name follows cms/<name>/local, e.g. bean("RoleManager") looks up
        // cms/RoleManager/local.
        return (T) new InitialContext().lookup("cms/" + name + "/local");
    }

    /** Logs in as the user until the returned context is closed. */
    public static Context login(String user) throws NamingException {
        // The credential is the user name itself, e.g. login("admin") sends admin as both
        // principal and credential.
        Properties properties = new Properties();
        properties.put(Context.SECURITY_PRINCIPAL, user);
        properties.put(Context.SECURITY_CREDENTIALS, user);
        return new InitialContext(properties);
    }

    /** Runs a statement on the realm database; a query gives its first column's first value. */
    public static Object sql(String statement, Object... parameters) throws Exception {
        // Each call opens and closes its own connection to the named in-memory database, so
        // nothing is held between calls, and with JDBC's default autocommit each statement is
        // committed at once.
        try (Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:neptune", "sa", "");
                PreparedStatement prepared = connection.prepareStatement(statement)) {
            // JDBC parameters are 1-based, so parameters[0] binds to the first ? in the statement.
            for (int i = 0; i < parameters.length; i++) {
                prepared.setObject(i + 1, parameters[i]);
            }
            // execute returns false for an update, and then the row count is returned instead,
            // e.g. one INSERT gives 1.
            if (!prepared.execute()) {
                return prepared.getUpdateCount();
            }
            try (ResultSet result = prepared.getResultSet()) {
                // Only the first column of the first row is returned; an empty result gives null,
                // which makes callers that cast it and call longValue throw NullPointerException.
                return result.next() ? result.getObject(1) : null;
            }
        }
    }

    /** Puts a user in the database, holding the roles; gives its id. */
    public static Long user(String name, String externalKey, Long... roleIds) throws Exception {
        // Active is true and hidden is 0; first and last names are derived from the name, e.g.
        // user("ada", ...) stores ada-first and ada-last; a null externalKey makes an internal
        // user.
        sql("INSERT INTO User (userName, firstName, lastName, externalKey, active, hidden) VALUES (?, ?, ?, ?, true, 0)",
                name, name + "-first", name + "-last", externalKey);
        // The id is read back by userName because the insert only returns the update count; if
        // several rows share the name, the first row returned is used.
        Long id = ((Number) sql("SELECT id FROM User WHERE userName = ?", name)).longValue();
        // Each role id becomes one row in the join table; with no role ids the user holds no
        // roles.
        for (Long roleId : roleIds) {
            sql("INSERT INTO User_Role (User_id, roles_id) VALUES (?, ?)", id, roleId);
        }
        return id;
    }

    /**
     * An unknown module and permission pair gives null from sql and so a NullPointerException
     * here.
     */
    public static Long permissionId(String module, String permission) throws Exception {
        return ((Number) sql("SELECT p.id FROM Permission p JOIN Module m ON p.module_id = m.id"
                + " WHERE m.name = ? AND p.name = ?", module, permission)).longValue();
    }

    /** A reference to a stored permission, as a caller that sets a role's permissions holds it. */
    public static Permission permission(String module, String name) throws Exception {
        // Only the id is set, pointing at the existing row; all other fields keep their defaults.
        Permission permission = new Permission();
        permission.setId(permissionId(module, name));
        return permission;
    }

    /** A module of the given permissions. */
    public static BasicModule module(String name, String... permissions) {
        // Display names are the name plus " display", e.g. module("ROLES", "view") gives "ROLES
        // display" and "view display", and each permission records its module's name.
        List<IPermission> list = new ArrayList<IPermission>();
        for (String permissionName : permissions) {
            BasicPermission permission = new BasicPermission();
            permission.setName(permissionName);
            permission.setDisplayName(permissionName + " display");
            permission.setModuleName(name);
            list.add(permission);
        }
        BasicModule module = new BasicModule();
        module.setName(name);
        module.setDisplayName(name + " display");
        module.setPermissions(list);
        return module;
    }

    /**
     * The lambda captures the varargs array, so each getModules call returns a fixed-size list
     * backed by these same modules.
     */
    public static IModuleProvider provider(IModule... modules) {
        return () -> Arrays.asList(modules);
    }
}
