// Stand-in for the host platform's FileVersion: one version of a file (its marker and label)
// and the type-specific metadata it carries.
package com.qualara.metamodels.hierarchicalcontent;

import com.qualara.metamodels.core.ModelElement;

public class FileVersion extends ModelElement {
	public File getFile() {
		return get("file");
	}

	/** Adds the version to the file's versions. */
	public void setFile(File file) {
		if (getFile() != null)
			getFile().getVersionCollection().remove(this);
		set("file", file);
		if (file != null)
			file.getVersionCollection().add(this);
	}

	public String getMarker() {
		return get("marker");
	}

	public void setMarker(String marker) {
		set("marker", marker);
	}

	public String getLabel() {
		return get("label");
	}

	public void setLabel(String label) {
		set("label", label);
	}

	/** The version's stored bytes (the repository's content store). */
	public byte[] getContent() {
		return get("content");
	}

	public void setContent(byte[] content) {
		set("content", content);
	}

	public String getMimeType() {
		return get("mimeType");
	}

	public void setMimeType(String mimeType) {
		set("mimeType", mimeType);
	}

	public FileVersionMetadata getMetadata() {
		return get("metadata");
	}

	public void setMetadata(FileVersionMetadata metadata) {
		set("metadata", metadata);
	}
}
