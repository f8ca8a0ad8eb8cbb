// Stand-in for the host platform's BinaryContent: only what the Back end calls.
package com.qualara.repository.schema;

public class BinaryContent {
	private byte[] content;

	public byte[] getContent() { return content; }
	public void setContent(byte[] content) { this.content = content; }
}
