// Stand-in for the host platform's MetaQuery: a type and conditions on its attributes.
package com.qualara.cmor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public class MetaQuery {
	private final Class<?> type;
	private final List<Object[]> conditions = new ArrayList<>();

	public MetaQuery(Class<?> type) {
		this.type = type;
	}

	public Class<?> getType() {
		return type;
	}

	public void addCondition(String attribute, QueryOperator operator, Object value) {
		conditions.add(new Object[] { attribute, operator, value });
	}

	/** Whether an object of the type, whose attributes are read by name, meets every condition. */
	public boolean matches(Object object, Function<String, Object> attributes) {
		if (!type.isInstance(object))
			return false;
		for (Object[] c : conditions)
			if (c[1] == QueryOperator.EQUALS && !Objects.equals(attributes.apply((String) c[0]), c[2]))
				return false;
		return true;
	}
}
