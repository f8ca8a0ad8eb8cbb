/*
 * Checks which modeled objects two adapters put into a MetaObjectCollector when they export an
 * element, at object scope and at version scope. Each test builds and links objects in an
 * in-memory ModeledObjectManager, then passes the element's ID to the export helper, which returns
 * the collected modeled objects in collection order. The server test checks the first element and
 * then compares the rest as a set. The output test compares the whole ordered list.
 */
package com.qualara.repository.adapter.extensions.statistics;

import static org.junit.Assert.assertEquals;

import com.qualara.cmor.MetaManager;
import com.qualara.cmor.MetaObject;
import com.qualara.cmor.generation.CommonModeledObject;
import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.metamodels.hierarchicalcontent.File;
import com.qualara.metamodels.hierarchicalcontent.FileVersion;
import com.qualara.metamodels.modelmanagement.SPSSOutputDocument;
import com.qualara.metamodels.modelmanagement.SPSSOutputPart;
import com.qualara.metamodels.modelmanagement.SPSSOutputView;
import com.qualara.metamodels.modelmanagement.SPSSServer;
import com.qualara.metamodels.softwaredeployment.DataProvider;
import com.qualara.metamodels.softwaredeployment.DeployedComponent;
import com.qualara.metamodels.softwaredeployment.DeployedSoftwareSystem;
import com.qualara.metamodels.softwaredeployment.Machine;
import com.qualara.repository.adapter.extensions.TypeAdapter;
import com.qualara.repository.adapter.transfer.MetaObjectCollector;
import com.qualara.repository.adapter.transfer.MetaScope;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.ResourceID;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** What the adapters add to an export. */
public class ExportTest {
	/**
	 * JUnit makes a new instance for each test method, so each test gets its own manager and sees
	 * no objects from another test.
	 */
	private final ModeledObjectManager manager = new MetaManager().getModeledObjectManager();

	/** The modeled objects the adapter's export of the element at the scope holds, in order. */
	private List<Object> export(TypeAdapter adapter, CommonModeledObject element, MetaScope scope) throws Exception {
		// The adapter is given only the string form of the element's ID, so the specifier carries
		// nothing but the identifier value.
		IdentificationSpecifier id = new IdentificationSpecifier();
		id.setIdentifier(new ResourceID());
		id.getIdentifier().setValue(element.getID().toString());
		// The scope is held by the collector, not passed to the adapter call. The tests below show
		// it narrowing each adapter differently: VERSION keeps only the server, while OBJECT keeps
		// only the file.
		MetaObjectCollector collector = new MetaObjectCollector(scope, manager);
		adapter.addMetaObjects(id, collector);
		List<Object> objects = new ArrayList<>();
		// The collector yields MetaObject wrappers; unwrapping keeps collection order, so the
		// tests can compare the modeled objects themselves.
		for (MetaObject o : collector.getMetaObjects())
			objects.add(o.getModeledObject());
		return objects;
	}

	@Test
	public void remoteServerObjectExportHoldsItsMachineDataProvidersAndSoftware() throws Exception {
		Machine machine = manager.createObject(Machine.class);
		SPSSServer server = manager.createObject(SPSSServer.class);
		server.setMachine(machine);
		DataProvider provider = manager.createObject(DataProvider.class);
		provider.setMachine(machine);
		// This component shares the server's machine, yet the export must leave it out: the set
		// below has four members and none of them is the component.
		manager.createObject(DeployedComponent.class).setMachine(machine);
		DeployedSoftwareSystem software = manager.createObject(DeployedSoftwareSystem.class);
		// The software system is attached to the server, not to the machine.
		server.getDeployedSoftwareSystemCollection().add(software);

		List<Object> objects = export(new RemoteServerAdapter(), server, MetaScope.OBJECT);
		// The exported element itself must come first; the order of the others is not asserted.
		assertEquals(server, objects.get(0));
		assertEquals(Set.of(server, machine, provider, software), new HashSet<>(objects));
		// The size check catches duplicates that the set comparison would hide, such as the
		// machine being collected twice.
		assertEquals(4, objects.size());
		assertEquals(List.of(server), export(new RemoteServerAdapter(), server, MetaScope.VERSION));
	}

	@Test
	public void outputVersionExportListsDocumentPartsAndViewsInOrder() throws Exception {
		File file = manager.createObject(File.class);
		FileVersion version = manager.createObject(FileVersion.class);
		version.setFile(file);
		SPSSOutputDocument doc = manager.createObject(SPSSOutputDocument.class);
		version.setMetadata(doc);
		// The expected order is the file, the version's document, then each part followed directly
		// by its views: file, doc, p1, p1a, p1b, p2, p2a, p2b.
		List<Object> expected = new ArrayList<>(List.of(file, doc));
		for (String part : new String[] {"p1", "p2"}) {
			SPSSOutputPart p = manager.createObject(SPSSOutputPart.class);
			// A part is joined to the document through setSpssDocument, and a view is joined to
			// its part through addOwnedElement.
			p.setSpssDocument(doc);
			expected.add(p);
			for (String name : new String[] {part + "a", part + "b"}) {
				SPSSOutputView view = manager.createObject(SPSSOutputView.class);
				view.setName(name);
				p.addOwnedElement(view);
				expected.add(view);
			}
		}
		// The export is started from the file, not from the version, and the FileVersion itself is
		// not in the expected list.
		assertEquals(expected, export(new SPSSOutputAdapter(), file, MetaScope.VERSION));
		assertEquals(List.of(file), export(new SPSSOutputAdapter(), file, MetaScope.OBJECT));
	}
}
