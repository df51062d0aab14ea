package com.sysavio.neptune.util;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Looks up beans for classes that the container does not inject.
 */
public final class InjectionUtil {

    private InjectionUtil() {
    }

    /**
     * @param jndiName The bean's JNDI name, such as "cms/AuthorizationService/local".
     * @param type The interface the bean is used through.
     * @return The bean.
     * @throws IllegalStateException Thrown if the name is not bound.
     */
    public static <T> T injectInstance(String jndiName, Class<T> type) {
        try {
            return type.cast(new InitialContext().lookup(jndiName));
        } catch (NamingException e) {
            throw new IllegalStateException("Cannot look up " + jndiName, e);
        }
    }
}
