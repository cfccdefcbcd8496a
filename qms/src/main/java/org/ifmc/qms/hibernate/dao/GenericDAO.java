package org.ifmc.qms.hibernate.dao;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.transform.ResultTransformer;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.hibernate.PersistenceException;
import org.ifmc.qms.hibernate.SearchException;

/**
 * Finds, counts, saves and deletes the objects of the mapped class T, whose identifier is of type ID. Subclasses
 * name T and ID as the type arguments of their superclass and give the SessionFactory; each call opens its own
 * session from it and runs in its own transaction.
 */
public abstract class GenericDAO<T, ID extends Serializable> {

	private final Class<T> entityClass;

	public GenericDAO() {
		entityClass = findEntityClass();
	}

	public abstract SessionFactory getSessionFactory() throws HibernateException;

	/**
	 * @return all objects of the class
	 */
	public List<T> find() throws SearchException {
		return find((IQuery) null);
	}

	/**
	 * @return the object with this id, or null when there is none
	 */
	@SuppressWarnings("unchecked")
	public T find(ID id) throws SearchException {
		return search(session -> (T) session.get(entityClass, id));
	}

	/**
	 * @param query the query, or null for all objects
	 * @return the objects that satisfy the query, the page it asks for
	 */
	@SuppressWarnings("unchecked")
	public List<T> find(IQuery query) throws SearchException {
		return find(query, null, null);
	}

	/**
	 * @return the values of the properties, a row of them (Object[]) for each object that satisfies the query; with a
	 *         single property each row is the bare value
	 */
	@SuppressWarnings("unchecked")
	public List<Object[]> find(IQuery query, String[] propertyNames) throws SearchException {
		return find(query, propertyNames, null);
	}

	/**
	 * Runs the query over the class, for the objects or, when property names are given, for the values of these
	 * properties (paths through the query's aliases may be used), each row turned by the transformer when there is
	 * one. The page the query asks for is cut in the database: from its start, at most its max length rows (none
	 * when that is not positive).
	 */
	@SuppressWarnings("rawtypes")
	public List find(IQuery query, String[] propertyNames, ResultTransformer transformer) throws SearchException {
		return search(session -> {
			Criteria criteria = query != null ? query.buildCriteria(session, entityClass) : session.createCriteria(entityClass);
			if (propertyNames != null && propertyNames.length > 0) {
				ProjectionList projections = Projections.projectionList();
				for (String propertyName : propertyNames) {
					projections.add(Projections.property(propertyName));
				}
				criteria.setProjection(projections);
			}
			if (transformer != null) {
				criteria.setResultTransformer(transformer);
			}
			PagingModel paging = query != null ? query.getPagingModel() : null;
			if (paging == null) {
				return criteria.list();
			}
			Assert.isTrue(paging.getStart() >= 0, "Paging start position may not be negative."); //$NON-NLS-1$
			if (paging.getMaxLength() <= 0) {
				return new ArrayList();
			}
			criteria.setFirstResult(paging.getStart());
			criteria.setMaxResults(paging.getMaxLength());
			return criteria.list();
		});
	}

	/**
	 * @return the number of objects that satisfy the query, whatever page it asks for
	 */
	public int count(IQuery query) throws SearchException {
		return search(session -> {
			Criteria criteria;
			if (query instanceof CriteriaQuery) {
				criteria = ((CriteriaQuery) query).buildCriteria(session, entityClass, false);
			} else if (query != null) {
				criteria = query.buildCriteria(session, entityClass);
			} else {
				criteria = session.createCriteria(entityClass);
			}
			criteria.setProjection(Projections.rowCount());
			return ((Number) criteria.uniqueResult()).intValue();
		});
	}

	/**
	 * Inserts a new object or updates a stored one.
	 */
	public void save(T entity) throws PersistenceException {
		persist(session -> {
			session.saveOrUpdate(entity);
			return null;
		});
	}

	/**
	 * Deletes the objects, all in one transaction; null ones are skipped.
	 */
	@SuppressWarnings("unchecked")
	public void delete(T... entities) throws PersistenceException {
		persist(session -> {
			for (T entity : entities) {
				if (entity != null) {
					session.delete(entity);
				}
			}
			return null;
		});
	}

	/**
	 * Deletes the objects with these ids, all in one transaction; null ids and ids of no object are skipped.
	 */
	@SuppressWarnings("unchecked")
	public void delete(ID... ids) throws PersistenceException {
		persist(session -> {
			for (ID id : ids) {
				Object entity = id == null ? null : session.get(entityClass, id);
				if (entity != null) {
					session.delete(entity);
				}
			}
			return null;
		});
	}

	/** What a call does in its session. */
	private interface Work<R> {
		R run(Session session);
	}

	private <R> R search(Work<R> work) throws SearchException {
		try {
			return inTransaction(work);
		} catch (Throwable t) {
			throw new SearchException(t);
		}
	}

	private void persist(Work<?> work) throws PersistenceException {
		try {
			inTransaction(work);
		} catch (Throwable t) {
			throw new PersistenceException(t);
		}
	}

	/**
	 * Runs the work in a session of its own and in one transaction, rolled back when the work fails.
	 */
	private <R> R inTransaction(Work<R> work) throws HibernateException {
		Session session = null;
		Transaction transaction = null;
		boolean committed = false;
		try {
			session = getSessionFactory().openSession();
			transaction = session.beginTransaction();
			R result = work.run(session);
			transaction.commit();
			committed = true;
			return result;
		} finally {
			if (transaction != null && !committed) {
				transaction.rollback();
			}
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * T as the runtime class binds it: the type arguments are followed up the superclasses to GenericDAO.
	 */
	@SuppressWarnings("unchecked")
	private Class<T> findEntityClass() {
		Map<TypeVariable<?>, Type> bound = new HashMap<TypeVariable<?>, Type>();
		Type type = getClass();
		while (type != null) {
			Class<?> raw;
			if (type instanceof ParameterizedType) {
				ParameterizedType parameterized = (ParameterizedType) type;
				raw = (Class<?>) parameterized.getRawType();
				TypeVariable<?>[] variables = raw.getTypeParameters();
				Type[] arguments = parameterized.getActualTypeArguments();
				for (int i = 0; i < variables.length; i++) {
					Type argument = arguments[i];
					bound.put(variables[i], bound.containsKey(argument) ? bound.get(argument) : argument);
				}
			} else {
				raw = (Class<?>) type;
			}
			if (raw == GenericDAO.class) {
				Type entity = bound.get(GenericDAO.class.getTypeParameters()[0]);
				if (entity instanceof ParameterizedType) {
					entity = ((ParameterizedType) entity).getRawType();
				}
				if (entity instanceof Class) {
					return (Class<T>) entity;
				}
				break;
			}
			type = raw.getGenericSuperclass();
		}
		throw new IllegalStateException(getClass().getName() + " does not name the class of its objects"); //$NON-NLS-1$
	}
}
