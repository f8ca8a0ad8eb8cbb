/*
 * Runs SPSS syntax jobs end to end through the host example's text steps and checks what each run
 * leaves behind: the host's printed result line, the stored output file and the work's "logFile"
 * clob. The setUp method registers the "stats" credentials and the "batch" local server, and
 * schedule then registers a syntax file and a job on them. Most tests run the job with the "run"
 * step. The cancel test instead drives SpssbExecutor on another thread and watches its process
 * context for the operating-system process.
 */
package com.qualara.work.spssb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualara.metamodels.hierarchicalcontent.File;
import com.qualara.metamodels.modelmanagement.SPSSSyntaxWork;
import com.qualara.process.internal.PRMSMetaManagerFactory;
import com.qualara.process.scheduling.UserInfo;
import com.qualara.process.work.spi.CompletionStatus;
import com.qualara.repository.adapter.extensions.statistics.ServerAdapterTest;
import com.qualara.security.core.Subject;
import com.qualara.standin.host.HostExample;
import com.qualara.work.generic.ProcessState;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

// A scheduled job run on the local batch server stubs/statisticsb (pspp), as the host's process server runs it.
public class SpssbExecutorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Collects everything the host prints during one test, so a check sees the output of all
	 * earlier steps as well.
	 */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private HostExample host;

	@Before
	public void setUp() throws Exception {
		// Autoflush is on, so each printed line is in the buffer as soon as the step returns.
		host = new HostExample(new PrintStream(printed, true));
		Path local = tmp.newFile("local.xml").toPath();
		// The server definition is built around the absolute path of the stubs/statisticsb
		// directory.
		Files.writeString(local, ServerAdapterTest.definition(Path.of("stubs/statisticsb").toAbsolutePath().toString()));
		host.run("credentials stats statsuser secret");
		host.run("local-server batch " + local);
	}

	/** A job of the syntax, scheduled on the local batch server. */
	private SPSSSyntaxWork schedule(String name, String syntax) throws Exception {
		// TemporaryFolder.newFile fails if the file already exists, so each job name can be
		// scheduled at most once per test.
		Path sps = tmp.newFile(name + ".sps").toPath();
		Files.writeString(sps, syntax);
		host.run("syntax " + name + " " + sps);
		// The step's words are the job name, the syntax name, the server and the server
		// credentials; the schedule step stores the work in host.named under the job name.
		host.run("schedule " + name + " " + name + " batch stats");
		return (SPSSSyntaxWork) host.named.get(name);
	}

	private String log(SPSSSyntaxWork work) throws Exception {
		return IOUtils.toString(work.getMetaObject().getAttributeClob("logFile"));
	}

	/** The content of the newest version of the stored file of that name, or null. */
	private String stored(String name) throws Exception {
		for (File file : host.manager.findObjectsByType(File.class))
			if (name.equals(file.getName()))
				return new String(List.copyOf(file.getVersionCollection()).get(file.getVersionCollection().size() - 1).getContent(), StandardCharsets.UTF_8);
		return null;
	}

	private static long count(String text, String part) {
		// The part is a regular expression, and limit -1 keeps trailing empty pieces, so a match
		// at the very end still counts. For example, "a -LC_ALL b -LC_ALL" splits into 3 pieces
		// and gives 2.
		return text.split(part, -1).length - 1;
	}

	@Test
	public void localRunStoresTheOutputAndTheLog() throws Exception {
		SPSSSyntaxWork work = schedule("report", "DATA LIST LIST /x.\nBEGIN DATA\n1\n3\nEND DATA.\nDESCRIPTIVES x.\n");
		host.run("run report");
		assertTrue(printed.toString(), printed.toString().contains("run report code=0 success=true"));
		assertTrue(stored("report.html").contains("Descriptive Statistics"));
		String log = log(work);
		// The log shows the command line: the output name, then a -LC_ALL taken from the JVM
		// default locale's language, then -language. The count below checks that -LC_ALL is
		// appended only once.
		assertTrue(log, log.contains("-out \"report.html\" -LC_ALL " + Locale.getDefault().getLanguage() + " -language "));
		assertEquals(1, count(log, "-LC_ALL"));
		assertTrue(log, log.contains("Exit code: 0"));
	}

	@Test
	public void aSyntaxErrorFailsWithPsppsExitStatusInTheLog() throws Exception {
		SPSSSyntaxWork work = schedule("bad", "DATA LIST LIST /x.\nBEGIN DATA\n1\nEND DATA.\nFREQUENCIES VARIABLES=nosuch.\n");
		host.run("run bad");
		// The unknown variable "nosuch" makes pspp exit with 1, which the host reports as a failed
		// run with an ERROR status.
		assertTrue(printed.toString(), printed.toString().contains("run bad code=1 success=false warning=false ERROR"));
		assertTrue(log(work), log(work).contains("Exit code: 1") && log(work).contains("nosuch"));
		assertEquals(null, stored("bad.html"));
	}

	@Test
	public void localeOptionsAlreadyGivenAreNotAppended() throws Exception {
		SPSSSyntaxWork work = schedule("fr", "DATA LIST LIST /x.\nBEGIN DATA\n1\nEND DATA.\nLIST.\n");
		// The job's "parameters" clob is XML; the test sets the value of the AdditionalArgs
		// parameter to the user's own locale option and writes the whole document back.
		Document job = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(work.getMetaObject().getAttributeClob("parameters")));
		((Node) XPathFactory.newInstance().newXPath().evaluate("//simple[@objectType='SPSSB.General.AdditionalArgs']/value", job,
				XPathConstants.NODE)).setTextContent("-LC_ALL fr");
		StringWriter xml = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(job), new StreamResult(xml));
		// The length passed is the XML's full character count, so the clob stores the whole
		// document.
		work.getMetaObject().setAttributeClob("parameters", new StringReader(xml.toString()), xml.toString().length());
		host.run("run fr");
		// The user's arguments come between -type html and -out, and the line ends right after the
		// output name, so no second locale option follows.
		assertTrue(log(work), log(work).contains("-type html -LC_ALL fr -out \"fr.html\"" + System.lineSeparator()));
		assertEquals(1, count(log(work), "-LC_ALL"));
	}

	@Test
	public void cancelStopsALongRun() throws Exception {
		// Fifty million generated cases keep pspp busy long enough to be cancelled mid-run.
		SPSSSyntaxWork work = schedule("long", "INPUT PROGRAM.\nLOOP #i = 1 TO 50000000.\nCOMPUTE x = #i.\nEND CASE.\nEND LOOP.\n"
				+ "END FILE.\nEND INPUT PROGRAM.\nDESCRIPTIVES x.\n");
		SpssbExecutor executor = new SpssbExecutor();
		// The repository is set before init, which is given only the work's id.
		PRMSMetaManagerFactory.setRepository(host.repository);
		executor.init(work.getID(), new UserInfo(new Subject("tester"), Locale.getDefault()), null);
		// execute blocks until the run ends, so it runs on the common pool; its checked exception
		// is wrapped so that the future fails with it.
		Future<CompletionStatus> run = CompletableFuture.supplyAsync(() -> {
			try {
				return executor.execute();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// Polls every 20 ms until the context holds an OS process that has at least one child.
		while (!(executor.getProcessContext().get("OS_PROCESS") instanceof Process process && process.children().count() > 0))
			Thread.sleep(20);  // until the batch program runs pspp
		// The children are listed before cancelling, because children() lists only live processes
		// and would be empty once they are stopped.
		List<ProcessHandle> pspp = ((Process) executor.getProcessContext().get("OS_PROCESS")).children().toList();
		executor.cancel();
		CompletionStatus status = run.get(10, TimeUnit.SECONDS);
		// Waiting on each child's exit checks that cancel also stopped pspp, not just the batch
		// program; a child still running after 10 seconds fails the test with a TimeoutException.
		for (ProcessHandle stopped : pspp)
			stopped.onExit().get(10, TimeUnit.SECONDS);
		assertFalse(status.isSuccess());
		assertEquals(ProcessState.CANCEL, executor.getProcessContext().get("PROCESS_STATE"));
		// Removes the execution directory that the run recorded in its context.
		FileUtils.deleteDirectory((java.io.File) executor.getProcessContext().get("EXECUTION_ROOT_DIRECTORY"));
	}
}
