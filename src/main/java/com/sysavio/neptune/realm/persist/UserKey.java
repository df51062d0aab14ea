package com.sysavio.neptune.realm.persist;

import java.io.Serializable;

/**
 * Identifies a {@link User}. Two keys are equal when their ids are.
 */
public class UserKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    public UserKey() {
    }

    public UserKey(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** A key is assigned once the user has been stored. */
    public boolean isAssigned() {
        return id != null;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof UserKey) && java.util.Objects.equals(id, ((UserKey) o).id);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "UserKey[" + id + "]";
    }
}
