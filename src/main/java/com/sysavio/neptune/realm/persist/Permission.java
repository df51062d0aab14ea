/*
 * JPA entity for one permission: a name, a display name and the module it belongs to. The database
 * assigns its id on insert.
 */
package com.sysavio.neptune.realm.persist;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;

/**
 * A permission of a module; roles grant permissions.
 */
@Entity
@NamedQuery(name = "Permission.FindAll", query = "SELECT permission FROM Permission permission")
public class Permission implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String displayName;

    /**
     * Owning side of Module.permissions. The foreign key is written from this field, so setting it
     * is what links the row; Module.addPermission sets it.
     */
    @ManyToOne
    private Module module;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }
}
