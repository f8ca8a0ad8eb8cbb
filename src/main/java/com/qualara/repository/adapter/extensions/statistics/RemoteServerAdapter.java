/*
 * Converts between a remote server definition, an XML schedule-parameters document holding host,
 * port, SSL flag and weight, and an SPSSServer model element. Storing parses the document, probes
 * the host and port with a socket unless a resource transfer is running, then links the server to
 * a Machine found or created by host name and to the SPSS software system. Reading rebuilds the
 * same XML from the stored server and its machine's host name. For object-scope collection it also
 * gathers the server's machine, the data providers deployed on that machine and the server's
 * deployed software systems.
 */
package com.qualara.repository.adapter.extensions.statistics;

import com.qualara.cmor.MetaException;
import com.qualara.cmor.MetaObject;
import com.qualara.cmor.MetaQuery;
import com.qualara.cmor.QueryOperator;
import com.qualara.cmor.generation.CommonModeledObject;
import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.execution.xml.ScheduleParameters;
import com.qualara.language.I18nText;
import com.qualara.language.StringWorksBase;
import com.qualara.metamodels.core.ModelElement;
import com.qualara.metamodels.modelmanagement.SPSSServer;
import com.qualara.metamodels.softwaredeployment.DataProvider;
import com.qualara.metamodels.softwaredeployment.DeployedComponent;
import com.qualara.metamodels.softwaredeployment.DeployedSoftwareSystem;
import com.qualara.metamodels.softwaredeployment.Machine;
import com.qualara.repository.RepositoryException;
import com.qualara.repository.ResourceNotFoundException;
import com.qualara.repository.adapter.extensions.ScheduleParametersHelper;
import com.qualara.repository.adapter.extensions.ServerConfigurationAdapter;
import com.qualara.repository.adapter.transfer.MetaObjectCollector;
import com.qualara.repository.adapter.transfer.MetaScope;
import com.qualara.repository.execution.statistics.SPSSServerHelper;
import com.qualara.repository.internal.RepositoryHelper;
import com.qualara.repository.internal.RepositoryObjectFinder;
import com.qualara.repository.schema.File;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.MimeType;
import com.qualara.repository.schema.Resource;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.Socket;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

// THIS VERSION SETS THE MIME_TYPE to "application/x-vnd.spss-spss-remoteserverdef" !!!

/**
 * This adapter class provides functions for dealing with Server
 * MIME types.
 */
public class RemoteServerAdapter extends ServerConfigurationAdapter {

	/**
	 * Written onto file resources by initializeMimeType; public so other code can match resources
	 * of this kind.
	 */
	public static final String SPSS_SERVER_MIME_TYPE= "application/x-vnd.spss-spss-remoteserverdef";
	private static final Logger log = Logger.getLogger(ServerAdapter.class);

	/**
	 * Any exception inside, including the RepositoryException raised for a bad host or port,
	 * reaches the outer catch and is rethrown as a new RepositoryException carrying only its
	 * localized message.
	 */
	protected void storeConfigurationContent(final ModeledObjectManager mom, final ModelElement ob, final InputStream			content) throws RepositoryException {
		try {
				// Add the server parameters to the database
			final ScheduleParameters params = ScheduleParameters.unmarshalScheduleParameters( new BufferedReader (new InputStreamReader (content)));
			// Only the first parameter node is read; any further nodes in the document are
			// ignored.
			final SPSSServerHelper serverParams = new SPSSServerHelper(params.getNode(0));
			final String port = serverParams.getPortNumber().getValue();
			final String host = serverParams.getHostName().getValue();
			final boolean useSSL = serverParams.getSSLSelection().getValue();
	
			//Create a socket for real server connection - skipped while a resource is being transferred
			try {
				// The socket only checks that something accepts connections at host and port;
				// nothing is sent. During a transfer the check is skipped, so a definition can be
				// imported even when its server is unreachable.
				if (! RepositoryHelper.isTransferResourceCommand(getProcessContext()))
				{
					// A non-numeric port such as "abc" fails in parseInt and yields the
					// port-invalid message; an unknown host is an IOException and yields the
					// host-invalid message. An out-of-range port such as 70000 makes the Socket
					// constructor throw IllegalArgumentException, which only the outer catch
					// handles.
					final Socket client = new Socket(host, Integer.parseInt(port));
					client.close();
				}
					
			} catch (final IOException e) {
				RemoteServerAdapter.log.error("Exception caught: "+e.getLocalizedMessage(), e);
				final I18nText t = StringWorksBase.getI18nText(getLocale());
				// Host and port follow the key as semicolon-separated arguments for the prefixed
				// message lookup.
				throw new RepositoryException (null, t.getIfPrefixed("$$repository/server_host_invalid;"+host+";"+port)); //$NON-NLS-1$
			} catch (final NumberFormatException ne) {
				RemoteServerAdapter.log.error("Exception caught: "+ne.getLocalizedMessage(), ne);
				final I18nText t = StringWorksBase.getI18nText(getLocale());
				throw new RepositoryException (null, t.getIfPrefixed("$$repository/server_port_invalid;"+port)); //$NON-NLS-1$
			}
			
			// get the weight
			Double weight = null;
			try
			{
				// "2.5" gives 2.5. A missing value (parseDouble(null) throws) or an unparsable one
				// such as "heavy" is swallowed, leaving null, which the next line turns into 1.
				weight = Double.parseDouble( serverParams.getServerWeight().getValue());
			}
			catch ( final Exception e) {}
			if ( weight == null) weight = new Double(1);	// default in case of errors

			
			// find (or create) the server machine
			final Machine serverMachine = findOrCreateMachine(mom, host);
			
			// set the properties of the server record
			final SPSSServer spssServer = (SPSSServer)ob;
			// The port is kept as the string read from the document, so getContentBytes writes
			// back exactly what was stored.
			spssServer.setPort( port);
			spssServer.setSsl( useSSL);
			spssServer.setMachine( serverMachine);
			spssServer.setWeight( weight);
				
			// Registering the server on the machine puts it in the component collection that
			// addMetaObjects later walks.
			serverMachine.addDeployedComponent( spssServer);

			// make sure the SPSS softwareSystem exists for the server
			RepositoryObjectFinder.ensureDeployedSoftwareSystem(mom, 
																RepositoryObjectFinder.getSpssSoftwareSystem( mom), 
																spssServer);
		} catch (final Exception e) {
			// Logged here because only the message survives in the rethrown exception; the
			// original cause is dropped.
			RemoteServerAdapter.log.error("Cannot store configuration content.  Exception caught.", e);  //$NON-NLS-1$
			throw new RepositoryException( (IdentificationSpecifier)null, e.getLocalizedMessage());
		}
	}
	
	/**
	 * Sets the MIME type of the resource to the remote server MIME type.
	 */
	public void initializeMimeType(final ModelElement foundversion, final Resource resource ) throws MetaException {

		((File)resource).setMimeType( new MimeType());
		((File)resource).getMimeType().setValue(SPSS_SERVER_MIME_TYPE);
	}

	/**
	 * Reverse of storeConfigurationContent: the host name comes from the linked Machine, not from
	 * the server record. A request that matches no server raises ResourceNotFoundException.
	 */
	public byte[] getContentBytes(final ModeledObjectManager mom, final IdentificationSpecifier reqObject) throws RepositoryException {
		final SPSSServer spssServer = (SPSSServer) getModelElement( mom, reqObject);
		if ( spssServer == null) throw new ResourceNotFoundException( reqObject, getLocalizedMessage("$$repository/e_no_ob_req", null));
		
		final SPSSServerHelper spssServerHelper= new SPSSServerHelper();	// get a bare schedule parameters Helper
		
		try
		{
			spssServerHelper.getHostName().setValue(spssServer.getMachine().getHostName());
			spssServerHelper.getPortNumber().setValue(spssServer.getPort());
			spssServerHelper.getSSLSelection().setValue(spssServer.getSsl());
			// The weight is written as a string, for example 1.0 becomes "1.0", which
			// Double.parseDouble reads back on the next store.
			spssServerHelper.getServerWeight().setValue(String.valueOf(spssServer.getWeight()));
		}
		catch ( final MetaException e)
		{
			RemoteServerAdapter.log.error("Exception caught while retrieving connection attributes." );
			RemoteServerAdapter.log.error("Exception: " + e.getClass().getName());
			RemoteServerAdapter.log.error("Message: " + e.getLocalizedMessage());
			throw new RepositoryException (reqObject, getLocalizedMessage("$$repository/e_cant_con_attrs", new Object[]{e.getLocalizedMessage()}));
		}
		
		final ScheduleParameters scheduleParameters = new ScheduleParameters();
		// Exactly one node is added, matching storeConfigurationContent, which reads node 0.
		scheduleParameters.addNode(spssServerHelper.getSPSSServerNode());	// load the schedule parameters with remote SPSS server information
		
		final StringWriter xml = ScheduleParametersHelper.marshalParameters( getLocale(), scheduleParameters, reqObject);		//$NON-NLS-1$
		// getBytes uses the platform default charset, the same default the InputStreamReader in
		// storeConfigurationContent uses when parsing.
		return xml.toString().getBytes();
	}

	/** 
	 * returns an InputStream that contains the content for the server definition.
	 */
	public InputStream getContentStream (final ModeledObjectManager mom, final IdentificationSpecifier reqObject) throws RepositoryException {
		// The whole definition is built in memory first, so a failure surfaces before any stream
		// is returned.
		return new ByteArrayInputStream( getContentBytes(mom, reqObject));
	}

	protected Class getModelElementType() {
		return SPSSServer.class;
	}
	
	public String [] getAdaptableTypeNames() {
		// The simple class name, "SPSSServer", is the type name this adapter claims.
		return new String [] { SPSSServer.class.getSimpleName()};
	}

	/**
	 * Finds the machine with the given host name, creating it if none exists.
	 */
	public static Machine findOrCreateMachine(final ModeledObjectManager mom, final String hostname) throws MetaException {
		// Reusing a machine with the same host name lets several server records share one Machine.
		Machine machine = findMachine(mom, hostname);
		if ( machine == null) {
			// A new machine gets only its host name here; storeConfigurationContent then attaches
			// the server to it.
			machine = (Machine) mom.createObject(Machine.class);
			machine.setHostName( hostname);
		}
		return machine;
	}

	/**
	 * Finds the machine with the given host name, or null if there is none.
	 */
	public static Machine findMachine(final ModeledObjectManager mom, final String hostname) throws MetaException {
		final MetaQuery query = mom.getNewQuery(Machine.class);
		// Exact match on hostName; if several machines match, whichever the iterator returns first
		// is used.
		query.addCondition("hostName", QueryOperator.EQUALS, hostname);
		final Collection result = mom.executeQuery(query);
		if ( result != null && !result.isEmpty()) {
			return (Machine) result.iterator().next();
		}
		return null;
	}

	@Override
	public void addMetaObjects(final IdentificationSpecifier identificationSpecifier, final MetaObjectCollector collector) throws Exception {
		// The superclass contributes its objects first; the extra related objects are added only
		// for OBJECT scope.
		super.addMetaObjects(identificationSpecifier, collector);
		if ( collector.getMetaScope().equals(MetaScope.OBJECT)) {
			// A set, so an object reached twice is passed to the collector once.
			final Collection<MetaObject> metaObjects = new HashSet<>();
			final ModeledObjectManager mom = collector.getModeledObjectManager();
			final ModelElement modelElement = getModelElement(mom, identificationSpecifier);
			if ( modelElement instanceof SPSSServer) {
				final SPSSServer spssServer = (SPSSServer) modelElement;
				final Machine machine = spssServer.getMachine();
				// The machine goes to the collector directly, separately from the set built below.
				addMachineMetaObject(machine, collector);
				// include the data providers deployed on the server machine
				final Collection machineComponents = machine.getDeployedComponentCollection();
				if ( machineComponents != null) {
					for ( final Object object : machineComponents) {
						if ( object instanceof DeployedComponent) {
							final DeployedComponent component = (DeployedComponent) object;
							// Only data providers are collected here; other components deployed on
							// the machine are not added by this loop.
							if ( component instanceof DataProvider) {
								final DataProvider provider = (DataProvider) component;
								metaObjects.add(((CommonModeledObject) provider).getMetaObject());
							}
						}
					}
				}
				// Software systems linked by ensureDeployedSoftwareSystem during storing are
				// picked up here.
				final Set<?> software = spssServer.getDeployedSoftwareSystemCollection();
				addDeployedSoftwareCollection(metaObjects, software);
			}
			// Collections excluded for the current scope are passed along so the collector can
			// skip them.
			collector.addMetaObjects(metaObjects, getExcludedMetaCollections(collector.getMetaScope()));
		}
	}

	/**
	 * A null set adds nothing, and entries that are not DeployedSoftwareSystem instances are
	 * skipped.
	 */
	private void addDeployedSoftwareCollection(final Collection<MetaObject> metaObjects, final Set<?> software) {
		if ( software != null) {
			for ( final Object object : software) {
				if ( object instanceof DeployedSoftwareSystem) {
					final DeployedSoftwareSystem dss = (DeployedSoftwareSystem) object;
					metaObjects.add(((CommonModeledObject) dss).getMetaObject());
				}
			}
		}
	}
}
