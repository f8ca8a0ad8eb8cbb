// Stand-in for the host platform's MimeType: only what the Back end calls.
package com.qualara.repository.schema;

public class MimeType {
	private String value;

	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
}
