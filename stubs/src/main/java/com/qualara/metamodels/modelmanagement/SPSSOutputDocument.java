// Stand-in for the host platform's SPSSOutputDocument: the metadata of an output document's version: its parts.
package com.qualara.metamodels.modelmanagement;

import com.qualara.metamodels.hierarchicalcontent.FileVersionMetadata;

import java.util.Set;

public class SPSSOutputDocument extends FileVersionMetadata {
	public Set<SPSSOutputPart> getPartCollection() {
		return many("part");
	}
}
