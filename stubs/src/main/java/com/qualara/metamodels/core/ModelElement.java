// Stand-in for the host platform's ModelElement: a named element, owned by a namespace, that
// may be the client of dependencies.
package com.qualara.metamodels.core;

import com.qualara.cmor.generation.CommonModeledObject;

import java.util.Set;

public class ModelElement extends CommonModeledObject {
	public String getName() {
		return get("name");
	}

	public void setName(String name) {
		set("name", name);
	}

	public Namespace getNamespace() {
		return get("namespace");
	}

	/** Moves the element into the namespace's owned elements. */
	public void setNamespace(Namespace namespace) {
		if (getNamespace() != null)
			getNamespace().getOwnedElementCollection().remove(this);
		set("namespace", namespace);
		if (namespace != null)
			namespace.getOwnedElementCollection().add(this);
	}

	/** The dependencies this element is a client of. */
	public Set<Dependency> getClientDependencyCollection() {
		return many("clientDependency");
	}
}
