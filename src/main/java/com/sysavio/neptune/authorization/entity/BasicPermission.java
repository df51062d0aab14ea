/*
 * Mutable, serializable IPermission holding a name, a display name and its module's name.
 * EJB3RoleGenerator joins the module name and the name into the role name "module_permission".
 * Fields start null, and the setters accept any value.
 */
package com.sysavio.neptune.authorization.entity;

import java.io.Serializable;

/**
 * A plain {@link IPermission}.
 */
public class BasicPermission implements IPermission, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String displayName;
    private String moduleName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }
}
