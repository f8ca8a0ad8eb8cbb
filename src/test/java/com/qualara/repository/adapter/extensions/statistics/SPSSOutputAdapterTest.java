/*
 * Drives SPSSOutputAdapter's view handling on one File that has one FileVersion. updateResource
 * takes the commands ADD_VIEWS and DELETE_VIEWS as generic string metadata. initializeResource
 * answers the requests GET_ALL_VIEWS, GET_PART_VIEWS and GET_VIEW_DATA by filling generic metadata
 * on a schema File. The update helper sends one command, and the ask helper returns the reply as
 * ordered name=value strings, so each test checks the full listing after its changes. Views sit
 * under parts of an SPSSOutputDocument held as the version's metadata.
 */
package com.qualara.repository.adapter.extensions.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualara.cmor.MetaManager;
import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.metamodels.hierarchicalcontent.File;
import com.qualara.metamodels.hierarchicalcontent.FileVersion;
import com.qualara.metamodels.modelmanagement.SPSSOutputDocument;
import com.qualara.metamodels.modelmanagement.SPSSSyntax;
import com.qualara.repository.schema.GenericMetadata;
import com.qualara.repository.schema.GenericStringMetadata;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.MetadataBase;
import com.qualara.repository.schema.ResourceID;
import com.qualara.repository.schema.SelectedMetadata;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class SPSSOutputAdapterTest {
	private final ModeledObjectManager manager = new MetaManager().getModeledObjectManager();
	private final SPSSOutputAdapter adapter = new SPSSOutputAdapter();
	private File file;
	private FileVersion version;

	/**
	 * Each test starts with a fresh file and version; the version has no metadata until a test
	 * sets it or the first add creates it.
	 */
	@Before
	public void storeDocument() throws Exception {
		file = manager.createObject(File.class);
		version = manager.createObject(FileVersion.class);
		version.setFile(file);
	}

	private static GenericStringMetadata meta(String name, String value) {
		GenericStringMetadata m = new GenericStringMetadata();
		m.setName(name);
		m.setValue(value);
		return m;
	}

	/** Sends the command with name, description, partid and vizml as the host does. */
	private void update(String command, String part, String view, String description, String vizml) throws Exception {
		// This is the schema File carrying the request, not the metamodel File imported above,
		// which is the stored object.
		com.qualara.repository.schema.File input = new com.qualara.repository.schema.File();
		// All five fields are sent every time, even for deletes, where description and vizml are
		// empty.
		for (GenericStringMetadata m : new GenericStringMetadata[] {meta("COMMAND", command), meta("name", view),
				meta("description", description), meta("partid", part), meta("vizml", vizml)})
			input.addGenericMetadata(m);
		// The target names the File by its ID, and updateResource must return that same File.
		IdentificationSpecifier target = new IdentificationSpecifier();
		target.setIdentifier(new ResourceID());
		target.getIdentifier().setValue(file.getID().toString());
		assertEquals(file, adapter.updateResource(manager, target, input));
	}

	/** The generic metadata initializeResource adds for the request, as name=value. */
	private List<String> ask(MetadataBase... request) throws Exception {
		SelectedMetadata selected = new SelectedMetadata();
		for (MetadataBase m : request)
			selected.addMetadataBase(m);
		List<String> got = new ArrayList<>();
		// The reply is cast to the schema File; every item in it is expected to be string
		// metadata, and the cast below fails otherwise.
		com.qualara.repository.schema.File f = (com.qualara.repository.schema.File) adapter.initializeResource(manager, file, selected, null);
		for (GenericMetadata m : f.getGenericMetadata())
			got.add(m.getName() + "=" + ((GenericStringMetadata) m).getValue());
		return got;
	}

	private List<String> allViews() throws Exception {
		GenericMetadata all = new GenericMetadata();
		// GET_ALL_VIEWS is sent as plain GenericMetadata without a value, while the other requests
		// carry a value and so are built with meta.
		all.setName("GET_ALL_VIEWS");
		return ask(all);
	}

	@Test
	public void viewsAreAddedListedReadAndDeleted() throws Exception {
		// This vizml contains both a bare \n and a \r\n line break.
		update("ADD_VIEWS", "p1", "v1", "Means", "<viz>\n<graph/>\r\n</viz>");
		update("ADD_VIEWS", "p2", "v2", "Counts", "<viz/>");
		// Each listing entry has the form view=part~~~description, for example v1=p1~~~Means, and
		// entries come in the order they were added.
		assertEquals(List.of("v1=p1~~~Means", "v2=p2~~~Counts"), allViews());
		// The value of GET_PART_VIEWS is the part id, so only p2's view is listed.
		assertEquals(List.of("v2=p2~~~Counts"), ask(meta("GET_PART_VIEWS", "p2")));
		// the vizml comes back joined without its line breaks
		assertEquals(List.of("name=v1", "description=Means", "partid=p1", "vizml=<viz><graph/></viz>"),
				ask(meta("GET_VIEW_DATA", "p1"), meta("name", "v1")));
		// A delete names the view by its part and its name; the empty description and vizml are
		// ignored.
		update("DELETE_VIEWS", "p1", "v1", "", "");
		assertEquals(List.of("v2=p2~~~Counts"), allViews());
	}

	@Test
	public void viewAddedTwiceIsUpdatedNotDoubled() throws Exception {
		update("ADD_VIEWS", "p1", "v1", "old", "<old/>");
		// A second add with the same part and name replaces the description and vizml instead of
		// adding a new entry.
		update("ADD_VIEWS", "p1", "v1", "new", "<new/>");
		assertEquals(List.of("v1=p1~~~new"), allViews());
		// Index 3 is vizml, the fourth field in the reply order name, description, partid, vizml.
		assertEquals("vizml=<new/>", ask(meta("GET_VIEW_DATA", "p1"), meta("name", "v1")).get(3));
		// Both adds used part p1, so the document still has exactly one part.
		assertEquals(1, ((SPSSOutputDocument) version.getMetadata()).getPartCollection().size());
	}

	@Test
	public void deletingViewOfUnknownPartChangesNothing() throws Exception {
		update("ADD_VIEWS", "p1", "v1", "Means", "<viz/>");
		// Part p9 does not exist, so deleting v1 under it raises no error and leaves v1 under p1.
		update("DELETE_VIEWS", "p9", "v1", "", "");
		assertEquals(List.of("v1=p1~~~Means"), allViews());
	}

	@Test
	public void versionWithOtherMetadataGetsAnOutputDocumentOnFirstAdd() throws Exception {
		SPSSSyntax other = manager.createObject(SPSSSyntax.class);
		version.setMetadata(other);
		// When the version holds non-output metadata, listing returns nothing instead of failing.
		assertTrue(allViews().isEmpty());
		update("ADD_VIEWS", "p1", "v1", "Means", "<viz/>");
		assertTrue(version.getMetadata() instanceof SPSSOutputDocument);
		// The replaced SPSSSyntax is removed from the manager, not just unlinked from the version.
		assertNull(manager.findObject(other.getID()));
		assertEquals(List.of("v1=p1~~~Means"), allViews());
	}
}
