// Stand-in for the host platform's MetaObjectCollector: only what the Back end calls.
// Gathers, for an export at one scope, the meta objects, the collections to exclude and the references.
package com.qualara.repository.adapter.transfer;

import com.qualara.cmor.MetaObject;
import com.qualara.cmor.generation.ModeledObjectManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MetaObjectCollector {
	private final MetaScope metaScope;
	private final ModeledObjectManager manager;
	private final List<MetaObject> metaObjects = new ArrayList<>();
	private final Set<String> excludedCollections = new LinkedHashSet<>();
	private final Map<MetaObject, Set<MetaReference>> references = new LinkedHashMap<>();

	public MetaObjectCollector(MetaScope metaScope, ModeledObjectManager manager) {
		this.metaScope = metaScope;
		this.manager = manager;
	}

	public MetaScope getMetaScope() { return metaScope; }
	public ModeledObjectManager getModeledObjectManager() { return manager; }

	/** Adds each meta object once, in the order given, and the collections to leave out. */
	public void addMetaObjects(Collection<MetaObject> objects, Collection<String> excluded) {
		for (MetaObject object : objects)
			if (!metaObjects.contains(object))
				metaObjects.add(object);
		excludedCollections.addAll(excluded);
	}

	public void addMetaReferences(MetaObject from, Collection<MetaReference> to) {
		references.computeIfAbsent(from, k -> new LinkedHashSet<>()).addAll(to);
	}

	public List<MetaObject> getMetaObjects() { return metaObjects; }
	public Set<String> getExcludedCollections() { return excludedCollections; }
	public Map<MetaObject, Set<MetaReference>> getMetaReferences() { return references; }
}
