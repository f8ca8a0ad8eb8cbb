// Stand-in for the host platform's InputSystemTypeType: only what the Back end calls.
package com.qualara.execution.xml.types;

import java.util.HashMap;
import java.util.Map;

// Enumerated values of the systemType of an input; the XML holds toString().
public final class InputSystemTypeType {
	private static final Map<String, InputSystemTypeType> VALUES = new HashMap<>();
	public static final InputSystemTypeType FILESYSTEM = new InputSystemTypeType("filesystem");
	public static final InputSystemTypeType REPOSITORY = new InputSystemTypeType("repository");
	private final String value;

	private InputSystemTypeType(String value) { this.value = value; VALUES.put(value, this); }

	public static InputSystemTypeType valueOf(String value) {
		InputSystemTypeType type = VALUES.get(value);
		if (type == null) throw new IllegalArgumentException(value + " is not a valid InputSystemTypeType");
		return type;
	}

	public String toString() { return value; }
}
