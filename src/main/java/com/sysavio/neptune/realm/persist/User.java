/*
 * JPA entity for a realm user, keyed by a database-generated id and found by user name or external
 * key through the two named queries. Its roles come from the User_Role join table and load
 * together with the user. A non-null external key marks a user that UserSynchronizer refreshes
 * from the external directory, copying the names and the active flag and then setting syncDate;
 * users without one keep their stored values.
 */
package com.sysavio.neptune.realm.persist;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A user of the realm. A user with an external key is synchronized from the external account
 * directory; its sync date tells when that last happened.
 */
@Entity
@NamedQueries({
    // Each query binds a single named parameter, :userName or :externalKey, and matches it by
    // equality.
    @NamedQuery(name = "User.FindByUserName", query = "SELECT user FROM User user WHERE user.userName = :userName"),
    @NamedQuery(name = "User.FindByExternalKey", query = "SELECT user FROM User user WHERE user.externalKey = :externalKey")
})
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The name of the identifier property, the default sort field of user searches. */
    public static final String ID_FIELD_NAME = "id";

    // Filled by the database's identity column on insert, so it is null on a user that has not
    // been stored.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String userName;

    private String firstName;

    private String lastName;

    private String password;

    @Temporal(TemporalType.TIMESTAMP)
    private Date passwordModifiedDate;

    // UserSynchronizer.trySynchronize acts only while this is null and the external key is set; a
    // successful synchronize stamps it with the current time.
    @Temporal(TemporalType.TIMESTAMP)
    private Date syncDate;

    private String externalKey;

    // New users start active; synchronization overwrites the flag with the external account's.
    private boolean active = true;

    /** 0 for a user that searches list, any other value hides it. */
    private int hidden;

    // Eager fetching loads the roles with the user, so getRoles can be read after the entity
    // leaves its persistence context.
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "User_Role")
    private Set<Role> roles = new HashSet<Role>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    // Builds a fresh key on each call; before the user is stored the key wraps a null id,
    // isAssigned returns false, and two such keys compare equal.
    public UserKey getUserKey() {
        return new UserKey(id);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Date getPasswordModifiedDate() {
        return passwordModifiedDate;
    }

    public void setPasswordModifiedDate(Date passwordModifiedDate) {
        this.passwordModifiedDate = passwordModifiedDate;
    }

    public Date getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(Date syncDate) {
        this.syncDate = syncDate;
    }

    public String getExternalKey() {
        return externalKey;
    }

    public void setExternalKey(String externalKey) {
        this.externalKey = externalKey;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getHidden() {
        return hidden;
    }

    public void setHidden(int hidden) {
        this.hidden = hidden;
    }

    public Set<Role> getRoles() {
        return roles;
    }

    public void setRoles(Set<Role> roles) {
        this.roles = roles;
    }
}
