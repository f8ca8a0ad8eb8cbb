// Stand-in for the host platform's SelectedMetadata: only what the Back end calls.
package com.qualara.repository.schema;

import java.util.ArrayList;
import java.util.List;

public class SelectedMetadata {
	private final List<MetadataBase> metadata = new ArrayList<>();

	public void addMetadataBase(MetadataBase base) { metadata.add(base); }
	public MetadataBase[] getMetadataBase() { return metadata.toArray(new MetadataBase[0]); }
}
