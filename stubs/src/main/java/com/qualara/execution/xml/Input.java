// Stand-in for the host platform's Input: only what the Back end calls.
package com.qualara.execution.xml;

import com.qualara.execution.xml.types.InputSystemTypeType;
import java.util.ArrayList;
import java.util.List;

public class Input {
	private String name;
	private String objectType;
	private String description;
	private String value;
	private String defaultValue;
	private InputSystemTypeType systemType;
	private List<Node> nodes = new ArrayList<>();

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getObjectType() { return objectType; }
	public void setObjectType(String objectType) { this.objectType = objectType; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public String getDefault() { return defaultValue; }
	public void setDefault(String defaultValue) { this.defaultValue = defaultValue; }
	public InputSystemTypeType getSystemType() { return systemType; }
	public void setSystemType(InputSystemTypeType systemType) { this.systemType = systemType; }
	public void addNode(Node node) { nodes.add(node); }
	public Node[] getNode() { return nodes.toArray(new Node[0]); }
}
