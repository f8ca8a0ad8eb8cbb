// Stand-in for the host platform's ObjectDescriptor: names one object (a file) by URI; a plain path is taken as a file.
package com.qualara.work;

import com.qualara.repository.schema.AccessControlList;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class ObjectDescriptor {
	private final MacroProcessor macroProcessor;
	private URI uri;
	private AccessControlList accessControlList;

	public ObjectDescriptor(MacroProcessor macroProcessor) {
		this.macroProcessor = macroProcessor;
	}

	/** A URI ("file:/a/b.txt") or a file path, with macros expanded. */
	public void setObjectPath(String path) throws URISyntaxException {
		if (macroProcessor != null)
			path = macroProcessor.process(path);
		uri = path.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*") ? new URI(path)
				: new URI("file", null, new File(path).getAbsolutePath(), null);
	}

	public void setObjectPath(String path, AccessControlList accessControlList) throws URISyntaxException {
		setObjectPath(path);
		this.accessControlList = accessControlList;
	}

	public URI getObjectURI() {
		return uri;
	}

	public String getObjectPath() {
		return uri.getPath();
	}

	public boolean isFileUrl() {
		return "file".equals(uri.getScheme());
	}

	/** The parent directory's path, ending with the separator. */
	public String getParentPath() {
		return new File(uri.getPath()).getParent() + File.separator;
	}

	public String getObjectName() {
		return new File(uri.getPath()).getName();
	}

	public AccessControlList getAccessControlList() {
		return accessControlList;
	}

	public void setAccessControlList(AccessControlList accessControlList) {
		this.accessControlList = accessControlList;
	}
}
