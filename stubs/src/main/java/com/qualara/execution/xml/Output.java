// Stand-in for the host platform's Output: only what the Back end calls.
package com.qualara.execution.xml;

import com.qualara.execution.xml.types.OutputSystemTypeType;
import com.qualara.repository.schema.AccessControlList;
import java.util.ArrayList;
import java.util.List;

public class Output {
	private String name;
	private String objectType;
	private String description;
	private String value;
	private String defaultValue;
	private OutputSystemTypeType systemType;
	private List<Node> nodes = new ArrayList<>();
	private AccessControlList accessControlList; // held, not marshalled
	private RepositoryMetaData repositoryMetaData;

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
	public OutputSystemTypeType getSystemType() { return systemType; }
	public void setSystemType(OutputSystemTypeType systemType) { this.systemType = systemType; }
	public void addNode(Node node) { nodes.add(node); }
	public Node[] getNode() { return nodes.toArray(new Node[0]); }
	public AccessControlList getAccessControlList() { return accessControlList; }
	public void setAccessControlList(AccessControlList accessControlList) { this.accessControlList = accessControlList; }
	public RepositoryMetaData getRepositoryMetaData() { return repositoryMetaData; }
	public void setRepositoryMetaData(RepositoryMetaData repositoryMetaData) { this.repositoryMetaData = repositoryMetaData; }
}
