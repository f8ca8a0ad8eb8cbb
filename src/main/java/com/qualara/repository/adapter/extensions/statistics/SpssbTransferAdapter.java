/*
 * Builds transfer metadata for an SPSSB work item. After the inherited metadata is added, at
 * version scope it collects meta references from the work element to its target server,
 * credentials and repository server. It then registers them with the collector against the work
 * element's meta object. addServerMetaReference and handleUsesConnection are protected hooks that
 * append to the references collection they are given. Each reference carries its object's ID,
 * version marker and a MIME type chosen by the object's kind, and servers of other kinds are
 * skipped.
 */
package com.qualara.repository.adapter.extensions.statistics;

import com.qualara.cmor.MetaObject;
import com.qualara.cmor.generation.CommonModeledObject;
import com.qualara.cmor.generation.ModeledObject;
import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.metamodels.connection.Credentials;
import com.qualara.metamodels.connection.UsesConnection;
import com.qualara.metamodels.core.ModelElement;
import com.qualara.metamodels.modelmanagement.ModelManagementWork;
import com.qualara.metamodels.modelmanagement.RepositoryServer;
import com.qualara.metamodels.modelmanagement.SPSSB;
import com.qualara.metamodels.modelmanagement.SPSSServer;
import com.qualara.repository.adapter.extensions.prms.TransferAdapterSupport;
import com.qualara.repository.adapter.transfer.MetaObjectCollector;
import com.qualara.repository.adapter.transfer.MetaReference;
import com.qualara.repository.adapter.transfer.MetaScope;
import com.qualara.repository.schema.IdentificationSpecifier;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SpssbTransferAdapter extends TransferAdapterSupport 
{
    /**
     * Reference a modeled object for SPSSB's target server.
     * Only SPSS Server and SPSSB servers are referenced.  All other servers
     * are skipped for transfer.
     */
    protected void addServerMetaReference( Class supplierClass, Object supplierObject, MetaObjectCollector collector, String referenceMimeType, Collection<MetaReference> references ) throws Exception
    {
        // A null MIME type means the supplier is neither an SPSSServer nor an SPSSB, so no
        // reference is added.
        String serverMimeType = getServerMimeType(supplierObject);
        if (serverMimeType!=null)
        {
            ModeledObject modeledObject = (ModeledObject) supplierObject;
            // The reference holds the object's ID as a string and its meta object's version
            // marker, and it is tagged with the server MIME type.
            MetaReference serverRef = createMetaReference( collector, ((CommonModeledObject)modeledObject).getID().toString(), ((CommonModeledObject)modeledObject).getMetaObject().getVersionMarker(), serverMimeType );
            references.add(serverRef);
        }
    }
    
    
    /**
     * Add the SPSSB work object as a metaobject and add references to the target SPSS Server & Repository Server
     */
    @Override
    public void addMetaObjects(IdentificationSpecifier idSpec, MetaObjectCollector collector) throws Exception 
    {
        super.addMetaObjects(idSpec, collector);
        // Extra references are built only when the collector's scope equals MetaScope.VERSION.
        // Other scopes get only the inherited metadata.
        if (collector.getMetaScope().equals( MetaScope.VERSION ))
        {
            ModeledObjectManager manager = collector.getModeledObjectManager();        
            ModelElement workElement = getWorkModelElement(idSpec, manager);
            
            // These are HashSets, so equal references added twice collapse into one. Nothing in
            // this method adds to excluded.
            Collection<MetaObject> metaObjects = new HashSet<MetaObject>();
            Collection<String> excluded = new HashSet<String>();
            Collection<MetaReference> references = new HashSet<MetaReference>();
            // Work elements that are not a ModelManagementWork skip the reference collection, but
            // the empty collections are still passed to the collector below.
            if (workElement instanceof ModelManagementWork)
            {
                //Now add meta references to target SPSS server
                String serverMimeType = "application/x-vnd.spss-spss-serverdef";
                Class serverClass = SPSSServer.class;
                ModelManagementWork mmw = (ModelManagementWork) workElement;
                // Passes the SPSSServer class, the server MIME type and the syntax MIME type to
                // the inherited handler, together with the shared metaObjects and references
                // collections that it fills.
                handleModelManagementWork(collector, metaObjects, references, serverMimeType, serverClass, mmw, "application/x-vnd.spss-spss-syntax");
            }                
            collector.addMetaObjects(metaObjects, excluded);
            // The cast requires the work element to be a CommonModeledObject. The collected
            // references are attached to its meta object.
            collector.addMetaReferences( ((CommonModeledObject)workElement).getMetaObject(), references); //now add references to the supplier objects
        }    
    }
    
    /**
     * Returns the MIME type for the given server object, or null if it is not a supported server.
     */
    private String getServerMimeType(Object supplierObject)
    {
        String serverMimeType = null;
        // isAssignableFrom on the runtime class also accepts subclasses. SPSSServer is checked
        // first, so an object that is both types gets the remoteserverdef type.
        if (SPSSServer.class.isAssignableFrom(supplierObject.getClass()))
        {
            serverMimeType = "application/x-vnd.spss-spss-remoteserverdef";
        }
        else if (SPSSB.class.isAssignableFrom(supplierObject.getClass()))
        {
            serverMimeType = "application/x-vnd.spss-spss-serverdef";
        }
        return serverMimeType;
    }
    
    /**
     * Handles the connections that use repository servers & credentials
     */
    protected void handleUsesConnection(Object inObject, Collection<MetaReference> references, MetaObjectCollector collector) throws Exception
    {
        // The cast throws ClassCastException if inObject is not a UsesConnection.
        final UsesConnection usesConnection = (UsesConnection) inObject;
        final Credentials credentials = usesConnection.getCredentials();
        // A missing credential only skips its own reference, and the repository server is still
        // checked.
        if( credentials != null )
        {
            //Add metareference to Credentials
            MetaReference credentialsRef = createMetaReference( collector, ((CommonModeledObject)credentials).getID().toString(), ((CommonModeledObject)credentials).getMetaObject().getVersionMarker(), "application/x-vnd.spss-credentials" );
            references.add(credentialsRef);
        }    
        //Only the first supplier object is considered.

        Set suppliers = usesConnection.getSupplierCollection();
        // A null or empty supplier set adds no repository server reference. With several
        // suppliers, the one that comes first depends on the Set's iteration order.
        if (suppliers!=null && suppliers.size()>0)
        {
            //Add the repository server
            Object repositoryServer = suppliers.iterator().next();
            // A first supplier of any other type is skipped, and later suppliers are never
            // examined.
            if (repositoryServer instanceof RepositoryServer)
            {
                MetaReference repositoryServerRef = createMetaReference( collector, ((CommonModeledObject)repositoryServer).getID().toString(), ((CommonModeledObject)repositoryServer).getMetaObject().getVersionMarker(), "application/x-vnd.spss-repository-serverdef" );
                references.add(repositoryServerRef);
            }
        }
    }
    
}
