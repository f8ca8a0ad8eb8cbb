// Stand-in for the host platform's ResourceID: only what the Back end calls.
package com.qualara.repository.schema;

public class ResourceID {
	private String value;

	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
}
