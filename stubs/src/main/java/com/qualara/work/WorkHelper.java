// Stand-in for the host platform's WorkHelper: only what the Back end calls.
package com.qualara.work;

import com.qualara.cmor.MetaException;
import com.qualara.cmor.MetaManager;
import com.qualara.cmor.MetaObject;
import com.qualara.language.StringWorksBase;
import com.qualara.metamodels.modelmanagement.ExecutableContentWork;
import com.qualara.process.scheduling.AttributeValuePair;
import com.qualara.process.scheduling.GenericWork;
import com.qualara.process.scheduling.SchedulingException;
import com.qualara.process.scheduling.Work;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.ResourceID;
import com.qualara.repository.uri.SPSSCRURIHelper;
import com.qualara.util.xml.XPathHelper;

import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class WorkHelper {
	private static final Logger LOG = Logger.getLogger(WorkHelper.class);
	private static final String WARNING_EXPRESSION = "/job/scheduleParameters/node[@objectType='General.Completion']/simple[@name='warningExpression']/";

	/** The job document the work carries as its "parameters" attribute. */
	public static Document createParametersDocument(Work work) throws SchedulingException {
		String xml = null;
		for (Enumeration e = ((GenericWork) work).enumerateAttributeValuePair(); e.hasMoreElements();) {
			AttributeValuePair pair = (AttributeValuePair) e.nextElement();
			if ("parameters".equals(pair.getAttributeName()))
				xml = pair.getValue();
		}
		if (xml == null || xml.isEmpty())
			throw new SchedulingException(work.getUuid(), "the work has no parameters document");
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new SchedulingException(work.getUuid(), "the parameters document cannot be read: " + e.getMessage());
		}
	}

	/** Keeps the job's warning expression (its value, else its default) on the work. */
	public static void saveWarningExpression(Document document, ExecutableContentWork work, Locale locale) throws SchedulingException {
		XPathHelper xpath = new XPathHelper(document);
		String expression = xpath.getNodeValue(WARNING_EXPRESSION + "value");
		if (expression == null || expression.isEmpty())
			expression = xpath.getNodeValue(WARNING_EXPRESSION + "default");
		work.setWarningExpression(expression == null || expression.isEmpty() ? null : expression);
	}

	/** The repository URI of the artifact: spsscr:///?id=ID */
	public static URI getUriToArtifact(MetaObject artifact) throws MetaException, SchedulingException {
		ResourceID id = new ResourceID();
		id.setValue(artifact.getID().toString());
		IdentificationSpecifier spec = new IdentificationSpecifier();
		spec.setIdentifier(id);
		try {
			return SPSSCRURIHelper.getUriWithNoAuthority(spec);
		} catch (URISyntaxException e) {
			throw new SchedulingException(id.getValue(), e.getMessage());
		}
	}

	/** The message text of the key ("$$bundle/key" or "bundle/key"), formatted with the parameters. */
	public static String getLocalizedMessage(Locale locale, String key, Object[] params) {
		String text = StringWorksBase.getI18nText(locale).get(key);
		return params == null || params.length == 0 ? text : MessageFormat.format(text, params);
	}

	/** Puts every file under the directory (recursively) into the map, with its last-modified time. */
	public static void listFiles(File directory, Map files) {
		File[] children = directory.listFiles();
		if (children == null)
			return;
		for (File child : children) {
			if (child.isDirectory())
				listFiles(child, files);
			else
				files.put(child, Long.valueOf(child.lastModified()));
		}
	}

	/** Ends a transaction that is still open, as after a failure. */
	public static void rollbackOnFailure(MetaManager metaManager) {
		if (metaManager == null || !metaManager.isActive())
			return;
		try {
			metaManager.rollbackTransaction();
		} catch (MetaException e) {
			LOG.error("rollback failed", e);
		}
	}
}
