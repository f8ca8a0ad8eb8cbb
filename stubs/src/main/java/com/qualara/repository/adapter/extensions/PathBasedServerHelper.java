// Stand-in for the host platform's PathBasedServerHelper: only what the Back end calls.
package com.qualara.repository.adapter.extensions;

import com.qualara.execution.xml.Node;
import com.qualara.execution.xml.NodeItem;
import com.qualara.execution.xml.ScheduleParameters;
import com.qualara.execution.xml.Simple;
import com.qualara.repository.RepositoryException;
import com.qualara.repository.schema.IdentificationSpecifier;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

// A path-based server definition is a scheduleParameters document whose first node holds the
// executable's path as the value of its first simple item.
public class PathBasedServerHelper {
	public static String getDocumentNode(InputStream data) throws Exception {
		ScheduleParameters parameters = ScheduleParameters.unmarshalScheduleParameters(new InputStreamReader(data, StandardCharsets.UTF_8));
		for (NodeItem item : parameters.getNode(0).getNodeItem())
			if (item.getSimple() != null)
				return item.getSimple().getValue();
		return null;
	}

	// The path must name an existing file.
	public static void validatePath(Locale locale, String path) throws RepositoryException {
		if (!new File(path).isFile())
			throw new RepositoryException(null, "Not an existing file: " + path);
	}

	public static byte[] generateAndMarshalXml(Locale locale, IdentificationSpecifier id, String pathname, String nodeName, String objectType) throws RepositoryException {
		Simple path = new Simple();
		path.setName("Path");
		path.setObjectType(objectType + ".Path");
		path.setValue(pathname);
		path.setRequired(true);
		NodeItem item = new NodeItem();
		item.setSimple(path);
		Node node = new Node();
		node.setName(nodeName);
		node.setObjectType(objectType);
		node.addNodeItem(item);
		ScheduleParameters parameters = new ScheduleParameters();
		parameters.addNode(node);
		return ScheduleParametersHelper.marshalParameters(locale, parameters, id).toString().getBytes(StandardCharsets.UTF_8);
	}
}
