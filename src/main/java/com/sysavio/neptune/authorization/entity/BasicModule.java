/*
 * Mutable, serializable IModule holding a name, a display name and a permission list. Setters
 * store the given list reference as is, so callers can build a module step by step and pass it to
 * code that only reads IModule.
 */
package com.sysavio.neptune.authorization.entity;

import java.io.Serializable;
import java.util.List;

/**
 * A plain {@link IModule}.
 */
public class BasicModule implements IModule, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String displayName;
    private List<IPermission> permissions;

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

    public List<IPermission> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<IPermission> permissions) {
        this.permissions = permissions;
    }
}
