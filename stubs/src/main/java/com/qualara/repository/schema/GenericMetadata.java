// Stand-in for the host platform's GenericMetadata: only what the Back end calls.
package com.qualara.repository.schema;

public class GenericMetadata extends MetadataBase {
	private String name;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
