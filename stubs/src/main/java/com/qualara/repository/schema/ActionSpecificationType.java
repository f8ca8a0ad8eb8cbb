// Stand-in for the host platform's ActionSpecificationType: only what the Back end calls.
package com.qualara.repository.schema;

public class ActionSpecificationType {
	private String action;
	private String specification;

	public String getAction() { return action; }
	public void setAction(String action) { this.action = action; }
	public String getSpecification() { return specification; }
	public void setSpecification(String specification) { this.specification = specification; }
}
