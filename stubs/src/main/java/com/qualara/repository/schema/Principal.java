// Stand-in for the host platform's Principal: only what the Back end calls.
package com.qualara.repository.schema;

public class Principal {
	private String name;
	private String id;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getID() { return id; }
	public void setID(String id) { this.id = id; }
}
