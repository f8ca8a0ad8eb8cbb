/*
 * Checks that a syntax file is imported into binary content and that its job template offers the
 * right choices. A fresh `HostExample` per test prints every step into `printed`, which is never
 * reset, so `run` checks all output so far. The template tests define servers, clusters,
 * credentials and repository servers through host steps, then read the XML template back with
 * XPath. Helpers look up object IDs by step name and flatten node sets to comma-joined strings, so
 * whole choice lists are compared in document order.
 */
package com.qualara.repository.adapter.extensions.statistics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringJoiner;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.qualara.metamodels.modelmanagement.SPSSSyntax;
import com.qualara.repository.internal.I18nHelper;
import com.qualara.repository.schema.File;
import com.qualara.standin.host.HostExample;

// Importing a syntax file and building its job template, through the host example.
public class SyntaxAdapterTest {
	private static final String SERVERS = "//choice[@objectType='SPSSB.General.SPSSServer']";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Collects everything the host prints across the whole test, because it is never reset.
	 */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private HostExample host;
	private final XPath xpath = XPathFactory.newInstance().newXPath();

	@Before
	public void setUp() throws Exception {
		host = new HostExample(new PrintStream(printed, true));
	}

	/** Runs the steps; a failing step fails the test. */
	private void run(String... steps) {
		// Steps run in the order given, so later steps can refer to names defined by earlier ones.
		for (String step : steps)
			host.run(step);
		// Scans the cumulative output, so an error printed by any earlier step also fails this
		// call; the message is the full output, to show which step failed.
		assertTrue(printed.toString(), !printed.toString().contains("error:"));
	}

	private String id(String name) {
		return host.named.get(name).getID().toString();
	}

	private Path syntaxFile() throws Exception {
		Path sps = tmp.newFile("report.sps").toPath();
		Files.writeString(sps, "DATA LIST LIST /x.\nBEGIN DATA\n1\nEND DATA.\nDESCRIPTIVES x.\n");
		return sps;
	}

	/**
	 * Parses the XML string the host returns for the named object's template into a DOM, so it can
	 * be queried with XPath.
	 */
	private Document template(String name) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(host.template(name))));
	}

	private String eval(Document doc, String path) throws Exception {
		return xpath.evaluate(path, doc);
	}

	/** The matched nodes' values, joined with commas. */
	private String values(Document doc, String path) throws Exception {
		NodeList nodes = (NodeList) xpath.evaluate(path, doc, XPathConstants.NODESET);
		StringJoiner joined = new StringJoiner(",");
		for (int i = 0; i < nodes.getLength(); i++)
			joined.add(nodes.item(i).getNodeValue() != null ? nodes.item(i).getNodeValue() : nodes.item(i).getTextContent());
		return joined.toString();
	}

	@Test
	public void importReadsTheStreamIntoTheBinaryContent() throws Exception {
		byte[] bytes = "DESCRIPTIVES x.\n".getBytes(StandardCharsets.UTF_8);
		File input = new File();
		// A fresh `File` with an empty parameter map; the call both returns the parsed metadata
		// and fills the file's binary content from the stream.
		Object metadata = new SyntaxAdapter().synchronizeContentMetadata(host.manager, input, new ByteArrayInputStream(bytes), new HashMap<>());
		assertTrue(metadata instanceof SPSSSyntax);
		assertArrayEquals(bytes, input.getBinaryContent().getContent());

		// available() of this stream counts only its first part: the rest is read too
		File split = new File();
		// The first stream holds only 4 bytes, so a reader that stopped at that count would keep
		// just "DESC"; the assertion needs all 16 bytes.
		new SyntaxAdapter().synchronizeContentMetadata(host.manager, split, new SequenceInputStream(
				new ByteArrayInputStream(bytes, 0, 4), new ByteArrayInputStream(bytes, 4, bytes.length - 4)), new HashMap<>());
		assertArrayEquals(bytes, split.getBinaryContent().getContent());
	}

	@Test
	public void templateOffersServersCredentialsAndRepositoryChoices() throws Exception {
		Path local = tmp.newFile("statisticsb").toPath();
		Path remote = tmp.newFile("remote.xml").toPath();
		// An ephemeral loopback port, listening only while the steps run, gives the remote-server
		// definition a port that is open.
		try (ServerSocket listening = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Files.writeString(remote, RemoteServerAdapterTest.definition("127.0.0.1", String.valueOf(listening.getLocalPort()), "1"));
			Files.writeString(tmp.newFile("local.xml").toPath(), ServerAdapterTest.definition(local.toString()));
			run("syntax s " + syntaxFile(), "local-server batch " + tmp.getRoot() + "/local.xml",
					"remote-server stats " + remote, "cluster pool stats", "credentials plain u p",
					"credentials login admin p ldap", "repository-server repo 127.0.0.1 8080");
		}
		// Builds the template straight from the adapter for object `s`, instead of going through
		// the host's `template` helper.
		Document doc = new SyntaxAdapter().getReferenceSpecification(host.manager, host.specifier(host.named.get("s")));

		assertEquals("execute", eval(doc, "/actionList/actionSpecification/@action"));
		assertEquals(id("s"), eval(doc, "//job/@repositoryId"));
		assertEquals("com.qualara.work.SPSSBExecutor", eval(doc, "//job/@javaClass"));
		// Parameter groups are compared by name in document order, so a reordering fails the test.
		assertEquals("General,Repository,DataFiles,Results,General Completion", values(doc, "//scheduleParameters/node/@name"));
		assertEquals("spsscr:///?id=" + id("s"), eval(doc, "//input[@objectType='SPSSB.DataFiles.Syntax.Source']/@value"));
		assertEquals("spsscr:///syntax/report.html", eval(doc, "//output[@objectType='SPSSB.Results.Target']/@value"));
		// local, remote, then cluster; the last remote server is the default
		assertEquals(id("batch") + "," + id("stats") + "," + id("pool"), values(doc, SERVERS + "/item/@value"));
		assertEquals(id("stats"), eval(doc, SERVERS + "/default"));
		assertEquals(id("plain") + "," + id("login"), values(doc, "//choice[@objectType='SPSSB.General.Credentials']/item/@value"));
		// repository credentials: only those with a security provider, after the "no login" item
		assertEquals("," + id("login"), values(doc, "//choice[@objectType='Repository.General.Credentials']/item/@value"));
		// The repository server list also starts with an empty item before `repo`.
		assertEquals("," + id("repo"), values(doc, "//choice[@objectType='Repository.General.RepositoryServer']/item/@value"));
	}

	@Test
	public void serverChoiceWithoutServers() throws Exception {
		run("syntax s " + syntaxFile());
		Document none = template("s");
		// With nothing defined, the choice has no item with a non-empty value.
		assertEquals("", values(none, SERVERS + "/item/@value"));
		// The item's display text is the localized "no configured servers" message, formatted with
		// "Statistics".
		assertEquals(I18nHelper.getLocalizedMessage(Locale.getDefault(), "$$repository/no_configured_servers", new Object[] { "Statistics" }),
				eval(none, SERVERS + "/item/@display"));

		// a cluster is the default only when no server is defined
		run("cluster pool");
		// The cluster `pool` has no members and is the only entry, so it becomes the default.
		assertEquals(id("pool"), eval(template("s"), SERVERS + "/default"));
		Files.writeString(tmp.newFile("local.xml").toPath(), ServerAdapterTest.definition(tmp.newFile("statisticsb").toString()));
		run("local-server batch " + tmp.getRoot() + "/local.xml");
		// Once a local server exists, it becomes the default in place of the cluster.
		assertEquals(id("batch"), eval(template("s"), SERVERS + "/default"));
	}
}
