/*
 * Exercises RemoteServerAdapter on remote server definitions. A valid definition goes through
 * HostExample's remote-server command, is stored as an SPSSServer and is read back through
 * getContentBytes; unreachable or non-numeric ports are refused. Definition documents are built
 * with SPSSServerHelper and marshalled as ScheduleParameters, which is the same shape the adapter
 * gives back. Port checks hit real loopback sockets, so each test arranges for a port that is
 * either listening or closed.
 */
package com.qualara.repository.adapter.extensions.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.qualara.execution.xml.ScheduleParameters;
import com.qualara.language.StringWorksBase;
import com.qualara.metamodels.core.Namespace;
import com.qualara.metamodels.modelmanagement.SPSSServer;
import com.qualara.repository.RepositoryException;
import com.qualara.repository.adapter.RootHelper;
import com.qualara.repository.execution.statistics.SPSSServerHelper;
import com.qualara.repository.internal.RepositoryHelper;
import com.qualara.standin.host.HostExample;

// A remote server definition, through the host example.
public class RemoteServerAdapterTest {
	/**
	 * Each test gets its own folder for definition files, and the folder is removed afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HostExample host;
	private Namespace servers;

	/** A remote server definition document, as SPSSServerHelper builds it. */
	static String definition(String host, String port, String weight) throws Exception {
		SPSSServerHelper helper = new SPSSServerHelper();
		helper.getHostName().setValue(host);
		helper.getPortNumber().setValue(port);
		helper.getSSLSelection().setValue(true);
		helper.getServerWeight().setValue(weight);
		ScheduleParameters parameters = new ScheduleParameters();
		parameters.addNode(helper.getSPSSServerNode());
		StringWriter xml = new StringWriter();
		parameters.marshal(xml);
		return xml.toString();
	}

	private static ByteArrayInputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Before
	public void setUp() throws Exception {
		// HostExample's printed output is written to a buffer that is never read.
		host = new HostExample(new PrintStream(new ByteArrayOutputStream(), true));
		// The servers namespace is looked up by RootHelper's identifier; the direct
		// createConfiguration calls below place their servers in it.
		servers = (Namespace) host.manager.findObject(RootHelper.SERVERS_NAMESPACE_IDENTIFIER);
	}

	@Test
	public void remoteServerIsStoredReadBackAndSharesItsMachine() throws Exception {
		Path file = tmp.newFile("remote.xml").toPath();
		// This socket listens on an OS-chosen loopback port, with a backlog of 1, for as long as
		// the command runs, so the adapter's port probe finds it open. It is closed once the
		// command is done.
		try (ServerSocket listening = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Weight "3" is expected back as 3.0 on the stored server and in the read-back
			// document.
			Files.writeString(file, definition("127.0.0.1", String.valueOf(listening.getLocalPort()), "3"));
			host.run("remote-server stats " + file);
		}
		SPSSServer server = (SPSSServer) host.named.get("stats");
		assertEquals(3.0, server.getWeight(), 0);
		// Storing the definition also gives the server a deployed software system named "SPSS".
		assertEquals("SPSS", server.getDeployedSoftwareSystemCollection().iterator().next().getName());
		// getContentBytes rebuilds the definition from the stored server, and the first node of
		// that document is parsed back with SPSSServerHelper.
		byte[] content = new RemoteServerAdapter().getContentBytes(host.manager, host.specifier(server));
		SPSSServerHelper back = new SPSSServerHelper(ScheduleParameters.unmarshalScheduleParameters(
				new InputStreamReader(new ByteArrayInputStream(content), StandardCharsets.UTF_8)).getNode(0));
		assertEquals("127.0.0.1", back.getHostName().getValue());
		assertEquals(server.getPort(), back.getPortNumber().getValue());
		assertTrue(back.getSSLSelection().getValue());
		assertEquals(3.0, Double.parseDouble(back.getServerWeight().getValue()), 0);

		// while a transfer is under way the port is not probed; the host's machine is reused
		RemoteServerAdapter importing = new RemoteServerAdapter();
		importing.setProcessContext(Map.of(RepositoryHelper.COMMAND, RepositoryHelper.TRANSFER_RESOURCE_COMMAND));
		// The weight "x" is not numeric, and the server is still created with weight 1.0, as
		// asserted below.
		SPSSServer second = (SPSSServer) importing.createConfiguration(host.manager, servers, "second",
				stream(definition("127.0.0.1", String.valueOf(freePort()), "x")));
		// Both definitions use the same host address, so they share a single Machine object.
		assertSame(server.getMachine(), second.getMachine());
		assertEquals(1.0, second.getWeight(), 0);
		// After two server definitions on the same host, the shared machine holds two deployed
		// components.
		assertEquals(2, server.getMachine().getDeployedComponentCollection().size());
	}

	/**
	 * Binds port 0 to get a free port, then closes the socket, so nothing listens there. Another
	 * process could still take the port before it is used.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	@Test
	public void unreachableOrNonNumericPortIsRefused() throws Exception {
		int closed = freePort();
		// Each case pairs a port text with the expected message key, with its arguments after
		// semicolons: host and port for the closed port, and the raw text for "30x". getIfPrefixed
		// turns this into localized text for the default locale.
		String[][] cases = { { String.valueOf(closed), "$$repository/server_host_invalid;127.0.0.1;" + closed },
				{ "30x", "$$repository/server_port_invalid;30x" } };
		for (String[] c : cases) {
			try {
				// Every definition here has SSL on and weight 1; only the port differs.
				new RemoteServerAdapter().createConfiguration(host.manager, servers, "bad", stream(definition("127.0.0.1", c[0], "1")));
				fail("stored port " + c[0]);
			} catch (RepositoryException e) {
				assertEquals(StringWorksBase.getI18nText(Locale.getDefault()).getIfPrefixed(c[1]), e.getMessage());
			}
		}
		// Neither refused definition left an SPSSServer behind. The server stored by the other
		// test does not show up here because setUp builds a new host for each test.
		assertTrue(host.manager.findObjectsByType(SPSSServer.class).isEmpty());
	}
}
