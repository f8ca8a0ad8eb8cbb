// Stand-in for the host platform's Variable: only what the Back end calls.
package com.qualara.execution.xml;

public class Variable {
	private String name;
	private String xpath;
	private String eval;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getXpath() { return xpath; }
	public void setXpath(String xpath) { this.xpath = xpath; }
	public String getEval() { return eval; }
	public void setEval(String eval) { this.eval = eval; }
}
