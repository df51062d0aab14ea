/*
 * Stand-in for the JBoss 5 server's global JNDI names: an OpenEJB extension (listed in
 * META-INF/org.apache.openejb.extension) that binds java:/JmsXA and queue/AlertCmdQueue to the
 * container's JMS resources before the beans start. It also puts JBoss's SecurityAssociation in
 * server mode, where it holds one caller a thread.
 */
package standin;

import javax.naming.Context;
import javax.naming.LinkRef;
import javax.naming.NamingException;

import org.apache.openejb.assembler.classic.event.BeforeStartEjbs;
import org.apache.openejb.loader.SystemInstance;
import org.apache.openejb.observer.Observes;
import org.apache.openejb.spi.ContainerSystem;
import org.jboss.security.SecurityAssociation;

public class JndiAliases {

    public void beforeApp(@Observes final BeforeStartEjbs event) throws NamingException {
        SecurityAssociation.setServer();
        Context root = SystemInstance.get().getComponent(ContainerSystem.class).getJNDIContext();
        rebind(root, "JmsXA", "openejb:Resource/JmsXA");
        rebind(root, "openejb/local/queue/AlertCmdQueue", "openejb:Resource/AlertCmdQueue");
    }

    private static void rebind(Context context, String name, String target) throws NamingException {
        try {
            context.unbind(name);
        } catch (NamingException notBound) {
            // nothing to replace
        }
        context.bind(name, new LinkRef(target));
    }
}
