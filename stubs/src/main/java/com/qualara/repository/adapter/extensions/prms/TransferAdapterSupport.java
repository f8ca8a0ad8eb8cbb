// Stand-in for the host platform's TransferAdapterSupport: only what the Back end calls or overrides.
// What an export of a work holds: the work, its dependencies, and references to the servers and file it uses.
package com.qualara.repository.adapter.extensions.prms;

import com.qualara.cmor.Identifier;
import com.qualara.cmor.MetaException;
import com.qualara.cmor.MetaObject;
import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.metamodels.connection.UsesConnection;
import com.qualara.metamodels.core.Dependency;
import com.qualara.metamodels.core.ModelElement;
import com.qualara.metamodels.hierarchicalcontent.File;
import com.qualara.metamodels.modelmanagement.ExecutableContentWork;
import com.qualara.metamodels.modelmanagement.ModelManagementWork;
import com.qualara.repository.adapter.transfer.MetaObjectCollector;
import com.qualara.repository.adapter.transfer.MetaReference;
import com.qualara.repository.schema.IdentificationSpecifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TransferAdapterSupport {

	/** Adds the work itself to the export. */
	public void addMetaObjects(IdentificationSpecifier id, MetaObjectCollector collector) throws Exception {
		List<MetaObject> objects = new ArrayList<>();
		objects.add(getWorkModelElement(id, collector.getModeledObjectManager()).getMetaObject());
		collector.addMetaObjects(objects, new ArrayList<>());
	}

	protected ModelElement getWorkModelElement(IdentificationSpecifier id, ModeledObjectManager manager) throws MetaException {
		return (ModelElement) manager.findObject(Identifier.getIdentifier(id.getIdentifier().getValue()));
	}

	/**
	 * Adds the work's client dependencies; a connection goes to handleUsesConnection, the suppliers of the others to
	 * addServerMetaReference; the file the work runs is referenced with the content MIME type.
	 */
	protected void handleModelManagementWork(MetaObjectCollector collector, Collection<MetaObject> metaObjects,
			Collection<MetaReference> references, String serverMimeType, Class serverClass, ModelManagementWork work,
			String contentMimeType) throws Exception {
		for (Dependency dependency : work.getClientDependencyCollection()) {
			metaObjects.add(dependency.getMetaObject());
			if (dependency instanceof UsesConnection)
				handleUsesConnection(dependency, references, collector);
			else
				for (ModelElement supplier : dependency.getSupplierCollection())
					addServerMetaReference(serverClass, supplier, collector, serverMimeType, references);
		}
		if (work instanceof ExecutableContentWork && ((ExecutableContentWork) work).getFile() != null) {
			File file = ((ExecutableContentWork) work).getFile();
			references.add(createMetaReference(collector, file.getID().toString(), file.getMetaObject().getVersionMarker(), contentMimeType));
		}
	}

	/** References the server the work runs on. */
	protected void addServerMetaReference(Class supplierClass, Object supplierObject, MetaObjectCollector collector,
			String referenceMimeType, Collection<MetaReference> references) throws Exception {
		if (supplierClass.isInstance(supplierObject)) {
			ModelElement server = (ModelElement) supplierObject;
			references.add(createMetaReference(collector, server.getID().toString(), server.getMetaObject().getVersionMarker(), referenceMimeType));
		}
	}

	/** References what a connection of the work uses; the work types say what that is. */
	protected void handleUsesConnection(Object connection, Collection<MetaReference> references, MetaObjectCollector collector)
			throws Exception {
	}

	protected MetaReference createMetaReference(MetaObjectCollector collector, String id, String versionMarker, String mimeType) {
		return new MetaReference(id, versionMarker, mimeType);
	}
}
