package com.sysavio.cms.portal.util.paging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose list query the paging aspect may sort and page: the entity class of the
 * query and the alias it uses for the entity.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PageTarget {

    String entityClass();

    String entityName();
}
