// Stand-in for the host platform's ActionList: only what the Back end calls.
package com.qualara.repository.schema;

import java.util.ArrayList;
import java.util.List;

public class ActionList {
	private final List<ActionSpecificationType> specifications = new ArrayList<>();

	public void addActionSpecification(ActionSpecificationType specification) { specifications.add(specification); }
	public ActionSpecificationType[] getActionSpecification() { return specifications.toArray(new ActionSpecificationType[0]); }
}
