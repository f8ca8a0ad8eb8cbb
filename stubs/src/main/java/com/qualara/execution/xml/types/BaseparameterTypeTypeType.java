// Stand-in for the host platform's BaseparameterTypeTypeType: only what the Back end calls.
package com.qualara.execution.xml.types;

import java.util.HashMap;
import java.util.Map;

// Enumerated values of the type of a simple parameter; the XML holds toString().
public final class BaseparameterTypeTypeType {
	private static final Map<String, BaseparameterTypeTypeType> VALUES = new HashMap<>();
	public static final BaseparameterTypeTypeType INT = new BaseparameterTypeTypeType("int");
	private final String value;

	private BaseparameterTypeTypeType(String value) { this.value = value; VALUES.put(value, this); }

	public static BaseparameterTypeTypeType valueOf(String value) {
		BaseparameterTypeTypeType type = VALUES.get(value);
		if (type == null) throw new IllegalArgumentException(value + " is not a valid BaseparameterTypeTypeType");
		return type;
	}

	public String toString() { return value; }
}
