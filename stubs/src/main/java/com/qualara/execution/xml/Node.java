// Stand-in for the host platform's Node: only what the Back end calls.
package com.qualara.execution.xml;

import java.util.ArrayList;
import java.util.List;

public class Node {
	private String name;
	private String objectType;
	private List<NodeItem> nodeItems = new ArrayList<>();

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getObjectType() { return objectType; }
	public void setObjectType(String objectType) { this.objectType = objectType; }
	public void addNodeItem(NodeItem nodeItem) { nodeItems.add(nodeItem); }
	public NodeItem[] getNodeItem() { return nodeItems.toArray(new NodeItem[0]); }
}
