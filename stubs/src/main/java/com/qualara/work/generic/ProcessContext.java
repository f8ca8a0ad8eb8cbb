// Stand-in for the host platform's ProcessContext: the named values shared by the processors of one run.
package com.qualara.work.generic;

import java.util.HashMap;
import java.util.Map;

public class ProcessContext {
	private final Map<String, Object> values = new HashMap<>();

	public synchronized Object get(String key) {
		return values.get(key);
	}

	public synchronized Object put(String key, Object value) {
		return values.put(key, value);
	}
}
