/*
 * Builds the job template (a ScheduleParameters tree) that runs a statistics syntax file, taken
 * from the repository, through a command-line executable. createScheduleParameters is the entry
 * point: it adds the General, Repository, DataFiles, Results and completion nodes in that order,
 * then attaches an Executable. The Executable's variables are XPath expressions that read values
 * back out of that same tree. The choice builders fill their lists from objects found through the
 * ModeledObjectManager and turn any MetaException into a RepositoryException. The many small
 * overrides supply the fixed names, object types and command line that these builders use.
 */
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
import com.qualara.execution.xml.Variable;
import com.qualara.execution.xml.types.InputSystemTypeType;
import com.qualara.execution.xml.types.OutputSystemTypeType;
import com.qualara.metamodels.connection.Credentials;
import com.qualara.metamodels.core.Namespace;
import com.qualara.metamodels.modelmanagement.RepositoryServer;
import com.qualara.metamodels.modelmanagement.SPSSB;
import com.qualara.metamodels.modelmanagement.SPSSServer;
import com.qualara.metamodels.modelmanagement.SecurityProvider;
import com.qualara.repository.OutputFileMetaData;
import com.qualara.repository.RepositoryException;
import com.qualara.repository.adapter.RootHelper;
import com.qualara.repository.adapter.extensions.ServerClusterHelper;
import com.qualara.repository.adapter.extensions.ServerClusterInfo;
import com.qualara.repository.adapter.hierarchicalcontent.ContentAdapter;
import com.qualara.repository.execution.AbstractExecutionTemplateGenerator;
import com.qualara.repository.schema.AccessControlList;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.Resource;
import com.qualara.repository.schema.Version;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Generator for statistics syntax resources; the abstract base class drives it through the
 * overridden getters and createScheduleParameters.
 */
public class SyntaxTemplateGenerator extends AbstractExecutionTemplateGenerator 
{
	public static final String GENERAL_NODE_NAME = "General";
	public static final String GENERAL_COMPLETION_NODE_NAME = "General Completion";
	public static final String DATA_FILES_NODE_NAME = "DataFiles";
	public static final String RESULTS_NODE_NAME = "Results";
	/**
	 * Returned by getContentType.
	 */
	public static final String CONTENT_TYPE = "application/x-vnd.spss-statistics-syntax";
	private static final String EXECUTOR_TYPE = "com.qualara.work.SPSSBExecutor";
	private static Logger log = Logger.getLogger(SyntaxTemplateGenerator.class);

	private static final String ADDITIONAL_ARGS_OBJECT_TYPE_NAME = "SPSSB.General.AdditionalArgs";
	private static final String OUTPUT_TYPE_OBJECT_TYPE_NAME = "SPSSB.Results.Target.OutputParameters.OutputFormat";
	
	// Executable parameters
	private final String EXECUTABLE_NAME = "statisticsb";
	/**
	 * Each ${name} placeholder is filled from the Variable of the same name added in
	 * createExecutable; "-f syntax.sps" must match the file name in
	 * SYNTAX_INPUT_TARGET_XPATH_VALUE, because that is where the input target places the syntax
	 * file in the working directory.
	 */
	private final String EXECUTABLE_COMMAND_LINE = "${executableName} -f syntax.sps -type ${type} ${additionalArgs} -out \"${output}\"";

	// Input Target parameters
	private final String SYNTAX_INPUT_TARGET_NODE_NAME = "Syntax Input Target";
	private final String SYNTAX_INPUT_TARGET_OBJECT_TYPE_NAME = "SPSSB.DataFiles.Syntax.Target";
	private final String SYNTAX_INPUT_TARGET_OUTPUT_NAME = "Syntax Input Target Output";
	/**
	 * Passed through encodeURI in addSyntaxInputTarget before it is stored as the target output's
	 * value and default.
	 */
	private final String SYNTAX_INPUT_TARGET_XPATH_VALUE = "/${workingDirectory}/syntax.sps";
	
	// Additional Arguments Simple parameter
	private final String ADDITIONAL_ARGUMENTS_SIMPLE_NODE_DEFAULT = "";
	/**
	 * Both the default and the value of the additional-arguments item are empty, so by default
	 * ${additionalArgs} adds nothing to the command line.
	 */
	private final String ADDITIONAL_ARGUMENTS_SIMPLE_NODE_VALUE = "";
	private final String ADDITIONAL_ARGUMENTS_SIMPLE_NODE_NAME = "Statisticsb Additional Arguments";
	
	// Version label parameters
	private final String VERSION_LABEL_CHOICE_OBJECT_TYPE = "SPSSB.General.Version";
	private final String VERSION_LABEL_CHOICE_DESCRIPTION = "Choose the version of this syntax file to execute";
	private final String VERSION_LABEL_CHOICE_NAME = "Statistics Syntax Version";

	public static final String REPOSITORY_NODE_NAME = "Repository";
	public static final String SPSSSERVER_TYPENAME = "Statistics";
	public static final String SPSSSERVER_GENERAL_OBJECT_TYPE = "SPSSB.General";
	public static final String SPSSSERVER_OBJECT_TYPE = "SPSSB.General.SPSSServer";
	public static final String CREDENTIALS_TYPENAME = "Credentials";
	public static final String SPSSSERVER_CREDENTIALS_OBJECT_TYPE = "SPSSB.General.Credentials";
	
	/**
	 * Kept so that the choice builders can attach it to each RepositoryException they throw.
	 */
	private IdentificationSpecifier identificationSpecifier = null;

	/**
	 * Uses the base constructor without a ContentAdapter.
	 */
	public SyntaxTemplateGenerator(ModeledObjectManager manager, IdentificationSpecifier identificationSpecifier, Resource resource, Locale locale ) throws RepositoryException
	{
		super(manager, identificationSpecifier, resource, locale);
		this.identificationSpecifier = identificationSpecifier;
	}

	/**
	 * Same as the other constructor, but passes a ContentAdapter to the base class.
	 */
	public SyntaxTemplateGenerator(ContentAdapter resourceAdapter, ModeledObjectManager manager, IdentificationSpecifier identificationSpecifier, Resource resource, Locale locale ) throws RepositoryException
	{
		super(resourceAdapter, manager, identificationSpecifier, resource, locale);
		this.identificationSpecifier = identificationSpecifier;
	}

	@Override
	protected String getContentType() {
		return CONTENT_TYPE;
	}
	
	@Override
	protected String getExecutorType() {
		return EXECUTOR_TYPE;
	}
	
	@Override
	protected Logger getLogger() {
		return log;
	}
	
	@Override
	protected String getInputTargetOutputName() {
		return SYNTAX_INPUT_TARGET_OUTPUT_NAME;
	}
	
	@Override
	protected String getInputTargetXpathValue() {
		return SYNTAX_INPUT_TARGET_XPATH_VALUE;
	}
	
	@Override
	protected String getInputTargetObjectTypeName() {
		return SYNTAX_INPUT_TARGET_OBJECT_TYPE_NAME;
	}
	
	@Override
	protected String getInputTargetNodeName() {
		return SYNTAX_INPUT_TARGET_NODE_NAME;
	}

	@Override
	protected String getExecutableName() {
		return EXECUTABLE_NAME;
	}

	@Override
	protected String getExecutableCommandLine() {
		return EXECUTABLE_COMMAND_LINE;
	}

	@Override
	protected String getOutputTypeObjectTypeName() {
		return OUTPUT_TYPE_OBJECT_TYPE_NAME;
	}
	
	@Override
	protected String getAdditionalArgsObjectTypeName() {
		return ADDITIONAL_ARGS_OBJECT_TYPE_NAME;
	}
	
	@Override
	protected ScheduleParameters createScheduleParameters(
			String inputSourceURI, String outputDirectoryURI, AccessControlList defaultACL,
			String resourceID, ModeledObjectManager manager, Version version, String baseFilename) 
			throws MetaException, RepositoryException, URISyntaxException {
		
		// The node order below is the order of the nodes in the job; the Executable is attached
		// last.
		ScheduleParameters scheduleParameters = new ScheduleParameters();
		
		// Build the individual nodes in scheduleParameters
		// General
		Node generalNode  = createGeneralNode(resourceID, manager, version);
		scheduleParameters.addNode(generalNode);

		// Repository
		Node repositoryNode = createRepositoryNode(resourceID, manager, version);
		scheduleParameters.addNode(repositoryNode);
		
		// DataFiles
		Node datafilesNode = createDataFilesNode(inputSourceURI);
		scheduleParameters.addNode(datafilesNode);

		// The slash check keeps the joined path from having a doubled or missing separator: "out"
		// and "out/" with baseFilename "report" both give "out/report.html".
		boolean endsWithSlash = outputDirectoryURI.endsWith("/");
		
		String outputFileWithExtension = outputDirectoryURI + (endsWithSlash ? "" : "/")+ baseFilename + ".html";
		// Only the prefix is encoded. The eval in createOutputVariable strips
		// "$%7BworkingDirectory%7D/", so "/${workingDirectory}/report.html" comes out as
		// "report.html" for ${output}; changing this prefix changes that result.
		String outputFileWithExtensionOutput = encodeURI("/${workingDirectory}/") + baseFilename + ".html";
		
		// Results
		Node resultsNode = createResultsNode(defaultACL, outputFileWithExtension, outputFileWithExtensionOutput);
		// The ".html" extension used above matches the "html" default of the output format choice.
		scheduleParameters.addNode(resultsNode);
		
		// Completion
		Node completionNode = createCompletionNode("ModelManagement","SPSSSyntaxWork");
		// Both arguments are fixed strings passed to the inherited completion-node builder.
		scheduleParameters.addNode(completionNode);
		
		// Built last; its variables resolve XPaths against the nodes added above.
		Executable executable = createExecutable();
		scheduleParameters.setExecutable(executable);
		
		return scheduleParameters;
	}

	/**
	 * Adds four items in a fixed order: additional arguments, version label, execution
	 * credentials, server choice.
	 */
	private Node createGeneralNode(String resourceId, ModeledObjectManager manager, Version version) throws MetaException, RepositoryException {
		Node generalNode = new Node();				// General node Node
		generalNode.setName(GENERAL_NODE_NAME);
		generalNode.setObjectType(SPSSSERVER_GENERAL_OBJECT_TYPE);
		
		// Additional (optional) arguments
		NodeItem  additionalArgsNodeItem = createAdditionalArgumentsSimpleNode();
		generalNode.addNodeItem(additionalArgsNodeItem);
		
		// Version of the syntax file to execute
		NodeItem versionNodeItem = createVersionLabelChoice(resourceId, manager, version);
		generalNode.addNodeItem(versionNodeItem);		
		
		// Execution credentials
		NodeItem credentialsChoiceItem = createCredentialChoiceItem(manager);
		generalNode.addNodeItem(credentialsChoiceItem);

		// Statistics server choices (local, remote and clusters)
		NodeItem serverChoiceItem = createSPSSServerChoiceItem(manager);
		generalNode.addNodeItem(serverChoiceItem);
		
		return generalNode;
	}
	
	/**
	 * Holds the repository server choice followed by the repository credentials choice.
	 */
	private Node createRepositoryNode(String resourceId, ModeledObjectManager manager, Version version) throws MetaException, RepositoryException {
		Node repositoryNode = new Node();				// Repository node Node
		repositoryNode.setName(REPOSITORY_NODE_NAME);
		repositoryNode.setObjectType("Repository.General");
		
		NodeItem repositoryServerChoiceItem = createRepositoryServerChoices(manager);
		repositoryNode.addNodeItem(repositoryServerChoiceItem);
		
		NodeItem repositoryCredentialsChoiceItem = createRepositoryCredentialChoices(manager);
		repositoryNode.addNodeItem(repositoryCredentialsChoiceItem);
		
		return repositoryNode;
	}
	
	/**
	 * Lists local servers, then remote servers, then clusters, as one choice. The default becomes
	 * the ID of the last server listed; it becomes the first cluster's identifier only when there
	 * are no servers. Example: local [A, B], no remote, clusters [C1]: the default is B's ID. No
	 * local or remote, clusters [C1, C2]: the default is C1.
	 */
	private NodeItem createSPSSServerChoiceItem(ModeledObjectManager manager) throws RepositoryException {
		NodeItem serverChoiceItem = new NodeItem();
		Choice serverChoice = new Choice();
		serverChoice.setName( SPSSSERVER_TYPENAME );
		serverChoice.setDescription( "Choose a preconfigured "+SPSSSERVER_TYPENAME );
		serverChoice.setObjectType( SPSSSERVER_OBJECT_TYPE );
		serverChoiceItem.setChoice( serverChoice );
			
		// Starts empty so that the cluster loop can tell whether any server ID was assigned.
		String defaultValue = "";
		String idString = "";
		Item item = null;
		SPSSB localServer = null;
		SPSSServer remoteServer = null;
		Collection localServers = null;
		Collection remoteservers = null;
		Collection<ServerClusterInfo> clusters = null;
			
		try{
			localServers = manager.findObjectsByType(SPSSB.class);
			remoteservers = manager.findObjectsByType(SPSSServer.class);
			// Clusters are looked up by the type string "ModelManagement.SPSSServer", not by a
			// class.
			clusters = ServerClusterHelper.getServerClusters(manager, "ModelManagement.SPSSServer");
			
			// Select no server if there are no local servers, remote servers or clusters available
			if (localServers.isEmpty() && remoteservers.isEmpty() && clusters.isEmpty()) {
				Item defaultChoiceItem = new Item();
				defaultChoiceItem.setDisplay( getLocalizedMessage("$$repository/no_configured_servers", new Object[]{SPSSSERVER_TYPENAME}));
				defaultChoiceItem.setValue( defaultValue );
				serverChoice.addItem( defaultChoiceItem );
			}
			else{
				Iterator<SPSSB> iterator = localServers.iterator();
				while(iterator.hasNext())
				{
					localServer=iterator.next();
					item = new Item();
					// Local servers are shown as "name (pathname)"; remote servers below as "name
					// (host name)".
					item.setDisplay( localServer.getName() + " (" + localServer.getPathname() + ")");
					// The stored value is the meta-object ID string, not the display name. The
					// object is cast to CommonModeledObject to reach it.
					defaultValue = ((CommonModeledObject)localServer).getMetaObject().getID().toString();
					item.setValue(defaultValue);
					serverChoice.addItem(item);
				}
				
				for(Iterator<SPSSServer> itRemoteServer=remoteservers.iterator(); itRemoteServer.hasNext();) {
					remoteServer = itRemoteServer.next();
					item = new Item();
					item.setDisplay(remoteServer.getName() + " (" + remoteServer.getMachine().getHostName() + ")");
					defaultValue = ((CommonModeledObject)remoteServer).getMetaObject().getID().toString();
					item.setValue(defaultValue);
					serverChoice.addItem(item);
				}

				for (Iterator<ServerClusterInfo> itCluster = clusters.iterator(); itCluster.hasNext();) {
					ServerClusterInfo serverClusterInfo = itCluster.next();
					item = new Item();
					item.setDisplay(serverClusterInfo.getName());
					idString = serverClusterInfo.getIdentifier();
					item.setValue(idString);
					serverChoice.addItem(item);
					
					// Use cluster as default only if there's no non-cluster server
					if (defaultValue.length() == 0) {
						defaultValue = idString;
					}
				}
			
			// Called once, after all three loops, so only the last value assigned to defaultValue
			// becomes the default.
			serverChoice.addDefault(defaultValue);
 			}
		
			return serverChoiceItem;
		
		} catch (MetaException e)	{
			// The cause's localized text and the server type name go into the message; the
			// MetaException itself is not passed on.
			throw new RepositoryException(identificationSpecifier, getLocalizedMessage("$$repository/e_cant_find_so", new Object[] { SPSSSERVER_TYPENAME, e.getLocalizedMessage()} ));
		} 

	}
	
	/**
	 * Builds the execution credentials choice from every Credentials object under the credential
	 * domains namespace, whether or not it has a provider.
	 */
	private NodeItem createCredentialChoiceItem(ModeledObjectManager manager) throws RepositoryException    {
		NodeItem credentialChoiceItem = new NodeItem();
		Choice credentialChoice = new Choice();
		credentialChoice.setName(CREDENTIALS_TYPENAME );
		credentialChoice.setDescription( "Select the credentials to use for this job step" );
		credentialChoice.setObjectType( SPSSSERVER_CREDENTIALS_OBJECT_TYPE );
		credentialChoiceItem.setChoice( credentialChoice );
		
		Item defaultChoice;
		// This localized value is both the choice's value and its default before any lookup.
		// Reassigning defaultValue in the loop below only sets item values; the default already
		// set is not changed.
		String defaultValue = getLocalizedMessage("$$repository/default_repository_resource_id", null);
		credentialChoice.addValue( defaultValue );
		credentialChoice.addDefault( defaultValue );
		
		try {
			
			// The credential domains root is looked up by its identifier and cast to Namespace;
			// getCredentials walks it.
			Namespace namespace = (Namespace)manager.findObject(RootHelper.CREDENTIAL_DOMAINS_IDENTIFIER);
			// false means no provider filter, so every Credentials found is listed.
			Collection credentials = getCredentials(namespace, new ArrayList(), false);
			// With nothing found, a single item shows a localized message and carries the default
			// value set above.
			if (credentials.size() < 1) {
				// No credentials configured anywhere
				defaultChoice = new Item();
				defaultChoice.setDisplay(getLocalizedMessage("$$statisticsadapter/no_execution_credentials", null));
				defaultChoice.setValue(defaultValue );
				credentialChoice.addItem( defaultChoice );
			}
			else {
				// Enumerate all credentials objects that can be used on the SPSS server...
				Credentials credential = null;
				Item item = null;
				for (Iterator<?> iterator = credentials.iterator(); iterator.hasNext();) {
					credential = (Credentials) iterator.next();
					item = new Item();
					// Shown as "name (username)"; the value is the meta-object ID.
					item.setDisplay(credential.getName() + " (" + credential.getUsername() + ")");
					defaultValue = ((CommonModeledObject)credential).getMetaObject().getID().toString();
					item.setValue(defaultValue);
					credentialChoice.addItem(item);
				}

			}
			

		} catch (MetaException e) {
			throw new RepositoryException(identificationSpecifier, getLocalizedMessage("$$repository/e_cant_find_cro", new Object[]{e.getLocalizedMessage()}));		// Credentials request object
		}
		
		
		return credentialChoiceItem;
	}
	
	// Recursively look for Credentials objects in the Namespace
	private Collection getCredentials(Namespace namespace, ArrayList credentials, boolean repositoryOnly) throws MetaException {		
		// Walks the owned elements depth-first and adds matches to the list passed in, which is
		// also the return value. Children that are neither Credentials nor Namespace are skipped.
		Set children = namespace.getOwnedElementCollection();
		for(Iterator iterator = children.iterator(); iterator.hasNext();)
		{
			Object child = iterator.next();
			
			// Check the kind of object we have
			if (child instanceof Credentials) {
				
				// Check if repository credentials are allowed
				if (repositoryOnly) {
					// Only return Credentials with an authentication provider (repository login credentials)
					Credentials creds = (Credentials)child;
					// With repositoryOnly true, only Credentials that have a provider are kept.
					if (creds.getProvider() != null) {
						credentials.add(child);
					}
				}
				else {
					// Add the credentials object
					credentials.add(child);
				}
			}
			else if (child instanceof Namespace) {
				// Recursively search the subnamespace elements
				getCredentials((Namespace)child, credentials, false);
			}
		}
		
		// The recursive call passes false, so the provider filter only applies to the direct
		// children of the first namespace. Both callers pass false.
		return credentials; 
	}
	
	/**
	 * Builds the repository credentials choice. An empty-valued item is always listed first as the
	 * "none" option; its display text is set later, depending on the lookup.
	 */
	private NodeItem createRepositoryCredentialChoices(ModeledObjectManager manager) throws RepositoryException {
		NodeItem repositoryCredentialsChoiceItem = new NodeItem();
		Choice repositoryCredentialsChoice = new Choice();
		repositoryCredentialsChoice.setName("Repository Credentials");
		repositoryCredentialsChoice.setDescription("Select the credentials to use for this job step");
		repositoryCredentialsChoice.setObjectType("Repository.General.Credentials");
		repositoryCredentialsChoiceItem.setChoice( repositoryCredentialsChoice );

		// The empty string is the value and the default, so no repository login is used unless the
		// user picks one.
		repositoryCredentialsChoice.addValue("");
		repositoryCredentialsChoice.addDefault("");
		Item defaultChoice = new Item();
		defaultChoice.setValue("");
		repositoryCredentialsChoice.addItem(defaultChoice);
		
		try
		{
			Namespace namespace = (Namespace)manager.findObject(RootHelper.CREDENTIAL_DOMAINS_IDENTIFIER);
			// All credentials are fetched here; the provider filter is applied in the loop below
			// instead.
			Collection repositoryCredentials = getCredentials(namespace, new ArrayList(), false);
			// Empty result: the placeholder item's display says that no credentials exist.
			if (repositoryCredentials.size() < 1) {
				// No credentials available
				defaultChoice.setDisplay(getLocalizedMessage("$$statisticsadapter/no_cr_credentials", null));
			}
			else {
				// Enumerate all available credential objects that can be used against the Repository Server
				defaultChoice.setDisplay(getLocalizedMessage("$$statisticsadapter/no_cr_login", null));
				Credentials creds = null;
				for (Iterator iterator = repositoryCredentials.iterator(); iterator.hasNext();) {
					creds = (Credentials) iterator.next();
					Item item = null;
					SecurityProvider securityProvider = creds.getProvider();
					// Only credentials with a provider are listed, shown as "name (provider:
					// username)".
					if (securityProvider != null) {
						item = new Item();
						item.setDisplay(creds.getName() + " (" + securityProvider.getProvider() + ": " + creds.getUsername() +")");
						item.setValue(((CommonModeledObject)creds).getMetaObject().getID().toString());
						repositoryCredentialsChoice.addItem(item);
					}
				}
			}
		}
		catch (MetaException e)
		{
			throw new RepositoryException(identificationSpecifier, getLocalizedMessage("$$repository/e_cant_find_cro", new Object[]{e.getLocalizedMessage()}));	//Credentials request object
		}		
		return repositoryCredentialsChoiceItem;
	}
	
	/**
	 * Same pattern as the repository credentials choice: an empty-valued placeholder item comes
	 * first, and each RepositoryServer follows as "name (host name)" with its meta-object ID as
	 * the value.
	 */
	private NodeItem createRepositoryServerChoices(ModeledObjectManager manager) throws RepositoryException
	{
		NodeItem serverChoiceItem = new NodeItem();
		Choice repositoryServerChoice = new Choice();
		repositoryServerChoice.setName("Repository Server");
		repositoryServerChoice.setDescription("Choose a preconfigured Repository server connection setting");
		repositoryServerChoice.setObjectType("Repository.General.RepositoryServer");
		serverChoiceItem.setChoice( repositoryServerChoice );
			
		repositoryServerChoice.addValue("");
		repositoryServerChoice.addDefault("");
		Item defaultChoice = new Item();
		defaultChoice.setValue("");
		repositoryServerChoice.addItem(defaultChoice);

		try
		{
			Collection remoteservers = manager.findObjectsByType(RepositoryServer.class);
			// No servers: the placeholder's display says that none are configured; otherwise it
			// reads as "no server selected".
			if (remoteservers.size() < 1)
			{
				// No Repository Servers configured
				defaultChoice.setDisplay(getLocalizedMessage("$$statisticsadapter/no_cr_servers", null));				
			}
			else
			{
				// Enumerate all available Repository Servers as possible choices
				defaultChoice.setDisplay(getLocalizedMessage("$$statisticsadapter/no_cr_server_selected", null));				
					
				for (Iterator iterator = remoteservers.iterator(); iterator.hasNext();) {
					RepositoryServer remoteServer = (RepositoryServer) iterator.next();
					Item item = new Item();
					item.setDisplay(remoteServer.getName() + " (" + remoteServer.getMachine().getHostName() + ")");
					item.setValue(((CommonModeledObject)remoteServer).getMetaObject().getID().toString());
					repositoryServerChoice.addItem(item);
				}
			}
		}
		catch (MetaException e)
		{
			throw new RepositoryException(identificationSpecifier, getLocalizedMessage("$$repository/e_cant_find_clso", new Object[]{e.getLocalizedMessage()}));	// Repository server list request object
		}
		
		return serverChoiceItem;
	}
	
	/**
	 * Wraps the single output item that describes where the result file goes.
	 */
	private Node createResultsNode(AccessControlList defaultACL, String outputURI, String outputSourceURI) {
		Node resultsNode = new Node();
		resultsNode.setName(RESULTS_NODE_NAME);
		resultsNode.setObjectType("SPSSB.Results");
		
		NodeItem outputNodeItem = createOutputNodeItem( defaultACL, outputURI, outputSourceURI);		
		resultsNode.addNodeItem(outputNodeItem);

		return resultsNode;
	}
	
	/**
	 * Takes the repository target URI and the working-directory source URI and wraps the Output in
	 * a NodeItem.
	 */
	private NodeItem createOutputNodeItem(AccessControlList defaultACL, String outputURI, String outputSourceURI) {
		NodeItem outputNodeItem = new NodeItem();
		
		Output output = createOutput(outputURI, defaultACL, outputSourceURI);
		outputNodeItem.setOutput(output);
		
		return outputNodeItem;
	}

	/**
	 * The Output's value and default are the repository URI; its child nodes hold the
	 * working-directory source, the format choice and the aggregate settings.
	 */
	private Output createOutput(String outputURI, AccessControlList defaultACL, String outputSourceURI) {
		Output output = new Output();
		output.setValue(outputURI);
		output.setDefault(outputURI);
		output.setName(getLocalizedMessage("$$repository/spssb_output_target", null));
		output.setSystemType(OutputSystemTypeType.ANY);
		output.setDescription("A path to an output location in the repository");
		output.setObjectType("SPSSB.Results.Target");
		
		// This source node is read by the output XPath in createOutputVariable, which matches
		// object type SPSSB.Results.Source under output/node/input.
		Node outputNode = createOutputNode(outputSourceURI);
		output.addNode(outputNode);
		
		// Add the ACL from the Resource.
		output.setAccessControlList(defaultACL);
		
		// add the SPSSB Output Parameters node
		Node outputParametersNode = createOutputParametersNode();
		output.addNode(outputParametersNode);
		
		// add the SPSSB AggregateOutput Node
		Node aggregateOutputNode   = createAggregateOutputNode();
		output.addNode(aggregateOutputNode);
		
		// Add the Repository metadata info (to preserve metadata on converted run results)
		RepositoryMetaData repositoryMetaData = OutputFileMetaData.getRepositoryMetaDataNode();
		output.setRepositoryMetaData(repositoryMetaData);
                
		
		return output;
	}
	

		
	/**
	 * Holds only the output format choice, whose object type createOutputTypeVariable matches.
	 */
	private Node createOutputParametersNode() {
		Node outputParametersNode = new Node();
		outputParametersNode.setName("Output parameters");
		outputParametersNode.setObjectType("SPSSB.Results.Target.OutputParameters");
		
		NodeItem outputFormatNodeItem = createOutputFormatChoiceNode();
		outputParametersNode.addNodeItem(outputFormatNodeItem);
		
		return outputParametersNode;
	}

	/**
	 * The single input is of FILESYSTEM type; its value is the encoded working-directory path
	 * built in createScheduleParameters.
	 */
	private Node createOutputNode(String outputSourceURI) {
		Node outputSourceNode = new Node();
		outputSourceNode.setName("Output Source");
		outputSourceNode.setObjectType("SPSSB.Results.Source");
								
		Input outputSourceInput = new Input();
		outputSourceInput.setValue(outputSourceURI);
		outputSourceInput.setDefault(outputSourceURI);
		outputSourceInput.setName("Ouput Source");
		// This object type must match the filter in createOutputVariable's XPath.
		outputSourceInput.setObjectType("SPSSB.Results.Source");
		outputSourceInput.setSystemType(InputSystemTypeType.FILESYSTEM);	
		
		NodeItem outputSourceNodeItem = new NodeItem();
		outputSourceNodeItem.setInput(outputSourceInput);
		
		outputSourceNode.addNodeItem(outputSourceNodeItem);
		return outputSourceNode;
	}

	/**
	 * The syntax file input comes from the repository at inputSourceURI and is given a target node
	 * that places it in the working directory.
	 */
	private Node createDataFilesNode(String inputSourceURI) {
		Node datafilesNode = new Node();
		datafilesNode.setName(DATA_FILES_NODE_NAME);
		datafilesNode.setObjectType("SPSSB.DataFiles");
		
		// SyntaxInput
		Input syntaxInput = new Input();
		// Delegates the source settings to the inherited addInputSource.
		addInputSource(syntaxInput, inputSourceURI, "Syntax Input Source", InputSystemTypeType.REPOSITORY, "A path to an Statistics syntax file in the repository", "SPSSB.DataFiles.Syntax.Source");
		addSyntaxInputTarget(syntaxInput);
						
		NodeItem syntaxInputNodeItem = new NodeItem();
		syntaxInputNodeItem.setInput(syntaxInput);
		
		datafilesNode.addNodeItem(syntaxInputNodeItem);
		
		return datafilesNode;
	}

	/**
	 * This is a choice (enum) node that specifies the type of output that should be
	 * returned (text, html, oxml, spv, spw).
	 * 
	 * @return The node item with the SPSS output format choice.
	 */
	private NodeItem createOutputFormatChoiceNode() {

		Choice outputTypeChoice = new Choice();
		// Configure display and object type
		outputTypeChoice.setName("SPSSB OutputFormat");
		// The default and the value are "html", which matches the ".html" extension of the output
		// file name built in createScheduleParameters.
		outputTypeChoice.addDefault("html");
		outputTypeChoice.addValue("html");
		// Uses the same object type as the XPath in createOutputTypeVariable, so the chosen value
		// reaches ${type}.
		outputTypeChoice.setObjectType(getOutputTypeObjectTypeName());

		// Add the supported output types as choice items

		Item textItem = new Item();			// Item in the choice list
		// Each item's value string is what the executable receives after -type; the display is
		// only a label.
		textItem.setValue("text");
		textItem.setDisplay("Text");
		outputTypeChoice.addItem(textItem);

		Item htmlItem = new Item();			// Item in the choice list
		htmlItem.setValue("html");
		htmlItem.setDisplay("Html");
		outputTypeChoice.addItem(htmlItem);
	
		Item oxmlItem = new Item();			// Item in the choice list
		oxmlItem.setValue("oxml");
		oxmlItem.setDisplay("Oxml");
		outputTypeChoice.addItem(oxmlItem);

		Item spvItem = new Item();			// Item in the choice list
		spvItem.setValue("spv");
		spvItem.setDisplay("Spv");
		outputTypeChoice.addItem(spvItem);

		Item spwItem = new Item();			// Item in the choice list
		spwItem.setValue("spw");
		spwItem.setDisplay("Spw");
		outputTypeChoice.addItem(spwItem);

		NodeItem outputTypeNodeItem = new NodeItem();
		outputTypeNodeItem.setChoice(outputTypeChoice);
		return outputTypeNodeItem;	
	}
	
	/**
	 * Adds a target node under the syntax input whose output is the encoded working-directory path
	 * of syntax.sps.
	 */
	private void addSyntaxInputTarget(Input syntaxInput)
	{
		// Create the target node with the fixed output
		Node syntaxTargetNode = new Node();
		syntaxTargetNode.setName(getInputTargetNodeName());
		syntaxTargetNode.setObjectType(getInputTargetObjectTypeName());
		
		Output syntaxTargetOutput = new Output();
		try {
			
			// On URISyntaxException the stack trace is printed and the output keeps no value or
			// default, but its name and object type are still set below.
			String syntaxOutputValue = encodeURI(getInputTargetXpathValue());
			
			syntaxTargetOutput.setValue(syntaxOutputValue);
			syntaxTargetOutput.setDefault(syntaxOutputValue);
		} catch (URISyntaxException e) {
			// It shouldn't happen. but still...
			e.printStackTrace();
		}
		syntaxTargetOutput.setName(getInputTargetOutputName());
		syntaxTargetOutput.setObjectType(getInputTargetObjectTypeName());
		
		NodeItem syntaxTargetNodeItem = new NodeItem();
		syntaxTargetNodeItem.setOutput(syntaxTargetOutput);
		syntaxTargetNode.addNodeItem(syntaxTargetNodeItem);
		syntaxInput.addNode(syntaxTargetNode);
	}
	
	/**
	 * Each variable's name must match a ${...} placeholder in the command line set at the end.
	 */
	private Executable createExecutable()
	{
		Executable executable = new Executable();	
		executable.setName(getExecutableName());
		
		Variable executableNameVariable = createExecutableNameVariable();
		executable.addVariable(executableNameVariable);

		Variable outputTypeVariable = createOutputTypeVariable();
		executable.addVariable(outputTypeVariable);
		
		Variable outputVariable = createOutputVariable();
		executable.addVariable(outputVariable);
		
		// Additional arguments are added as the last variable
		Variable additionalArgumentsVariable = createAdditionaArgsVariable();
		executable.addVariable(additionalArgumentsVariable);
		
		executable.setCommandLine(getExecutableCommandLine());

		return executable;
	}

	private Variable createOutputVariable() {
		Variable outputVariable = new Variable();
		outputVariable.setName("output");
		// Reads the value attribute of the results source input under the output node.
		outputVariable.setXpath("/job/scheduleParameters/node/output/node/input[@objectType='SPSSB.Results.Source']/@value");
		// Example: "/$%7BworkingDirectory%7D/report.html" gives "report.html", which is then
		// quoted after -out.
		outputVariable.setEval("substring-after(.,'$%7BworkingDirectory%7D/')");
		return outputVariable;
	}
	
	private Variable createOutputTypeVariable() {
		Variable outputTypeVariable = new Variable();
		outputTypeVariable.setName("type");
		// Selects the text of the selected value in the output format choice under the output
		// node.
		outputTypeVariable.setXpath("/job/scheduleParameters/node/output/node/choice[@objectType='"+getOutputTypeObjectTypeName()+"']/value/text()");
		return outputTypeVariable;
	}

	@Override
	protected String getAdditionalArgumentsSimpleNodeDefault() {
		return ADDITIONAL_ARGUMENTS_SIMPLE_NODE_DEFAULT;
	}
	@Override
	protected String getAdditionalArgumentsSimpleNodeValue() {
		return ADDITIONAL_ARGUMENTS_SIMPLE_NODE_VALUE;
	}
	@Override
	protected String getAdditionalArgumentsSimpleNodeName() {
		return ADDITIONAL_ARGUMENTS_SIMPLE_NODE_NAME;
	}
	@Override
	protected String getVersionLabelChoiceObjectType() {
		return VERSION_LABEL_CHOICE_OBJECT_TYPE;
	}
	@Override
	protected String getVersionLabelChoiceDescription() {
		return VERSION_LABEL_CHOICE_DESCRIPTION;
	}
	@Override
	protected String getVersionLabelChoiceName() {
		return VERSION_LABEL_CHOICE_NAME;
	}
	/**
	 * Overrides the inherited builder so that ${executableName} is read from the selected value of
	 * the server choice (object type SPSSSERVER_OBJECT_TYPE) built in createSPSSServerChoiceItem.
	 */
	@Override
	protected Variable createExecutableNameVariable() {
		Variable executableNameVariable = new Variable();
		executableNameVariable.setName("executableName");
		executableNameVariable.setXpath("/job/scheduleParameters/node/choice[@objectType='" + SPSSSERVER_OBJECT_TYPE + "']/value/text()");
		return executableNameVariable;
	}
	
	
}
