/*
 * Local EJB contract over PortalUserPreference rows. create and save store them, the getters read
 * them back by component and key, and the deletes remove one key or a whole component. No method
 * takes a user name.
 */
package com.ericsson.neptune.portaluserprefmgmt.service;

import com.sysavio.neptune.realm.persist.PortalUserPreference;

import java.util.List;

import javax.ejb.Local;

/**
 * Stores the preferences of the calling portal user.
 */
@Local
public interface IPortalUserPreferenceManager {

    PortalUserPreference create(PortalUserPreference portalUserPreference);

    List<PortalUserPreference> create(List<PortalUserPreference> portalUserPreferences);

    PortalUserPreference save(PortalUserPreference portalUserPreference);

    List<PortalUserPreference> getPreferences();

    PortalUserPreference getPreference(String component, String key);

    void deletePreference(String component, String key);

    void deletePreferences(String component);
}
