// Stand-in for the host platform's File: a repository file and its versions.
package com.qualara.metamodels.hierarchicalcontent;

import com.qualara.metamodels.core.ModelElement;

import java.util.Set;

public class File extends ModelElement {
	public Set<FileVersion> getVersionCollection() {
		return many("version");
	}
}
