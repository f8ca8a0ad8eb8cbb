// Stand-in for the host platform's CommonModeledObject: the base of every modeled object.
// Attributes and associations are kept by name; an association set from one side is
// recorded on the other side by the subclass's setter.
package com.qualara.cmor.generation;

import com.qualara.cmor.Identifier;
import com.qualara.cmor.MetaObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class CommonModeledObject implements ModeledObject {
	private final Map<String, Object> properties = new HashMap<>();
	private MetaObject metaObject;

	public Identifier getID() {
		return metaObject.getID();
	}

	public MetaObject getMetaObject() {
		return metaObject;
	}

	void setMetaObject(MetaObject metaObject) {
		this.metaObject = metaObject;
	}

	/** The attribute or single association of that name, null when unset. */
	@SuppressWarnings("unchecked")
	protected <T> T get(String name) {
		return (T) properties.get(name);
	}

	protected void set(String name, Object value) {
		properties.put(name, value);
	}

	/** The many-valued association of that name, in the order added. */
	@SuppressWarnings("unchecked")
	protected <T> Set<T> many(String name) {
		return (Set<T>) properties.computeIfAbsent(name, k -> new LinkedHashSet<>());
	}

	/** Drops every reference to a deleted object. */
	void unlink(Object deleted) {
		properties.values().removeIf(v -> v == deleted);
		for (Object v : properties.values())
			if (v instanceof Collection)
				((Collection<?>) v).remove(deleted);
	}
}
