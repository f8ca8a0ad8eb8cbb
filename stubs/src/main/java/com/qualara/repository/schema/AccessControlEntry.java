// Stand-in for the host platform's AccessControlEntry: only what the Back end calls.
package com.qualara.repository.schema;

import com.qualara.repository.schema.types.PermissionType;

public class AccessControlEntry {
	private Principal principal;
	private PermissionType permission;

	public Principal getPrincipal() { return principal; }
	public void setPrincipal(Principal principal) { this.principal = principal; }
	public PermissionType getPermission() { return permission; }
	public void setPermission(PermissionType permission) { this.permission = permission; }
}
