// Stand-in for the host platform's ReferenceAdapterSupport: only what the Back end calls.
// On import, rewrites the repository ids in a job document through the old-to-new id table.
package com.qualara.repository.adapter.extensions.prms;

import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReferenceAdapterSupport {
	private static final String JOB_REPOSITORY_ID = "/job/@repositoryId";
	private static final String[] REPOSITORY_INPUTS = {
		"//input[@systemType='repository']/@value",
		"//input[@systemType='repository']/@default",
	};

	/** Remaps the job's repositoryId and, unless bypassed, the ids in its repository inputs' URIs. */
	public void processReferences(Document document, Map lookupTable) throws Exception {
		updateIdentifiers(new String[] {JOB_REPOSITORY_ID}, document, lookupTable);
		if (!bypassInputNodes()) {
			for (String xpath : REPOSITORY_INPUTS) {
				NodeList nodes = select(xpath, document);
				for (int i = 0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					String uri = node.getNodeValue();
					for (Object oldId : lookupTable.keySet())
						uri = uri.replace("id=" + oldId, "id=" + lookupTable.get(oldId));
					node.setNodeValue(uri);
				}
			}
		}
	}

	/** Replaces each attribute or text the xpaths select whose whole value the table maps. */
	protected void updateIdentifiers(String[] xpaths, Document document, Map lookupTable) throws Exception {
		for (String xpath : xpaths) {
			NodeList nodes = select(xpath, document);
			for (int i = 0; i < nodes.getLength(); i++) {
				Object newId = lookupTable.get(nodes.item(i).getNodeValue());
				if (newId != null)
					nodes.item(i).setNodeValue(newId.toString());
			}
		}
	}

	/** Whether the repository inputs are left as they are. */
	protected boolean bypassInputNodes() {
		return false;
	}

	private static NodeList select(String xpath, Document document) throws Exception {
		XPath path = XPathFactory.newInstance().newXPath();
		return (NodeList) path.evaluate(xpath, document, XPathConstants.NODESET);
	}
}
