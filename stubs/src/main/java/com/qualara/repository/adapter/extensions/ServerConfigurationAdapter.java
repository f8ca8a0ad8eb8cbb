// Stand-in for the host platform's ServerConfigurationAdapter: only what the Back end calls or overrides.
// The adapter of a server definition: its content is stored on, and generated from, the server's model element.
package com.qualara.repository.adapter.extensions;

import com.qualara.cmor.MetaException;
import com.qualara.cmor.MetaObject;
import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.metamodels.core.ModelElement;
import com.qualara.metamodels.core.Namespace;
import com.qualara.metamodels.softwaredeployment.Machine;
import com.qualara.repository.RepositoryException;
import com.qualara.repository.adapter.transfer.MetaObjectCollector;
import com.qualara.repository.schema.IdentificationSpecifier;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class ServerConfigurationAdapter extends TypeAdapter {

	/** Stores the definition document on the server's element. */
	protected abstract void storeConfigurationContent(ModeledObjectManager manager, ModelElement target, InputStream data)
			throws RepositoryException;

	/** The definition document generated from the server's element. */
	public abstract byte[] getContentBytes(ModeledObjectManager manager, IdentificationSpecifier id) throws RepositoryException;

	public abstract InputStream getContentStream(ModeledObjectManager manager, IdentificationSpecifier id) throws RepositoryException;

	/** The model element type of the servers this adapter defines. */
	protected abstract Class getModelElementType();

	/** What the repository does with a new definition: makes the server's element, named, in the namespace and
	 * stores the document on it; a refused document leaves no element. */
	public ModelElement createConfiguration(ModeledObjectManager manager, Namespace namespace, String name, InputStream data)
			throws RepositoryException, MetaException {
		ModelElement element = (ModelElement) manager.createObject(getModelElementType());
		element.setName(name);
		element.setNamespace(namespace);
		try {
			storeConfigurationContent(manager, element, data);
		} catch (RepositoryException e) {
			manager.deleteObject(element);
			throw e;
		}
		return element;
	}

	/** Adds the machine the server runs on to the export. */
	protected void addMachineMetaObject(Machine machine, MetaObjectCollector collector) {
		List<MetaObject> objects = new ArrayList<>();
		objects.add(machine.getMetaObject());
		collector.addMetaObjects(objects, getExcludedMetaCollections(collector.getMetaScope()));
	}
}
