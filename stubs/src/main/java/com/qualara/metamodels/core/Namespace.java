// Stand-in for the host platform's Namespace: a model element owning others.
package com.qualara.metamodels.core;

import java.util.Set;

public class Namespace extends ModelElement {
	public Set<ModelElement> getOwnedElementCollection() {
		return many("ownedElement");
	}

	public void addOwnedElement(ModelElement element) {
		element.setNamespace(this);
	}
}
