// Stand-in for the host platform's Item: only what the Back end calls.
package com.qualara.execution.xml;

public class Item {
	private String value;
	private String display;

	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public String getDisplay() { return display; }
	public void setDisplay(String display) { this.display = display; }
}
