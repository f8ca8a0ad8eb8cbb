// Stand-in for the host platform's FileVersionMetadata: the type-specific metadata of a file version.
package com.qualara.metamodels.hierarchicalcontent;

import com.qualara.metamodels.core.ModelElement;

public class FileVersionMetadata extends ModelElement {
}
