// Stand-in for the host platform's OutputProcessor: the step that stores a run's outputs in the repository.
package com.qualara.work.generic;

import com.qualara.cmor.MetaManager;
import com.qualara.cmor.MetaObject;
import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.metamodels.core.ModelElement;
import com.qualara.metamodels.core.Namespace;
import com.qualara.metamodels.hierarchicalcontent.File;
import com.qualara.metamodels.hierarchicalcontent.FileVersion;
import com.qualara.metamodels.modelmanagement.ExecutableContentWork;
import com.qualara.work.MacroProcessor;

import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OutputProcessor extends GenericProcessor {
	public OutputProcessor(GenericProcessor successor) {
		super(successor);
	}

	/**
	 * Stores each output of the job document that has a source (node/input) at the output's location
	 * (spsscr:///folder/name, under the content root the work's file is in): a new version of the file there, else a
	 * new file. The stored files' meta objects are kept under STORED_OUTPUTS.
	 */
	public void process() throws Exception {
		if (!isSafeProcess())
			return;
		ProcessContext c = getProcessContext();
		MetaManager metaManager = (MetaManager) c.get("META_MANAGER");
		ModeledObjectManager manager = metaManager.getModeledObjectManager();
		ExecutableContentWork work = (ExecutableContentWork) ((GenericExecutor) c.get("WORK_IMPL")).getMetaObject(metaManager).getModeledObject();
		Namespace root = work.getFile().getNamespace();
		while (root.getNamespace() != null)
			root = root.getNamespace();
		List<MetaObject> stored = new ArrayList<>();
		NodeList outputs = GenericExecutor.nodes(c.get("PARAMETERS_DOCUMENT"), "//output[node/input]");
		for (int i = 0; i < outputs.getLength(); i++) {
			Element output = (Element) outputs.item(i);
			Element source = (Element) GenericExecutor.nodes(output, "node/input").item(0);
			String path = new URI(output.getAttribute("value")).getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			Namespace folder = (Namespace) manager.findObject(root.getID(), path.substring(0, path.lastIndexOf('/')));
			File file = null;
			for (ModelElement element : folder.getOwnedElementCollection())
				if (element instanceof File && name.equals(element.getName()))
					file = (File) element;
			if (file == null) {
				file = manager.createObject(File.class);
				file.setName(name);
				file.setNamespace(folder);
			}
			FileVersion version = manager.createObject(FileVersion.class);
			version.setMarker(version.getMetaObject().getVersionMarker());
			version.setFile(file);
			java.io.File local = GenericExecutor.localFile(source.getAttribute("value"), (MacroProcessor) c.get("MACRO_PROCESSOR"));
			version.setContent(Files.readAllBytes(local.toPath()));
			stored.add(file.getMetaObject());
		}
		c.put("STORED_OUTPUTS", stored);
		super.process();
	}
}
