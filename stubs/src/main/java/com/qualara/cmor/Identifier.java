// Stand-in for the host platform's Identifier: only what the Back end calls.
// An identifier is 36 hex digits (the form the Back end's validator accepts).
package com.qualara.cmor;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class Identifier {
	private static final SecureRandom RANDOM = new SecureRandom();
	private final String value;

	private Identifier(String value) {
		this.value = value;
	}

	/** Parses the text form; malformed text is refused with IllegalArgumentException. */
	public static Identifier getIdentifier(String text) {
		if (text == null || !text.matches("[0-9a-fA-F]{36}"))
			throw new IllegalArgumentException("not an identifier: " + text);
		return new Identifier(text.toLowerCase());
	}

	/** A new, random identifier. */
	public static Identifier create() {
		return new Identifier(String.format("%036x", new BigInteger(144, RANDOM)));
	}

	public boolean equals(Object o) {
		return o instanceof Identifier && ((Identifier) o).value.equals(value);
	}

	public int hashCode() {
		return value.hashCode();
	}

	public String toString() {
		return value;
	}
}
