/*
 * JPA entity for an application module, owning its permissions as the inverse side of
 * Permission.module. The named queries find modules by name, by owning component, or those with no
 * component id. addPermission keeps both sides of the link in step. Because of cascade ALL and
 * orphan removal, permissions added to the list are persisted with the module, and those removed
 * or cleared are deleted when the change is flushed.
 */
package com.sysavio.neptune.realm.persist;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;

/**
 * An application module and the permissions it defines. A module without a component id is
 * internal. The module owns its permissions: added ones are stored with it, removed ones are
 * deleted.
 */
@Entity
@NamedQueries({
    @NamedQuery(name = "Module.FindAll", query = "SELECT module FROM Module module"),
    @NamedQuery(name = "Module.FindByName", query = "SELECT module FROM Module module WHERE module.name = :name"),
    @NamedQuery(name = "Module.FindAllInternal", query = "SELECT module FROM Module module WHERE module.componentId IS NULL"),
    @NamedQuery(name = "Module.FindAllByComponentId",
            query = "SELECT module FROM Module module WHERE module.componentId = :componentId")
})
public class Module implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String displayName;

    private Long componentId;

    // Eager fetch loads the permissions with every module read. mappedBy makes Permission.module
    // the owning side, so a permission is linked in the database only when its module field is
    // set.
    @OneToMany(mappedBy = "module", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    private List<Permission> permissions = new ArrayList<Permission>();

    public Long getId() {
        return id;
    }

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

    public Long getComponentId() {
        return componentId;
    }

    public void setComponentId(Long componentId) {
        this.componentId = componentId;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    public void addPermission(Permission permission) {
        permission.setModule(this);
        permissions.add(permission);
    }

    public void removePermission(Permission permission) {
        // Leaves the permission's module field as it is; orphan removal deletes the row anyway.
        permissions.remove(permission);
    }

    public void removeAllPermissions() {
        permissions.clear();
    }
}
