/*
 * JPA entity for one stored preference: a string value under a user name, a component and a key.
 * The unique constraint and the named queries use these three fields together. Every query filters
 * on :userName, so each call reads or deletes only one user's rows. The two DELETE queries are
 * bulk JPQL statements that bypass the persistence context, so they do not update entities already
 * loaded.
 */
package com.sysavio.neptune.realm.persist;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * One preference of a portal user: a value stored under a component and a key, at most one for
 * each user, component and key.
 */
@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = {"userName", "component", "pref_key"}))
@NamedQueries({
    @NamedQuery(name = "PortalUserPref.FindByUser",
            query = "SELECT pref FROM PortalUserPreference pref WHERE pref.userName = :userName"),
    @NamedQuery(name = "PortalUserPref.FindByComponentAndKey",
            query = "SELECT pref FROM PortalUserPreference pref WHERE pref.userName = :userName"
                    + " AND pref.component = :component AND pref.key = :key"),
    @NamedQuery(name = "PortalUserPref.DeleteByComponent",
            query = "DELETE FROM PortalUserPreference pref WHERE pref.userName = :userName AND pref.component = :component"),
    @NamedQuery(name = "PortalUserPref.DeleteByComponentAndKey",
            query = "DELETE FROM PortalUserPreference pref WHERE pref.userName = :userName"
                    + " AND pref.component = :component AND pref.key = :key")
})
public class PortalUserPreference implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String userName;

    private String component;

    // Mapped to the column pref_key, the name the unique constraint refers to. The JPQL queries
    // still use the field name key.
    @Column(name = "pref_key")
    private String key;

    // The column length caps a stored value at 4000 characters.
    @Column(name = "pref_value", length = 4000)
    private String value;

    public PortalUserPreference() {
    }

    // Leaves userName null. A row stored that way never matches the named queries, because = never
    // matches null.
    public PortalUserPreference(String component, String key, String value) {
        this.component = component;
        this.key = key;
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
