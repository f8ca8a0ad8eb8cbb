// Stand-in for the host platform's IdentificationSpecifier: only what the Back end calls.
package com.qualara.repository.schema;

public class IdentificationSpecifier {
	private ResourceID identifier;
	private Version version;

	public ResourceID getIdentifier() { return identifier; }
	public void setIdentifier(ResourceID identifier) { this.identifier = identifier; }
	public Version getVersion() { return version; }
	public void setVersion(Version version) { this.version = version; }
}
