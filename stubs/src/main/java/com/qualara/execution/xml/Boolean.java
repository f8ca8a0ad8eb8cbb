// Stand-in for the host platform's Boolean parameter: only what the Back end calls.
package com.qualara.execution.xml;

public class Boolean {
	private String name;
	private String objectType;
	private String description;
	private boolean required;
	private boolean value;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getObjectType() { return objectType; }
	public void setObjectType(String objectType) { this.objectType = objectType; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public boolean getRequired() { return required; }
	public void setRequired(boolean required) { this.required = required; }
	public boolean getValue() { return value; }
	public void setValue(boolean value) { this.value = value; }
}
