// Stand-in for the host platform's AttributeValuePair: only what the Back end calls.
package com.qualara.process.scheduling;

public class AttributeValuePair {
	private String attributeName;
	private String value;

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
