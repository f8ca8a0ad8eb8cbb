// Stand-in for the host platform's AbstractExecutionTemplateGenerator: only what the Back end calls
// or overrides. Builds the Job of a repository file; the subclass gives its schedule parameters.
package com.qualara.repository.execution;

import com.qualara.cmor.Identifier;
import com.qualara.cmor.MetaException;
import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.execution.xml.Choice;
import com.qualara.execution.xml.Input;
import com.qualara.execution.xml.Item;
import com.qualara.execution.xml.Job;
import com.qualara.execution.xml.Node;
import com.qualara.execution.xml.NodeItem;
import com.qualara.execution.xml.ScheduleParameters;
import com.qualara.execution.xml.Simple;
import com.qualara.execution.xml.Variable;
import com.qualara.execution.xml.types.InputSystemTypeType;
import com.qualara.metamodels.core.ModelElement;
import com.qualara.metamodels.core.Namespace;
import com.qualara.metamodels.hierarchicalcontent.File;
import com.qualara.metamodels.hierarchicalcontent.FileVersion;
import com.qualara.repository.RepositoryException;
import com.qualara.repository.adapter.hierarchicalcontent.ContentAdapter;
import com.qualara.repository.internal.I18nHelper;
import com.qualara.repository.internal.config.RepositoryConfiguration;
import com.qualara.repository.schema.AccessControlList;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.Resource;
import com.qualara.repository.schema.Version;
import com.qualara.repository.uri.SPSSCRURIHelper;
import com.qualara.repository.ws.ServiceLocator;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Locale;

import org.apache.log4j.Logger;

public abstract class AbstractExecutionTemplateGenerator {
	private static final String LATEST_VERSION = "LATEST";

	private final ModeledObjectManager manager;
	private final IdentificationSpecifier identificationSpecifier;
	private final Resource resource;
	private final Locale locale;

	public AbstractExecutionTemplateGenerator(ModeledObjectManager manager, IdentificationSpecifier identificationSpecifier,
			Resource resource, Locale locale) throws RepositoryException {
		this.manager = manager;
		this.identificationSpecifier = identificationSpecifier;
		this.resource = resource;
		this.locale = locale;
	}

	public AbstractExecutionTemplateGenerator(ContentAdapter resourceAdapter, ModeledObjectManager manager,
			IdentificationSpecifier identificationSpecifier, Resource resource, Locale locale) throws RepositoryException {
		this(manager, identificationSpecifier, resource, locale);
	}

	protected abstract String getContentType();
	protected abstract String getExecutorType();
	protected abstract Logger getLogger();
	protected abstract String getInputTargetOutputName();
	protected abstract String getInputTargetXpathValue();
	protected abstract String getInputTargetObjectTypeName();
	protected abstract String getInputTargetNodeName();
	protected abstract String getExecutableName();
	protected abstract String getExecutableCommandLine();
	protected abstract String getOutputTypeObjectTypeName();
	protected abstract String getAdditionalArgsObjectTypeName();
	protected abstract String getAdditionalArgumentsSimpleNodeDefault();
	protected abstract String getAdditionalArgumentsSimpleNodeValue();
	protected abstract String getAdditionalArgumentsSimpleNodeName();
	protected abstract String getVersionLabelChoiceObjectType();
	protected abstract String getVersionLabelChoiceDescription();
	protected abstract String getVersionLabelChoiceName();
	protected abstract Variable createExecutableNameVariable();

	protected abstract ScheduleParameters createScheduleParameters(String inputSourceURI, String outputDirectoryURI,
			AccessControlList defaultACL, String resourceID, ModeledObjectManager manager, Version version, String baseFilename)
			throws MetaException, RepositoryException, URISyntaxException;

	/** The job that runs the file: its executor, its id, the repository's address and the schedule parameters. */
	public Job getJobSpecification() throws RepositoryException {
		String id = resource.getResourceID().getValue();
		String name = resource.getName();
		int dot = name.lastIndexOf('.');
		try {
			Job job = new Job();
			job.setJavaClass(getExecutorType());
			job.setRepositoryId(id);
			job.setRepositoryUrl(ServiceLocator.getContentRepositoryEndpointAddress());
			job.setScheduleParameters(createScheduleParameters(SPSSCRURIHelper.getUriWithNoAuthority(identificationSpecifier).toString(),
					getFolderURI(id), resource.getAccessControlList(), id, manager, identificationSpecifier.getVersion(),
					dot > 0 ? name.substring(0, dot) : name));
			return job;
		} catch (MetaException | URISyntaxException e) {
			getLogger().error(e.getLocalizedMessage(), e);
			throw new RepositoryException(identificationSpecifier, e.getLocalizedMessage());
		}
	}

	/** The repository URI of the folder holding the object: spsscr:///folder/sub (the top namespace is the root). */
	private String getFolderURI(String id) throws MetaException, URISyntaxException {
		String path = "";
		ModelElement element = (ModelElement) manager.findObject(Identifier.getIdentifier(id));
		for (Namespace folder = element.getNamespace(); folder != null && folder.getNamespace() != null; folder = folder.getNamespace())
			path = "/" + folder.getName() + path;
		return new URI(SPSSCRURIHelper.SCHEME, "", path.isEmpty() ? "/" : path, null, null).toString();
	}

	protected String encodeURI(String path) throws URISyntaxException {
		return new URI("file", path, null).toString();
	}

	protected void addInputSource(Input input, String uri, String name, InputSystemTypeType systemType, String description, String objectType) {
		input.setValue(uri);
		input.setDefault(uri);
		input.setName(name);
		input.setSystemType(systemType);
		input.setDescription(description);
		input.setObjectType(objectType);
	}

	/** The warning expression of the work type, its default from the repository configuration. */
	protected Node createCompletionNode(String modelName, String typeName) {
		Simple simple = new Simple();
		simple.setName("warningExpression");
		simple.setDescription("warningExpression");
		simple.setObjectType("warningExpression");
		simple.setValue("");
		String expression = RepositoryConfiguration.getPropertyValue(
				MessageFormat.format("worktypes.{0}.{1}.warningExpression", modelName, typeName));
		if (expression != null)
			simple.setDefault(expression);
		NodeItem item = new NodeItem();
		item.setSimple(simple);
		Node node = new Node();
		node.setName("General Completion");
		node.setObjectType("General.Completion");
		node.addNodeItem(item);
		return node;
	}

	/** How the files a run writes beside its output are stored: copied, or archived (the default). */
	protected Node createAggregateOutputNode() {
		Choice choice = new Choice();
		choice.setName("Aggregate.Output");
		choice.setObjectType("Aggregate.Output");
		choice.addValue("archive");
		choice.addDefault("archive");
		choice.addItem(item("copy", "Copy"));
		choice.addItem(item("archive", "Archive"));
		NodeItem nodeItem = new NodeItem();
		nodeItem.setChoice(choice);
		Node node = new Node();
		node.setName("Aggregate Output");
		node.setObjectType("Aggregate.Output");
		node.addNodeItem(nodeItem);
		return node;
	}

	protected NodeItem createAdditionalArgumentsSimpleNode() {
		Simple simple = new Simple();
		simple.setName(getAdditionalArgumentsSimpleNodeName());
		simple.setValue(getAdditionalArgumentsSimpleNodeValue());
		simple.setDefault(getAdditionalArgumentsSimpleNodeDefault());
		simple.setObjectType(getAdditionalArgsObjectTypeName());
		NodeItem item = new NodeItem();
		item.setSimple(simple);
		return item;
	}

	/** LATEST and the labels of the file's versions; the asked version's labels, if any, else LATEST, are the value and default. */
	protected NodeItem createVersionLabelChoice(String resourceId, ModeledObjectManager manager, Version version) throws MetaException {
		Choice choice = new Choice();
		choice.setName(getVersionLabelChoiceName());
		choice.setDescription(getVersionLabelChoiceDescription());
		choice.setObjectType(getVersionLabelChoiceObjectType());
		choice.addItem(item(LATEST_VERSION, LATEST_VERSION));
		choice.addValue(LATEST_VERSION);
		choice.addDefault(LATEST_VERSION);
		ModelElement file = (ModelElement) manager.findObject(Identifier.getIdentifier(resourceId));
		if (file instanceof File)
			for (FileVersion fileVersion : ((File) file).getVersionCollection())
				if (fileVersion.getLabel() != null)
					choice.addItem(item(fileVersion.getLabel(), fileVersion.getLabel()));
		if (version != null && version.getLabelCount() > 0) {
			choice.setValue(version.getLabel());
			choice.setDefault(version.getLabel());
		}
		NodeItem nodeItem = new NodeItem();
		nodeItem.setChoice(choice);
		return nodeItem;
	}

	protected Variable createAdditionaArgsVariable() {
		Variable variable = new Variable();
		variable.setName("additionalArgs");
		variable.setXpath("/job/scheduleParameters/node/simple[@objectType='" + getAdditionalArgsObjectTypeName() + "']/value/text()");
		return variable;
	}

	protected String getLocalizedMessage(String key, Object[] params) {
		return I18nHelper.getLocalizedMessage(locale, key, params);
	}

	private static Item item(String value, String display) {
		Item item = new Item();
		item.setValue(value);
		item.setDisplay(display);
		return item;
	}
}
