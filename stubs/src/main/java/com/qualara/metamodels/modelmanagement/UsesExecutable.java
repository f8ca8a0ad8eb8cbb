// Stand-in for the host platform's UsesExecutable: a work's use of a local batch server.
package com.qualara.metamodels.modelmanagement;

import com.qualara.metamodels.core.Dependency;

public class UsesExecutable extends Dependency {
}
