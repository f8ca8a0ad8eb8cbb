// Stand-in for the host platform's SPSSSyntax: the metadata of a syntax file's version.
package com.qualara.metamodels.modelmanagement;

import com.qualara.metamodels.hierarchicalcontent.FileVersionMetadata;

public class SPSSSyntax extends FileVersionMetadata {
}
