// Stand-in for the host platform's NodeItem: only what the Back end calls.
package com.qualara.execution.xml;

import java.util.ArrayList;
import java.util.List;
import org.exolab.castor.mapping.AbstractFieldHandler;

// One item of a node: exactly one of these is set. It has no element of its own in the XML.
public class NodeItem {
	private Simple simple;
	private Boolean booleanItem;
	private Choice choice;
	private Input input;
	private Output output;

	public Simple getSimple() { return simple; }
	public void setSimple(Simple simple) { this.simple = simple; }
	public Boolean getBoolean() { return booleanItem; }
	public void setBoolean(Boolean booleanItem) { this.booleanItem = booleanItem; }
	public Choice getChoice() { return choice; }
	public void setChoice(Choice choice) { this.choice = choice; }
	public Input getInput() { return input; }
	public void setInput(Input input) { this.input = input; }
	public Output getOutput() { return output; }
	public void setOutput(Output output) { this.output = output; }

	// Castor field handler of a node's items: each item is written as its content element, and each
	// content element read becomes a new item of the node.
	public static class Content extends AbstractFieldHandler {
		public Object getValue(Object node) {
			List<Object> contents = new ArrayList<>();
			for (NodeItem item : ((Node) node).getNodeItem())
				contents.add(item.simple != null ? item.simple : item.booleanItem != null ? item.booleanItem
					: item.choice != null ? item.choice : item.input != null ? item.input : item.output);
			return contents;
		}

		public void setValue(Object node, Object content) {
			NodeItem item = new NodeItem();
			if (content instanceof Simple) item.simple = (Simple) content;
			else if (content instanceof Boolean) item.booleanItem = (Boolean) content;
			else if (content instanceof Choice) item.choice = (Choice) content;
			else if (content instanceof Input) item.input = (Input) content;
			else item.output = (Output) content;
			((Node) node).addNodeItem(item);
		}

		public void resetValue(Object node) {}
		public Object newInstance(Object node) { return null; }
		public Object newInstance(Object node, Object[] args) { return null; }
	}
}
