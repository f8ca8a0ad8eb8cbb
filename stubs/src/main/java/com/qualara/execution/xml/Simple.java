// Stand-in for the host platform's Simple: only what the Back end calls.
package com.qualara.execution.xml;

import com.qualara.execution.xml.types.BaseparameterTypeTypeType;

public class Simple {
	private String name;
	private String objectType;
	private String description;
	private boolean required;
	private BaseparameterTypeTypeType type;
	private String value;
	private String defaultValue;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getObjectType() { return objectType; }
	public void setObjectType(String objectType) { this.objectType = objectType; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public boolean getRequired() { return required; }
	public void setRequired(boolean required) { this.required = required; }
	public BaseparameterTypeTypeType getType() { return type; }
	public void setType(BaseparameterTypeTypeType type) { this.type = type; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public String getDefault() { return defaultValue; }
	public void setDefault(String defaultValue) { this.defaultValue = defaultValue; }
}
