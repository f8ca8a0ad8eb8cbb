/*
 * Schedules and unschedules syntax work through the host example's steps, then inspects the
 * repository. It checks the work's file link and version label, its dependencies, the artifact
 * URI, that unscheduling deletes the work and its links, that rescheduling replaces them, and that
 * bad choices are refused with localized SchedulingException messages. setUp creates a remote
 * server object by hand and the local server, repository server, credentials and cluster with
 * steps.
 */
package com.qualara.work.spssb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualara.cmor.MetaObject;
import com.qualara.metamodels.core.Dependency;
import com.qualara.metamodels.core.Namespace;
import com.qualara.metamodels.modelmanagement.SPSSServer;
import com.qualara.metamodels.modelmanagement.SPSSSyntaxWork;
import com.qualara.metamodels.softwaredeployment.Machine;
import com.qualara.repository.adapter.RootHelper;
import com.qualara.repository.adapter.extensions.statistics.ServerAdapterTest;
import com.qualara.standin.host.HostExample;
import com.qualara.work.WorkHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Scheduling a syntax job, through the host example's schedule and unschedule steps.
public class SpssbRepositoryControllerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private HostExample host;

	@Before
	public void setUp() throws Exception {
		host = new HostExample(new PrintStream(printed, true));
		Path sps = tmp.newFile("report.sps").toPath();
		Files.writeString(sps, "DESCRIPTIVES x.\n");
		Path local = tmp.newFile("local.xml").toPath();
		// The local server's definition is given the .sps path; no test here runs a job.
		Files.writeString(local, ServerAdapterTest.definition(sps.toString()));
		// a remote server as its adapter leaves it (no server to probe here)
		SPSSServer remote = host.manager.createObject(SPSSServer.class);
		remote.setName("stats1");
		remote.setMachine(host.manager.createObject(Machine.class));
		remote.setNamespace((Namespace) host.manager.findObject(RootHelper.SERVERS_NAMESPACE_IDENTIFIER));
		host.named.put("stats1", remote);
		// "cluster pool stats1" comes last among these steps, after "stats1" has been registered.
		run("credentials stats statsuser secret", "credentials repo admin secret local", "repository-server repo1 127.0.0.1 8080",
				"syntax report " + sps, "local-server batch " + local, "cluster pool stats1");
	}

	private void run(String... steps) {
		for (String step : steps)
			host.run(step);
		// Fails if "error:" appears anywhere in the printed text, including the output of earlier
		// steps.
		assertTrue(printed.toString(), !printed.toString().contains("error:"));
	}

	/** The dependencies the last schedule step printed: type, kind, suppliers and credentials. */
	private List<String> uses() {
		String text = printed.toString();
		// Takes the text after the line that starts with the last "\njob ", trims it and splits it
		// into lines, dropping the whitespace around each one. For example, "job x\n
		// UsesExecutable batch\n" gives ["UsesExecutable batch"]. If no such line exists,
		// lastIndexOf gives -1 and the search starts at the beginning of the text.
		return List.of(text.substring(text.indexOf('\n', text.lastIndexOf("\njob ") + 1) + 1).strip().split("\\s*\n\\s*"));
	}

	@Test
	public void scheduleLinksTheWorkAndUnscheduleDeletesItWithItsLinks() throws Exception {
		run("schedule job report batch stats repo1 repo");
		SPSSSyntaxWork work = (SPSSSyntaxWork) host.named.get("job");
		assertEquals(host.named.get("report"), work.getFile());
		// No version was named in the step, so the work gets LATEST.
		assertEquals("LATEST", work.getVersionLabel());
		assertEquals(List.of("UsesExecutable batch", "UsesConnection repository_connection repo1 credentials repo"), uses());
		MetaObject file = work.getFile().getMetaObject();
		assertEquals("spsscr:///?id=" + file.getID(), new SpssbRepositoryController().getUriToArtifact(file, work.getMetaObject(), host.repository).toString());

		// The dependencies are copied before unscheduling so their ids can still be checked after
		// the work is gone.
		List<Dependency> links = new ArrayList<>(work.getClientDependencyCollection());
		run("unschedule job");
		assertNull(host.manager.findObject(work.getID()));
		for (Dependency link : links)
			assertNull(host.manager.findObject(link.getID()));
	}

	@Test
	public void reschedulingReplacesTheDependenciesAndAClusterGetsAUsesServer() throws Exception {
		// The same job is scheduled again on the cluster without a repository, so only one
		// dependency should be left in the whole repository.
		run("schedule job report stats1 stats repo1 repo", "schedule job report pool stats");
		assertEquals(List.of("UsesServer pool credentials stats"), uses());
		assertEquals(1, host.manager.findObjectsByType(Dependency.class).size());
	}

	@Test
	public void badChoicesGiveTheSchedulingExceptionsTheCodeNames() {
		// Has the 36-hex-digit form an id takes, but no object here is given it.
		String unknown = "0123456789abcdef0123456789abcdef0123";
		assertRefused("no_spss_server", "schedule a report " + unknown + " stats");
		assertRefused("no_spss_cred", "schedule b report stats1 \"\"");
		assertRefused("no_spss_cred", "schedule c report stats1 " + unknown);
		// "not-an-id" is not in id form at all, while the next step uses a well-formed id that
		// finds nothing; both give the same key.
		assertRefused("no_repository_cred", "schedule d report stats1 stats repo1 not-an-id");
		assertRefused("no_repository_cred", "schedule e report stats1 stats repo1 " + unknown);
	}

	private void assertRefused(String key, String step) {
		// The buffer is cleared so the check sees only this step's output.
		printed.reset();
		host.run(step);
		// The expected message is the "$$prms/" + key text in the default locale.
		String message = WorkHelper.getLocalizedMessage(Locale.getDefault(), "$$prms/" + key, null);
		assertTrue(printed.toString(), printed.toString().contains("SchedulingException: " + message));
	}
}
