/*
 * Checks ServerAdapter on local batch server definitions. A valid path is stored as an SPSSB
 * through HostExample's local-server command and is read back from getContentBytes. An empty path,
 * a missing file and a directory are each refused, and nothing is stored for them. Definitions are
 * written by hand as a scheduleParameters document with a single Path value.
 */
package com.qualara.repository.adapter.extensions.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.qualara.metamodels.core.Namespace;
import com.qualara.metamodels.modelmanagement.SPSSB;
import com.qualara.repository.RepositoryException;
import com.qualara.repository.adapter.RootHelper;
import com.qualara.repository.adapter.extensions.PathBasedServerHelper;
import com.qualara.standin.host.HostExample;

// A local batch server definition, through the host example.
public class ServerAdapterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Output printed by HostExample goes to this buffer and is never checked.
	 */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	/** A local server definition document holding the path. */
	public static String definition(String path) {
		// The path is the only part that varies; the node and simple element types are fixed.
		return "<scheduleParameters><node name=\"SPSS server\" objectType=\"SPSS.Server\"><simple name=\"Path\" objectType=\"SPSS.Server.Path\">"
				+ "<value>" + path + "</value></simple></node></scheduleParameters>";
	}

	@Test
	public void localServerIsStoredAndReadBack() throws Exception {
		HostExample host = new HostExample(new PrintStream(printed, true));
		// An empty regular file is enough to serve as the program path.
		Path program = tmp.newFile("statisticsb").toPath();
		Path file = tmp.newFile("local.xml").toPath();
		Files.writeString(file, definition(program.toString()));
		host.run("local-server batch " + file);

		SPSSB server = (SPSSB) host.named.get("batch");
		assertEquals(program.toString(), server.getPathname());
		assertEquals("SPSS", server.getDeployedSoftwareSystemCollection().iterator().next().getName());
		byte[] content = new ServerAdapter().getContentBytes(host.manager, host.specifier(server));
		// getDocumentNode pulls the stored path out of the rebuilt definition.
		assertEquals(program.toString(), PathBasedServerHelper.getDocumentNode(new ByteArrayInputStream(content)));
	}

	@Test
	public void emptyOrMissingPathIsRefused() throws Exception {
		HostExample host = new HostExample(new PrintStream(printed, true));
		Namespace servers = (Namespace) host.manager.findObject(RootHelper.SERVERS_NAMESPACE_IDENTIFIER);
		// The three refused cases are an empty string, a path under the temp root that does not
		// exist, and the temp root directory itself.
		for (String path : new String[] { "", tmp.getRoot() + "/missing", tmp.getRoot().toString() }) {
			try {
				new ServerAdapter().createConfiguration(host.manager, servers, "bad",
						new ByteArrayInputStream(definition(path).getBytes(StandardCharsets.UTF_8)));
				// fail throws an AssertionError, which is not a RepositoryException, so the empty
				// catch below does not swallow it.
				fail("stored " + path);
			} catch (RepositoryException expected) {
			}
		}
		// Checks that no refused definition left an SPSSB behind.
		assertTrue(host.manager.findObjectsByType(SPSSB.class).isEmpty());
	}
}
