// Stand-in for the host platform's MacroProcessor: expands ${name} with the run's variables.
package com.qualara.work;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MacroProcessor {
	private static final Pattern MACRO = Pattern.compile("\\$\\{([^}]+)\\}");
	private final Map<String, Object> variables = new HashMap<>();

	/** The variables by name; a macro whose name is not here stays as it is. */
	public Map<String, Object> getVariables() {
		return variables;
	}

	public String process(String text) {
		Matcher m = MACRO.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			Object value = variables.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : String.valueOf(value)));
		}
		return m.appendTail(sb).toString();
	}
}
