// Stand-in for the host platform's InputProcessor: the step that brings a run's repository inputs
// into its working directory.
package com.qualara.work.generic;

import com.qualara.cmor.Identifier;
import com.qualara.cmor.MetaManager;
import com.qualara.metamodels.hierarchicalcontent.File;
import com.qualara.metamodels.hierarchicalcontent.FileVersion;
import com.qualara.metamodels.modelmanagement.ExecutableContentWork;
import com.qualara.work.MacroProcessor;

import java.net.URI;
import java.nio.file.Files;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class InputProcessor extends GenericProcessor {
	public InputProcessor(GenericProcessor successor) {
		super(successor);
	}

	/**
	 * Copies each repository input of the job document that has a target (node/output) to the target's local file:
	 * the content of the file's version with the work's label (LATEST: the newest). With BYPASS_INPUT_NODES the file
	 * is the work's own, else the one the input's URI (spsscr:///?id=ID) names.
	 */
	public void process() throws Exception {
		if (!isSafeProcess())
			return;
		ProcessContext c = getProcessContext();
		MetaManager metaManager = (MetaManager) c.get("META_MANAGER");
		ExecutableContentWork work = (ExecutableContentWork) ((GenericExecutor) c.get("WORK_IMPL")).getMetaObject(metaManager).getModeledObject();
		NodeList inputs = GenericExecutor.nodes(c.get("PARAMETERS_DOCUMENT"), "//input[@systemType='repository'][node/output]");
		for (int i = 0; i < inputs.getLength(); i++) {
			Element input = (Element) inputs.item(i);
			File file = Boolean.TRUE.equals(c.get("BYPASS_INPUT_NODES")) ? work.getFile() : (File) metaManager.getModeledObjectManager()
					.findObject(Identifier.getIdentifier(new URI(input.getAttribute("value")).getQuery().substring("id=".length())));
			Element target = (Element) GenericExecutor.nodes(input, "node/output").item(0);
			java.io.File local = GenericExecutor.localFile(target.getAttribute("value"), (MacroProcessor) c.get("MACRO_PROCESSOR"));
			Files.write(local.toPath(), version(file, work.getVersionLabel()).getContent());
		}
		super.process();
	}

	private static FileVersion version(File file, String label) {
		FileVersion found = null;
		for (FileVersion version : file.getVersionCollection())
			if (label == null || label.equals("LATEST") || label.equals(version.getLabel()))
				found = version;
		if (found == null)
			throw new IllegalStateException("no version " + label + " of " + file.getName());
		return found;
	}
}
