/*
 * Checks the host's `find-server` step, which looks up a remote server or cluster by name or, with
 * no name, reports the first available one. Each test starts a fresh host and a loopback listener,
 * and writes one definition file that both `stats1` and `stats2` share. `find` resets the captured
 * output before each step and strips the step's echo, so each assertion sees only that step's own
 * lines. Clusters are added on top of the servers to check the lookup order.
 */
package com.qualara.repository.execution.statistics;

import static org.junit.Assert.assertEquals;

import com.qualara.standin.host.HostExample;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Finding a server by name, or the first available, through the host example's find-server step.
public class SpssServerRepositoryHelperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private HostExample host;
	private ServerSocket listening;
	private String servers;

	@Before
	public void setUp() throws Exception {
		host = new HostExample(new PrintStream(printed, true));
		// The port goes into the definition below, so the server it describes is reachable on
		// loopback during the test.
		listening = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());  // answers the definition's probe
		Path definition = Files.writeString(tmp.getRoot().toPath().resolve("stats.xml"), "<scheduleParameters><node name='SPSS server' "
				+ "objectType='SPSS.Server'><simple name='Host name' objectType='SPSS.Server.Host.Name'><value>127.0.0.1</value></simple>"
				+ "<simple name='Port number' objectType='SPSS.Server.Port.Number'><value>" + listening.getLocalPort() + "</value></simple>"
				+ "<boolean name='SSL Selection' objectType='Server.SPSS.SSL'><value>false</value></boolean></node></scheduleParameters>");
		// Both servers use the same definition; the newline lets tests run each line as its own
		// step.
		servers = "remote-server stats1 " + definition + "\nremote-server stats2 " + definition;
	}

	@After
	public void tearDown() throws Exception {
		// Frees the port after each test.
		listening.close();
	}

	/** What the step printed, less the step's echo. */
	private String find(String step) {
		printed.reset();
		host.run(step);
		// Drops the first line if it starts with "> ", which is the echoed step, then trims the
		// trailing newline.
		return printed.toString().replaceFirst("^> .*\n", "").trim();
	}

	private String id(String name) {
		return host.named.get(name).getID().toString();
	}

	@Test
	public void serversAndClustersAreFoundByNameAndTheFirstIsAvailable() {
		// Before any server is defined, the step prints the exception instead of a name.
		assertEquals("error: java.lang.Exception: No remote servers of type ModelManagement.SPSSServer are configured (cause: null).",
				find("find-server"));
		servers.lines().forEach(host::run);
		// `stats1` is defined first, so it is the one reported as available.
		assertEquals("available stats1", find("find-server"));
		assertEquals("server stats2 " + id("stats2") + " stats2", find("find-server stats2"));
		// An unknown name prints "none" instead of an ID.
		assertEquals("server nowhere none", find("find-server nowhere"));
		host.run("cluster pool stats2");
		// Once a cluster exists, it is reported as available ahead of both servers.
		assertEquals("available pool", find("find-server"));
		// Looking up the cluster reports its member's ID and name.
		assertEquals("server pool " + id("stats2") + " stats2", find("find-server pool"));
	}

	@Test
	public void aClusterComesBeforeAServerOfTheSameName() {
		servers.lines().forEach(host::run);
		host.run("cluster stats1 stats2");
		// The cluster and the server are both named `stats1`; the lookup returns the cluster,
		// whose only member is `stats2`.
		assertEquals("server stats1 " + id("stats2") + " stats2", find("find-server stats1"));
	}
}
