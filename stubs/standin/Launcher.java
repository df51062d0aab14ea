/*
 * Stand-in for starting the JBoss 5 server: boots the embedded container with every bean of the
 * project deployed and keeps it running until the process is stopped.
 */
package standin;

import com.sysavio.neptune.realm.conf.IRealmConfigurationService;

import java.util.concurrent.CountDownLatch;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.InitialContext;

import org.apache.log4j.Logger;

/**
 * Defaults the product directory to src/main/product, logs the realm's administrator settings,
 * then blocks on a latch that the shutdown hook releases after closing the container.
 */
public final class Launcher {

    private static final Logger logger = Logger.getLogger(Launcher.class);

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("com.sysavio.cms.product.dir") == null) {
            System.setProperty("com.sysavio.cms.product.dir", "src/main/product");
        }
        final EJBContainer container = Server.start();
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            logger.info("Stopping the server");
            container.close();
            stopped.countDown();
        }));
        IRealmConfigurationService realm = (IRealmConfigurationService) new InitialContext().lookup("cms/RealmConfigurationService/local");
        logger.info("Realm configuration read: administrator user '" + realm.getAdministratorUserName()
                + "', administrator roles " + realm.getAdministratorRoleKeys());
        logger.info("Server started; stop it with Ctrl-C");
        stopped.await();
    }
}
