// Stand-in for the host platform's Resource: only what the Back end calls.
package com.qualara.repository.schema;

public class Resource {
	private ResourceID resourceID;
	private String name;
	private Version version;
	private AccessControlList accessControlList;

	public ResourceID getResourceID() { return resourceID; }
	public void setResourceID(ResourceID resourceID) { this.resourceID = resourceID; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Version getVersion() { return version; }
	public void setVersion(Version version) { this.version = version; }
	public AccessControlList getAccessControlList() { return accessControlList; }
	public void setAccessControlList(AccessControlList accessControlList) { this.accessControlList = accessControlList; }
}
