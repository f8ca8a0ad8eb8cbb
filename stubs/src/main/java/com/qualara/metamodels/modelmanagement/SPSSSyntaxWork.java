// Stand-in for the host platform's SPSSSyntaxWork: a scheduled syntax job.
package com.qualara.metamodels.modelmanagement;

public class SPSSSyntaxWork extends ExecutableContentWork {
}
