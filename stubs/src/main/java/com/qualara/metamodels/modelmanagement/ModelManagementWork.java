// Stand-in for the host platform's ModelManagementWork: a work the repository holds.
package com.qualara.metamodels.modelmanagement;

import com.qualara.metamodels.core.ModelElement;

public class ModelManagementWork extends ModelElement {
}
