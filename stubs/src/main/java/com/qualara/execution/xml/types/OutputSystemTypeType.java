// Stand-in for the host platform's OutputSystemTypeType: only what the Back end calls.
package com.qualara.execution.xml.types;

import java.util.HashMap;
import java.util.Map;

// Enumerated values of the systemType of an output; the XML holds toString().
public final class OutputSystemTypeType {
	private static final Map<String, OutputSystemTypeType> VALUES = new HashMap<>();
	public static final OutputSystemTypeType ANY = new OutputSystemTypeType("any");
	public static final OutputSystemTypeType FILESYSTEM = new OutputSystemTypeType("filesystem");
	private final String value;

	private OutputSystemTypeType(String value) { this.value = value; VALUES.put(value, this); }

	public static OutputSystemTypeType valueOf(String value) {
		OutputSystemTypeType type = VALUES.get(value);
		if (type == null) throw new IllegalArgumentException(value + " is not a valid OutputSystemTypeType");
		return type;
	}

	public String toString() { return value; }
}
