package com.sysavio.neptune.realm.persist;

import java.io.Serializable;

/**
 * Identifies a {@link Role}. Two keys are equal when their ids are.
 */
public class RoleKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    public RoleKey() {
    }

    public RoleKey(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** A key is assigned once the role has been stored. */
    public boolean isAssigned() {
        return id != null;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof RoleKey) && java.util.Objects.equals(id, ((RoleKey) o).id);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "RoleKey[" + id + "]";
    }
}
