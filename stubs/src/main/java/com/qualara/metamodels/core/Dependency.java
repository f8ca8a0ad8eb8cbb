// Stand-in for the host platform's Dependency: links client elements to supplier elements.
package com.qualara.metamodels.core;

import java.util.Set;

public class Dependency extends ModelElement {
	public String getKind() {
		return get("kind");
	}

	public void setKind(String kind) {
		set("kind", kind);
	}

	public Set<ModelElement> getClientCollection() {
		return many("client");
	}

	/** The client also sees this dependency among its client dependencies. */
	public void addClient(ModelElement client) {
		getClientCollection().add(client);
		client.getClientDependencyCollection().add(this);
	}

	public Set<ModelElement> getSupplierCollection() {
		return many("supplier");
	}

	public void addSupplier(ModelElement supplier) {
		getSupplierCollection().add(supplier);
	}
}
