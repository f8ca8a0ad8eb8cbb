package com.qualara.work.spssb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qualara.metamodels.hierarchicalcontent.File;
import com.qualara.metamodels.hierarchicalcontent.FileVersion;
import com.qualara.metamodels.modelmanagement.SPSSSyntaxWork;
import com.qualara.process.internal.PRMSMetaManagerFactory;
import com.qualara.process.internal.RepositoryJobHandler;
import com.qualara.process.internal.execution.SubmittedEvent;
import com.qualara.process.scheduling.AttributeValuePair;
import com.qualara.process.scheduling.GenericWork;
import com.qualara.process.scheduling.UserInfo;
import com.qualara.process.work.spi.CompletionStatus;
import com.qualara.security.core.Subject;
import com.qualara.standin.host.HostExample;
import com.qualara.standin.statistics.StatisticsServer;
import com.qualara.work.ObjectDescriptor;
import com.qualara.work.generic.ProcessContext;
import com.qualara.work.generic.pipe.PipeSpecification;
import com.qualara.xml.work.spssb.schema.SpssbParameters;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Syntax text submitted for an immediate run on the stand-in Statistics server.
public class SpssStatisticsSubmitExecutorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private static StatisticsServer server;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private HostExample host;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StatisticsServer(0, "statsuser", "secret");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
	}

	@Before
	public void setUp() throws Exception {
		host = new HostExample(new PrintStream(printed, true));
		// The definition comes from the scheduled-job test, pointing `stats1` at this class's
		// server with weight 1.
		run("credentials stats statsuser secret", "remote-server stats1 "
				+ SPSSRemoteMasterProcessorTest.definition(tmp.getRoot().toPath(), "stats1", server.getPort(), 1));
	}

	private Path file(String name, String text) throws Exception {
		return Files.writeString(tmp.getRoot().toPath().resolve(name), text);
	}

	private void run(String... steps) {
		for (String step : steps)
			host.run(step);
		// Output accumulates across steps unless `submit` resets it, so an earlier error also
		// fails here.
		assertFalse(printed.toString(), printed.toString().contains("error:"));
	}

	/**
	 * A valid four-value job whose text output contains "Descriptive Statistics".
	 */
	private static final String GOOD = "DATA LIST FREE /x.\nBEGIN DATA\n1 2 3 4\nEND DATA.\nDESCRIPTIVES x.\n";

	/** Submits the syntax through the host step with a completion listener; the lines the step printed. */
	private String submit(String name, String syntax, String type, String serverAndCredentials) throws Exception {
		// Reset first, so the returned text covers only this submission.
		printed.reset();
		// Step arguments, in order: work name, syntax file, output type, server and credentials
		// (one string), completion URL.
		run("submit " + name + " " + file(name + ".sps", syntax) + " " + type + " " + serverAndCredentials + " http://127.0.0.1:0/done");
		return printed.toString();
	}

	private FileVersion stored(String name) throws Exception {
		for (File file : host.manager.findObjectsByType(File.class))
			if (name.equals(file.getName()))
				return file.getVersionCollection().iterator().next();
		return null;
	}

	private String log(String work) throws Exception {
		return IOUtils.toString(((SPSSSyntaxWork) host.named.get(work)).getMetaObject().getAttributeClob("logFile"));
	}

	@Test
	public void aGoodSubmitSavesResultAndSyntaxAndCallsTheCompletionUrlOnce() throws Exception {
		String printed = submit("scores", GOOD, "text", "stats1 stats");
		assertTrue(printed, printed.contains("code=0 success=true"));
		FileVersion result = stored("scores.txt");
		assertEquals("text/plain", result.getMimeType());
		assertTrue(new String(result.getContent()).contains("Descriptive Statistics"));
		// The submitted syntax is also stored as a file named "syntax file"; the comparison is
		// made after trimming.
		assertEquals(GOOD.trim(), new String(stored("syntax file").getContent()).trim());
		String execution = host.named.get("scores").getID().toString();
		// Splitting on the marker gives one more part than there are calls while text follows each
		// marker; for example, 1 call gives 2 parts.
		assertEquals(1, printed.split("completion call").length - 1);
		assertTrue(printed, printed.contains("completion call /done?SPSSB_EXECUTIONID=" + execution + "&SPSSB_ARTIFACT_URI=spsscr%3A%2F%2F%2F%3Fid%3D"
				+ result.getFile().getID() + "\n"));
		assertTrue(log("scores"), log("scores").contains("The job completed successfully"));
	}

	@Test
	public void theSubmittedSaveStoresTheTemplateAndStripsTheRecordAndViewOptions() throws Exception {
		SPSSSyntaxWork work = host.manager.createObject(SPSSSyntaxWork.class);
		GenericWork generic = new GenericWork(work.getID().toString());
		SubmitSpssSyntaxJobRecord record = new SubmitSpssSyntaxJobRecord();
		record.setOutputFileName("scores");
		record.setSpssSyntaxFileContent(GOOD);
		record.setSpssbOutputType("spw");
		record.setStatisticsServerName("stats1");
		record.setStatisticsServerCredentialName("stats");
		// The record writes its fields as attribute pairs on the work; `showTitle` is added as an
		// extra pair to check that it is removed.
		record.writeAttributesforSyntaxSubmitJob(generic, Locale.getDefault(), host.manager);
		HostExample.addPair(generic, "showTitle", "true");
		SpssbRepositoryController controller = new SpssbRepositoryController();
		controller.setSecuritySubject(new Subject("someone"));
		controller.saveMetadata(work.getMetaObject(), generic, host.repository);
		// After saving, only the `parameters` pair is left on the work.
		List<AttributeValuePair> left = Collections.list((Enumeration<AttributeValuePair>) generic.enumerateAttributeValuePair());
		assertEquals(1, left.size());
		assertEquals("parameters", left.get(0).getAttributeName());
		String template = IOUtils.toString(work.getMetaObject().getAttributeClob("parameters"));
		assertTrue(template, template.contains("javaClass=\"" + SpssStatisticsSubmitExecutor.class.getName() + "\""));
		assertTrue(template, template.contains(host.named.get("stats1").getID().toString()));
		// Neither the syntax content nor `showTitle` is kept as its own clob on the meta object.
		assertNull(work.getMetaObject().getAttributeClob(SpssbParameters.SPSSB_SYNTAX_FILE_CONTENT.toString()));
		assertNull(work.getMetaObject().getAttributeClob("showTitle"));
	}

	@Test
	public void aRecordWithoutOutputTypeIsSavedAndAnUnknownServerGivesItsMessage() throws Exception {
		// The quoted empty string passes an empty output type, and the work is still saved.
		assertTrue(submit("untyped", GOOD, "\"\"", "stats1 stats").contains("saved work"));
		SPSSSyntaxWork work = host.manager.createObject(SPSSSyntaxWork.class);
		GenericWork generic = new GenericWork(work.getID().toString());
		HostExample.addPair(generic, "SPSSB_SYNTAX_FILE_CONTENT", GOOD);
		HostExample.addPair(generic, "SPSSB_STATISTICS_SERVER_NAME", "nowhere");
		try {
			// Saving with an unknown server name must throw instead of saving.
			new SpssbRepositoryController().saveMetadata(work.getMetaObject(), generic, host.repository);
			fail();
		} catch (SpssSyntaxMetaException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("No remote Statistics server or cluster was found for nowhere."));
		}
	}

	@Test
	public void withNoServerNamedTheFirstAvailableRunsIt() throws Exception {
		// An empty server name makes the step use the first available server.
		String printed = submit("anywhere", GOOD, "html", "\"\" stats");
		assertTrue(printed, printed.contains("code=0 success=true"));
		assertEquals("text/html", stored("anywhere.html").getMimeType());
	}

	@Test
	public void aPsppErrorIsAFailedRunWithoutArtifact() throws Exception {
		String printed = submit("broken", "NO SUCH COMMAND.\n", "text", "stats1 stats");
		assertTrue(printed, printed.contains("code=-1 success=false"));
		assertTrue(log("broken"), log("broken").contains("Exit code: 1") && log("broken").contains("The job failed"));
		// A failed run has no artifact, so the completion call carries only the execution ID.
		assertTrue(printed, printed.contains("completion call /done?SPSSB_EXECUTIONID=" + host.named.get("broken").getID() + "\n"));
	}

	@Test
	public void aRunThatWritesFilesBesideItsOutputSavesAZip() throws Exception {
		// The histogram writes an image and SAVE writes a data file beside the HTML output, so the
		// result is stored as a zip.
		submit("charts", "DATA LIST FREE /x.\nBEGIN DATA\n1 2 2 3 3 3 4\nEND DATA.\nFREQUENCIES x /HISTOGRAM.\nSAVE OUTFILE='x.sav'.\n", "html",
				"stats1 stats");
		FileVersion zip = stored("charts.htmlc");
		assertEquals("application/x-vnd.spss-htmlc", zip.getMimeType());
		// The names come from the sorted map, so they are compared in alphabetical order.
		assertEquals(List.of("output-1.png", "output.html", "x.sav"), new ArrayList<>(entries(zip.getContent()).keySet()));
	}

	/** The entries of a zip by name, each with its text. */
	private static Map<String, String> entries(byte[] zip) throws Exception {
		// The sorted map gives a name order that does not depend on the order inside the zip.
		Map<String, String> entries = new TreeMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (var entry = in.getNextEntry(); entry != null; entry = in.getNextEntry())
				entries.put(entry.getName(), new String(in.readAllBytes()));
		}
		return entries;
	}

	@Test
	public void anArchiveIsZippedInTheWorkingDirectoryThenMovedToItsTargetAndAnOutputElsewhereIsRefused() throws Exception {
		Path work = tmp.newFolder("work").toPath();
		ProcessContext context = new ProcessContext();
		// The pipe reads its file sets and working directory from the process context; only the
		// generated set is filled here.
		context.put("workingDirectory", work.toFile());
		context.put("GENERATED_FILE_SET", List.of(file("work/out.html", "out").toFile(), file("work/x.sav", "x").toFile()));
		context.put("FIXED_OUTPUT_FILE_SET", List.of());
		context.put("SYSTEM_FILE_SET", List.of());
		context.put("INITIAL_FILE_SET", Map.of());
		ObjectDescriptor source = new ObjectDescriptor(null), target = new ObjectDescriptor(null);
		source.setObjectPath(work.resolve("out.html").toString());
		// The target lies outside the working directory, in a `results` folder that does not exist
		// yet.
		target.setObjectPath(tmp.getRoot().toPath().resolve("results/out.zip").toString());
		ArchiveAggregationSpssbPipe pipe = new ArchiveAggregationSpssbPipe(null);
		pipe.setProcessContext(context);
		pipe.setSpecification(new PipeSpecification(source, target));
		pipe.process();
		assertEquals(Map.of("out.html", "out", "x.sav", "x"), entries(Files.readAllBytes(Path.of(target.getObjectPath()))));
		// The archive is built in the working directory and then moved, so no `out.zip` is left
		// there.
		assertFalse(Files.exists(work.resolve("out.zip")));

		tmp.newFolder("elsewhere");
		// The source now lies outside the working directory, so the second `process` call must
		// throw.
		source.setObjectPath(file("elsewhere/out.html", "out").toString());
		try {
			pipe.process();
			fail("an output outside the working directory was archived");
		} catch (UnsupportedOperationException expected) {
		}
	}

	/** Runs the executor as the process server would on a work carrying these attribute pairs; the completion calls. */
	private List<String> execute(SPSSSyntaxWork work, String... pairs) throws Exception {
		List<String> calls = new ArrayList<>();
		// A loopback listener on a free port records each request URI and answers 200 with no
		// body.
		HttpServer listener = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		listener.createContext("/", call -> {
			calls.add(call.getRequestURI().toString());
			call.sendResponseHeaders(200, -1);
			call.close();
		});
		listener.start();
		GenericWork generic = new GenericWork(work.getID().toString());
		HostExample.addPair(generic, SpssbParameters.SPSSB_COMPLETION_URL.toString(), "http://127.0.0.1:" + listener.getAddress().getPort() + "/done");
		// The varargs alternate name and value, so an odd count would fail on the missing value.
		for (int i = 0; i < pairs.length; i += 2)
			HostExample.addPair(generic, pairs[i], pairs[i + 1]);
		PRMSMetaManagerFactory.setRepository(host.repository);
		// Built like the process server's event for a submitted work, carrying the attribute pairs
		// set up above.
		SubmittedEvent event = new SubmittedEvent(work.getID(), new RepositoryJobHandler(host.manager, null), new UserInfo(new Subject("someone"),
				Locale.getDefault()), generic, new Date());
		CompletionStatus status = new SpssStatisticsSubmitExecutor(event).execute();
		// Stopped after `execute` returns, so only the calls made during the run are recorded.
		listener.stop(0);
		// This helper is used only for runs that must fail.
		assertFalse(status.isSuccess());
		return calls;
	}

	@Test
	public void anUnknownServerOrOutputTypeFailsWithItsMessageInTheLogAndOneCompletionCall() throws Exception {
		SPSSSyntaxWork work = host.manager.createObject(SPSSSyntaxWork.class);
		List<String> calls = execute(work, "SPSSB_SYNTAX_FILE_CONTENT", GOOD, "SPSSB_OUTPUT_TYPE", "text", "SPSSB_OUTPUT_FILE_NAME", "lost",
				"SPSSB_STATISTICS_SERVER_NAME", "nowhere");
		String log = IOUtils.toString(work.getMetaObject().getAttributeClob("logFile"));
		assertTrue(log, log.contains("Cannot find the Statistics server nowhere."));
		// Exactly one completion call, carrying only the execution ID.
		assertEquals(List.of("/done?SPSSB_EXECUTIONID=" + work.getID()), calls);

		SPSSSyntaxWork other = host.manager.createObject(SPSSSyntaxWork.class);
		// An unsupported output type also fails with one completion call and its message in the
		// log.
		assertEquals(1, execute(other, "SPSSB_SYNTAX_FILE_CONTENT", GOOD, "SPSSB_OUTPUT_TYPE", "pdf", "SPSSB_OUTPUT_FILE_NAME", "bad").size());
		log = IOUtils.toString(other.getMetaObject().getAttributeClob("logFile"));
		assertTrue(log, log.contains("The output type pdf is not valid"));
	}
}
