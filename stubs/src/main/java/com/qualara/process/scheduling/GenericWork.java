// Stand-in for the host platform's GenericWork: a work identified by a uuid that carries
// attribute/value pairs (e.g. the job document under "parameters").
package com.qualara.process.scheduling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class GenericWork implements Work {
	private final String uuid;
	private final List<AttributeValuePair> pairs = new ArrayList<>();

	public GenericWork(String uuid) {
		this.uuid = uuid;
	}

	public String getUuid() {
		return uuid;
	}

	public void addAttributeValuePair(AttributeValuePair pair) {
		pairs.add(pair);
	}

	public boolean removeAttributeValuePair(AttributeValuePair pair) {
		return pairs.remove(pair);
	}

	public Enumeration enumerateAttributeValuePair() {
		return Collections.enumeration(pairs);
	}
}
