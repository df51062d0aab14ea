package neptune;

import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/** Boots the server stand-in once for all tests, with the test product folder and directory. */
public final class Container {

    private static EJBContainer container;

    private Container() {
    }

    public static synchronized void boot() throws Exception {
        if (container == null) {
            System.setProperty("com.sysavio.cms.product.dir", "src/test/product");
            System.setProperty("com.sysavio.neptune.usermgmt.external.UserConfigurationFactory",
                    "standin.DirectoryUserConfigurationFactory");
            System.setProperty("standin.directory.file", "src/test/product/directory.properties");
            container = standin.Server.start();
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T bean(String name) throws Exception {
        boot();
        return (T) new InitialContext().lookup("cms/" + name + "/local");
    }

    /** Logs in as the user until the returned context is closed. */
    public static Context login(String user) throws NamingException {
        Properties properties = new Properties();
        properties.put(Context.SECURITY_PRINCIPAL, user);
        properties.put(Context.SECURITY_CREDENTIALS, user);
        return new InitialContext(properties);
    }
}
