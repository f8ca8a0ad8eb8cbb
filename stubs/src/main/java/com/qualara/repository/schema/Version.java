// Stand-in for the host platform's Version: only what the Back end calls.
package com.qualara.repository.schema;

import java.util.ArrayList;
import java.util.List;

public class Version extends MetadataBase {
	private String marker;
	private final List<String> labels = new ArrayList<>();

	public String getMarker() { return marker; }
	public void setMarker(String marker) { this.marker = marker; }
	public void addLabel(String label) { labels.add(label); }
	public String[] getLabel() { return labels.toArray(new String[0]); }
	public int getLabelCount() { return labels.size(); }
}
