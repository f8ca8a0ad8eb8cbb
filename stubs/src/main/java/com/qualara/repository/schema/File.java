// Stand-in for the host platform's File resource: only what the Back end calls.
package com.qualara.repository.schema;

import java.util.ArrayList;
import java.util.List;

public class File extends Resource {
	private BinaryContent binaryContent;
	private MimeType mimeType;
	private final List<GenericMetadata> genericMetadata = new ArrayList<>();

	public BinaryContent getBinaryContent() { return binaryContent; }
	public void setBinaryContent(BinaryContent binaryContent) { this.binaryContent = binaryContent; }
	public MimeType getMimeType() { return mimeType; }
	public void setMimeType(MimeType mimeType) { this.mimeType = mimeType; }
	public void addGenericMetadata(GenericMetadata metadata) { genericMetadata.add(metadata); }
	public GenericMetadata[] getGenericMetadata() { return genericMetadata.toArray(new GenericMetadata[0]); }
}
