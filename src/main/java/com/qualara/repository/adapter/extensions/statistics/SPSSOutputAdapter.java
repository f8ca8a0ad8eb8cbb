/*
 * Exposes the parts and views of an SPSS output document, which hangs off a file version's
 * metadata, through generic metadata on file resources. On read, initializeResource scans the
 * selected metadata for one of three request names and finds the document of the resolved version.
 * iterateOverViews then appends matching views to the File as name/value string metadata through
 * addMetaData. On update, updateResource reads a command and view fields from the input's generic
 * metadata and passes them to addView or deleteView, creating a document if the version lacks one.
 * For export at version scope, the document, its parts and their views go to the collector.
 */
package com.qualara.repository.adapter.extensions.statistics;

import com.qualara.cmor.Identifier;
import com.qualara.cmor.MetaException;
import com.qualara.cmor.MetaObject;
import com.qualara.cmor.generation.CommonModeledObject;
import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.metamodels.core.ModelElement;
import com.qualara.metamodels.hierarchicalcontent.FileVersion;
import com.qualara.metamodels.hierarchicalcontent.FileVersionMetadata;
import com.qualara.metamodels.modelmanagement.SPSSOutputDocument;
import com.qualara.metamodels.modelmanagement.SPSSOutputPart;
import com.qualara.metamodels.modelmanagement.SPSSOutputView;
import com.qualara.repository.RepositoryException;
import com.qualara.repository.ResourceNotFoundException;
import com.qualara.repository.adapter.extensions.TypeAdapter;
import com.qualara.repository.adapter.transfer.MetaObjectCollector;
import com.qualara.repository.adapter.transfer.MetaScope;
import com.qualara.repository.schema.File;
import com.qualara.repository.schema.GenericMetadata;
import com.qualara.repository.schema.GenericStringMetadata;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.MetadataBase;
import com.qualara.repository.schema.Resource;
import com.qualara.repository.schema.SelectedMetadata;
import com.qualara.repository.schema.Version;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Type adapter for SPSS output documents. Views of the document parts are listed,
 * read, added and deleted through generic metadata of the file resource.
 */

public class SPSSOutputAdapter
	extends TypeAdapter
{

	/*=============================================================
	 * Fields
	 *============================================================ */

	static final String COPYRIGHT = "Copyright Example Corp. 2007";

	// Request keys, commands and metadata names exchanged through generic metadata.
	private static final String GET_ALL_VIEWS   = "GET_ALL_VIEWS";
    /**
     * Request name whose value is the id of one part; each view of that part is returned.
     */
    private static final String GET_PART_VIEWS  = "GET_PART_VIEWS";
    /**
     * Request name whose value is a part id; paired with a VIEW_NAME entry, it returns that one
     * view's name, description, part id and VizML.
     */
    private static final String GET_VIEW_DATA   = "GET_VIEW_DATA";
	private static final String ADD_VIEWS       = "ADD_VIEWS";
	private static final String DELETE_VIEWS    = "DELETE_VIEWS";
	/**
	 * Metadata name whose value, ADD_VIEWS or DELETE_VIEWS, selects the update action.
	 */
	private static final String COMMAND         = "COMMAND";
	private static final String VIEW_NAME       = "name";
	private static final String VIEW_DESCRIPTION= "description";
	private static final String PART_ID         = "partid";
	/**
	 * Metadata name under which a view's VizML text is both sent and returned.
	 */
	private static final String VIZML           = "vizml";

	// Logging facilities
	private static final Logger cvLog = Logger.getLogger(SPSSOutputAdapter.class);


	/*=============================================================
	 * Methods
	 *============================================================ */



	/**
	 * Retrieve the properties of the ModelElement
	 * @see TypeAdapter#initializeResource(ModeledObjectManager, ModelElement, SelectedMetadata, Version)
	 */
	@Override
	public Resource initializeResource(ModeledObjectManager manager, ModelElement foundElement,
			SelectedMetadata selectedMetadata, Version version) throws RepositoryException
	{

		// The base adapter builds the resource first; view data is appended only when that
		// resource is a File.
		Resource resource = super.initializeResource(manager, foundElement, selectedMetadata, version);

		if (resource instanceof File)
		{
			File f = (File)resource;

			// see if the user requested all views, the views of a part or the data of a view
			try {
				// Empty strings mean nothing was requested; they are compared with equals below,
				// so they must not become null.
				String request = "";
				String partIDRequested = "";
				String viewNameRequested = "";

				if (selectedMetadata != null)
				{
					MetadataBase[] metadatabases = selectedMetadata.getMetadataBase();
					if (metadatabases != null)
					{
						for (int i=0; i<metadatabases.length; i++)
						{
							MetadataBase base = metadatabases[i];
							// Exact class match, so subclasses of the metadata types are not
							// recognised here.
							if (base.getClass().equals(GenericMetadata.class))
							{
								GenericMetadata meta = (GenericMetadata)base;
								if (GET_ALL_VIEWS.equals(meta.getName()))
								{
									request = meta.getName();
									// GET_ALL_VIEWS ends the scan at once, so entries after it,
									// including a later part request, are ignored.
									break;
								}

							} else if (base.getClass().equals(GenericStringMetadata.class))
							{
								GenericStringMetadata meta = (GenericStringMetadata)base;
								// If several part or view-data requests appear, the last one read
								// wins, since each overwrites request and partIDRequested.
								if (GET_VIEW_DATA.equals(meta.getName()))
								{
									partIDRequested = meta.getValue();
									request = meta.getName();
								}
								else if (GET_PART_VIEWS.equals(meta.getName()))
	                            {
	                                partIDRequested = meta.getValue();
	                                request = meta.getName();
	                            }
								else if (VIEW_NAME.equals(meta.getName()))
								{
									// The view name is kept whatever its position and is consulted
									// only for GET_VIEW_DATA.
									viewNameRequested = meta.getValue();
								}

							}
						}
					}
				}
				// Without a recognised request the resource is returned untouched and the version
				// is never looked up.
				if (!"".equals(request)) {
					SPSSOutputDocument doc = null;
					ModelElement versionElement = this.getVersionElement(manager, foundElement, version);
					if (versionElement instanceof FileVersion) {
						FileVersion fileVersion = (FileVersion) versionElement;
						FileVersionMetadata fileVersionMetadata = fileVersion.getMetadata();
	
						// A version whose metadata is some other type yields no document, so no
						// view entries are added.
						if (fileVersionMetadata instanceof SPSSOutputDocument) {
							doc = (SPSSOutputDocument) fileVersionMetadata;
						}	
					}

					if (doc != null) {

						//parts
						Set parts = doc.getPartCollection();
						Iterator partsIter = parts.iterator();
						while (partsIter.hasNext()) {
							SPSSOutputPart part = (SPSSOutputPart)partsIter.next();
                            String partID = part.getPartID();
							// All views of every part are listed; the same view name in two parts
							// gives two entries told apart by the part id in the value.
							if (GET_ALL_VIEWS.equals(request))
							{
                                iterateOverViews(part, f, partID, request, null);
							}
	                        else if (GET_PART_VIEWS.equals(request))
                            {
                                // Only parts whose id equals the requested value contribute; an
                                // absent value stays empty and matches only a part with an empty
                                // id.
                                if (partIDRequested.equals(partID))
                                    iterateOverViews(part, f, partID, request, null);
                            }
							else if (GET_VIEW_DATA.equals(request) && partIDRequested.equals(partID))
							{
                                iterateOverViews(part, f, partID, request, viewNameRequested);
							}
						}
					
					}
				}
			}
			catch (MetaException e) {
				// A failure is reported, so no view data is returned in part.
				cvLog.error("Exception caught: " + e.getLocalizedMessage(), e);
				// The error is logged with its stack trace, then rethrown as a RepositoryException
				// with no target and the same message.
				throw new RepositoryException(null, e.getLocalizedMessage());
			}
		}
		return resource;
	}
	
    /**
     * List requests add one entry per view of the part; a view-data request adds four entries for
     * each view whose name equals requestedViewName.
     */
    private void iterateOverViews(SPSSOutputPart part, File f, String partID, String request, String requestedViewName) 
        throws MetaException{
        Set views = part.getOwnedElementCollection();
        Iterator viewsIter = views.iterator();
        while (viewsIter.hasNext())
        {
            SPSSOutputView view = (SPSSOutputView) viewsIter.next();
           
            if (GET_ALL_VIEWS.equals(request) || GET_PART_VIEWS.equals(request))
            {
                // The entry name is the view name and the value joins part id and description with
                // ~~~, so part p1 with view Chart described Sales gives Chart = p1~~~Sales.
                addMetaData(f, view.getName(), partID + "~~~" + view.getDescription());
            }
            else if (GET_VIEW_DATA.equals(request))
            {
                // requestedViewName is empty when no VIEW_NAME was supplied, so only a view with
                // an empty name would match.
                if (view.getName().equals(requestedViewName)) {
                    addMetaData(f, VIEW_NAME, view.getName());
                    addMetaData(f, VIEW_DESCRIPTION, view.getDescription());
                	addMetaData(f, PART_ID, partID);
                    BufferedReader br = new BufferedReader(view.getVizml());
                    StringBuffer vizML = new StringBuffer();
                    try {
						String line;
						// readLine drops line terminators, so lines are appended back to back:
						// VizML a\nb becomes ab.
						while ((line = br.readLine()) != null) {
						    vizML.append(line);
						}
					} catch (IOException e) {
						// A read failure is wrapped so that the caller's MetaException handler
						// turns it into a RepositoryException.
						throw new MetaException(e);
					}
                    addMetaData(f, VIZML, vizML.toString());
                }
            }
        }
    }
    
    /**
     * Wraps one name/value pair in a new GenericStringMetadata and attaches it to the file
     * resource.
     */
    private void addMetaData(File f, String name, String value) throws MetaException {
        GenericStringMetadata metadata = new GenericStringMetadata();
        metadata.setName(name);
        metadata.setValue(value);
        f.addGenericMetadata(metadata);
    }

	/**
	 * @see TypeAdapter#updateResource(ModeledObjectManager, IdentificationSpecifier, Resource)
	 *
	 * This method supports adding and deleting Views.  The commands are entered as custom extended
	 * meta data.
	 */
	@Override
	public ModelElement updateResource(ModeledObjectManager manager, IdentificationSpecifier target, Resource input) throws RepositoryException
	{
		// The base update runs first, and its element is what gets returned whether or not a view
		// command follows.
		ModelElement element = super.updateResource(manager, target, input);

		// retrieve extended metadata from input resource.
		GenericMetadata[] metadataArr = null;
		if (input instanceof File)
		{
			File f = (File)input;
			metadataArr = f.getGenericMetadata();
		}

		// Non-file input, or input without generic metadata, ends here with only the base update
		// applied.
		if (metadataArr == null || metadataArr.length == 0) return element;

		try
		{
			SPSSOutputDocument doc = null;
			// The version comes from the input resource and is resolved against the element the
			// base update returned.
			ModelElement versionElement = this.getVersionElement(manager, element, input.getVersion());
			if (versionElement instanceof FileVersion) {
				FileVersion fileVersion = (FileVersion) versionElement;

				FileVersionMetadata fileVersionMetadata = fileVersion.getMetadata();
				if (fileVersionMetadata instanceof SPSSOutputDocument) {
					doc = (SPSSOutputDocument)fileVersionMetadata;
				}
				else {
					// A version without an SPSS document gets a new one; the prior metadata object
					// is deleted only after the new one is set on the version.
					doc = (SPSSOutputDocument)manager.createObject(SPSSOutputDocument.class);
					fileVersion.setMetadata(doc);
					if (fileVersionMetadata != null)
						manager.deleteObject(fileVersionMetadata);
				}
			}
	
			if (doc != null) {
				String command = "";
				String viewName = "";
				String viewDescription = "";
				String partID = "";
				String vizML = "";

				for (int i=0; i<metadataArr.length; i++)
				{
					// Every generic entry is cast to the string subtype so that its value can be
					// read.
					GenericStringMetadata metadata = (GenericStringMetadata)metadataArr[i];

					// These are separate checks rather than else-if; when a name repeats, its last
					// value wins, and names not listed here are ignored.
					if (metadata.getName().equals(COMMAND)) {
						command = metadata.getValue();
					}
					if (metadata.getName().equals(VIEW_NAME)) {
						viewName = metadata.getValue();
					}
					if (metadata.getName().equals(VIEW_DESCRIPTION)) {
						viewDescription = metadata.getValue();
					}
					if (metadata.getName().equals(PART_ID)) {
						partID = metadata.getValue();
					}
					if (metadata.getName().equals(VIZML)) {
						vizML = metadata.getValue();
					}
				}

				// Any other command, including none, changes no views, though a new empty document
				// may already have been created above.
				if (command.equals(ADD_VIEWS)) {
					addView(manager, doc, viewName, viewDescription, partID, vizML);
				}
				else if (command.equals(DELETE_VIEWS)) {
					deleteView(manager, doc, viewName, partID);
				}
			}
		}
		catch (MetaException e)
		{
			// Unlike the read path, this error carries the update target and is not logged here.
			throw new RepositoryException(target, e.getLocalizedMessage());
		}
		return element;
	}
	
	/**
	 * Creates or updates the view named viewName under the part with id partID, creating that part
	 * when the document has none; partID must be non-null because equals is called on it.
	 */
	private void addView(ModeledObjectManager manager, SPSSOutputDocument doc, String viewName, String viewDescription, String partID, String vizML) 
		throws MetaException {
				
		// Missing VizML is stored as empty text, which also makes the length passed to setVizml
		// zero.
		if (vizML == null)
			vizML = "";
		
		Set parts = doc.getPartCollection();
		Iterator partsIter = parts.iterator();
		SPSSOutputPart part = null;
		boolean foundExistingPart = false;
		while (partsIter.hasNext())
		{
			part = (SPSSOutputPart)partsIter.next();
			// Stops at the first part whose id matches; otherwise part ends as the last part seen
			// and is replaced below.
			if (partID.equals(part.getPartID())) {
				foundExistingPart = true;
				break;
			}
		}
		if (!foundExistingPart) {
			// A new part is linked to the document through setSpssDocument rather than added to
			// the part collection directly.
			part = (SPSSOutputPart)manager.createObject(SPSSOutputPart.class);
			part.setPartID(partID);
			part.setSpssDocument(doc);
		}

		
		if (part != null) {
			boolean viewFound = false;
			Set views = part.getOwnedElementCollection();
			Iterator viewsIter = views.iterator();
			while (viewsIter.hasNext())
			{
				SPSSOutputView view = (SPSSOutputView) viewsIter.next();
				// There is no break, so every view of the part with this name gets the new
				// description and VizML.
				if (view.getName().equals(viewName))
				{
					view.setDescription(viewDescription);
					// The length passed is the string's character count, for example 12 for a
					// twelve-character VizML.
					view.setVizml(new StringReader(vizML), vizML.length());
					viewFound = true;
				}
			}
		
			if (!viewFound) {
				SPSSOutputView view = (SPSSOutputView) manager.createObject(SPSSOutputView.class);
				view.setDescription(viewDescription);
				view.setName(viewName);
				view.setVizml(new StringReader(vizML), vizML.length());
				// New views are attached by adding them to the part's owned elements, whereas new
				// parts point to their document.
				part.addOwnedElement(view);
			}
		}
	}
	
	/**
	 * Removes the first view named viewName from each part whose id equals partID; a missing part
	 * or view is silently ignored.
	 */
	private void deleteView(ModeledObjectManager manager, SPSSOutputDocument doc, String viewName, String partID) 
		throws MetaException {
		Set parts = doc.getPartCollection();
		Iterator partsIter = parts.iterator();
		while (partsIter.hasNext())
		{
			SPSSOutputPart part = (SPSSOutputPart)partsIter.next();
			if (partID.equals(part.getPartID())) {
				boolean viewFound = false;
				SPSSOutputView view = null;
				Set views = part.getOwnedElementCollection();
				Iterator viewsIter = views.iterator();
				while (viewsIter.hasNext())
				{
					view = (SPSSOutputView) viewsIter.next();
					if (view.getName().equals(viewName))
					{
						viewFound = true;
						break;
					}
				}
				
				if (viewFound) {
					// delete view
					views.remove(view);
					// The view is taken out of the owned collection before the object itself is
					// deleted from the manager.
					manager.deleteObject(view);
				}
			}
		}
	}

	/**
	 * Add the meta objects corresponding to the identification specifier to the collector.
	 * Depending on the meta scope, we add the appropriate objects.
	 * @see TypeAdapter#addMetaObjects(IdentificationSpecifier, MetaObjectCollector)
	 */
	@Override
	public void addMetaObjects(IdentificationSpecifier inIdentificationSpecifier, MetaObjectCollector inMetaObjectCollector) throws Exception
	{
		// Base objects are collected first; the SPSS document tree is added only for VERSION
		// scope, and other scopes add nothing more.
		super.addMetaObjects(inIdentificationSpecifier, inMetaObjectCollector);

		// Version is the only scope we're supporting
		MetaScope scope = inMetaObjectCollector.getMetaScope();
		switch (scope)
		{
			case VERSION: this.addVersionScopeMetaObjects(inIdentificationSpecifier, inMetaObjectCollector); break;
			default: break;
		}
	}


	/**
	 * Adds the output document of the version, its parts and their views to the collector.
	 */
	private void addVersionScopeMetaObjects(IdentificationSpecifier identificationSpecifier,
			MetaObjectCollector collector) throws Exception
	{
		// Resolves the file version for the id; failures surface as ResourceNotFoundException or
		// RepositoryException from getFileVersionForId.
		ModeledObjectManager mom = collector.getModeledObjectManager();
		FileVersion modelFileVersion = getFileVersionForId(mom, identificationSpecifier);
		FileVersionMetadata versionMetadata = modelFileVersion.getMetadata();
		if (versionMetadata instanceof SPSSOutputDocument) {
			Collection<MetaObject> metaObjects = new ArrayList<MetaObject>();
			// No collections are excluded for these objects.
			Collection<String> excludeCollections = new HashSet<String>();
			SPSSOutputDocument spssOutputDocument = (SPSSOutputDocument) versionMetadata;
			// The document is added first, then each part followed by its views; elements of other
			// types are skipped.
			metaObjects.add(((CommonModeledObject)spssOutputDocument).getMetaObject());
			Set partCollection = spssOutputDocument.getPartCollection();
			Iterator iter = partCollection.iterator();
			while (iter.hasNext()) {
				Object aPart = iter.next();
				if (aPart instanceof SPSSOutputPart) {
					SPSSOutputPart spssOutputPart = (SPSSOutputPart) aPart;
					metaObjects.add(((CommonModeledObject)spssOutputPart).getMetaObject());
					Set ownedElementCollection = spssOutputPart.getOwnedElementCollection();
					Iterator iterator = ownedElementCollection.iterator();
					while (iterator.hasNext()) {
						Object aView = iterator.next();
						if (aView instanceof SPSSOutputView) {
							SPSSOutputView spssOutputView = (SPSSOutputView) aView;
							metaObjects.add(((CommonModeledObject)spssOutputView).getMetaObject());
						}
					}
				}
			}
			collector.addMetaObjects(metaObjects, excludeCollections);
		}
	}

	/**
	 * Utility method getFileVersionForId calculates the cmor id, finds the File and returns its version for the requested id.
	 * @param manager
	 * @param id
	 * @return the file version corresponding to the requested id
	 * @throws RepositoryException
	 */
	private FileVersion getFileVersionForId(ModeledObjectManager manager, IdentificationSpecifier id) throws RepositoryException
	{
		try
		{
			Identifier cmorId = getCMORId(manager, id);
			com.qualara.metamodels.hierarchicalcontent.File foundFile = (com.qualara.metamodels.hierarchicalcontent.File)manager.findObject(cmorId);
			// A missing file and a missing version both throw ResourceNotFoundException with a
			// localized message naming the identifier.
			if (foundFile == null)
			{
				String message = getLocalizedMessage(
						"$$repository/e_no_fv_id", //$NON-NLS-1$
						new Object[] {
							id.getIdentifier().getValue(),
						});
				cvLog.error(message);
				throw new ResourceNotFoundException(id,message);
			}
			FileVersion fileVersion = (FileVersion)getVersionElement(manager, foundFile, id.getVersion());
			if (fileVersion == null)
			{
				Version version = id.getVersion();
				// A null version still gives a readable message by substituting a placeholder
				// marker.
				String marker = (version != null) ? version.getMarker() : "<no marker available>"; //$NON-NLS-1$
				String message = getLocalizedMessage(
						"$$repository/e_no_fv_mark", //$NON-NLS-1$
						new Object[] {
							id.getIdentifier().getValue(),
							marker,
						});
				cvLog.error(message);
				throw new ResourceNotFoundException(id,message);
			}
			return fileVersion;
		}
		catch (MetaException e)
		{
			// A MetaException from id resolution or lookup becomes a RepositoryException carrying
			// its message.
			String message = getLocalizedMessage("$$repository/e_cant_cmor_id", //$NON-NLS-1$
				new Object[] {
					e.getMessage(),
				});
			cvLog.error(message, e);
			throw new RepositoryException(id, message);
		}
	}

}
