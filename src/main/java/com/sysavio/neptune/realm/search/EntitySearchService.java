package com.sysavio.neptune.realm.search;

import com.sysavio.neptune.realm.persist.SearchMetadata;
import com.sysavio.neptune.realm.persist.SearchMetadata.SortOrder;
import com.sysavio.neptune.realm.persist.SearchResult;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * Builds JPQL select and count queries for one entity type, with optional where clause, sorting
 * and paging. The where clause and parameter names are inserted exactly as the caller gives them.
 */
public class EntitySearchService<T> {

	private final String entityName;
	private final String defaultSortField;
	private final SortOrder defaultSortOrder;
	
	/**
	 * Constructor accepting the entity class and default sorting field.  Default sort direction
	 * will be ascending.
	 * @param entityClass Entity class
	 * @param defaultSortField Default field to sort by 
	 */
	public EntitySearchService(Class<T> entityClass, String defaultSortField) {
		this(entityClass, defaultSortField, null);
	}
	
	/**
	 * Constructor accepting the entity class and default sorting field and order.
	 * @param entityClass Entity class
	 * @param defaultSortField Default field to sort by
	 * @param defaultSortOrder Default order for sort
	 */
	public EntitySearchService(
			Class<T> entityClass, String defaultSortField, SortOrder defaultSortOrder) {
		// The fully qualified class name is used as the entity name in the FROM clause.
		this.entityName = entityClass.getName();
		this.defaultSortField = defaultSortField;
		this.defaultSortOrder = defaultSortOrder;
	}
		
	/**
	 * Returns the search results including both the result object list and the total number
	 * of matching entities in the database.
	 * 
	 * @param entityManager Entity manager
	 * @param alias The alias of the entity instance
	 * @param whereClause The where clause to use for the query; or null if no where clause is used
	 * @param parameters Map of parameters (name+value) to use in the query
	 * @param metadata SearchMetadata instance containing order by and paging metadata
	 * @return The search results
	 */
	public SearchResult<T> getSearchResult(EntityManager entityManager, String alias,
			String whereClause, Map<String, Object> parameters, SearchMetadata metadata) {
		List<T> entities = getEntityList(entityManager, alias, whereClause, parameters, metadata);
		// The count ignores paging, so it gives the total number of matches, not the size of the
		// page.
		int count = getEntityCount(entityManager, alias, whereClause, parameters);
		
		return new SearchResult<T>(entities, count);
	}
	
	/**
	 * Returns a list of entities that match the request for search date.
	 * 
	 * @param entityManager Entity manager
	 * @param alias The alias of the entity instance
	 * @param whereClause The where clause to use for the query; or null if no where clause is used
	 * @param parameters Map of parameters (name+value) to use in the query
	 * @param metadata SearchMetadata instance containing order by and paging metadata
	 * @return List of all entities satisfying the query
	 */
	public List<T> getEntityList(EntityManager entityManager, String alias,
			String whereClause, Map<String, Object> parameters, SearchMetadata metadata) {
		// For alias "u" and entity com.x.User this yields "SELECT u FROM com.x.User u ". The
		// trailing space lets a where clause follow directly.
		StringBuilder queryBuffer = new StringBuilder(buildSelectQueryPart(alias, false));

		if (whereClause != null) {
			queryBuffer.append(whereClause);
		}
		// Metadata must not be null here, since sorting and paging read it.
		queryBuffer.append(buildSortQueryPart(alias, metadata));
		
		Query query = buildQuery(entityManager, queryBuffer.toString(), parameters);
		setPagingCriteria(query, metadata);
		List<T> entityList = query.getResultList();		
		
		return entityList;
	}
	
	/**
	 * Returns the count of entities that match the request for search data.
	 * 
	 * @param entityManager Entity manager
	 * @param alias The alias of the entity instance
	 * @param whereClause The where clause to use for the query; or null if no where clause is used
	 * @param parameters Map of parameters (name+value) to use in the query
	 * @return The count of all entities satisfying the query
	 */
	public int getEntityCount(EntityManager entityManager, String alias,
			String whereClause, Map<String, Object> parameters) {
		StringBuilder queryBuffer = new StringBuilder(buildSelectQueryPart(alias, true));

		if (whereClause != null) {
			queryBuffer.append(whereClause);
		}
		
		Query countQuery = buildQuery(entityManager, queryBuffer.toString(), parameters);
		// COUNT returns a Long, which is narrowed to int.
		Long count = (Long)countQuery.getSingleResult();
		
		return count.intValue();
	}	
	
	private String buildSelectQueryPart(String alias, boolean isCount) {		

		StringBuilder queryBuf = new StringBuilder();
		queryBuf.append("SELECT ");
		
		if (isCount) {
			queryBuf.append("COUNT(" + alias + ")");
		} else {
			queryBuf.append(alias);
		}
		queryBuf.append(" FROM ");
		queryBuf.append(entityName);
		queryBuf.append(" ");
		queryBuf.append(alias);
		queryBuf.append(" ");

		return queryBuf.toString();
	}
	
	private String buildSortQueryPart(String alias, SearchMetadata metadata) {
		String sortField = metadata.getSortField();
		// The sort field is concatenated into the query text. Only dotted identifier paths are
		// accepted.
		if ((sortField != null) && !isPathExpression(sortField)) {
			throw new IllegalArgumentException("Invalid sort field: " + sortField);
		}

		// With neither a requested nor a default field there is nothing to order by.
		if ((sortField == null) && (defaultSortField == null)) {
			return "";
		}

		StringBuilder queryBuf = new StringBuilder();
		queryBuf.append(" ORDER BY ");
		
		if (sortField != null) {
			queryBuf.append(alias + "." + sortField);
			queryBuf.append(getSortOrder(metadata.getSortOrder()));	
		}
		
		// The default field breaks ties after the requested one and is skipped when it equals it.
		// For example, sort field "name" descending with default "id" gives " ORDER BY u.name
		// DESC, u.id ASC".
		if ((defaultSortField != null) && (!defaultSortField.equals(sortField))) {
			if (sortField != null) {
				queryBuf.append(", ");
			}
			queryBuf.append(alias + "." + defaultSortField);
			queryBuf.append(getSortOrder(this.defaultSortOrder));
		}
		
		return queryBuf.toString();
	}
	
	private static boolean isPathExpression(String path) {
		// The limit -1 keeps empty segments, so "a.", ".a" and "a..b" are rejected.
		for (String part : path.split("\\.", -1)) {
			if ((part.length() == 0) || !Character.isJavaIdentifierStart(part.charAt(0))) {
				return false;
			}
			for (int i = 1; i < part.length(); i++) {
				if (!Character.isJavaIdentifierPart(part.charAt(i))) {
					return false;
				}
			}
		}
		return true;
	}
	
	private String getSortOrder(SortOrder sortOrder) {
		
		// A null order sorts ascending.
		return ((sortOrder == null) || (sortOrder.equals(SortOrder.Ascending)) ? " ASC" : " DESC");
	}
		
	private Query buildQuery(EntityManager entityManager, String queryString, 
			Map<String, Object> parameters) {
		Query query = entityManager.createQuery(queryString);
		
		if (parameters != null) {
			for (String key : parameters.keySet()) {
				query.setParameter(key, parameters.get(key));
			}
		}
		
		return query;
	}
	
	/**
	 * Sets the paging criteria for the query.
	 * @param query The query object
	 * @param metadata The search metadata instance which supplies the paging/ordering information
	 */
	private void setPagingCriteria(Query query, SearchMetadata metadata) {
		// A null start or maximum leaves that bound unset on the query.
		if (metadata.getStartRecord() != null) {
			query.setFirstResult(metadata.getStartRecord()); 
		}

		if (metadata.getMaximumRecordCount() != null) {
			query.setMaxResults(metadata.getMaximumRecordCount());
		}
	}
}
