// Stand-in for the host platform's RepositoryJobHandler: stores the files of a run in the repository, each as
// a new File (one version holding the bytes and MIME type) in the folder the host gives.
package com.qualara.process.internal;

import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.metamodels.core.Namespace;
import com.qualara.metamodels.hierarchicalcontent.FileVersion;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.ResourceID;
import com.qualara.repository.schema.Version;

import java.io.File;
import java.nio.file.Files;

public class RepositoryJobHandler {
	private final ModeledObjectManager manager;
	private final Namespace folder;

	public RepositoryJobHandler(ModeledObjectManager manager, Namespace folder) {
		this.manager = manager;
		this.folder = folder;
	}

	public IdentificationSpecifier saveOutputFile(String name, File file, String userName, String mimeType) throws Exception {
		com.qualara.metamodels.hierarchicalcontent.File stored = manager.createObject(com.qualara.metamodels.hierarchicalcontent.File.class);
		stored.setName(name);
		stored.setNamespace(folder);
		FileVersion version = manager.createObject(FileVersion.class);
		version.setMarker(version.getMetaObject().getVersionMarker());
		version.setContent(Files.readAllBytes(file.toPath()));
		version.setMimeType(mimeType);
		version.setFile(stored);
		IdentificationSpecifier id = new IdentificationSpecifier();
		id.setIdentifier(new ResourceID());
		id.getIdentifier().setValue(stored.getID().toString());
		id.setVersion(new Version());
		id.getVersion().setMarker(version.getMarker());
		return id;
	}
}
