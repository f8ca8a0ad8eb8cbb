package com.qualara.repository.execution.statistics;

import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.execution.xml.Executable;
import com.qualara.execution.xml.Input;
import com.qualara.execution.xml.Node;
import com.qualara.execution.xml.NodeItem;
import com.qualara.execution.xml.Output;
import com.qualara.execution.xml.RepositoryMetaData;
import com.qualara.execution.xml.ScheduleParameters;
import com.qualara.execution.xml.types.InputSystemTypeType;
import com.qualara.execution.xml.types.OutputSystemTypeType;
import com.qualara.repository.OutputFileMetaData;
import com.qualara.repository.RepositoryException;
import com.qualara.repository.execution.TemplateGeneratorInterface;
import com.qualara.repository.schema.AccessControlEntry;
import com.qualara.repository.schema.AccessControlList;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.Principal;
import com.qualara.repository.schema.Resource;
import com.qualara.repository.schema.Version;
import com.qualara.repository.schema.types.PermissionType;

import java.io.File;
import java.util.Locale;

/**
 * Specification generator to create a specification template that can be used with Scheduler.
 *
 */
public class SyntaxSubmitTemplateGenerator extends SyntaxSubmitTemplateBaseGenerator implements TemplateGeneratorInterface
{

    /**
     * This field is set only through setVersion. If that was never called,
     * createScheduleParameters passes null on.
     */
    private Version ivVersion;

    public SyntaxSubmitTemplateGenerator(IdentificationSpecifier inIdentificationSpecifier,
                                            ModeledObjectManager inModeledObjectManager,
                                            Resource resource,
                                            Locale inLocale)
        throws RepositoryException
    {
        // The base constructor takes the manager and identification specifier in the opposite order from this one.
        super(inModeledObjectManager,inIdentificationSpecifier,resource,inLocale);

    }

    /**
     * Create DataFiles node tree to submit a SPSSB for execting a syntax file
     *
     * @param inputSourceURI
     * @return
     */
    @Override
    protected Node createDataFilesNode(String inputSourceURI)
    {
        Node datafilesNode = new Node();
        datafilesNode.setName("DataFiles");
        datafilesNode.setObjectType("SPSSB.DataFiles");

        // place the input target node in it's nodeitem
        Input syntaxInput = new Input();
        // The syntax file is a filesystem input. Its source is set before its target is added.
        addInputSource(syntaxInput,inputSourceURI, "Syntax Input Source", InputSystemTypeType.FILESYSTEM,
                        "A path to an SPSS syntax file",
                        "SPSSB.DataFiles.Syntax.Source");
        addSyntaxInputTarget(syntaxInput);
        NodeItem syntaxInputNodeItem = new NodeItem();
        syntaxInputNodeItem.setInput(syntaxInput);
        datafilesNode.addNodeItem(syntaxInputNodeItem);

        return datafilesNode;
    }



    /**
     * Override the base class implementation and set the output value and default from the output uri.
     *
     * @param outputURI
     * @param defaultACL
     * @param outputSourceURI
     * @return
     */
    @Override
    protected Output createOutput(String outputURI, AccessControlList defaultACL, String outputSourceURI)
    {
    		Output output = new Output();
        output.setValue(outputURI);
        // Value and default both hold the final output URI. The output source is used only in the
        // nested output node.
        output.setDefault(outputURI);
        output.setName(getLocalizedMessage( "$$repository/spssb_output_target", null));
        output.setSystemType(OutputSystemTypeType.FILESYSTEM);
        output.setDescription("A path to an output location");
        output.setObjectType("SPSSB.Results.Target");

		// create a node for output source.Here we can't use output source as default.
		// We need to bind to Repository URI
		Node outputNode = createOutputNode(outputSourceURI);
        output.addNode(outputNode);

        // Set the default output ACL
        output.setAccessControlList(defaultACL);

       // Add the output parameters node
        Node outputParametersNode = createOutputParametersNode();
        output.addNode(outputParametersNode);

        // Add Aggregate Output Rules parameters.
        Node aggregateOutputNode = createAggregateOutputNode();
        output.addNode(aggregateOutputNode);

        // Now set the RepositoryMetaData node.
        RepositoryMetaData repositoryMetaData = OutputFileMetaData.getRepositoryMetaDataNode();
	    output.setRepositoryMetaData(repositoryMetaData);

        return output;
    }

		/**
		 * Get a default ACL for files written to the repository.
		 */
    private AccessControlList getDefaultACL()
    {
        AccessControlList acl = null;

        acl = new AccessControlList();

        Principal ppal = null;
        ppal = new Principal();

        // hardCodes  admin["name=admin,ID=//uNative//admin"]
        String ppalID = "//uNative//admin";
        String ppalName = "admin";
        ppal.setName(ppalName);
        ppal.setID(ppalID);

        // insert DELETE access for admin
        AccessControlEntry aclEntry = new AccessControlEntry();
        aclEntry.setPrincipal(ppal);
        aclEntry.setPermission(PermissionType.DELETE);

        // owner is set as "//uNative//admin"
        acl.setOwner(ppal);
        acl.addAccessControlEntry(aclEntry);

        return acl;
    }

    /**
     * set the version for the file in Repository we will be executing syntax on
     * @param version
     */
    public void setVersion(Version version)
    {
        ivVersion = version;
    }

    /**
     * Create a ScheduleParameters using a syntax file URI and a repository target output URI.
     *   The resourceID is the id of the syntax file in repository
     *
     * @param inputSourceURI
     * @param outputURI
     * @param resourceID
     * @return ScheculeParameters node
     * @throws Exception
     */
    public ScheduleParameters createScheduleParameters(String inputSourceURI, String outputURI, String resourceID)
        throws Exception
    {
        String baseFileName = null;
        String outputDirectoryURI = null;

        // get the base file name and directory from the URI path
        baseFileName = getBaseFileName(outputURI);
        outputDirectoryURI = getDirectory(outputURI);

        AccessControlList defaultACL = null;
        defaultACL = getDefaultACL();

        // create the scheduled parameters
        ScheduleParameters scheduleParameters = createScheduledParameters(inputSourceURI,
                                                                    outputDirectoryURI,
                                                                    defaultACL,
                                                                    resourceID,
                                                                    ivVersion,
                                                                    baseFileName);
        // The result is kept in ivScheduleParameters as well as returned, so later calls see the
        // last one built.
        ivScheduleParameters = scheduleParameters;
        return ivScheduleParameters;

    }

    /**
     * Get the file name of the output source.Strip the extension
     * @param uri
     * @return
     */
    private String getBaseFileName(String uri)
    {
        File file = new File(uri);
        String name = file.getName();
        // Only the extension is cut, so "report.v2.html" becomes "report.v2".
        int index_ext = name.lastIndexOf('.');
        if (index_ext!=-1) name = name.substring(0, index_ext);
        return name;
    }

    /**
     * extract the directory from the URI.
     * @param uri
     * @return
     */
    private String getDirectory(String uri)
    {
        File file = new File(uri);
        File dir = file.getParentFile();
        // A URI with no parent gives "". The HTML location then becomes "/" plus the base name,
        // e.g. "/sales.html".
        if (dir == null) return "";
        // A relative directory is made absolute against the process's current working directory.
        return dir.getAbsolutePath();
    }

    /**
     * For SPSSB, the input target is passed as input source as the value of the parameter
     * is the input target is build at runtime by the worker.
     *
     * Builds the ScheduleParameters from the general, repository, data files, results
     * and completion nodes and the executable.
     *
     * @see com.qualara.repository.execution.statistics.SyntaxSubmitTemplateBaseGenerator#createScheduleParameters(java.lang.String, java.lang.String, com.qualara.repository.schema.AccessControlList, java.lang.String, com.qualara.cmor.generation.ModeledObjectManager, com.qualara.repository.schema.Version, java.lang.String)
     */
    protected ScheduleParameters createScheduledParameters(String inputSourceURI,
                                                             String outputDirectoryURI,
                                                             AccessControlList defaultACL,
                                                             String resourceID,
                                                             Version version,
                                                             String baseFilename)
                                       throws Exception
    {
        // Nodes are added in the order general, repository, DataFiles, Results, completion. The
        // executable is set last.
        ScheduleParameters scheduleParameters = new ScheduleParameters();

        // create the general Node
        Node generalNode = createGeneralNode(resourceID, ivModeledObjectManager, version);
        scheduleParameters.addNode(generalNode);

        // create the repository Node
        Node repositoryNode = createRepositoryNode(resourceID, ivModeledObjectManager, version);
        scheduleParameters.addNode(repositoryNode);

        // create the DataFiles Node
        Node datafilesNode = createDataFilesNode(inputSourceURI);
        scheduleParameters.addNode(datafilesNode);

        // generate the Results Nodes
        // create the HTML filepath from the directoryURI and the baseFilename
        boolean endsWithSlash = outputDirectoryURI.endsWith("/");
        // For example, "/out/reports" with "sales" gives "/out/reports/sales.html", and "/" with
        // "sales" gives "/sales.html".
        String outputFileLocation = outputDirectoryURI + (endsWithSlash ? "" : "/") + baseFilename + ".html";

        // Only the placeholder prefix goes through encodeURI. baseFilename is appended as is.
        String outputSourceLocation = encodeURI("/${workingDirectory}/") + baseFilename + ".html";

        Node resultsNode = createResultsNode(defaultACL, outputFileLocation, outputSourceLocation);
        scheduleParameters.addNode(resultsNode);

        // create the node to listen when complete.
        Node completionNode = createCompletionNode("ModelManagement", "SPSSSyntaxWork");
        scheduleParameters.addNode(completionNode);

        // add the executable node
        Executable executable = createExecutable();
        scheduleParameters.setExecutable(executable);

        return scheduleParameters;
    }

    /**
     * Does nothing.
     */
    public void setTest()
    {
    }
}
