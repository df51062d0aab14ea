/*
 * Stand-in for the JBoss 5 server's security layer: a default interceptor (META-INF/ejb-jar.xml)
 * that puts the container's caller into JBoss's SecurityAssociation for each bean call, and null
 * for an anonymous caller (the container's default user).
 */
package standin;

import java.security.Principal;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.apache.openejb.core.UnauthenticatedPrincipal;
import org.apache.openejb.core.security.AbstractSecurityService;
import org.apache.openejb.loader.SystemInstance;
import org.apache.openejb.spi.SecurityService;
import org.jboss.security.SecurityAssociation;

public class SecurityAssociationBridge {

    @AroundInvoke
    public Object associate(InvocationContext invocation) throws Exception {
        Principal previous = SecurityAssociation.getPrincipal();
        Principal caller = SystemInstance.get().getComponent(SecurityService.class).getCallerPrincipal();
        boolean anonymous = caller instanceof UnauthenticatedPrincipal || caller instanceof AbstractSecurityService.User;
        SecurityAssociation.setPrincipal(anonymous ? null : caller);
        try {
            return invocation.proceed();
        } finally {
            SecurityAssociation.setPrincipal(previous);
        }
    }
}
