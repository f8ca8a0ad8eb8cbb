// Stand-in for the host platform's PermissionType: an enumerated value, only what the Back end uses.
package com.qualara.repository.schema.types;

public class PermissionType {
	public static final PermissionType DELETE = new PermissionType("delete");

	private final String value;

	private PermissionType(String value) { this.value = value; }

	public static PermissionType valueOf(String value) {
		if (DELETE.value.equals(value)) return DELETE;
		throw new IllegalArgumentException(value);
	}

	public String toString() { return value; }
}
