/*
 * Checks StatisticsAdapter's indexing of data files. synchronizeContentMetadata takes the uploaded
 * bytes and may write a temporary copy; indexContentMetadata then reads that copy through a data
 * file server found via the port system property, adds names and texts to the content field, and
 * deletes the copy. Test files are made by running pspp on generated syntax. One server serves the
 * whole class on a free loopback port; a test that needs the server to be unreachable points the
 * property elsewhere and restores it afterwards.
 */
package com.qualara.repository.adapter.extensions.statistics;

import com.qualara.repository.VersionScopedField;
import com.qualara.repository.internal.indexing.IndexManager25;
import com.qualara.repository.schema.File;
import com.qualara.statistics.datafile.jdbc.openaccess.DataFileServer;
import org.h2.tools.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StatisticsAdapterTest {
	private static final String PORT = "savapi.datafile.server.port";
	private static Server server;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final StatisticsAdapter adapter = new StatisticsAdapter();
	private final File file = new File();
	private final IndexManager25.IndexVersionData index = new IndexManager25.IndexVersionData();

	@BeforeClass
	public static void startServer() throws Exception {
		// The port is released before DataFileServer binds it, so another process could take it in
		// between.
		int port = freePort();
		server = DataFileServer.start(port);
		// The property is set only after the server has started, so the adapter sees a port that
		// is listening.
		System.setProperty(PORT, String.valueOf(port));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		// The property is cleared so it does not carry over to other test classes running in the
		// same JVM.
		System.clearProperty(PORT);
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/** Saves the data of the syntax to a .sav file with pspp. */
	private byte[] sav(String syntax) throws Exception {
		// d.sps and d.sav are created in the test's own folder; newFile throws if d.sps already
		// exists, so sav can run only once per test.
		Path sps = tmp.newFile("d.sps").toPath(), sav = tmp.getRoot().toPath().resolve("d.sav");
		// Every file defines numeric age and code and an 8-wide string city, with one case, before
		// the extra syntax runs.
		Files.writeString(sps, "DATA LIST LIST /age code (F8.0) city (A8).\nBEGIN DATA\n30 1 Paris\nEND DATA.\n"
				+ syntax + "\nSAVE OUTFILE='" + sav + "'.\n");
		// pspp must be on the PATH; its error output is merged into standard output so that the
		// output can serve as the failure message.
		Process p = new ProcessBuilder("pspp", sps.toString()).redirectErrorStream(true).start();
		// The output is read before waitFor, so pspp cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		return Files.readAllBytes(sav);
	}

	private java.io.File copy() throws Exception {
		// Reads the adapter's private tmpFile field by reflection, which holds the copy it made or
		// null.
		Field f = StatisticsAdapter.class.getDeclaredField("tmpFile");
		f.setAccessible(true);
		return (java.io.File) f.get(adapter);
	}

	/** Runs the job as the repository does and returns the indexed content; copied: a copy was made. */
	private List<String> run(byte[] content, boolean copied) throws Exception {
		adapter.synchronizeContentMetadata(null, file, new ByteArrayInputStream(content), null);
		java.io.File copy = copy();
		// When copied is true, the copy must exist after synchronizing; when it is false, no copy
		// may exist.
		assertEquals(copied, copy != null && copy.exists());
		adapter.indexContentMetadata(null, index, null);
		// After indexing, no copy may be left, whether or not one was made.
		assertTrue(copy == null || !copy.exists());
		return index.getFields(VersionScopedField.CONTENT);
	}

	@Test
	public void indexesNamesLabelsAttributesAndValueLabels() throws Exception {
		byte[] content = sav("VARIABLE LABELS age 'Age in years'.\n"
				+ "VALUE LABELS code 1 'Male' 2 'Female' /city 'Paris' 'Capital'.\n"
				+ "VARIABLE ATTRIBUTE VARIABLES=age ATTRIBUTE=Unit('years') Source('census 2020').\n"
				+ "DATAFILE ATTRIBUTE ATTRIBUTE=Origin('Survey 7').");
		List<String> fields = run(content, true);
		// The expected words are variable names, variable labels, attribute names and values, the
		// datafile attribute, and value labels.
		for (String s : new String[] {"age", "Age in years", "code", "city", "Origin", "Unit", "Source",
				"Survey 7", "years", "census 2020", "Male", "Female", "Capital"}) {
			assertTrue(s + " in " + fields, fields.contains(s));
		}
		// The stored binary content must be exactly the bytes that were given.
		assertArrayEquals(content, file.getBinaryContent().getContent());
	}

	@Test
	public void noServerListeningIndexesNothing() throws Exception {
		String port = System.getProperty(PORT);
		// Points the adapter at a free port where nothing listens; the finally block restores the
		// real port so later tests can reach the server.
		System.setProperty(PORT, String.valueOf(freePort()));
		try {
			// With no server listening, no copy is made, nothing is indexed, and no binary content
			// is stored.
			assertTrue(run(sav(""), false).isEmpty());
			assertNull(file.getBinaryContent());
		} finally {
			System.setProperty(PORT, port);
		}
	}

	@Test
	public void unreadableFileTakesConnectErrorPathAndDeletesCopy() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The adapter prints the SQLException to System.out, so System.out is captured here and
		// restored in the finally block.
		System.setOut(new PrintStream(printed, true));
		List<String> fields;
		try {
			// Bytes that are not a data file are still copied; the server fails to read them, the
			// adapter prints the SQLException, indexes nothing and deletes the copy.
			fields = run("not a data file".getBytes(), true);
		} finally {
			System.setOut(out);
		}
		assertTrue(fields.isEmpty());
		assertTrue(printed.toString(), printed.toString().contains("*** SQLException ***"));
	}

	@Test
	public void emptyValuesAreNotIndexed() throws Exception {
		// Attributes with empty values still get their names indexed, but no empty string or null
		// may appear among the indexed fields.
		List<String> fields = run(sav("VARIABLE ATTRIBUTE VARIABLES=age ATTRIBUTE=Blank('').\n"
				+ "DATAFILE ATTRIBUTE ATTRIBUTE=Empty('')."), true);
		assertTrue(fields.containsAll(Arrays.asList("age", "Blank", "Empty")));
		assertFalse(fields.toString(), fields.contains("") || fields.contains(null));
	}
}
