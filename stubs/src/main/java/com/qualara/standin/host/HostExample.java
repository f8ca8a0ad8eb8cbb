// Stand-in host: a short example of the repository server and its process server loading the Back end.
// It reads a steps file (one step a line, `verb arg...`, `#` starts a comment) and runs each step against
// one in-memory repository, printing what it got back. Not product code.
package com.qualara.standin.host;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import com.qualara.metamodels.modelmanagement.SPSSServer;
import com.qualara.metamodels.modelmanagement.SecurityProvider;
import com.qualara.metamodels.modelmanagement.ServerCluster;
import com.qualara.metamodels.softwaredeployment.Machine;
import com.qualara.repository.adapter.RootHelper;

public class HostExample {
	final MetaManager repository = new MetaManager();
	final ModeledObjectManager manager = repository.getModeledObjectManager();
	/** What the steps named, by the name they gave it. */
	final Map<String, ModelElement> named = new LinkedHashMap<>();
	/** The plug-in registration: which class serves each content type and work type. */
	final Properties plugin = new Properties();
	final PrintStream out;
	Path base = Path.of(".");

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
		ServerCluster cluster = manager.createObject(ServerCluster.class);
		cluster.setName(a.get(0));
		cluster.setServerType("ModelManagement.SPSSServer");
		cluster.setNamespace((Namespace) manager.findObject(RootHelper.SERVER_CLUSTERS_NAMESPACE_IDENTIFIER));
		for (String member : a.subList(1, a.size())) {
			cluster.getServerCollection().add(object(member, SPSSServer.class));
		}
		named.put(a.get(0), cluster);
		out.println("cluster " + a.get(0) + " " + cluster.getID() + " of " + cluster.getServerCollection().size());
	}
}
