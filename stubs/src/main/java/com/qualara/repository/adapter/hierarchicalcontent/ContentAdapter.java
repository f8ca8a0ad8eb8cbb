// Stand-in for the host platform's ContentAdapter: only what the Back end calls or overrides.
// Serves one kind of repository object: finds its model element and version, and builds its resource.
package com.qualara.repository.adapter.hierarchicalcontent;

import com.qualara.cmor.Identifier;
import com.qualara.cmor.MetaException;
import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.metamodels.core.ModelElement;
import com.qualara.metamodels.hierarchicalcontent.File;
import com.qualara.metamodels.hierarchicalcontent.FileVersion;
import com.qualara.repository.RepositoryException;
import com.qualara.repository.ResourceNotFoundException;
import com.qualara.repository.internal.I18nHelper;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.Resource;
import com.qualara.repository.schema.ResourceID;
import com.qualara.repository.schema.SelectedMetadata;
import com.qualara.repository.schema.Version;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class ContentAdapter {
	protected static final Logger log = Logger.getLogger(ContentAdapter.class);

	private Map<String, Object> processContext = new HashMap<>();

	/** The request's process context (the repository command under way). */
	public Map<String, Object> getProcessContext() { return processContext; }
	public void setProcessContext(Map<String, Object> processContext) { this.processContext = processContext; }

	public Locale getLocale() { return Locale.getDefault(); }

	protected String getLocalizedMessage(String key, Object[] params) {
		return I18nHelper.getLocalizedMessage(getLocale(), key, params);
	}

	protected Identifier getCMORId(ModeledObjectManager manager, IdentificationSpecifier id) throws MetaException {
		try {
			return Identifier.getIdentifier(id.getIdentifier().getValue());
		} catch (IllegalArgumentException e) {
			throw new MetaException(e.getMessage());
		}
	}

	/** The element the specifier names, or null. */
	protected ModelElement getModelElement(ModeledObjectManager manager, IdentificationSpecifier id) throws RepositoryException {
		try {
			return (ModelElement) manager.findObject(getCMORId(manager, id));
		} catch (MetaException e) {
			throw new RepositoryException(id, e.getLocalizedMessage());
		}
	}

	/** The file's version with the marker, else with one of the labels; the latest when none is asked; else null. */
	protected ModelElement getVersionElement(ModeledObjectManager manager, ModelElement element, Version version) throws MetaException {
		if (!(element instanceof File))
			return null;
		FileVersion found = null;
		for (FileVersion v : ((File) element).getVersionCollection()) {
			if (version == null || (version.getMarker() == null && version.getLabelCount() == 0))
				found = v;
			else if (version.getMarker() != null ? version.getMarker().equals(v.getMarker())
					: Arrays.asList(version.getLabel()).contains(v.getLabel()))
				return v;
		}
		return found;
	}

	public Resource getResource(ModeledObjectManager manager, IdentificationSpecifier id, SelectedMetadata selectedMetadata)
			throws RepositoryException {
		ModelElement element = getModelElement(manager, id);
		if (element == null)
			throw new ResourceNotFoundException(id, getLocalizedMessage("$$repository/e_no_ob_req", null));
		return initializeResource(manager, element, selectedMetadata, id.getVersion());
	}

	/** The File resource of the element: its id, name, the version asked for and its MIME type. */
	public Resource initializeResource(ModeledObjectManager manager, ModelElement foundElement, SelectedMetadata selectedMetadata,
			Version version) throws RepositoryException {
		com.qualara.repository.schema.File resource = new com.qualara.repository.schema.File();
		ResourceID resourceID = new ResourceID();
		resourceID.setValue(foundElement.getID().toString());
		resource.setResourceID(resourceID);
		resource.setName(foundElement.getName());
		try {
			ModelElement versionElement = getVersionElement(manager, foundElement, version);
			if (versionElement instanceof FileVersion) {
				FileVersion fileVersion = (FileVersion) versionElement;
				Version found = new Version();
				found.setMarker(fileVersion.getMarker());
				if (fileVersion.getLabel() != null)
					found.addLabel(fileVersion.getLabel());
				resource.setVersion(found);
			}
			initializeMimeType(foundElement, resource);
		} catch (MetaException e) {
			throw new RepositoryException(null, e.getLocalizedMessage());
		}
		return resource;
	}

	/** Sets the resource's MIME type; the adapters of typed content do. */
	public void initializeMimeType(ModelElement foundElement, Resource resource) throws MetaException {
	}

	/** Applies an update to the element the target names and returns it. */
	public ModelElement updateResource(ModeledObjectManager manager, IdentificationSpecifier target, Resource input)
			throws RepositoryException {
		ModelElement element = getModelElement(manager, target);
		if (element == null)
			throw new ResourceNotFoundException(target, getLocalizedMessage("$$repository/e_no_ob_req", null));
		return element;
	}
}
