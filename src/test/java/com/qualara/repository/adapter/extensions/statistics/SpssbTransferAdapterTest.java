/*
 * Exports a scheduled syntax job with SpssbTransferAdapter and checks what the collector holds.
 * The job is built through HostExample commands: two credentials, a repository server, a syntax
 * file, a local server whose path is that syntax file, and the schedule command that ties them
 * together. At VERSION scope the collector holds the work and its client dependencies as objects,
 * plus references, with mime types, from the work to the syntax, server, credential and repository
 * server. OBJECT scope gives only the work and no references.
 */
package com.qualara.repository.adapter.extensions.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualara.cmor.MetaObject;
import com.qualara.metamodels.modelmanagement.SPSSSyntaxWork;
import com.qualara.repository.adapter.transfer.MetaObjectCollector;
import com.qualara.repository.adapter.transfer.MetaReference;
import com.qualara.repository.adapter.transfer.MetaScope;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.ResourceID;
import com.qualara.standin.host.HostExample;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The export of a scheduled syntax job.
public class SpssbTransferAdapterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MetaObjectCollector export(HostExample host, SPSSSyntaxWork work, MetaScope scope) throws Exception {
		IdentificationSpecifier id = new IdentificationSpecifier();
		id.setIdentifier(new ResourceID());
		id.getIdentifier().setValue(work.getID().toString());
		MetaObjectCollector collector = new MetaObjectCollector(scope, host.manager);
		new SpssbTransferAdapter().addMetaObjects(id, collector);
		return collector;
	}

	@Test
	public void versionExportHoldsTheWorkItsLinksAndReferencesWhatTheyUse() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		HostExample host = new HostExample(new PrintStream(printed, true));
		Path sps = tmp.newFile("report.sps").toPath();
		Files.writeString(sps, "DESCRIPTIVES x.\n");
		Path local = tmp.newFile("local.xml").toPath();
		// The local server's Path points at the .sps file written just above, so it names an
		// existing file.
		Files.writeString(local, "<scheduleParameters><node name='SPSS server' objectType='SPSS.Server'><simple name='Path' "
				+ "objectType='SPSS.Server.Path'><value>" + sps + "</value></simple></node></scheduleParameters>");
		// The order matters: schedule uses the names report, batch, stats, repo1 and repo, so
		// every one of them must already exist.
		for (String step : new String[] { "credentials stats statsuser secret", "credentials repo admin secret local",
				"repository-server repo1 127.0.0.1 8080", "syntax report " + sps, "local-server batch " + local,
				"schedule job report batch stats repo1 repo" })
			host.run(step);
		// If any step printed "error:", the failure message shows the whole output.
		assertTrue(printed.toString(), !printed.toString().contains("error:"));
		SPSSSyntaxWork work = (SPSSSyntaxWork) host.named.get("job");

		MetaObjectCollector collector = export(host, work, MetaScope.VERSION);
		List<Object> objects = new ArrayList<>();
		for (MetaObject object : collector.getMetaObjects())
			objects.add(object.getModeledObject());
		assertEquals(work, objects.get(0));
		// Apart from the work, the exported objects must be exactly the work's client
		// dependencies.
		Set<Object> expected = new HashSet<>(work.getClientDependencyCollection());
		expected.add(work);
		assertEquals(expected, new HashSet<>(objects));
		Set<String> references = new HashSet<>();
		// References are grouped by MetaObject; only the work's references are read here.
		for (MetaReference reference : collector.getMetaReferences().get(work.getMetaObject()))
			references.add(reference.id() + " " + reference.mimeType());
		// There are exactly four references: the repo credential is referenced, but the stats
		// credential is not.
		assertEquals(Set.of(id(host, "report") + " application/x-vnd.spss-spss-syntax", id(host, "batch") + " application/x-vnd.spss-spss-serverdef",
				id(host, "repo") + " application/x-vnd.spss-credentials", id(host, "repo1") + " application/x-vnd.spss-repository-serverdef"), references);

		collector = export(host, work, MetaScope.OBJECT);
		assertEquals(List.of(work.getMetaObject()), collector.getMetaObjects());
		assertEquals(Map.of(), collector.getMetaReferences());
	}

	private static String id(HostExample host, String name) {
		return host.named.get(name).getID().toString();
	}
}
