package com.qualara.repository.execution.statistics;

import com.qualara.cmor.MetaException;
import com.qualara.cmor.generation.CommonModeledObject;
import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.execution.xml.Choice;
import com.qualara.execution.xml.Executable;
import com.qualara.execution.xml.Input;
import com.qualara.execution.xml.Item;
import com.qualara.execution.xml.Node;
import com.qualara.execution.xml.NodeItem;
import com.qualara.execution.xml.Output;
import com.qualara.execution.xml.RepositoryMetaData;
import com.qualara.execution.xml.ScheduleParameters;
import com.qualara.execution.xml.Simple;
import com.qualara.execution.xml.Variable;
import com.qualara.execution.xml.types.InputSystemTypeType;
import com.qualara.execution.xml.types.OutputSystemTypeType;
import com.qualara.metamodels.connection.Credentials;
import com.qualara.metamodels.core.Namespace;
import com.qualara.metamodels.modelmanagement.RepositoryServer;
import com.qualara.metamodels.modelmanagement.SPSSServer;
import com.qualara.metamodels.modelmanagement.SecurityProvider;
import com.qualara.repository.OutputFileMetaData;
import com.qualara.repository.RepositoryException;
import com.qualara.repository.adapter.RootHelper;
import com.qualara.repository.adapter.extensions.ServerClusterHelper;
import com.qualara.repository.adapter.extensions.ServerClusterInfo;
import com.qualara.repository.internal.I18nHelper;
import com.qualara.repository.internal.config.RepositoryConfiguration;
import com.qualara.repository.schema.AccessControlList;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.Resource;
import com.qualara.repository.schema.Version;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Base class for Statistics Syntax execution template generation
 */
public class SyntaxSubmitTemplateBaseGenerator {

	Locale ivLocale;
	Resource ivResource;
	ModeledObjectManager ivModeledObjectManager;
	ScheduleParameters ivScheduleParameters;
	
	/**
	 * The same literal serves as the stored value and the text shown for the latest-version item.
	 */
	private static final String LATEST_VERSION_VALUE = "LATEST"; //$NON-NLS-1$
	private static final String LATEST_VERSION_DISPLAY = "LATEST"; //$NON-NLS-1$
	
	// XML Node names
	public static final String GENERAL_NODE_NAME = "General"; //$NON-NLS-1$
	public static final String GENERAL_COMPLETION_NODE_NAME = "General Completion"; //$NON-NLS-1$	
	public static final String DATA_FILES_NODE_NAME = "DataFiles"; //$NON-NLS-1$
	public static final String RESULTS_NODE_NAME = "Results"; //$NON-NLS-1$
		
	public static final String CONTENT_TYPE = "application/x-vnd.spss-spss-syntax"; //$NON-NLS-1$
	private static final String EXECUTOR_TYPE = "com.qualara.work.SPSSBExecutor"; //$NON-NLS-1$

	private static Logger log = Logger.getLogger( SyntaxSubmitTemplateBaseGenerator.class );

	//	This is the fully qualified name of the ObjectType for supplemental arguments
	//  used by the basic array in a syntax execution template.
	private static final String ADDITIONAL_ARGS_OBJECT_TYPE_NAME="SPSSB.General.AdditionalArgs"; //$NON-NLS-1$
	
	//	This is the fully qualified name of the ObjectType used for determining the
	//  type of output (text, html outputs etc.) required by the basic array in a 
	//  syntax execution template.
	private static final String OUTPUT_TYPE_OBJECT_TYPE_NAME="SPSSB.Results.Target.OutputParameters.OutputFormat"; //$NON-NLS-1$
	
	/**
	 * This only stores the arguments. Nothing is looked up or generated until
	 * createScheduleParameters is called.
	 */
	public SyntaxSubmitTemplateBaseGenerator( ModeledObjectManager manager,
											  IdentificationSpecifier identificationSpecifier,
											  Resource resource,
											  Locale locale ) throws RepositoryException
	{
		ivIdentificationSpecifier = identificationSpecifier;
		ivLocale = locale;
		ivResource = resource;
		ivModeledObjectManager = manager;
	}
	
	/**
	 * These getters are the override points for subclasses. The base values are read wherever the
	 * template is assembled, so an override changes every place that uses them.
	 */
	protected String getContentType() { return CONTENT_TYPE; }
	protected String getExecutorType() { return EXECUTOR_TYPE; }
	protected Logger getLogger() { return log; }
	protected String getInputTargetOutputName() { return "Syntax Input Target Output"; }//$NON-NLS-1$
	/**
	 * The file name here must match the "-f syntax.sps" argument in the command line.
	 * addSyntaxInputTarget encodes this path, giving "file:/$%7BworkingDirectory%7D/syntax.sps".
	 */
	protected String getInputTargetXpathValue() { return "/${workingDirectory}/syntax.sps"; } //$NON-NLS-1$
	protected String getInputTargetObjectTypeName() { return "SPSSB.DataFiles.Syntax.Target"; } //$NON-NLS-1$
	protected String getInputTargetNodeName() {	return "Syntax Input Target"; }//$NON-NLS-1$
	
	//	The Executable node in the syntax execution template need to call the basic
	//  array. The following method returns the name of the executable. Subclasses
	//	may override this if the base array changes name.
	private final String EXECUTABLE_NAME="statisticsb"; //$NON-NLS-1$
	/**
	 * This becomes the Executable's name attribute. It is separate from ${executableName} on the
	 * command line, which comes from the server choice.
	 */
	protected String getExecutableName() { return EXECUTABLE_NAME; }
	
	//	The Executable node in the syntax execution template needs to contain 
	//	the executable command line for invoking the statisticsb basic array java wrapper. 
	//	The variables needed to generate the command line are defined in the Executable
	//	section of this template. 
	private final String EXECUTABLE_COMMAND_LINE = "${executableName} -f syntax.sps -type ${type} ${additionalArgs} -out \"${output}\"";//$NON-NLS-1$;
	protected String getExecutableCommandLine() { return EXECUTABLE_COMMAND_LINE; }

	////////////////////// START SyntaxSubmitTemplateHelper stuff ////////////////////
    
	/**
     * Creates a schedule parameters object with a default shape and set of
     * values that satisfy the requirements for configuring an execution of 
     * the work type registered with the work coordinator.
     */
    protected ScheduleParameters createScheduleParameters( String inputSourceURI,
    													   String outputDirectoryURI,
    													   AccessControlList defaultACL,
    													   String resourceID,
    													   final ModeledObjectManager manager,
    													   Version version,
    													   String baseFilename) throws MetaException, RepositoryException, URISyntaxException
    {
    	// The executable variables locate items by objectType rather than by node position.
    	ScheduleParameters scheduleParameters = new ScheduleParameters();
    	
    	// Add General node
    	Node generalNode = createGeneralNode( resourceID, manager, version );
    	scheduleParameters.addNode(generalNode);
    	
    	// Add Repository node
    	Node repositoryNode = createRepositoryNode( resourceID, manager, version );
    	scheduleParameters.addNode(repositoryNode);

    	// Add DataFiles node
    	Node datafilesNode = createDataFilesNode( inputSourceURI );
    	scheduleParameters.addNode(datafilesNode);
    	
    	// Add Results node
    	boolean endsWithSlash = outputDirectoryURI.endsWith("/"); //$NON-NLS-1$
    	String outputFileLocation = outputDirectoryURI + (endsWithSlash ? "" : "/") + baseFilename+".html"; //$NON-NLS-1$ //$NON-NLS-2$
    	// encodeURI quotes the braces but leaves the dollar sign, so this yields
    	// "file:/$%7BworkingDirectory%7D/". baseFilename is appended after encoding and stays raw.
    	// For "report" the result is "file:/$%7BworkingDirectory%7D/report.html", and
    	// createOutputVariable relies on exactly this encoded prefix.
    	String outputSourceLocation = encodeURI("/${workingDirectory}/") + baseFilename+".html"; //$NON-NLS-1$ //$NON-NLS-2$
    	Node resultsNode = createResultsNode(defaultACL, outputFileLocation, outputSourceLocation);
    	scheduleParameters.addNode(resultsNode);
    	
		// Add Completion node
    	Node completionNode = createCompletionNode( "ModelManagement",  //$NON-NLS-1$
    												"SPSSSyntaxWork"); //$NON-NLS-1$
		scheduleParameters.addNode(completionNode);
    	
    	// Add the Executable node
    	Executable executable = createExecutable();
    	scheduleParameters.setExecutable(executable);
    	
        return scheduleParameters;
    }
    
    protected String encodeURI( String path ) throws URISyntaxException {
        // The three-argument URI constructor quotes characters that are illegal in a URI, so "{"
        // becomes %7B and "}" becomes %7D. A null fragment means no "#" part is appended.
        URI uri = new URI( "file", path, null ); //$NON-NLS-1$
        
        return uri.toString();
    }
	
    ////////////////////// END SyntaxSubmitTemplateHelper stuff ////////////////////
    
    /**
     * Configures the completion node. This is implemented to 
     * create the warning expression item.
     * Subclasses may override this as needed.
     * @param inModelName - the name of the model
     * @param inTypeName - the name of the work type.
     * @return the configured node
     * @throws MetaException
     */
    protected Node createCompletionNode(final String inModelName,
	  										   final String inTypeName) throws MetaException {
	  
	  	Node warningExpressionNode = new Node();
	  	warningExpressionNode.setName(GENERAL_COMPLETION_NODE_NAME);
	  	// The node holds a single Simple whose value is always "". Only its default can come from
	  	// configuration.
	  	warningExpressionNode.setObjectType( "General.Completion" ); //$NON-NLS-1$
		  
	  	Simple simple = new Simple();
	  	simple.setDescription( "warningExpression" ); //$NON-NLS-1$
	  	simple.setName( "warningExpression" ); //$NON-NLS-1$
	  	simple.setObjectType( "warningExpression" ); //$NON-NLS-1$
	  						
	  	//get the defaults
	  	simple.setValue("");
	  	// The two arguments fill the key pattern. For example, "ModelManagement" and
	  	// "SPSSSyntaxWork" give "worktypes.ModelManagement.SPSSSyntaxWork.warningExpression".
	  	final String configKey = MessageFormat.format( "worktypes.{0}.{1}.warningExpression", //$NON-NLS-1$
	  												   new Object[] {inModelName, inTypeName} );
	  	String defaultWarningExpression = RepositoryConfiguration.getPropertyValue( configKey );
	  	// The value always stays "". A default is set only when the configuration defines one for
	  	// this work type.
	  	if (defaultWarningExpression != null) {
	  		simple.setDefault(defaultWarningExpression);
	  	}
	  	
	  	NodeItem nodeItem = new NodeItem();
	  	nodeItem.setSimple(simple);
	  	warningExpressionNode.addNodeItem(nodeItem);
	  	return warningExpressionNode;
	  }  
    
 // START BASE ARRAY SPECIFIC METHODS --------------------------------------------------------------------------------------------
		
    /**
     * Returns a Simple NodeItem which can be used to pass 
     * application arguments to the applications run by Statistical Base
     * @return - simple node item
     */
    protected NodeItem createAdditionalArgumentsSimpleNode() {

    	Simple additionalArgsSimple = new Simple();
    	// Name, value, default and objectType all come from overridable getters. The objectType
    	// must match the one the additionalArgs variable searches for.
    	additionalArgsSimple.setName(getAdditionalArgumentsSimpleNodeName());
    	additionalArgsSimple.setValue(getAdditionalArgumentsSimpleNodeValue());
    	additionalArgsSimple.setDefault(getAdditionalArgumentsSimpleNodeDefault());
    	additionalArgsSimple.setObjectType(getAdditionalArgsObjectTypeName());
	  	NodeItem additionalArgsNodeItem = new NodeItem();
	  	additionalArgsNodeItem.setSimple(additionalArgsSimple);		
	  	return additionalArgsNodeItem;
    }
    
    /**
     * This method returns a choice modeling the version label choiceItem
     * @param resourceId - the resource ID
     * @param manager - a modeledObjectManager
     * @param version - the version object associated with the resource
     * @return the ChoiceNodeItem
     * @throws MetaException
     */
	protected NodeItem createVersionLabelChoice(String resourceId, ModeledObjectManager manager, Version version) throws MetaException {
		Choice labelChoice = new Choice();
		labelChoice.setName(getVersionLabelChoiceName());
		labelChoice.setDescription(getVersionLabelChoiceDescription());
		labelChoice.setObjectType(getVersionLabelChoiceObjectType());
		
	  	Item latestVersionItem = new Item();
	  	latestVersionItem.setValue(LATEST_VERSION_VALUE);
	  	latestVersionItem.setDisplay(LATEST_VERSION_DISPLAY);
	  	labelChoice.addItem(latestVersionItem);
	  	// LATEST is listed first and is both the initial value and the default.
	  	labelChoice.addValue(LATEST_VERSION_VALUE);
	  	labelChoice.addDefault(LATEST_VERSION_VALUE);
	  	
	  	NodeItem versionNodeItem = new NodeItem();
	  	versionNodeItem.setChoice(labelChoice);
	  	
	  	// placeholder version entries
	  	for ( int i = 0; i < 2; i++ )
	  	{
			  Item versionItem = new Item();
			  versionItem.setValue("file " + i); //$NON-NLS-1$
			  versionItem.setDisplay("file " + i); //$NON-NLS-1$
			  labelChoice.addItem(versionItem);
	 	  }

	 	  // When the version carries labels, they become the value and default in place of LATEST.
	 	  // With a null version or no labels, LATEST remains selected.
	 	  if (version != null && version.getLabelCount() > 0)
	 	  {
	 		String[] labels = version.getLabel();
	 		labelChoice.setValue(labels);
	 		labelChoice.setDefault(labels);
	 	  }
	 	  return versionNodeItem;
	}
	
	/**
	 * Returns the GENERAL node
	 * The General Node tells the remote server which SPSS installation to use and
	 * what additional parameters to use while running that installation.
	 * @param resourceId - the resource ID
	 * @param manager - the model object manager
	 * @param version - the version object associated with the resource.
	 * @return - the GENERAL node
	 * @throws MetaException, RepositoryException
	 */
	protected Node createGeneralNode( String resourceId,
	  										 final ModeledObjectManager manager,
	  										 Version version ) throws MetaException, RepositoryException {
		  
		Node generalNode = new Node();
		generalNode.setName(GENERAL_NODE_NAME);
		generalNode.setObjectType( "SPSSB.General" ); //$NON-NLS-1$

		// Creates a place for the user to enter application specific args
		NodeItem additionalArgsNodeItem = createAdditionalArgumentsSimpleNode();
		generalNode.addNodeItem(additionalArgsNodeItem);
		
		//create the version label choice
		NodeItem versionNodeItem = createVersionLabelChoice(resourceId, manager, version);
		generalNode.addNodeItem(versionNodeItem);
		
		// Create the credentials Choice
		NodeItem credentialsChoiceItem = createCredentialChoiceItem(manager);
		generalNode.addNodeItem(credentialsChoiceItem);
		
		// Find the SPSSServers (or Clusters) and put them into a Choice
		NodeItem serverChoiceItem = createSPSSServerChoiceItem(manager);
		generalNode.addNodeItem(serverChoiceItem);
		return generalNode;
	}
	
	/**
	 * Returns the REPOSITORY node
	 * The Repository Node tells the remote server where and how to authenticate with the 
	 * repository to retrieve resources and remote objects
	 * @param resourceId - the resource ID
	 * @param manager - the model object manager
	 * @param version - the version object associated with the resource
	 * @return - the REPOSITORY node
	 * @throws MetaException
	 */
	protected Node createRepositoryNode( String resourceId,
	  												final ModeledObjectManager manager,
	  												Version version ) throws MetaException, RepositoryException {
		  				
		Node repositoryNode = new Node();
		// This node lists repository connections and credentials, each headed by a blank "none"
		// entry.
		repositoryNode.setName(REPOSITORY_NODE_NAME);
		repositoryNode.setObjectType( "Repository.General" ); //$NON-NLS-1$
		
		//Add a choice to select from Repository Connections known to the system
		NodeItem repositoryServerChoiceItem = createRepositoryServerChoices(manager);
		repositoryNode.addNodeItem(repositoryServerChoiceItem);
		
		//Add a credential choice so that a user can choose from Credentials known to the system
		NodeItem repositoryCredentialsChoiceItem = createRepositoryCredentialChoices(manager);
		repositoryNode.addNodeItem(repositoryCredentialsChoiceItem);
		
		return repositoryNode;
	}
	
	//constants for node names that are reused between methods
	public static final String REPOSITORY_NODE_NAME = "Repository";
	
	//constants for type names
	public static final String SPSSSERVER_TYPENAME = "SPSS"; //$NON-NLS-1$
	public static final String SPSSSERVER_GENERAL_OBJECT_TYPE = "SPSSB.General";
	public static final String SPSSSERVER_OBJECT_TYPE = "SPSSB.General.SPSSServer";
	public static final String CREDENTIALS_TYPENAME = "Credentials"; //$NON-NLS-1$
	public static final String SPSSSERVER_CREDENTIALS_OBJECT_TYPE = "SPSSB.General.Credentials";

	/**
	 * Finds all SPSS servers and server clusters known to the system and places
	 * them into a Choice Node Item
	 * @param manager - the model object manager
	 * @return the selection Choice
	 * @throws RepositoryException
	 */
	private NodeItem createSPSSServerChoiceItem(ModeledObjectManager manager) throws RepositoryException {
		NodeItem serverChoiceItem = new NodeItem();
		Choice serverChoice = new Choice();
		serverChoice.setName(SPSSSERVER_TYPENAME);
		serverChoice.setDescription("Choose a preconfigured SPSS"); //$NON-NLS-1$
		serverChoice.setObjectType(SPSSSERVER_OBJECT_TYPE);
		serverChoiceItem.setChoice(serverChoice);

		String defaultValue = "";
		String idString = "";
		serverChoice.addDefault(defaultValue);
		
		try {
			// Every element is cast to SPSSServer below, so the lookup must return only that type.
			Collection remoteservers = manager.findObjectsByType( SPSSServer.class );
			Collection<ServerClusterInfo> clusters = ServerClusterHelper.getServerClusters(manager, "ModelManagement.SPSSServer"); //$NON-NLS-1$
			
			// With neither servers nor clusters, a single placeholder item with value "" is
			// offered. Its localized text names the missing type.
			if (remoteservers.isEmpty() && clusters.isEmpty()) {
				Item defaultChoiceItem = new Item();
				defaultChoiceItem.setDisplay(getLocalizedMessage("$$repository/no_configured_servers", new Object[]{SPSSSERVER_TYPENAME}));
				defaultChoiceItem.setValue(defaultValue);
				serverChoice.addItem(defaultChoiceItem);

			} else {
				
				for (Iterator iterator = remoteservers.iterator(); iterator.hasNext();) {

					SPSSServer spssServer = (SPSSServer) iterator.next();
					Item item = new Item();
					// The display reads "name (host)". It requires getMachine() to return an
					// object.
					item.setDisplay(spssServer.getName() + " (" + spssServer.getMachine().getHostName() + ")"); //$NON-NLS-1$
					// Each pass overwrites defaultValue, so after the loop it holds the ID of the
					// last server in iteration order.
					defaultValue = ((CommonModeledObject) spssServer).getMetaObject().getID().toString(); // set to last id
					item.setValue(defaultValue);
					serverChoice.addItem(item);
				}
				
				for (Iterator<ServerClusterInfo> iterator = clusters.iterator(); iterator.hasNext();) {

					ServerClusterInfo serverClusterInfo = iterator.next();
					Item item = new Item();
					item.setDisplay(serverClusterInfo.getName());
					idString = serverClusterInfo.getIdentifier();
					item.setValue(idString);
					serverChoice.addItem(item);
					// A cluster becomes the default only when no SPSSServer was found, because the
					// server loop otherwise leaves defaultValue non-empty. Among clusters, the
					// first one wins.
					if (defaultValue.length() == 0) {
						defaultValue = idString;
					}
				}
				// the chosen server replaces the empty default and is the value too
				serverChoice.setDefault(new String[] {defaultValue});
				serverChoice.addValue(defaultValue);
			}
		} catch (MetaException e) {
			// A lookup failure surfaces as a RepositoryException whose localized message carries
			// the type name and the cause's message.
			throw new RepositoryException( 
					ivIdentificationSpecifier, 
					getLocalizedMessage("$$repository/e_cant_find_so", 
							new Object[] {SPSSSERVER_TYPENAME, e.getLocalizedMessage()} ) );
		}
		return serverChoiceItem;
	}
	
	/**
	 * Finds all the saved credentials in the system and puts them in a credentialChoiceItem
	 * @param manager - the model object manager
	 * @return - The selection Choice
	 * @throws RepositoryException
	 */
	private NodeItem createCredentialChoiceItem(ModeledObjectManager manager) throws RepositoryException {
		
		NodeItem credentialChoiceItem = new NodeItem();
		Choice credentialChoice = new Choice();
		credentialChoice.setName(CREDENTIALS_TYPENAME);
		credentialChoice.setDescription("Select the credentials to use for this job step"); //$NON-NLS-1$
		credentialChoice.setObjectType(SPSSSERVER_CREDENTIALS_OBJECT_TYPE);
		credentialChoiceItem.setChoice(credentialChoice);

		// When no credentials are found, this localized text serves as the value of the
		// placeholder item as well as the choice's value and default.
		String defaultValue = getLocalizedMessage("$$repository/default_repository_resource_id", null); //$NON-NLS-1$
		credentialChoice.addValue(defaultValue);
		credentialChoice.addDefault(defaultValue);

		try{
			Namespace namespace = (Namespace)manager.findObject( RootHelper.CREDENTIAL_DOMAINS_IDENTIFIER );
			Collection credentials = getCredentials( namespace, new ArrayList(), false );

			if (credentials.size() < 1) {
				Item defaultChoice = new Item();
				defaultChoice.setDisplay(getLocalizedMessage("$$statisticsadapter/no_execution_credentials", null)); //$NON-NLS-1$
				defaultChoice.setValue(defaultValue);
				credentialChoice.addItem(defaultChoice);
			} else {
				for (Iterator iterator = credentials.iterator(); iterator.hasNext();) {

					// The display reads "name (username)". The item value is the credential's
					// meta-object ID.
					Credentials credential = (Credentials) iterator.next();
					Item item = new Item();		
					item.setDisplay(credential.getName() + " (" + credential.getUsername() + ")"); //$NON-NLS-1$
					defaultValue = ((CommonModeledObject) credential).getMetaObject().getID().toString();
					item.setValue(defaultValue);
					credentialChoice.addItem(item);
				}
			}
		} catch (MetaException e) {
			throw new RepositoryException( 
					ivIdentificationSpecifier, 
					getLocalizedMessage("$$repository/e_cant_find_cro", new Object[]{e.getLocalizedMessage()} ) );
		}
		
		return credentialChoiceItem;
	}

	/**
	 * A recursive utility to find all the credentials
	 * @param namespace - the namespace in which to search
	 * @param credentials - the array into which credentials are added
	 * @param limitToRepository - if true, only Credentials with providers are returned
	 * @return - the credentials array
	 * @throws MetaException
	 */
	private Collection getCredentials(Namespace namespace, ArrayList credentials, boolean limitToRepository) throws MetaException {
		// This walks nested Namespaces depth first and adds matches to the list passed in, which
		// is also the return value. Both callers here pass false, so every Credentials found is
		// returned.
		Set children = namespace.getOwnedElementCollection();

		for (Iterator iterator = children.iterator(); iterator.hasNext();) {
			Object object = iterator.next();

			if (object instanceof Credentials) {
				if (limitToRepository) {
					Credentials credential = (Credentials) object;
					
					if (credential.getProvider() != null) {
						credentials.add(object);
					}
				} else {
					credentials.add(object);
				}
			} else if (object instanceof Namespace) {
				getCredentials((Namespace)object, credentials, false);
			}
		}
		return credentials;
	}
	
	/**
	 * Returns a Choice of repository credentials.
	 * @param manager - the model object manager
	 * @return the repository credential Choice
	 * @throws RepositoryException
	 */
	private NodeItem createRepositoryCredentialChoices(ModeledObjectManager manager) throws RepositoryException {

		NodeItem repositoryCredentialsChoiceItem = new NodeItem();
		Choice repositoryCredentialsChoice = new Choice();
		repositoryCredentialsChoice.setName("Repository Credentials"); //$NON-NLS-1$
		repositoryCredentialsChoice.setDescription("Select the credentials to use for this job step"); //$NON-NLS-1$
		repositoryCredentialsChoice.setObjectType("Repository.General.Credentials");
		repositoryCredentialsChoiceItem.setChoice(repositoryCredentialsChoice);

		String defaultValue = ""; //$NON-NLS-1$
		repositoryCredentialsChoice.addValue(defaultValue);
		repositoryCredentialsChoice.addDefault(defaultValue);
		// The blank item is added before the lookup, so it is always the first entry, with value
		// "" meaning no repository login. Its display text is chosen afterwards by whether any
		// credentials exist.
		Item defaultChoice = new Item();
		defaultChoice.setValue(defaultValue);
		repositoryCredentialsChoice.addItem(defaultChoice);
		try{
			Namespace namespace = (Namespace)manager.findObject( RootHelper.CREDENTIAL_DOMAINS_IDENTIFIER );
			Collection credentials = getCredentials( namespace, new ArrayList(), false );

			if (credentials.size() < 1) {
				defaultChoice.setDisplay(getLocalizedMessage("$$statisticsadapter/no_cr_credentials", null)); //$NON-NLS-1$
			} else {
				defaultChoice.setDisplay(getLocalizedMessage("$$statisticsadapter/no_cr_login", null)); //$NON-NLS-1$
				for (Iterator iterator = credentials.iterator(); iterator.hasNext();) {
					Credentials credential = (Credentials) iterator.next();
					SecurityProvider securityProvider = credential.getProvider();

					// Only credentials that have a SecurityProvider are offered here. The display
					// reads "name (provider: user)".
					if (securityProvider != null) {
						Item item = new Item();		
						item.setDisplay(credential.getName() + " (" + securityProvider.getProvider() + ": " + credential.getUsername() + ")"); //$NON-NLS-1$
						item.setValue(((CommonModeledObject) credential).getMetaObject().getID().toString());
						repositoryCredentialsChoice.addItem(item);
					}
				}
			}
		} catch (MetaException e) {
			// The cause's localized message is carried into the RepositoryException text.
			throw new RepositoryException( 
					ivIdentificationSpecifier, 
					getLocalizedMessage("$$repository/e_cant_find_cro", new Object[]{e.getLocalizedMessage()} ) );
		}
		return repositoryCredentialsChoiceItem;
	}
	
	protected String getLocalizedMessage( String inKey, Object[] inParams ) 
	{
		// Display strings follow ivLocale at call time, so setLocale affects only choices built
		// afterwards.
		return I18nHelper.getLocalizedMessage( ivLocale, inKey, inParams );
	}

	/**
	 * Finds all the repository server connections and puts them into a Choice
	 * @param manager
	 * @return
	 * @throws RepositoryException
	 */
	private NodeItem createRepositoryServerChoices(ModeledObjectManager manager) throws RepositoryException {

		NodeItem serverChoiceItem = new NodeItem();
		Choice repositoryServerChoice = new Choice();
		repositoryServerChoice.setName("Repository Server"); //$NON-NLS-1$
		repositoryServerChoice.setDescription("Choose a preconfigured Repository server connection setting"); //$NON-NLS-1$
		repositoryServerChoice.setObjectType("Repository.General.RepositoryServer");
		serverChoiceItem.setChoice(repositoryServerChoice);

		String defaultValue = ""; //$NON-NLS-1$
		repositoryServerChoice.addValue(defaultValue);
		repositoryServerChoice.addDefault(defaultValue);

		// The blank entry is always present and comes first, with value "" meaning no server is
		// selected. Its display text is set below by whether any servers exist.
		Item defaultChoice = new Item();
		defaultChoice.setValue(defaultValue);
		repositoryServerChoice.addItem(defaultChoice);

		try
		{
			Collection servers = manager.findObjectsByType( RepositoryServer.class ) ;
			if (servers.size() < 1) {
				defaultChoice.setDisplay(getLocalizedMessage("$$statisticsadapter/no_cr_servers", null)); //$NON-NLS-1$
			} else {
				defaultChoice.setDisplay(getLocalizedMessage("$$statisticsadapter/no_cr_server_selected", null)); //$NON-NLS-1$
				for (Iterator iterator = servers.iterator(); iterator.hasNext();) {
					RepositoryServer repositoryServer = (RepositoryServer) iterator.next();

					Item item = new Item();		
					// The display reads "name (host)". It requires getMachine() to return an
					// object.
					item.setDisplay(repositoryServer.getName() + " (" + repositoryServer.getMachine().getHostName() + ")"); //$NON-NLS-1$
					item.setValue(((CommonModeledObject) repositoryServer).getMetaObject().getID().toString());
					repositoryServerChoice.addItem(item);
				}
			}
		} catch (MetaException e) {
			// The cause's localized message is carried into the RepositoryException text.
			throw new RepositoryException( 
					ivIdentificationSpecifier, 
					getLocalizedMessage("$$repository/e_cant_find_clso", new Object[]{e.getLocalizedMessage()} ) );
		}
		return serverChoiceItem;
	}

	/**
	 * Returns the outputs node
	 * @param defaultACL - the default access control list
	 * @param outputURI - the URI of the output
	 * @param outputSourceURI - the source of the output
	 * @return the output Node
	 */
	protected Node createResultsNode( AccessControlList defaultACL, 
											 String outputURI,
											 String outputSourceURI)
	{
		Node resultsNode = new Node();
		resultsNode.setName( RESULTS_NODE_NAME );
		resultsNode.setObjectType( "SPSSB.Results" ); //$NON-NLS-1$
		
		NodeItem outputNodeItem = createOutputNodeItem( defaultACL, outputURI, outputSourceURI );
		resultsNode.addNodeItem(outputNodeItem);
		
		return resultsNode;
	}
	
	/**
	 * Returns an Output NodeItem for OutputNode
	 * @param defaultACL
	 * @param outputURI
	 * @param outputSourceURI
	 * @return
	 */
	private NodeItem createOutputNodeItem(AccessControlList defaultACL, String outputURI, String outputSourceURI) {
		
	  NodeItem outputNodeItem = new NodeItem();
	  Output output = createOutput(outputURI, defaultACL, outputSourceURI);
	  outputNodeItem.setOutput(output);
	  return outputNodeItem;
	}

	/**
	 * Factory method to create an Output
	 * @param outputURI
	 * @param defaultACL
	 * @param outputSourceURI
	 * @return
	 */
	protected Output createOutput(String outputURI, AccessControlList defaultACL, String outputSourceURI) {

		Output output = new Output();
		output.setValue(outputURI);
		output.setDefault(outputURI);
		output.setName( getLocalizedMessage("$$repository/spssb_output_target", null) ); //$NON-NLS-1$
		output.setSystemType( OutputSystemTypeType.ANY );
		output.setDescription( "A path to an output location in the repository" );
		output.setObjectType( "SPSSB.Results.Target" ); //$NON-NLS-1$
		
		// The Output Source and Output parameters nodes must stay children of this Output, because
		// the executable variables find them through output/node paths.
		Node outputNode = createOutputNode(outputSourceURI);
		output.addNode(outputNode);
		
		output.setAccessControlList( defaultACL );
		
		Node outputParametersNode = createOutputParametersNode();
		output.addNode(outputParametersNode);
		
		Node aggregateOutputNode = createAggregateOutputNode();
		output.addNode(aggregateOutputNode);
		
		// The repository metadata node is supplied by OutputFileMetaData, not built here.
		RepositoryMetaData repositoryMetaData = OutputFileMetaData.getRepositoryMetaDataNode();
		output.setRepositoryMetaData(repositoryMetaData);
		
		return output;
	}
	
	/**
	 * Creates a choice asking how aggregates should be treated. 
	 * @return the choice NodeItem
	 */
	private NodeItem createAggregateOutputFormatChoiceNode() {
		
		Choice aggregateOutputChoice = new Choice();
		aggregateOutputChoice.setName("Aggregate.Output");
		// "archive" is both the preselected value and the default. "copy" is the only alternative
		// offered.
		aggregateOutputChoice.addDefault("archive");
		aggregateOutputChoice.addValue("archive");
		aggregateOutputChoice.setObjectType("Aggregate.Output");
		
		Item copyItem = new Item();
		copyItem.setValue("copy");
		copyItem.setDisplay("Copy");
		aggregateOutputChoice.addItem(copyItem);
		
		Item archiveItem = new Item();
		archiveItem.setValue("archive");
		archiveItem.setDisplay("Archive");
		aggregateOutputChoice.addItem(archiveItem);
		
		
		NodeItem aggregateOutputNodeItem = new NodeItem();
		aggregateOutputNodeItem.setChoice(aggregateOutputChoice);
		
		return aggregateOutputNodeItem;
	}
	
	/**
	 * Factory method to create an AggregateOutput node
	 * @return output node
	 */
	protected Node createAggregateOutputNode() {
		
		Node aggregateOutputNode = new Node();
		aggregateOutputNode.setName("Aggregate Output");
		aggregateOutputNode.setObjectType("Aggregate.Output");
		
		NodeItem aggregateOutputNodeItem = createAggregateOutputFormatChoiceNode();
		aggregateOutputNode.addNodeItem(aggregateOutputNodeItem);
		
		return aggregateOutputNode;
	}

	/**
	 * Factory method to create a node of output parameters which
	 * guide the executing system in how to format its output
	 * @return the output parameters node
	 */
	protected Node createOutputParametersNode() {
		
		Node outputParametersNode = new Node();
		outputParametersNode.setName("Output parameters"); //$NON-NLS-1$
		outputParametersNode.setObjectType("SPSSB.Results.Target.OutputParameters"); //$NON-NLS-1$
		
		NodeItem outputFormatNodeItem = createOutputFormatChoiceNode();
		outputParametersNode.addNodeItem(outputFormatNodeItem);
		
		return outputParametersNode;
	}
	
	/**
	 * Factory method for creating an output source node
	 * @param outputSourceURI - the URI for the output source (local to the executing computer)
	 * @return the output source Node
	 */
	protected Node createOutputNode( final String outputSourceURI )
	{
		Node outputSourceNode = new Node();
		outputSourceNode.setName("Output Source");
		outputSourceNode.setObjectType( "SPSSB.Results.Source" ); //$NON-NLS-1$
		
		Input outputSourceInput = new Input();
		outputSourceInput.setValue(outputSourceURI);
		outputSourceInput.setDefault(outputSourceURI);
		outputSourceInput.setName("Ouput Source"); //$NON-NLS-1$
		outputSourceInput.setObjectType( "SPSSB.Results.Source" ); //$NON-NLS-1$
		// FILESYSTEM marks the source as a file on the executing machine. This matches the encoded
		// workingDirectory path it is given.
		outputSourceInput.setSystemType( InputSystemTypeType.FILESYSTEM );
		
		NodeItem outputSourceNodeItem = new NodeItem();
		outputSourceNodeItem.setInput(outputSourceInput);
		
		outputSourceNode.addNodeItem(outputSourceNodeItem);
		
		return outputSourceNode;
	}
	
	/*
	 *  A convenience method used to add attributes to an Input
	 */
	protected void addInputSource( Input syntaxInput, final String uri, final String name, final InputSystemTypeType systemType, 
												 final String description, final String objectType)
	{
		// uri is used as both the value and the default.
		syntaxInput.setValue(uri);
		syntaxInput.setDefault(uri);
		syntaxInput.setName(name);
		syntaxInput.setSystemType( systemType );
		syntaxInput.setDescription( description );
		syntaxInput.setObjectType( objectType );
	}

	/**
	 * The datafiles node represents input data for the syntax file.
	 * The executing system will put this input data on the file system
	 * and the syntaxworkassistant replicates (puts on the file system) the syntax file
	 * which will be referencing within the executing array folder, that data file.
	 * @param inputSourceURI - the URI of the syntax file (remote to the executing computer)
	 * @return the DataFiles node
	 */
	protected Node createDataFilesNode( final String inputSourceURI )
	{
		Node datafilesNode = new Node();
		datafilesNode.setName( DATA_FILES_NODE_NAME );
		datafilesNode.setObjectType( "SPSSB.DataFiles" ); //$NON-NLS-1$
		
		Input syntaxInput = new Input();
		final String name = "Syntax Input Source";
		// The syntax source is read from the repository. addSyntaxInputTarget then attaches where
		// it is written on the executing machine.
		final InputSystemTypeType systemType = InputSystemTypeType.REPOSITORY;
		final String description = "A path to an SPSS syntax file in the repository";
		final String objectType = "SPSSB.DataFiles.Syntax.Source";
		addInputSource( syntaxInput, inputSourceURI, name, systemType, description, objectType ); 
		
		// Designate where the syntax input should be placed once
		// it is on the file server of the executing system.
		addSyntaxInputTarget( syntaxInput );
		
		NodeItem syntaxInputNodeItem = new NodeItem();
		syntaxInputNodeItem.setInput(syntaxInput);
		
		datafilesNode.addNodeItem(syntaxInputNodeItem);
		
		return datafilesNode;
	}
	
	/**
	 * Represents the type of output for the results. 
	 * @return output choice NodeItem
	 */
	private NodeItem createOutputFormatChoiceNode() {
		
		Choice outputTypeChoice = new Choice();
		outputTypeChoice.setName("SPSSB OutputFormat"); //$NON-NLS-1$
		// The html default matches the ".html" extension that createScheduleParameters gives both
		// the output file and the output source paths.
		outputTypeChoice.addDefault("html");
		outputTypeChoice.addValue("html");
		// The objectType comes from the same getter the type variable uses, so the two stay
		// matched.
		outputTypeChoice.setObjectType(getOutputTypeObjectTypeName());
		
		Item textItem = new Item();
		textItem.setValue("text");
		textItem.setDisplay("Text");
		outputTypeChoice.addItem(textItem);
		
		Item htmlItem = new Item();
		htmlItem.setValue("html");
		htmlItem.setDisplay("Html");
		outputTypeChoice.addItem(htmlItem);
		
		Item oxmlItem = new Item();
		oxmlItem.setValue("oxml");
		oxmlItem.setDisplay("Oxml");
		outputTypeChoice.addItem(oxmlItem);
		
		NodeItem outputTypeNodeItem = new NodeItem();
		outputTypeNodeItem.setChoice(outputTypeChoice);
		
		return outputTypeNodeItem;
	}
	
	/**
	 * Adds the REFERENCE by which the actual syntax file which resides in the
	 * repository is to be transferred the executing server (the remote target). 
	 * @param syntaxInput -the input which represents the syntax input source
	 */
	protected void addSyntaxInputTarget( Input syntaxInput)  {
		
		Node syntaxTargetNode = new Node();
		syntaxTargetNode.setName( getInputTargetNodeName() );
		syntaxTargetNode.setObjectType( getInputTargetObjectTypeName() );
		
		Output syntaxTargetOutput = new Output();
		try
		{
			// The target path comes from an overridable getter and is encoded the same way as the
			// output source path.
			String uri = encodeURI( getInputTargetXpathValue() );
			syntaxTargetOutput.setValue(uri);
			syntaxTargetOutput.setDefault(uri);
		} catch (URISyntaxException e)
		{
			e.printStackTrace();
		}
		syntaxTargetOutput.setName( getInputTargetOutputName() );
		syntaxTargetOutput.setObjectType( getInputTargetObjectTypeName() );
		
		NodeItem syntaxTargetNodeItem = new NodeItem();
		syntaxTargetNodeItem.setOutput(syntaxTargetOutput);
		
		syntaxTargetNode.addNodeItem(syntaxTargetNodeItem);
		
		syntaxInput.addNode(syntaxTargetNode);
	}
	
	////////////////////////////////////////////////////////////
	// EXECUTABLE METHODS
	////////////////////////////////////////////////////////////

	protected Executable createExecutable() {
	
		Executable executable = new Executable();
		executable.setName(getExecutableName());
		
		// creates the name of the executable
		Variable executableName = createExecutableNameVariable();
		executable.addVariable(executableName);
		
		// creates the name of the variable representing output format
		Variable outputType = createOutputTypeVariable();
		executable.addVariable(outputType);
		
		// created the name of the variable representing output path
		Variable output = createOutputVariable();
		executable.addVariable(output);
		
		// created the name of the variable representing 'additionalArgs'
		Variable additionalArgs = createAdditionaArgsVariable();
		executable.addVariable(additionalArgs);
		
		//create the command line
		executable.setCommandLine(getExecutableCommandLine());

		return executable;
	}
	
	/**
	 * Returns a variable that records "additionalArgs"
	 * @return
	 */
	protected Variable createAdditionaArgsVariable()
	{
		Variable additionalArgs = new Variable();
		additionalArgs.setName("additionalArgs");
		// Both this lookup and createAdditionalArgumentsSimpleNode use
		// getAdditionalArgsObjectTypeName, so overriding the getter moves both together. With the
		// default empty value, ${additionalArgs} expands to nothing.
		additionalArgs.setXpath("/job/scheduleParameters/node/simple[@objectType='" + getAdditionalArgsObjectTypeName() + "']/value/text()");
		return additionalArgs;
	}
	
	private Variable createOutputVariable()
	{
		Variable outputVariable = new Variable();
		outputVariable.setName("output");
		// This path only resolves while the Output Source node stays nested inside the Results
		// Output, as createOutput builds it. The input is located by objectType, not by position.
		outputVariable.setXpath("/job/scheduleParameters/node/output/node/input[@objectType='SPSSB.Results.Source']/@value");
		// Keeps only the part after the encoded working-directory prefix built in
		// createScheduleParameters. For example, "file:/$%7BworkingDirectory%7D/report.html"
		// becomes "report.html", which fills ${output}. If the prefix encoding changes, the match
		// fails and the output name comes out empty.
		outputVariable.setEval("substring-after(.,'$%7BworkingDirectory%7D/')");
		
		return outputVariable;
	}
	
	private Variable createOutputTypeVariable()
	{
		Variable outputType = new Variable();
		outputType.setName("type");
		// This relies on the Output parameters node staying a child of the Results Output. The
		// objectType comes from the same getter as createOutputFormatChoiceNode, so an override
		// keeps the two in step.
		outputType.setXpath("/job/scheduleParameters/node/output/node/choice[@objectType='" + getOutputTypeObjectTypeName() + "']/value/text()");
		return outputType;
	}

	/**
	 * Returns the DEFAULT VALUE of the simple node (representing application specific arguments)
	 * @return Default value string
	 */
	protected String getAdditionalArgumentsSimpleNodeDefault()  {
		
		return "";
	}

	/**
	 * Returns the CURRENT VALUE of the simple node (representing application specific arguments)
	 * @return
	 */
	protected String getAdditionalArgumentsSimpleNodeValue() {
		
		return "";
	}
	
	/**
	 * Returns the name of the simple node (representing application specific arguments)
	 * @return
	 */
	protected String getAdditionalArgumentsSimpleNodeName()  {
		
		return "SPSSB Additional Arguments";
	}
	
	/**
	 * Returns the objectType tag for the simple node (representing application specific arguments)
	 * @return
	 */
	protected String getAdditionalArgsObjectTypeName() {
		return ADDITIONAL_ARGS_OBJECT_TYPE_NAME;
	}
	
	/**
	 * Returns the objectType tag for the choice node (representing output type (html, text, oxml etc))
	 * @return
	 */
	protected String getOutputTypeObjectTypeName() {
		return OUTPUT_TYPE_OBJECT_TYPE_NAME;
	}
	
	/**
	 * Returns the objectType tag describing the choice for versions of the syntax to run
	 * @return
	 */
	protected String getVersionLabelChoiceObjectType() {
		return "SPSSB.General.Version";
	}
	
	/**
	 * Returns the choice description for new version
	 * @return
	 */
	protected String getVersionLabelChoiceDescription() {
		
		return "Choose the version of this syntax file to execute";
	}
	
	/**
	 * Returns the name of the version Choice
	 * @return
	 */
	protected String getVersionLabelChoiceName() {
		
		return "SPSS Syntax Version";
	}
	
	/**
	 * This method returns the variable which declares the name of the executable
	 * @return
	 */
	protected Variable createExecutableNameVariable() {
		
		Variable executableName = new Variable();
		executableName.setName("executableName");
		// The executable name is taken from the selected SPSS server choice. Its value is a server
		// meta-object ID or a cluster identifier, as set in createSPSSServerChoiceItem. The
		// objectType must stay equal to the one set on that choice.
		executableName.setXpath("/job/scheduleParameters/node/choice[@objectType='" + SPSSSERVER_OBJECT_TYPE + "']/value/text()");
		return executableName;
	}
	
	public void setLocale( final Locale locale )
	{
		ivLocale = locale;
	}
	
	public void setModelObjectManager( final ModeledObjectManager modeledObjectManager )
	{
		ivModeledObjectManager = modeledObjectManager;
	}
	
	public void setResource( final Resource resource )
	{
		ivResource = resource;
	}
    
	public void setIdentificationSpecifier(final IdentificationSpecifier  identificationSpecifier)
	{
		ivIdentificationSpecifier = identificationSpecifier;
	}
    
	public ScheduleParameters getScheduledParameters()
	{
		return ivScheduleParameters;
	}
	
	/**
	 * This is attached to each RepositoryException thrown while building choices. It holds
	 * whatever the constructor or setIdentificationSpecifier last stored.
	 */
	private IdentificationSpecifier ivIdentificationSpecifier = null;
}
