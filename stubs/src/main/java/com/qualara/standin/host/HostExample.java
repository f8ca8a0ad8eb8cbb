// Stand-in host: a short example of the repository server and its process server loading the Back end.
// It reads a steps file (one step a line, `verb arg...`, `#` starts a comment) and runs each step against
// one in-memory repository, printing what it got back. Not product code.
package com.qualara.standin.host;

import com.qualara.process.internal.RepositoryJobHandler;
import com.qualara.process.internal.execution.SubmittedEvent;
import com.qualara.process.work.spi.SubmittedWorkImpl;
import com.qualara.repository.execution.statistics.SpssServerRepositoryHelper;
import com.qualara.work.spssb.SubmitSpssSyntaxJobRecord;
import com.qualara.xml.work.spssb.schema.SpssbParameters;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Date;
import java.util.Enumeration;
import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import com.qualara.cmor.Identifier;
import com.qualara.cmor.MetaManager;
import com.qualara.cmor.QueryOperator;
import com.qualara.cmor.MetaQuery;
import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.crypto.server.ServerCrypto;
import com.qualara.metamodels.connection.CredentialRealm;
import com.qualara.metamodels.connection.Credentials;
import com.qualara.metamodels.core.ModelElement;
import com.qualara.metamodels.core.Namespace;
import com.qualara.metamodels.modelmanagement.RepositoryServer;
import com.qualara.metamodels.modelmanagement.SPSSOutputPart;
import com.qualara.metamodels.modelmanagement.SPSSServer;
import com.qualara.metamodels.modelmanagement.SecurityProvider;
import com.qualara.metamodels.modelmanagement.ServerCluster;
import com.qualara.metamodels.softwaredeployment.Machine;
import com.qualara.metamodels.hierarchicalcontent.File;
import com.qualara.metamodels.hierarchicalcontent.FileVersion;
import com.qualara.repository.adapter.RootHelper;
import com.qualara.cmor.MetaObject;
import com.qualara.metamodels.connection.UsesConnection;
import com.qualara.metamodels.core.Dependency;
import com.qualara.metamodels.modelmanagement.SPSSSyntaxWork;
import com.qualara.metamodels.modelmanagement.UsesServer;
import com.qualara.process.internal.PRMSMetaManagerFactory;
import com.qualara.process.scheduling.AttributeValuePair;
import com.qualara.process.scheduling.GenericWork;
import com.qualara.process.scheduling.UserInfo;
import com.qualara.process.work.spi.CompletionStatus;
import com.qualara.process.work.spi.RemoteContext;
import com.qualara.process.work.spi.GenericWorkRepositoryController;
import com.qualara.security.core.Subject;
import com.qualara.work.generic.GenericExecutor;
import com.qualara.work.generic.ProcessContext;
import com.qualara.work.generic.ProcessState;
import java.util.Locale;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import com.qualara.repository.adapter.extensions.ServerConfigurationAdapter;
import com.qualara.repository.adapter.extensions.TypeAdapter;
import com.qualara.repository.adapter.extensions.statistics.RemoteServerAdapter;
import com.qualara.repository.adapter.extensions.statistics.ServerAdapter;
import com.qualara.repository.adapter.extensions.statistics.SyntaxAdapter;
import com.qualara.repository.execution.statistics.SyntaxTemplateGenerator;
import com.qualara.repository.schema.ActionList;
import com.qualara.repository.schema.BinaryContent;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.ResourceID;
import com.qualara.repository.VersionScopedField;
import com.qualara.repository.adapter.extensions.prms.ReferenceAdapterSupport;
import com.qualara.repository.adapter.extensions.prms.TransferAdapterSupport;
import com.qualara.repository.adapter.transfer.MetaObjectCollector;
import com.qualara.repository.adapter.transfer.MetaScope;
import com.qualara.repository.internal.indexing.IndexManager25;
import com.qualara.repository.schema.GenericMetadata;
import com.qualara.repository.schema.GenericStringMetadata;
import com.qualara.repository.schema.SelectedMetadata;

public class HostExample {
	public final MetaManager repository = new MetaManager();
	public final ModeledObjectManager manager = repository.getModeledObjectManager();
	/** What the steps named, by the name they gave it. */
	public final Map<String, ModelElement> named = new LinkedHashMap<>();
	/** The plug-in registration: which class serves each content type and work type. */
	final Properties plugin = new Properties();
	final PrintStream out;
	/** The user the host acts for (saving works, running them). */
	final Subject user = new Subject(System.getProperty("user.name"));
	Path base = Path.of(".");
	static final String OUTPUT_MIME_TYPE = "application/x-vnd.spss-statistics-output";
	static final String DATA_MIME_TYPE = "application/x-vnd.spss-statistics-data";
	/** The root of the folders that imported files go in (made on first use). */
	Namespace contentRoot;

	public HostExample(PrintStream out) throws Exception {
		this.out = out;
		plugin.load(HostExample.class.getResourceAsStream("/plugin.properties"));
		for (var root : List.of(RootHelper.CREDENTIAL_DOMAINS_IDENTIFIER, RootHelper.SERVERS_NAMESPACE_IDENTIFIER,
				RootHelper.SERVER_CLUSTERS_NAMESPACE_IDENTIFIER)) {
			manager.createObject(Namespace.class, root);
		}
	}

	public static void main(String[] args) throws Exception {
		HostExample host = new HostExample(System.out);
		Path steps = Path.of(args[0]);
		host.base = steps.toAbsolutePath().getParent();
		for (String line : Files.readAllLines(steps)) {
			host.run(line);
		}
	}

	/** Runs one step line; a failing step prints its error and the next step goes on. */
	public void run(String line) {
		int hash = line.indexOf('#');
		String text = (hash < 0 ? line : line.substring(0, hash)).trim();
		if (text.isEmpty()) {
			return;
		}
		out.println("> " + text);
		List<String> words = new ArrayList<>();
		Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(text);
		while (m.find()) {
			words.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		try {
			step(words.get(0), words.subList(1, words.size()));
		} catch (Exception e) {
			out.println("error: " + e);
		}
	}

	/** A file named in a step, relative to the steps file. */
	Path file(String name) {
		return base.resolve(name);
	}

	@SuppressWarnings("unchecked")
	<T> T object(String name, Class<T> type) {
		ModelElement element = named.get(name);
		if (!type.isInstance(element)) {
			throw new IllegalArgumentException("no " + type.getSimpleName() + " named " + name);
		}
		return (T) element;
	}

	/** A new instance of the class the plug-in registration names under key. */
	Object served(String key) throws Exception {
		String className = plugin.getProperty(key);
		if (className == null) {
			throw new IllegalArgumentException("nothing registered for " + key);
		}
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}

	void step(String verb, List<String> a) throws Exception {
		switch (verb) {
		case "credentials" -> credentials(a);
		case "repository-server" -> repositoryServer(a.get(0), a.get(1), a.get(2));
		case "cluster" -> cluster(a);
		case "syntax" -> syntax(a.get(0), a.get(1));
		case "template" -> out.println(indent(template(a.get(0))));
		case "local-server" -> server(a.get(0), a.get(1), ServerAdapter.SPSS_SERVER_MIME_TYPE);
		case "remote-server" -> server(a.get(0), a.get(1), RemoteServerAdapter.SPSS_SERVER_MIME_TYPE);
		case "output" -> output(a.get(0), a.get(1));
		case "add-view" -> updateViews("ADD_VIEWS", a.subList(0, 5));
		case "delete-view" -> updateViews("DELETE_VIEWS", a.subList(0, 3));
		case "views" -> views(a, false);
		case "view" -> views(a.subList(0, 3), true);
		case "data" -> data(a.get(0), a.get(1));
		case "export" -> export(a.get(0), a.get(1));
		case "remap" -> remap(a);
		case "schedule" -> schedule(a);
		case "unschedule" -> unschedule(a.get(0));
		case "run" -> runJob(a);
		case "submit" -> submit(a);
		case "find-server" -> findServer(a);
		// job steps: each issue adds its verbs here
		default -> throw new IllegalArgumentException("unknown step: " + verb);
		}
	}

	/** credentials NAME USER PASSWORD [PROVIDER [REALM]]: the password is kept encrypted, as the host does. */
	void credentials(List<String> a) throws Exception {
		Namespace parent = (Namespace) manager.findObject(RootHelper.CREDENTIAL_DOMAINS_IDENTIFIER);
		Credentials credentials = manager.createObject(Credentials.class);
		credentials.setName(a.get(0));
		credentials.setUsername(a.get(1));
		credentials.setPassword(ServerCrypto.encrypt(a.get(2)));
		if (a.size() > 3) {
			SecurityProvider provider = manager.createObject(SecurityProvider.class);
			provider.setName(a.get(3));
			provider.setProvider(a.get(3));
			credentials.setProvider(provider);
		}
		if (a.size() > 4) {
			CredentialRealm realm = manager.createObject(CredentialRealm.class);
			realm.setName(a.get(4));
			realm.setNamespace(parent);
			parent = realm;
			credentials.setDomain(a.get(4));
		}
		credentials.setNamespace(parent);
		named.put(a.get(0), credentials);
		out.println("credentials " + a.get(0) + " " + credentials.getID());
	}

	/** The machine of a host name, reused when one exists. */
	Machine machine(String hostName) throws Exception {
		MetaQuery query = manager.getNewQuery(Machine.class);
		query.addCondition("hostName", QueryOperator.EQUALS, hostName);
		for (Object found : manager.executeQuery(query)) {
			return (Machine) found;
		}
		Machine machine = manager.createObject(Machine.class);
		machine.setName(hostName);
		machine.setHostName(hostName);
		return machine;
	}

	void repositoryServer(String name, String host, String port) throws Exception {
		RepositoryServer server = manager.createObject(RepositoryServer.class);
		server.setName(name);
		server.setPort(port);
		server.setMachine(machine(host));
		server.setNamespace((Namespace) manager.findObject(RootHelper.SERVERS_NAMESPACE_IDENTIFIER));
		named.put(name, server);
		out.println("repository server " + name + " " + server.getID());
	}

	/** cluster NAME SERVER...: a cluster of remote servers defined before. */
	void cluster(List<String> a) throws Exception {
		List<SPSSServer> members = new ArrayList<>();
		for (String member : a.subList(1, a.size())) {
			members.add(object(member, SPSSServer.class));
		}
		ServerCluster cluster = manager.createObject(ServerCluster.class);
		cluster.setName(a.get(0));
		cluster.setServerType("ModelManagement.SPSSServer");
		cluster.setNamespace((Namespace) manager.findObject(RootHelper.SERVER_CLUSTERS_NAMESPACE_IDENTIFIER));
		cluster.getServerCollection().addAll(members);
		named.put(a.get(0), cluster);
		out.println("cluster " + a.get(0) + " " + cluster.getID() + " of " + cluster.getServerCollection().size());
	}

	/** The specifier of an element (its latest version), as the repository's requests name it. */
	public IdentificationSpecifier specifier(ModelElement element) {
		IdentificationSpecifier id = new IdentificationSpecifier();
		ResourceID resourceID = new ResourceID();
		resourceID.setValue(element.getID().toString());
		id.setIdentifier(resourceID);
		return id;
	}

	/** The folder of that name under the content root, made on first use. */
	Namespace folder(String name) throws Exception {
		if (contentRoot == null) {
			contentRoot = manager.createObject(Namespace.class);
		}
		for (ModelElement element : contentRoot.getOwnedElementCollection()) {
			if (element instanceof Namespace && name.equals(element.getName())) {
				return (Namespace) element;
			}
		}
		Namespace folder = manager.createObject(Namespace.class);
		folder.setName(name);
		folder.setNamespace(contentRoot);
		return folder;
	}

	/**
	 * Imports a file as the repository does: a new File (named as the file) with one version in the folder; the
	 * adapter registered for the MIME type gives the version's metadata (four-argument form). The version keeps
	 * the binary content the adapter read from the stream, else the file's bytes.
	 */
	FileVersion importFile(String name, Path path, String folder, String mimeType) throws Exception {
		return importFile(name, path, folder, mimeType, (TypeAdapter) served("contentType." + mimeType));
	}

	/** The same through the adapter given (one that goes on to index the version). */
	FileVersion importFile(String name, Path path, String folder, String mimeType, TypeAdapter adapter) throws Exception {
		InputStream in = Files.newInputStream(path);
		File file = manager.createObject(File.class);
		file.setName(path.getFileName().toString());
		file.setNamespace(folder(folder));
		FileVersion version = manager.createObject(FileVersion.class);
		version.setMarker(version.getMetaObject().getVersionMarker());
		version.setFile(file);
		com.qualara.repository.schema.File input = new com.qualara.repository.schema.File();
		input.setResourceID(specifier(file).getIdentifier());
		input.setName(file.getName());
		try (in) {
			version.setMetadata(adapter.synchronizeContentMetadata(manager, input, in, new HashMap<>()));
		}
		BinaryContent read = input.getBinaryContent();
		version.setContent(read != null && read.getContent() != null ? read.getContent() : Files.readAllBytes(path));
		named.put(name, file);
		mimeTypes.put(file, mimeType);
		return version;
	}

	/** An XML document laid out one element a line, for reading. */
	static String indent(String xml) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		StringWriter laidOut = new StringWriter();
		transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(laidOut));
		return laidOut.toString().trim();
	}

	/** syntax NAME FILE: imports a syntax file into the folder "syntax". */
	void syntax(String name, String path) throws Exception {
		FileVersion version = importFile(name, file(path), "syntax", SyntaxTemplateGenerator.CONTENT_TYPE);
		out.println("syntax " + name + " " + version.getFile().getID() + " " + version.getFile().getName() + " "
				+ version.getMetadata().getClass().getSimpleName() + " " + version.getContent().length + " bytes");
	}

	/** template NAME: the job template (job XML) of a syntax file, from its adapter's action list. */
	public String template(String name) throws Exception {
		SyntaxAdapter adapter = (SyntaxAdapter) served("contentType." + SyntaxTemplateGenerator.CONTENT_TYPE);
		ActionList actions = adapter.getActionList(manager, specifier(object(name, File.class)));
		return actions.getActionSpecification()[0].getSpecification();
	}

	/** local-server / remote-server NAME FILE: a server definition stored by its adapter, printed back. */
	void server(String name, String path, String mimeType) throws Exception {
		ServerConfigurationAdapter adapter = (ServerConfigurationAdapter) served("contentType." + mimeType);
		ModelElement server;
		try (InputStream in = Files.newInputStream(file(path))) {
			server = adapter.createConfiguration(manager, (Namespace) manager.findObject(RootHelper.SERVERS_NAMESPACE_IDENTIFIER), name, in);
		}
		named.put(name, server);
		mimeTypes.put(server, mimeType);
		String what = server instanceof SPSSServer remote ? " on " + remote.getMachine().getHostName() + ":" + remote.getPort()
				+ " ssl " + remote.getSsl() + " weight " + remote.getWeight() + " machine " + remote.getMachine().getID() : "";
		out.println("server " + name + " " + server.getID() + what);
		out.println(indent(new String(adapter.getContentBytes(manager, specifier(server)), StandardCharsets.UTF_8)));
	}
	/** The MIME type each stored file or server definition has, as the repository keeps it. */
	final Map<ModelElement, String> mimeTypes = new HashMap<>();

	/**
	 * The class the plug-in registration names for an element: for stored content, the adapter of its MIME type;
	 * for other elements (works), the class of that role (e.g. "transferAdapter") for its model type.
	 */
	Object served(ModelElement element, String role) throws Exception {
		if (mimeTypes.containsKey(element)) {
			return served("contentType." + mimeTypes.get(element));
		}
		for (String key : plugin.stringPropertyNames()) {
			if (key.startsWith("modelType.") && plugin.getProperty(key).equals(element.getClass().getName())) {
				return served("workType." + key.substring("modelType.".length()) + "." + role);
			}
		}
		throw new IllegalArgumentException("nothing registered for " + element.getClass().getSimpleName());
	}

	static GenericStringMetadata metadata(String name, String value) {
		GenericStringMetadata metadata = new GenericStringMetadata();
		metadata.setName(name);
		metadata.setValue(value);
		return metadata;
	}

	/** output NAME FILE: stores an output document in the folder "output". */
	void output(String name, String path) throws Exception {
		FileVersion version = importFile(name, file(path), "output", OUTPUT_MIME_TYPE);
		out.println("output " + name + " " + version.getFile().getID() + " " + version.getFile().getName() + " version "
				+ version.getMarker() + " " + version.getContent().length + " bytes");
	}

	/** add-view NAME PART VIEW DESCRIPTION VIZML-FILE, delete-view NAME PART VIEW: the command as generic metadata. */
	void updateViews(String command, List<String> a) throws Exception {
		File document = object(a.get(0), File.class);
		com.qualara.repository.schema.File input = new com.qualara.repository.schema.File();
		input.setResourceID(specifier(document).getIdentifier());
		input.addGenericMetadata(metadata("COMMAND", command));
		input.addGenericMetadata(metadata("partid", a.get(1)));
		input.addGenericMetadata(metadata("name", a.get(2)));
		if (a.size() > 3) {
			input.addGenericMetadata(metadata("description", a.get(3)));
			input.addGenericMetadata(metadata("vizml", Files.readString(file(a.get(4)))));
		}
		ModelElement updated = ((TypeAdapter) served(document, null)).updateResource(manager, specifier(document), input);
		out.println(command + " " + a.get(2) + " of part " + a.get(1) + " sent to " + updated.getName() + " " + updated.getID());
	}

	/** views NAME [PART], view NAME PART VIEW: the generic metadata the document's resource gets for the request. */
	void views(List<String> a, boolean data) throws Exception {
		File document = object(a.get(0), File.class);
		SelectedMetadata request = new SelectedMetadata();
		if (a.size() == 1) {
			GenericMetadata all = new GenericMetadata();
			all.setName("GET_ALL_VIEWS");
			request.addMetadataBase(all);
		} else {
			request.addMetadataBase(metadata(data ? "GET_VIEW_DATA" : "GET_PART_VIEWS", a.get(1)));
		}
		if (data) {
			request.addMetadataBase(metadata("name", a.get(2)));
		}
		com.qualara.repository.schema.File resource = (com.qualara.repository.schema.File)
				((TypeAdapter) served(document, null)).getResource(manager, specifier(document), request);
		out.println(resource.getGenericMetadata().length + " metadata on " + resource.getName());
		for (GenericMetadata found : resource.getGenericMetadata()) {
			out.println("  " + found.getName() + " = " + ((GenericStringMetadata) found).getValue());
		}
	}

	/** data NAME FILE.sav: stores a data file, then indexes its version as the repository does. */
	void data(String name, String path) throws Exception {
		TypeAdapter adapter = (TypeAdapter) served("contentType." + DATA_MIME_TYPE);
		FileVersion version = importFile(name, file(path), "data", DATA_MIME_TYPE, adapter);
		IndexManager25.IndexVersionData index = new IndexManager25.IndexVersionData();
		adapter.indexContentMetadata(manager, index, version.getMetadata());
		List<String> fields = index.getFields(VersionScopedField.CONTENT);
		out.println("data " + name + " " + version.getFile().getID() + " " + version.getContent().length + " bytes");
		out.println(fields.size() + " fields indexed: " + String.join(" | ", fields));
	}

	/** A meta object, as the export step prints it: type, name and id. */
	static String describe(MetaObject object) {
		Object modeled = object.getModeledObject();
		String name = modeled instanceof SPSSOutputPart part ? " " + part.getPartID()
				: modeled instanceof ModelElement element && element.getName() != null ? " " + element.getName() : "";
		return modeled.getClass().getSimpleName() + name + " " + object.getID();
	}

	/** export NAME object|version: what the adapter serving the element collects for an export at that scope. */
	void export(String name, String scope) throws Exception {
		ModelElement element = object(name, ModelElement.class);
		MetaObjectCollector collector = new MetaObjectCollector(MetaScope.valueOf(scope.toUpperCase()), manager);
		Object adapter = served(element, "transferAdapter");
		if (adapter instanceof TypeAdapter type) {
			type.addMetaObjects(specifier(element), collector);
		} else {
			((TransferAdapterSupport) adapter).addMetaObjects(specifier(element), collector);
		}
		out.println("export " + name + " " + collector.getMetaScope() + " by " + adapter.getClass().getSimpleName());
		for (MetaObject object : collector.getMetaObjects()) {
			out.println("  object " + describe(object));
		}
		for (String excluded : collector.getExcludedCollections()) {
			out.println("  excluded " + excluded);
		}
		collector.getMetaReferences().forEach((from, to) -> to.forEach(r -> out.println("  reference from "
				+ describe(from) + " to " + r.id() + " version " + r.versionMarker() + " " + r.mimeType())));
	}

	/** remap FILE OLD=NEW...: the job document with the ids the table maps replaced, as an import does; a name
	 * the steps defined stands for its id. */
	void remap(List<String> a) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(file(a.get(0)).toFile());
		Map<String, String> table = new LinkedHashMap<>();
		for (String pair : a.subList(1, a.size())) {
			String[] ids = pair.split("=", 2);
			table.put(named.containsKey(ids[0]) ? named.get(ids[0]).getID().toString() : ids[0],
					named.containsKey(ids[1]) ? named.get(ids[1]).getID().toString() : ids[1]);
		}
		ReferenceAdapterSupport adapter = (ReferenceAdapterSupport) served("workType.ModelManagement.SPSSSyntaxWork.referenceAdapter");
		adapter.processReferences(document, table);
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.transform(new DOMSource(document), new StreamResult(out));
		out.println();
	}
	/** The work type's controller, as the plug-in registration names it. */
	GenericWorkRepositoryController controller() throws Exception {
		GenericWorkRepositoryController controller = (GenericWorkRepositoryController) served("workType.ModelManagement.SPSSSyntaxWork.controller");
		controller.setSecuritySubject(user);
		return controller;
	}

	/**
	 * schedule JOB SYNTAX SERVER CREDENTIALS [REPO-SERVER REPO-CREDENTIALS] [VAR=VALUE...]: the syntax file's job
	 * template with those choices (names of what the steps made, or ids; the version stays LATEST) is the work's
	 * "parameters", VAR=VALUE lines its "jobVariables"; the controller saves it on the work (the same work again
	 * when JOB was scheduled before).
	 */
	void schedule(List<String> a) throws Exception {
		Document job = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(template(a.get(1)))));
		String[] choices = { "SPSSB.General.SPSSServer", "SPSSB.General.Credentials", "Repository.General.RepositoryServer",
				"Repository.General.Credentials" };
		List<String> variables = new ArrayList<>();
		int choice = 0;
		for (String arg : a.subList(2, a.size())) {
			if (arg.contains("=")) {
				variables.add(arg);
				continue;
			}
			Element chosen = (Element) XPathFactory.newInstance().newXPath()
					.evaluate("//choice[@objectType='" + choices[choice++] + "']", job, XPathConstants.NODE);
			if (chosen.getElementsByTagName("value").getLength() == 0) {
				chosen.appendChild(job.createElement("value"));
			}
			chosen.getElementsByTagName("value").item(0).setTextContent(named.containsKey(arg) ? named.get(arg).getID().toString() : arg);
		}
		SPSSSyntaxWork work = named.get(a.get(0)) instanceof SPSSSyntaxWork known ? known : manager.createObject(SPSSSyntaxWork.class);
		work.setName(a.get(0));
		GenericWork generic = new GenericWork(work.getID().toString());
		StringWriter xml = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(job), new StreamResult(xml));
		addPair(generic, "parameters", xml.toString());
		addPair(generic, "jobVariables", String.join("\n", variables));
		named.put(a.get(0), work);
		controller().saveMetadata(work.getMetaObject(), generic, repository);
		out.println("job " + a.get(0) + " " + work.getID() + " file " + (work.getFile() == null ? null : work.getFile().getName())
				+ " version " + work.getVersionLabel() + " variables " + variables);
		for (Dependency use : work.getClientDependencyCollection()) {
			StringBuilder line = new StringBuilder("  " + use.getClass().getSimpleName() + (use.getKind() == null ? "" : " " + use.getKind()));
			for (ModelElement supplier : use.getSupplierCollection()) {
				line.append(" ").append(supplier.getName());
			}
			Credentials credentials = use instanceof UsesServer server ? server.getCredential()
					: use instanceof UsesConnection connection ? connection.getCredentials() : null;
			out.println(line + (credentials == null ? "" : " credentials " + credentials.getName()));
		}
	}

	/** unschedule JOB: deletes the work and what the controller's onDelete gathers with it. */
	void unschedule(String name) throws Exception {
		SPSSSyntaxWork work = object(name, SPSSSyntaxWork.class);
		List<MetaObject> garbage = new ArrayList<>();
		controller().onDelete(garbage, work.getMetaObject(), repository);
		garbage.add(work.getMetaObject());
		for (MetaObject doomed : garbage) {
			manager.deleteObject(doomed.getModeledObject());
			out.println("deleted " + doomed.getModeledObject().getClass().getSimpleName() + " " + doomed.getID());
		}
		named.remove(name);
	}

	/**
	 * run JOB [cancel-after SECONDS]: the process server runs the work with the executor registered for its
	 * job's javaClass (with cancel-after, it calls that executor's cancel() from another thread after SECONDS, unless
	 * the run ended before), keeps the run's log on the work ("logFile"), prints the status, the log and the outputs
	 * the run stored (with the URIs the controller gives), and removes the run's directory.
	 */
	void runJob(List<String> a) throws Exception {
		String name = a.get(0);
		if (a.size() > 1 && (a.size() != 3 || !a.get(1).equals("cancel-after"))) {
			throw new IllegalArgumentException("run JOB [cancel-after SECONDS]");
		}
		SPSSSyntaxWork work = object(name, SPSSSyntaxWork.class);
		Element job = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(work.getMetaObject().getAttributeClob("parameters"))).getDocumentElement();
		GenericExecutor executor = (GenericExecutor) served("executor." + job.getAttribute("javaClass"));
		PRMSMetaManagerFactory.setRepository(repository);
		executor.init(work.getID(), new UserInfo(user, Locale.getDefault()), null);
		long started = System.nanoTime();
		long[] cancelled = { -1 };
		Thread canceller = new Thread(() -> {
			try {
				Thread.sleep((long) (Double.parseDouble(a.get(2)) * 1000));
				synchronized (cancelled) {
					if (!Thread.currentThread().isInterrupted()) {
						cancelled[0] = System.nanoTime();
						executor.cancel();
					}
				}
			} catch (InterruptedException runEnded) {
				// the run ended first: nothing to cancel
			}
		});
		if (a.size() > 1) {
			canceller.start();
		}
		CompletionStatus status;
		try {
			status = executor.execute();
		} finally {
			synchronized (cancelled) {
				canceller.interrupt();
			}
		}
		long ended = System.nanoTime();
		if (cancelled[0] >= 0) {
			out.printf("cancel() called after %.1f s, run ended after %.1f s%n", (cancelled[0] - started) / 1e9, (ended - started) / 1e9);
		}
		ProcessContext context = executor.getProcessContext();
		String log = Files.readString(((java.io.File) context.get("LOG_FILE")).toPath());
		work.getMetaObject().setAttributeClob("logFile", new StringReader(log), log.length());
		Object state = context.get("PROCESS_STATE");
		out.println("run " + name + " " + status + (state == ProcessState.CANCEL || state == ProcessState.ERROR ? " " + state : ""));
		RemoteContext member = executor.getRemoteContext();  // a cluster's job: the member server the process router picked
		if (member != null && member.getServerIdentifier() != null)
			out.println("on " + ((ModelElement) manager.findObject(Identifier.getIdentifier(member.getServerIdentifier()))).getName());
		out.print(log);
		Object stored = context.get("STORED_OUTPUTS");
		for (MetaObject output : stored == null ? List.<MetaObject>of() : (List<MetaObject>) stored) {
			File file = (File) output.getModeledObject();
			out.println("output " + file.getName() + " " + controller().getUriToArtifact(output, work.getMetaObject(), repository)
					+ " version " + file.getVersionCollection().size());
		}
		FileUtils.deleteDirectory((java.io.File) context.get("EXECUTION_ROOT_DIRECTORY"));
	}
	/**
	 * submit NAME FILE TYPE [SERVER [CREDENTIALS [COMPLETION-URL]]] [NAME=VALUE...]: FILE's syntax text as a job
	 * record (result NAME of TYPE) on a new work that the controller saves in submitted mode; the process server then
	 * runs its own copy of the work with the registered submitted-work executor, storing the run's files in the folder
	 * "submitted". A COMPLETION-URL on 127.0.0.1 or localhost is listened on during the run (port 0: a free port).
	 * Trailing NAME=VALUE words (NAME of letters only) are further attribute pairs of both works, as a submitting
	 * client sends an .spw's view options; a stored .spw result's META-INF/MANIFEST.MF is printed.
	 */
	void submit(List<String> words) throws Exception {
		int end = words.size();
		while (end > 0 && words.get(end - 1).matches("[A-Za-z]+=.*")) {
			end--;
		}
		List<String> a = words.subList(0, end);
		List<String> pairs = words.subList(end, words.size());
		SPSSSyntaxWork work = manager.createObject(SPSSSyntaxWork.class);
		work.setName(a.get(0));
		List<String> calls = new ArrayList<>();
		HttpServer listener = null;
		String url = a.size() > 5 ? a.get(5) : null;
		URI asked = url == null ? null : URI.create(url);
		if (asked != null && asked.getHost().matches("127\\.0\\.0\\.1|localhost")) {
			listener = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), asked.getPort()), 0);
			listener.createContext("/", call -> {
				calls.add(call.getRequestURI().toString());
				call.sendResponseHeaders(200, -1);
				call.close();
			});
			listener.start();
			url = new URI(asked.getScheme(), null, asked.getHost(), listener.getAddress().getPort(), asked.getPath(), asked.getQuery(), null).toString();
		}
		try {
			String syntax = Files.readString(file(a.get(1)));
			GenericWork saved = submittedWork(work, a, pairs, syntax, url);
			try {
				controller().saveMetadata(work.getMetaObject(), saved, repository);
			} catch (Exception e) {
				manager.deleteObject(work);
				throw new Exception("not saved: " + (e.getCause() == null ? e : e.getCause()).getMessage(), e);
			}
			named.put(a.get(0), work);
			for (Enumeration<?> e = saved.enumerateAttributeValuePair(); e.hasMoreElements();) {
				AttributeValuePair pair = (AttributeValuePair) e.nextElement();
				out.println("saved work " + work.getID() + " " + pair.getAttributeName() + ": " + pair.getValue().length() + " chars");
			}
			Namespace folder = folder("submitted");
			List<ModelElement> before = new ArrayList<>(folder.getOwnedElementCollection());
			PRMSMetaManagerFactory.setRepository(repository);
			SubmittedEvent event = new SubmittedEvent(work.getID(), new RepositoryJobHandler(manager, folder), new UserInfo(user, Locale.getDefault()),
					submittedWork(work, a, pairs, syntax, url), new Date());
			SubmittedWorkImpl executor = (SubmittedWorkImpl) Class.forName(plugin.getProperty("submittedExecutor.com.qualara.work.SPSSBExecutor"))
					.getConstructor(SubmittedEvent.class).newInstance(event);
			out.println("submitted " + a.get(0) + " " + executor.execute());
			for (ModelElement element : folder.getOwnedElementCollection()) {
				if (!before.contains(element)) {
					FileVersion version = ((File) element).getVersionCollection().iterator().next();
					out.println("stored " + element.getName() + " " + version.getMimeType() + " " + version.getContent().length + " bytes " + element.getID());
					if (element.getName().endsWith(".spw")) {
						printManifest(version.getContent());
					}
				}
			}
			out.print(IOUtils.toString(work.getMetaObject().getAttributeClob("logFile")));
		} finally {
			if (listener != null) {
				listener.stop(0);
			}
		}
		for (String call : calls) {
			out.println("completion call " + call);
		}
	}

	/** The lines of an .spw report's META-INF/MANIFEST.MF. */
	void printManifest(byte[] spw) throws Exception {
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(spw))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				if (entry.getName().equals("META-INF/MANIFEST.MF")) {
					for (String line : new String(zip.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
						out.println("  manifest " + line);
					}
				}
			}
		}
	}

	/**
	 * The submitted work: the NAME=VALUE pairs given, and the job record written by the code or (no SERVER) its
	 * attribute pairs directly.
	 */
	GenericWork submittedWork(SPSSSyntaxWork work, List<String> a, List<String> pairs, String syntax, String url) throws Exception {
		GenericWork generic = new GenericWork(work.getID().toString());
		for (String pair : pairs) {
			addPair(generic, pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		if (a.size() > 3) {
			SubmitSpssSyntaxJobRecord record = new SubmitSpssSyntaxJobRecord();
			record.setOutputFileName(a.get(0));
			record.setSpssSyntaxFileContent(syntax);
			record.setSpssbOutputType(a.get(2));
			record.setStatisticsServerName(a.get(3));
			record.setStatisticsServerCredentialName(a.size() > 4 ? a.get(4) : null);
			record.setSpssCompletionURL(url);
			record.writeAttributesforSyntaxSubmitJob(generic, Locale.getDefault(), manager);
			return generic;
		}
		addPair(generic, SpssbParameters.SPSSB_OUTPUT_FILE_NAME.toString(), a.get(0));
		addPair(generic, SpssbParameters.SPSSB_SYNTAX_FILE_CONTENT.toString(), syntax);
		addPair(generic, SpssbParameters.SPSSB_OUTPUT_TYPE.toString(), a.get(2));
		return generic;
	}

	/** Adds the attribute pair NAME = VALUE to a work, as a client handing in work does. */
	public static void addPair(GenericWork work, String name, String value) {
		AttributeValuePair attribute = new AttributeValuePair();
		attribute.setAttributeName(name);
		attribute.setValue(value);
		work.addAttributeValuePair(attribute);
	}

	/** find-server [NAME]: the id NAME resolves to (a cluster's through the router), or the first available name. */
	void findServer(List<String> a) throws Exception {
		PRMSMetaManagerFactory.setRepository(repository);
		SpssServerRepositoryHelper helper = new SpssServerRepositoryHelper();
		if (a.isEmpty()) {
			out.println("available " + helper.findAvailableServersName(manager, user, SpssServerRepositoryHelper.SPSS_SERVER_MIME_TYPE));
			return;
		}
		String id = helper.findSpssServerByName(manager, a.get(0), user);
		out.println("server " + a.get(0) + " " + (id == null ? "none" : id + " " + ((ModelElement) manager.findObject(com.qualara.cmor.Identifier.getIdentifier(id))).getName()));
	}
	// job steps: each issue adds its methods above this line
}
