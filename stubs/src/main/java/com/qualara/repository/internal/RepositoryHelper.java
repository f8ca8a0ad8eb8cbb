// Stand-in for the host platform's RepositoryHelper: only what the Back end calls.
package com.qualara.repository.internal;

import com.qualara.execution.xml.ScheduleParameters;
import com.qualara.repository.schema.ActionList;
import com.qualara.repository.schema.ActionSpecificationType;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ResolverException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class RepositoryHelper {
	/** The process context entry naming the repository command under way. */
	public static final String COMMAND = "command";
	public static final String TRANSFER_RESOURCE_COMMAND = "transferResource";

	/** A castor marshaller of the execution beans (the mapping holds every class), writing to out. */
	public static Marshaller getMarshaller(Class<?> type, Writer out) throws ResolverException, IOException {
		return ScheduleParameters.marshaller(out);
	}

	/** actionList › actionSpecification (@action) › the specification's XML document element. */
	public static Document createDocument(ActionList actions) throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document document = builder.newDocument();
		Element root = document.createElement("actionList");
		document.appendChild(root);
		for (ActionSpecificationType spec : actions.getActionSpecification()) {
			Element element = document.createElement("actionSpecification");
			element.setAttribute("action", spec.getAction());
			Document specification = builder.parse(new InputSource(new StringReader(spec.getSpecification())));
			element.appendChild(document.importNode(specification.getDocumentElement(), true));
			root.appendChild(element);
		}
		return document;
	}

	/** Whether the repository is transferring (importing) a resource, as the process context says. */
	public static boolean isTransferResourceCommand(Map<String, Object> processContext) {
		return TRANSFER_RESOURCE_COMMAND.equals(processContext.get(COMMAND));
	}
}
