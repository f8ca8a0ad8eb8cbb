// Stand-in for the host platform's AccessControlList: only what the Back end calls.
package com.qualara.repository.schema;

import java.util.ArrayList;
import java.util.List;

public class AccessControlList {
	private Principal owner;
	private final List<AccessControlEntry> entries = new ArrayList<>();

	public Principal getOwner() { return owner; }
	public void setOwner(Principal owner) { this.owner = owner; }
	public void addAccessControlEntry(AccessControlEntry entry) { entries.add(entry); }
	public AccessControlEntry[] getAccessControlEntry() { return entries.toArray(new AccessControlEntry[0]); }
}
