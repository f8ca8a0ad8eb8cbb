// Stand-in for the host platform's ModeledObjectManager: an in-memory store of modeled objects.
// Sessions (MetaManagers) on one repository share its objects.
package com.qualara.cmor.generation;

import com.qualara.cmor.Identifier;
import com.qualara.cmor.MetaException;
import com.qualara.cmor.MetaManager;
import com.qualara.cmor.MetaObject;
import com.qualara.cmor.MetaQuery;
import com.qualara.metamodels.core.ModelElement;
import com.qualara.metamodels.core.Namespace;
import com.qualara.security.core.Subject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class ModeledObjectManager {
	private static final AtomicLong VERSIONS = new AtomicLong();
	private final MetaManager metaManager;
	private final Map<Identifier, CommonModeledObject> objects;

	/** The manager of a session; sameRepositoryAs null starts an empty repository. */
	public ModeledObjectManager(MetaManager metaManager, ModeledObjectManager sameRepositoryAs) {
		this.metaManager = metaManager;
		objects = sameRepositoryAs == null ? new LinkedHashMap<>() : sameRepositoryAs.objects;
	}

	public Subject getSubject() {
		return metaManager.getSubject();
	}

	/** A new object of the type, with a new id. */
	public <T> T createObject(Class<T> type) throws MetaException {
		return createObject(type, Identifier.create());
	}

	/** A new object of the type with the given id (the host's fixed roots are made so). */
	public <T> T createObject(Class<T> type, Identifier id) throws MetaException {
		CommonModeledObject object;
		try {
			object = (CommonModeledObject) type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new MetaException(e);
		}
		object.setMetaObject(new MetaObject(id, object, String.valueOf(VERSIONS.incrementAndGet())));
		synchronized (objects) {
			objects.put(id, object);
		}
		return type.cast(object);
	}

	/** The object with this id, or null. */
	public ModeledObject findObject(Identifier id) throws MetaException {
		synchronized (objects) {
			return objects.get(id);
		}
	}

	/** The object at a path of names ("/a/b") under the namespace with the root id, or null. */
	public ModeledObject findObject(Identifier rootId, String path) throws MetaException {
		ModeledObject found = findObject(rootId);
		for (String name : path.split("/")) {
			if (name.isEmpty())
				continue;
			ModeledObject parent = found;
			found = null;
			if (parent instanceof Namespace)
				for (ModelElement element : ((Namespace) parent).getOwnedElementCollection())
					if (name.equals(element.getName()))
						found = element;
		}
		return found;
	}

	/** Every object of the type or a subtype, in the order made. */
	public <T> Collection<T> findObjectsByType(Class<T> type) throws MetaException {
		List<T> found = new ArrayList<>();
		synchronized (objects) {
			for (CommonModeledObject object : objects.values())
				if (type.isInstance(object))
					found.add(type.cast(object));
		}
		return found;
	}

	public MetaQuery getNewQuery(Class<?> type) {
		return new MetaQuery(type);
	}

	/** Every object the query matches; attributes are read by name. */
	public Collection<ModeledObject> executeQuery(MetaQuery query) throws MetaException {
		List<ModeledObject> found = new ArrayList<>();
		synchronized (objects) {
			for (CommonModeledObject object : objects.values())
				if (query.matches(object, object::get))
					found.add(object);
		}
		return found;
	}

	/** Removes the object and every reference other objects hold to it. */
	public void deleteObject(ModeledObject object) throws MetaException {
		synchronized (objects) {
			objects.values().remove(object);
			for (CommonModeledObject other : objects.values())
				other.unlink(object);
		}
	}

	public void deleteCollection(Collection<?> doomed) throws MetaException {
		for (Object object : doomed)
			deleteObject((ModeledObject) object);
	}

	public void beginTransaction() throws MetaException {
		metaManager.beginTransaction();
	}

	public void rollbackTransaction() throws MetaException {
		metaManager.rollbackTransaction();
	}
}
