// Stand-in for the host platform's ExecutableContentWork: a work that runs a file's content.
package com.qualara.metamodels.modelmanagement;

import com.qualara.metamodels.hierarchicalcontent.File;

public class ExecutableContentWork extends ModelManagementWork {
	public File getFile() {
		return get("file");
	}

	public void setFile(File file) {
		set("file", file);
	}

	public String getVersionLabel() {
		return get("versionLabel");
	}

	public void setVersionLabel(String versionLabel) {
		set("versionLabel", versionLabel);
	}

	public String getWarningExpression() {
		return get("warningExpression");
	}

	public void setWarningExpression(String warningExpression) {
		set("warningExpression", warningExpression);
	}
}
