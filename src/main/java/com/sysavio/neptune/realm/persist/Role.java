package com.sysavio.neptune.realm.persist;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

import org.hibernate.annotations.Formula;

/**
 * A role of the realm: a named set of permissions, held by users. A role may inherit the
 * permissions of a parent role, and of that role's parent in turn. Two roles are equal when
 * their ids are.
 */
@Entity
@NamedQueries({
    @NamedQuery(name = "Role.FindByName", query = "SELECT role FROM Role role WHERE role.name = :roleName"),
    @NamedQuery(name = "Role.FindByPermissionId",
            query = "SELECT role FROM Role role JOIN role.permissions permission WHERE permission.id = :permissionId")
})
public class Role implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The name of the identifier property, the default sort field of role searches. */
    public static final String ID_FIELD_NAME = "id";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String description;

    /** 0 for a role that searches list, any other value hides it. */
    private int hidden;

    @ManyToOne
    private Role parent;

    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "Role_Permission")
    private Set<Permission> permissions = new HashSet<Permission>();

    /** The number of users holding the role, counted when the role is read. */
    @Formula("(SELECT COUNT(*) FROM User_Role ur WHERE ur.roles_id = id)")
    private Integer userCount;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public RoleKey getRoleKey() {
        return new RoleKey(id);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getHidden() {
        return hidden;
    }

    public void setHidden(int hidden) {
        this.hidden = hidden;
    }

    public Role getParent() {
        return parent;
    }

    public void setParent(Role parent) {
        this.parent = parent;
    }

    public Set<Permission> getPermissions() {
        return permissions;
    }

    public void setPermissions(Set<Permission> permissions) {
        this.permissions = permissions;
    }

    /** The permissions of the parent role and of its ancestors. */
    public Set<Permission> getInheritedPermissions() {
        Set<Permission> inherited = new HashSet<Permission>();
        for (Role ancestor = parent; ancestor != null; ancestor = ancestor.getParent()) {
            inherited.addAll(ancestor.getPermissions());
        }
        return inherited;
    }

    public Integer getUserCount() {
        return userCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return (o instanceof Role) && (id != null) && id.equals(((Role) o).getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
