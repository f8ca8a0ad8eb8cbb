/*
 * Maps SPSSB model elements, which hold a server path, to and from server configuration documents.
 * storeConfigurationContent reads the path from the incoming stream with PathBasedServerHelper,
 * validates it, stores it on the SPSSB and ties the element to the SPSS deployed software system.
 * getContentBytes goes the other way, rebuilding the XML from the stored path, and
 * getContentStream wraps those bytes. At OBJECT scope, addMetaObjects also exports the deployed
 * software systems linked to the element, with two collections excluded.
 */
package com.qualara.repository.adapter.extensions.statistics;

import com.qualara.cmor.MetaException;
import com.qualara.cmor.MetaObject;
import com.qualara.cmor.generation.CommonModeledObject;
import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.metamodels.core.ModelElement;
import com.qualara.metamodels.modelmanagement.SPSSB;
import com.qualara.metamodels.softwaredeployment.DeployedSoftwareSystem;
import com.qualara.repository.RepositoryException;
import com.qualara.repository.ResourceNotFoundException;
import com.qualara.repository.adapter.extensions.PathBasedServerHelper;
import com.qualara.repository.adapter.extensions.ServerConfigurationAdapter;
import com.qualara.repository.adapter.transfer.MetaObjectCollector;
import com.qualara.repository.adapter.transfer.MetaScope;
import com.qualara.repository.internal.RepositoryObjectFinder;
import com.qualara.repository.schema.File;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.MimeType;
import com.qualara.repository.schema.Resource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * SPSS server configuration adapter.
 */
public class ServerAdapter extends ServerConfigurationAdapter
{
    //------------------------------------------------------------
    //  Static Variables
    //------------------------------------------------------------

    /**
     * The Mime Type for an SPSS Server file.
     */
    public static final String SPSS_SERVER_MIME_TYPE = // $NLS-<<NOTRANS>>-
            "application/x-vnd.spss-spss-serverdef"; //$NON-NLS-1$

    /**
     * Name of the configuration node that contains the metadata for SPSS server.
     */
    private static final String SERVER_NODE_NAME = // $NLS-<<NOTRANS>>-
            "SPSS server"; //$NON-NLS-1$

    /**
     * Server object type for SPSS.
     */
    private static final String SERVER_OBJECT_TYPE = // $NLS-<<NOTRANS>>-
            "SPSS.Server"; //$NON-NLS-1$

    /**
     * Logging facility.
     */
    private static final Logger log = Logger.getLogger(ServerAdapter.class);


    //----------------------------------------------------------
    //  ConfigurationAdapter methods
    //----------------------------------------------------------

    protected void storeConfigurationContent(ModeledObjectManager manager, ModelElement target, InputStream data) throws RepositoryException
    {
    	// Any failure, whether from parsing, validation, the cast or the software-system link, is
    	// logged and rethrown as a RepositoryException with no target.
    	try
    	{
    		// Process the data stream
    		String path = PathBasedServerHelper.getDocumentNode(data);
    		// Validation uses the adapter's locale for its messages; an invalid path stops the
    		// store before anything is set.
    		PathBasedServerHelper.validatePath(getLocale(), path);

    		// Store path
    		SPSSB spssb = (SPSSB)target;
    		// The target is cast to SPSSB; any other element type fails the cast and reaches the
    		// catch below.
    		spssb.setPathname(path);

            // Ensure the object is associated with the SPSS software system in the manager
    		RepositoryObjectFinder.ensureDeployedSoftwareSystem(manager,RepositoryObjectFinder.getSpssSoftwareSystem(manager), spssb);
    	}
        catch(Exception e)
    	{
    		log.error("Cannot store configuration content.  Exception caught.", e); //$NON-NLS-1$
    		throw new RepositoryException(null, e.getLocalizedMessage());
    	}
    }

    /**
     * Initialize a MimeType of the Resource.
     */
    public void initializeMimeType(ModelElement foundFile, Resource resource) throws MetaException
    {
    	((File)resource).setMimeType(new MimeType());
    	((File)resource).getMimeType().setValue(SPSS_SERVER_MIME_TYPE);
    }

    /**
     * Looks up the SPSSB for the id, reads its path, and has PathBasedServerHelper build and
     * marshal the XML under the SPSS server node name and object type.
     */
    public byte[] getContentBytes(ModeledObjectManager manager, IdentificationSpecifier id) throws RepositoryException
    {
        SPSSB spssb = (SPSSB)getModelElement(manager, id);

        // A missing element becomes a ResourceNotFoundException rather than a null result.
        if (spssb == null)
        {
            throw new ResourceNotFoundException(id,
                getLocalizedMessage("$$repository/e_no_ob_req", null)); //$NON-NLS-1$
        }

        String pathname = null;
        try
        {
            pathname = spssb.getPathname();
        }
        catch (MetaException e)
        {
            // The failure is logged in three lines, without the stack trace.
            log.error("Exception caught while retrieving path attribute."); //$NON-NLS-1$
            log.error("Exception: " + e.getClass().getName()); //$NON-NLS-1$
            log.error("Message: " + e.getLocalizedMessage()); //$NON-NLS-1$

            throw new RepositoryException(id,
                getLocalizedMessage("$$repository/e_cant_read_path", // $NON-NLS-1$
                    new Object [] { e.getLocalizedMessage() })); 
        }

        // The document is rebuilt from the path alone plus the fixed node name and object type, in
        // the adapter's locale.
        return PathBasedServerHelper.generateAndMarshalXml(getLocale(), id, pathname, SERVER_NODE_NAME, SERVER_OBJECT_TYPE);
    }

    public InputStream getContentStream(ModeledObjectManager manager, IdentificationSpecifier id) throws RepositoryException
    {
        // Each call rebuilds the bytes; nothing is cached between calls.
        return new ByteArrayInputStream(getContentBytes(manager, id));
    }


    /**
     * Return the model element type corresponding to SPSSB.
     * @return Class corresponding to SPSSB.
     */
    protected Class getModelElementType()
    {
        return SPSSB.class;
    }

    /**
     * @see TypeAdapter#getAdaptableTypeNames()
     */
    public String[] getAdaptableTypeNames()
    {
        // Matches the type returned by getModelElementType.
        return new String[] {"SPSSB"}; //$NON-NLS-1$
    }


    /* (non-Javadoc)
     * @see com.qualara.repository.adapter.extensions.ServerConfigurationAdapter#addMetaObjects(com.qualara.repository.schema.IdentificationSpecifier, com.qualara.repository.adapter.transfer.MetaObjectCollector)
     */
    @Override
    public void addMetaObjects(IdentificationSpecifier identificationSpecifier,
            MetaObjectCollector collector) throws Exception {
        super.addMetaObjects(identificationSpecifier, collector);
        // Deployed software systems are exported only at OBJECT scope; other scopes get only what
        // the base class adds.
        if (collector.getMetaScope().equals(MetaScope.OBJECT)) {
            // A HashSet drops duplicate meta objects.
            Collection<MetaObject> metaObjects = new HashSet<MetaObject>();
            // Uses the exclusions below, which extend the base list with the supplier-dependency
            // and cluster collections.
            Collection<String> excluded = getExcludedMetaCollections(collector.getMetaScope());
            ModeledObjectManager mom = collector.getModeledObjectManager();
            ModelElement modelElement = getModelElement(mom, identificationSpecifier);
            // An element that is not an SPSSB still leads to a collector call, with an empty
            // collection.
            if (modelElement instanceof SPSSB) {
                SPSSB spssB = (SPSSB) modelElement;
                Set<?> software = spssB.getDeployedSoftwareSystemCollection();
                addDeployedSoftwareCollection(metaObjects, software);
            }
            collector.addMetaObjects(metaObjects,excluded);
        }
    }


    /**
     * Returns a list of metadata collections to exclude for the given {@link MetaScope}.
     * @param scope the requested scope
     * @return a list of collection names to exclude
     */
    @Override
    protected Collection<String> getExcludedMetaCollections(MetaScope scope)
    {
        Collection<String> excluded = super.getExcludedMetaCollections(scope);
        // The base list is modified in place and returned, so it must be mutable.
        excluded.add("Core.DependencySupplier.supplierDependency"); //$NON-NLS-1$
        excluded.add("ModelManagement.ClusterOfServers.cluster"); //$NON-NLS-1$
        return excluded;
    }
    private void addDeployedSoftwareCollection(
            Collection<MetaObject> metaObjects, Set<?> software) {
        // A null collection adds nothing, and members that are not DeployedSoftwareSystem are
        // skipped.
        if (software != null) {
            for (Object object:software) {
                if (object instanceof DeployedSoftwareSystem) {
                    DeployedSoftwareSystem dss = (DeployedSoftwareSystem) object;
                    metaObjects.add(((CommonModeledObject)dss).getMetaObject());
                }
            }
        }
    }
}
