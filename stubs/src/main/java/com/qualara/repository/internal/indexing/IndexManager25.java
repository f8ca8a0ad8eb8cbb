// Stand-in for the host platform's IndexManager25: only what the Back end calls.
package com.qualara.repository.internal.indexing;

import com.qualara.repository.VersionScopedField;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class IndexManager25 {

	/** The fields indexed for one version; keeps every value it is given, in order. */
	public static class IndexVersionData {
		private final Map<VersionScopedField, List<String>> fields = new EnumMap<>(VersionScopedField.class);

		public void addField(VersionScopedField field, String value) {
			fields.computeIfAbsent(field, f -> new ArrayList<>()).add(value);
		}

		public List<String> getFields(VersionScopedField field) {
			return fields.getOrDefault(field, new ArrayList<>());
		}
	}

	/** The fields indexed for one object (the Back end indexes none). */
	public static class IndexObjectData {
	}
}
