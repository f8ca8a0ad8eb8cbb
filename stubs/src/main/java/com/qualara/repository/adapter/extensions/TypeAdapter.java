// Stand-in for the host platform's TypeAdapter: only what the Back end calls or overrides.
// The adapter of one content type: its metadata, its indexing and what it adds to an export.
package com.qualara.repository.adapter.extensions;

import com.qualara.cmor.MetaObject;
import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.metamodels.hierarchicalcontent.FileVersionMetadata;
import com.qualara.repository.RepositoryException;
import com.qualara.repository.adapter.hierarchicalcontent.ContentAdapter;
import com.qualara.repository.adapter.transfer.MetaObjectCollector;
import com.qualara.repository.adapter.transfer.MetaScope;
import com.qualara.repository.internal.indexing.IndexManager25;
import com.qualara.repository.schema.File;
import com.qualara.repository.schema.IdentificationSpecifier;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class TypeAdapter extends ContentAdapter {

	/** The type's metadata for a new version of the file; none for untyped content. */
	public FileVersionMetadata synchronizeContentMetadata(ModeledObjectManager manager, File input, InputStream inputStream)
			throws RepositoryException {
		return null;
	}

	/** What the repository calls; hands on to the three-argument form. */
	public FileVersionMetadata synchronizeContentMetadata(ModeledObjectManager manager, File input, InputStream inputStream,
			Map parameters) throws RepositoryException {
		return synchronizeContentMetadata(manager, input, inputStream);
	}

	/** Adds the type's fields of the version to the index; untyped content adds none. */
	public void indexContentMetadata(ModeledObjectManager manager, IndexManager25.IndexVersionData indexVersionData,
			FileVersionMetadata fileVersionMetadata) throws RepositoryException {
	}

	/** Adds the object itself to the export. */
	public void addMetaObjects(IdentificationSpecifier identifier, MetaObjectCollector collector) throws Exception {
		List<MetaObject> objects = new ArrayList<>();
		objects.add(getModelElement(collector.getModeledObjectManager(), identifier).getMetaObject());
		collector.addMetaObjects(objects, getExcludedMetaCollections(collector.getMetaScope()));
	}

	/** The meta collections an export at the scope leaves out; a new, modifiable collection. */
	protected Collection<String> getExcludedMetaCollections(MetaScope scope) {
		return new ArrayList<>();
	}
}
