// Stand-in for the host platform's Executable: only what the Back end calls.
package com.qualara.execution.xml;

import java.util.ArrayList;
import java.util.List;

public class Executable {
	private String name;
	private String commandLine;
	private List<Variable> variables = new ArrayList<>();

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getCommandLine() { return commandLine; }
	public void setCommandLine(String commandLine) { this.commandLine = commandLine; }
	public void addVariable(Variable variable) { variables.add(variable); }
	public Variable[] getVariable() { return variables.toArray(new Variable[0]); }
}
