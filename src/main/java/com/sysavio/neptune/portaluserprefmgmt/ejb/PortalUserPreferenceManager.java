/*
 * Stores and reads portal preference rows for the calling user through the NeptuneRealm
 * persistence context. Each method first asks the authorization service for the current user name.
 * Create and save stamp that name onto the rows they write. The delete and find methods bind it as
 * the userName parameter of their named query. Every write method flushes before returning, so
 * database errors surface inside the call rather than at commit.
 */
package com.sysavio.neptune.portaluserprefmgmt.ejb;

import com.ericsson.neptune.portaluserprefmgmt.service.IPortalUserPreferenceManager;
import com.sysavio.neptune.authorization.service.IAuthorizationService;
import com.sysavio.neptune.realm.persist.PortalUserPreference;
import com.sysavio.neptune.util.InjectionUtil;

import java.util.List;
import java.util.Objects;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

/**
 * Implements the IPortalUserPreferenceManger interface to persist portal user
 * preferences to the CMS database.
 */
@Stateless
@Local(IPortalUserPreferenceManager.class)
public class PortalUserPreferenceManager implements IPortalUserPreferenceManager {

	@PersistenceContext(unitName = "NeptuneRealm")
	private EntityManager entityManager;
	/**
	 * Resolved once per bean instance, when the field initializer runs; every method relies on it
	 * for the current user name.
	 */
	private IAuthorizationService authorizationService = InjectionUtil.injectInstance("cms/AuthorizationService/local", IAuthorizationService.class);

	/* (non-Javadoc)
	 * @see com.ericsson.neptune.portaluserprefmgmt.service.IPortalUserPreferenceManager#create(
	 * com.sysavio.neptune.realm.persist.PortalUserPreference)
	 */
	public PortalUserPreference create(PortalUserPreference portalUserPreference) {
		// Overwrites any user name the caller set, so a preference is always created under the
		// caller's own name.
		portalUserPreference.setUserName(authorizationService.getUserName());
		entityManager.persist(portalUserPreference);
		// Flushing pushes the insert to the database now, so a constraint violation is thrown from
		// this method.
		entityManager.flush();
		
		return portalUserPreference;
	}
	
	/* (non-Javadoc)
	 * @see com.ericsson.neptune.portaluserprefmgmt.service.IPortalUserPreferenceManager#create(List<PortalUserPreference>)
	 */
	public List<PortalUserPreference> create(List<PortalUserPreference> portalUserPreferences) {
		// A null list returns null without touching the database; an empty list only performs a
		// flush with nothing pending.
		if (portalUserPreferences != null) {
			for (PortalUserPreference portalUserPreference : portalUserPreferences) {
				portalUserPreference.setUserName(authorizationService.getUserName());
				entityManager.persist(portalUserPreference);				
			}
			// One flush after the loop sends all the inserts together.
			entityManager.flush();
		}
		
		return portalUserPreferences;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ericsson.neptune.portaluserprefmgmt.service.IPortalUserPreferenceManager#deletePreferences(String)
	 */	
	public void deletePreferences(String component) {
		Query query = entityManager.createNamedQuery("PortalUserPref.DeleteByComponent");
		// Binding the caller's name lets the named query limit the delete to that user's rows.
		query.setParameter("userName", authorizationService.getUserName());
		query.setParameter("component", component);
		// A bulk delete runs directly in the database; entities already loaded into this
		// persistence context are not removed by it.
		query.executeUpdate();		
		
		entityManager.flush();
	}

	/* (non-Javadoc)
	 * @see com.ericsson.neptune.portaluserprefmgmt.service.IPortalUserPreferenceManager#getPreferences()
	 */
	public List<PortalUserPreference> getPreferences() {
		Query query = entityManager.createNamedQuery("PortalUserPref.FindByUser");
		query.setParameter("userName", authorizationService.getUserName());
		
		// Returns an empty list, not null, when the user has no preferences.
		return query.getResultList();
	}

	/* (non-Javadoc)
	 * @see com.ericsson.neptune.portaluserprefmgmt.service.IPortalUserPreferenceManager#save(
	 * com.sysavio.neptune.realm.persist.PortalUserPreference)
	 */
	public PortalUserPreference save(PortalUserPreference portalUserPreference) {
		// As on create, the owner comes from the authorization service; a stored row of another
		// user is refused.
		String userName = authorizationService.getUserName();
		// A preference without an id is treated as new and skips the lookup; an id with no stored
		// row also gives null, and merge then inserts it.
		PortalUserPreference stored = (portalUserPreference.getId() == null) ? null
				: entityManager.find(PortalUserPreference.class, portalUserPreference.getId());
		// Example: the stored row belongs to "alice" and the caller is "bob", so this throws.
		// Objects.equals also handles a stored row whose owner is null.
		if (stored != null && !Objects.equals(stored.getUserName(), userName)) {
			throw new IllegalArgumentException("Preference " + portalUserPreference.getId() + " belongs to another user.");
		}
		portalUserPreference.setUserName(userName);
		// Merge copies the state onto a managed instance, but the argument itself stays detached,
		// and the argument is what gets returned.
		entityManager.merge(portalUserPreference);
		entityManager.flush();
				
		return portalUserPreference;				
	}

	/* (non-Javadoc)
	 * @see com.ericsson.neptune.portaluserprefmgmt.service.IPortalUserPreferenceManager#deletePreference(
	 * java.lang.String, java.lang.String)
	 */
	public void deletePreference(String component, String key) {
		Query query = entityManager.createNamedQuery("PortalUserPref.DeleteByComponentAndKey");
		// The caller's name is bound, as in the other queries, so the delete applies only to that
		// user's row.
		query.setParameter("userName", authorizationService.getUserName());
		query.setParameter("component", component);
		query.setParameter("key", key);

		query.executeUpdate();	
		
		entityManager.flush();		
	}

	/* (non-Javadoc)
	 * @see com.ericsson.neptune.portaluserprefmgmt.service.IPortalUserPreferenceManager#getPreference(
	 * java.lang.String, java.lang.String)
	 */
	public PortalUserPreference getPreference(String component, String key) {
		Query query = entityManager.createNamedQuery("PortalUserPref.FindByComponentAndKey");
		query.setParameter("userName", authorizationService.getUserName());
		query.setParameter("component", component);
		query.setParameter("key", key);

		PortalUserPreference portalUserPreference = null;
		try {
			// NoResultException is caught below, but a query matching more than one row throws
			// NonUniqueResultException, which propagates to the caller.
			portalUserPreference = (PortalUserPreference)query.getSingleResult();			
		} catch (NoResultException nre) {
			// Empty catch block is intentional.  An exception is thrown if the
			// give preference is not found.
		}
		
		// Null means no preference exists for this user, component and key.
		return portalUserPreference;
	}
}
