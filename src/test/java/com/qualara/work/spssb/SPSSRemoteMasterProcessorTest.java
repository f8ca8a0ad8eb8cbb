package com.qualara.work.spssb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualara.metamodels.hierarchicalcontent.File;
import com.qualara.process.internal.PRMSMetaManagerFactory;
import com.qualara.process.scheduling.UserInfo;
import com.qualara.process.work.spi.CompletionStatus;
import com.qualara.security.core.Subject;
import com.qualara.standin.host.HostExample;
import com.qualara.standin.statistics.StatisticsServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// A scheduled job run on the stand-in Statistics server, or on a cluster of them.
public class SPSSRemoteMasterProcessorTest {
	private static final String N_TIMES_X = "DATA LIST LIST /x (F3.0).\nBEGIN DATA\n1\n2\n3\nEND DATA.\nCOMPUTE y = x * @n.\nLIST.\n";
	/**
	 * The executor writes the rewritten syntax and log lines with the platform line separator, so
	 * expectations use it.
	 */
	private static final String NL = System.lineSeparator();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Started once on a free port for the class, with the only user and password it accepts.
	 */
	private static StatisticsServer server;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	/**
	 * Every executor created by `start`, so the cleanup method can delete its execution root.
	 */
	private final List<SpssbExecutor> executors = new ArrayList<>();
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
		host.run("credentials stats statsuser secret");
		// `stats1` points at the shared server with weight 1.
		host.run("remote-server stats1 " + definition(tmp.getRoot().toPath(), "stats1", server.getPort(), 1));
	}

	@After
	public void deleteExecutionRoots() throws Exception {
		// Directly run executors keep their execution roots, which are deleted here.
		for (SpssbExecutor executor : executors)
			FileUtils.deleteDirectory((java.io.File) executor.getProcessContext().get("EXECUTION_ROOT_DIRECTORY"));
	}

	/** A remote server definition file NAME.xml in the folder: the server on 127.0.0.1:PORT, no SSL. */
	static Path definition(Path folder, String name, int port, double weight) throws Exception {
		// Also used by the submit tests to write their server definition.
		return Files.writeString(folder.resolve(name + ".xml"), "<scheduleParameters><node name='SPSS server' "
				+ "objectType='SPSS.Server'><simple name='Host name' objectType='SPSS.Server.Host.Name'><value>127.0.0.1</value></simple>"
				+ "<simple name='Port number' objectType='SPSS.Server.Port.Number'><value>" + port + "</value></simple>"
				+ "<boolean name='SSL Selection' objectType='Server.SPSS.SSL'><value>false</value></boolean><simple name='Server weight' "
				+ "objectType='SPSS.Server.Weight'><value>" + weight + "</value></simple></node></scheduleParameters>");
	}

	/** The syntax (bytes) imported and scheduled as job NAME with the step's other arguments (server, credentials, ...). */
	private void schedule(String name, byte[] syntax, String arguments) throws Exception {
		// The syntax is written to NAME.sps in the temp folder, then imported under NAME.
		host.run("syntax " + name + " " + Files.write(tmp.getRoot().toPath().resolve(name + ".sps"), syntax));
		// The job gets the same name as the syntax object, so `named.get(name)` finds the job
		// afterwards.
		host.run("schedule " + name + " " + name + " " + arguments);
	}

	/** Runs the job as the host's process server does, keeping its execution root for the test to read. */
	private SpssbExecutor start(String job) {
		// The repository must be set on the factory before `init`, which reads the job by its ID.
		SpssbExecutor executor = new SpssbExecutor();
		PRMSMetaManagerFactory.setRepository(host.repository);
		executor.init(host.named.get(job).getID(), new UserInfo(new Subject("tester"), Locale.US), null);
		executors.add(executor);
		return executor;
	}

	private static byte[] read(SpssbExecutor executor, String name) throws Exception {
		// Reads a file the run left in its execution root, such as the rewritten `syntax.sps` or
		// `__log__.txt`.
		return Files.readAllBytes(((java.io.File) executor.getProcessContext().get("EXECUTION_ROOT_DIRECTORY")).toPath().resolve(name));
	}

	/** The host's `run` step; its log, stored with the run. */
	private String run(String job) throws Exception {
		host.run("run " + job);
		// The step stores the run log on the job's meta object as the `logFile` clob.
		return IOUtils.toString(host.named.get(job).getMetaObject().getAttributeClob("logFile"));
	}

	private String stored(String name) throws Exception {
		// Returns the first version's content decoded as UTF-8 for the first file with that name,
		// or null if none matches.
		for (File file : host.manager.findObjectsByType(File.class))
			if (name.equals(file.getName()))
				return new String(List.copyOf(file.getVersionCollection()).get(0).getContent(), StandardCharsets.UTF_8);
		return null;
	}

	@Test
	public void aJobRunsOnTheServerWithItsSettingsVariablesAndRepositoryLogin() throws Exception {
		host.run("credentials repo admin s3cret local");
		host.run("repository-server repo1 127.0.0.1 8080");
		// The arguments give the server, the credentials, the repository server and its
		// credentials, and the variable n=10.
		schedule("scaled", N_TIMES_X.getBytes(StandardCharsets.UTF_8), "stats1 stats repo1 repo n=10");
		SpssbExecutor executor = start("scaled");
		CompletionStatus status = executor.execute();
		assertTrue(status.isSuccess());
		// Tags are replaced by spaces so the row 3 / 30.00 can match across table cells.
		assertTrue(stored("scaled.html"), stored("scaled.html").replaceAll("<[^>]*>", " ").matches("(?s).*\\b3\\s+30\\.00\\b.*"));
		String syntax = new String(read(executor, "syntax.sps"), StandardCharsets.UTF_8);
		// The expected prefix: printback off, locale set, `@n` defined from n=10, then a
		// repository connect with the repository login.
		String head = String.join(NL, "SET PRINTBACK=NONE.", "SET LOCALE='en_US'.", "DEFINE @n ()", "    10", "!ENDDEFINE.",
				"REPOSITORY CONNECT", "    /SERVER HOST='127.0.0.1:8080' SSL=NO", "    /LOGIN  USER='admin' PASSWORD='");
		// After the user name comes a hex password flagged as encrypted, then printback is turned
		// back on, followed by the original syntax unchanged.
		assertTrue(syntax, syntax.startsWith(head) && syntax.substring(head.length()).matches("[0-9A-F]+' PROVIDER='local' ENCRYPTEDPWD=YES\\."
				+ NL + "SET PRINTBACK=LISTING\\." + NL + Pattern.quote(N_TIMES_X)));
		// The plain password from the repository credentials never appears in the rewritten file.
		assertFalse(syntax.contains("s3cret"));
		String file = new java.io.File((java.io.File) executor.getProcessContext().get("EXECUTION_ROOT_DIRECTORY"), "syntax.sps").getCanonicalPath();
		for (java.io.File fd : new java.io.File("/proc/self/fd").listFiles())  // read twice (no byte-order mark), closed both times
			assertFalse(file.equals(fd.getCanonicalPath()));
	}

	@Test
	public void noServerListeningLogsServerDownAndFails() throws Exception {
		int port;
		// The socket is bound and then closed, so nothing listens on the port that the definition
		// names.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
			host.run("remote-server gone " + definition(tmp.getRoot().toPath(), "gone", port, 1));
		}
		schedule("down", N_TIMES_X.getBytes(StandardCharsets.UTF_8), "gone stats");
		String log = run("down");
		// The host step prints the run's code and success flag.
		assertTrue(printed.toString(), printed.toString().contains("run down code=-2147483647 success=false"));
		assertTrue(log, log.contains("The Statistics server cannot be reached." + NL)
				&& log.contains("The server 127.0.0.1 cannot be reached on port " + port + "."));
	}

	@Test
	public void aPsppErrorGivesItsExitValueAndTheOutputInStdout() throws Exception {
		// FREQUENCIES names an undefined variable, so pspp exits with an error.
		schedule("bad", "DATA LIST LIST /x.\nBEGIN DATA\n1\nEND DATA.\nFREQUENCIES VARIABLES=nosuch.\n".getBytes(StandardCharsets.UTF_8), "stats1 stats");
		String log = run("bad");
		assertTrue(printed.toString(), printed.toString().contains("run bad code=1 success=false warning=false ERROR"));
		assertTrue(log, log.contains("Exit code: 1" + NL + "The job failed on the Statistics server."));
		// Searches only after the standard-output header, so the pspp message must be in the
		// captured output section.
		assertTrue(log, log.substring(log.indexOf("--- Standard output ---")).contains("nosuch is not a variable name"));
	}

	@Test
	public void aRejectedLoginIsLogged() throws Exception {
		host.run("credentials wrong statsuser nope");
		schedule("rejected", N_TIMES_X.getBytes(StandardCharsets.UTF_8), "stats1 wrong");
		String log = run("rejected");
		assertTrue(log, log.startsWith("The Statistics server rejected the job (login refused or no free license)." + NL + "Exit code: 1" + NL));
	}

	@Test
	public void cancelDuringARunIsLogged() throws Exception {
		// A job that runs long enough to be cancelled mid-run.
		schedule("long", "HOST COMMAND=['sleep 30'].\n".getBytes(StandardCharsets.UTF_8), "stats1 stats");
		SpssbExecutor executor = start("long");
		// `execute` blocks, so it runs on another thread while this thread waits for pspp and
		// cancels.
		CompletableFuture<CompletionStatus> run = CompletableFuture.supplyAsync(() -> {
			try {
				return executor.execute();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		ProcessHandle pspp;  // the server (in this JVM) runs the job with pspp
		// Polls every 20 ms until a descendant process whose command ends with "pspp" appears,
		// meaning the job has started.
		while ((pspp = ProcessHandle.current().descendants().filter(p -> p.info().command().orElse("").endsWith("pspp"))
				.findFirst().orElse(null)) == null)
			Thread.sleep(20);
		// The children are taken before cancelling, so any still alive after pspp exits can be
		// destroyed.
		List<ProcessHandle> sleeping = pspp.descendants().toList();
		executor.cancel();
		// Cancelling must make the run finish unsuccessfully within 10 seconds, and pspp must then
		// exit.
		assertFalse(run.get(10, TimeUnit.SECONDS).isSuccess());
		pspp.onExit().get(10, TimeUnit.SECONDS);
		sleeping.forEach(ProcessHandle::destroy);
		// The log is read from the execution root's file, as this run did not go through the host
		// `run` step.
		String log = new String(read(executor, "__log__.txt"), StandardCharsets.UTF_8);
		assertTrue(log, log.startsWith("The job was cancelled on the Statistics server." + NL));
	}

	@Test
	public void aClusterJobRunsOnTheMemberTheRouterPicks() throws Exception {
		try (ServerSocket closed = new ServerSocket(0)) {  // weight 0: never picked
			host.run("remote-server gone " + definition(tmp.getRoot().toPath(), "gone", closed.getLocalPort(), 0));
		}
		host.run("cluster pool gone stats1");
		schedule("pooled", N_TIMES_X.getBytes(StandardCharsets.UTF_8), "pool stats n=2");
		SpssbExecutor executor = start("pooled");
		assertTrue(executor.execute().isSuccess());
		// The member with weight 0 is skipped, so the run is recorded against `stats1`.
		assertEquals(host.named.get("stats1").getID().toString(), executor.getRemoteContext().getServerIdentifier());
	}

	@Test
	public void aUtf8ByteOrderMarkStaysAtTheFront() throws Exception {
		// The UTF-8 byte-order mark, placed in front of the syntax bytes below.
		byte[] bom = { (byte) 0xef, (byte) 0xbb, (byte) 0xbf };
		byte[] syntax = ("DATA LIST LIST /x.\nBEGIN DATA\n1\nEND DATA.\nVARIABLE LABELS x 'Größe'.\nDISPLAY LABELS.\n").getBytes(StandardCharsets.UTF_8);
		byte[] marked = new byte[bom.length + syntax.length];
		System.arraycopy(bom, 0, marked, 0, 3);
		System.arraycopy(syntax, 0, marked, 3, syntax.length);
		schedule("marked", marked, "stats1 stats");
		SpssbExecutor executor = start("marked");
		assertTrue(executor.execute().isSuccess());
		String rewritten = new String(read(executor, "syntax.sps"), StandardCharsets.UTF_8);
		// The mark moves ahead of the added prefix, and the original syntax without the mark
		// closes the file.
		assertTrue(rewritten, rewritten.startsWith("\ufeffSET PRINTBACK=NONE." + NL) && rewritten.endsWith(NL + new String(syntax, StandardCharsets.UTF_8)));
		// The non-ASCII label must survive into the stored HTML result.
		assertTrue(stored("marked.html"), stored("marked.html").contains("Größe"));
	}
}
