// Stand-in for the host platform's Choice: only what the Back end calls.
package com.qualara.execution.xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Choice {
	private String name;
	private String objectType;
	private String description;
	private List<Item> items = new ArrayList<>();
	private List<String> values = new ArrayList<>();
	private List<String> defaults = new ArrayList<>();

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getObjectType() { return objectType; }
	public void setObjectType(String objectType) { this.objectType = objectType; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public void addItem(Item item) { items.add(item); }
	public Item[] getItem() { return items.toArray(new Item[0]); }
	public void addValue(String value) { values.add(value); }
	public void setValue(String[] value) { values = new ArrayList<>(Arrays.asList(value)); }
	public String[] getValue() { return values.toArray(new String[0]); }
	public void addDefault(String value) { defaults.add(value); }
	public void setDefault(String[] value) { defaults = new ArrayList<>(Arrays.asList(value)); }
	public String[] getDefault() { return defaults.toArray(new String[0]); }
}
