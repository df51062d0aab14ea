/*
 * Stand-in for the JBoss 5 application server: boots the embedded OpenEJB container with the
 * server's configuration (container.properties: the database, the JMS resources and the JNDI
 * names), so that every bean of the project is deployed, injected and called as on the server.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;

public final class Server {

    private Server() {
    }

    /** Boots the container; the caller closes it. */
    public static EJBContainer start() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Server.class.getResourceAsStream("/container.properties")) {
            properties.load(in);
        }
        return EJBContainer.createEJBContainer(properties);
    }
}
