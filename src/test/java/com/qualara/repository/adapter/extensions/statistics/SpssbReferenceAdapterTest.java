/*
 * Checks that SpssbReferenceAdapter.processReferences rewrites ids in a job document using an
 * old-to-new map. It rewrites the job's repositoryId, all four occurrences in each server or
 * credential choice, and repositoryObject values whatever their namespace. Ids that are not in the
 * map are left unchanged, and so is the repository input URI. The document is parsed
 * namespace-aware and the results are read with XPath.
 */
package com.qualara.repository.adapter.extensions.statistics;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/** Import of a scheduled job with new ids. */
public class SpssbReferenceAdapterTest {
	/**
	 * Builds a choice in which the id appears in the first item, in the value and in the default;
	 * the second item, "keep", must stay unchanged.
	 */
	private static String choice(String type, String id) {
		return "<choice objectType=\"" + type + "\"><item value=\"" + id + "\"/><item value=\"keep\"/>"
				+ "<value>" + id + "</value><default>" + id + "</default></choice>";
	}

	@Test
	public void mappedIdsAreReplacedOthersStay() throws Exception {
		// J, S, C, R, RC and F are mapped, "other" is not, and the map entry for "unused" matches
		// nothing in the document.
		String xml = "<job repositoryId=\"J\"><scheduleParameters>"
				+ "<node objectType=\"SPSSB.General\">" + choice("SPSSB.General.SPSSServer", "S")
				+ choice("SPSSB.General.Credentials", "C") + "</node>"
				+ "<node objectType=\"Repository.General\">" + choice("Repository.General.RepositoryServer", "R")
				+ choice("Repository.General.Credentials", "RC") + "</node>"
				+ "<node><input systemType=\"repository\" value=\"spsscr:///?id=F\"/>"
				+ "<x:repositoryObject xmlns:x=\"urn:x\" value=\"F\"/><repositoryObject value=\"other\"/></node>"
				+ "</scheduleParameters></job>";
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With namespace awareness on, the prefixed repositoryObject sits in its own namespace,
		// and the adapter must rewrite it anyway.
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		new SpssbReferenceAdapter().processReferences(doc,
				Map.of("J", "j2", "S", "s2", "C", "c2", "R", "r2", "RC", "rc2", "F", "f2", "unused", "u2"));

		// The XPath has no namespace context, so plain names match only unprefixed elements; that
		// is why repositoryObject is matched with local-name().
		var xpath = XPathFactory.newInstance().newXPath();
		assertEquals("j2", xpath.evaluate("/job/@repositoryId", doc));
		String[][] groups = {{"SPSSB.General.SPSSServer", "s2"}, {"SPSSB.General.Credentials", "c2"},
				{"Repository.General.RepositoryServer", "r2"}, {"Repository.General.Credentials", "rc2"}};
		for (String[] g : groups) {
			String choice = "//choice[@objectType='" + g[0] + "']";
			// For the server choice this expects "s2 keep s2 s2".
			assertEquals(g[1] + " keep " + g[1] + " " + g[1], xpath.evaluate(choice + "/item[1]/@value", doc) + " "
					+ xpath.evaluate(choice + "/item[2]/@value", doc) + " " + xpath.evaluate(choice + "/value", doc)
					+ " " + xpath.evaluate(choice + "/default", doc));
		}
		assertEquals("f2", xpath.evaluate("//*[local-name()='repositoryObject'][1]/@value", doc));
		// The second match is the unprefixed element whose value is not in the map, so its value
		// must stay.
		assertEquals("other", xpath.evaluate("//*[local-name()='repositoryObject'][2]/@value", doc));
		// the adapter bypasses the repository inputs: their URIs are left as they are
		assertEquals("spsscr:///?id=F", xpath.evaluate("//input/@value", doc));
	}
}
