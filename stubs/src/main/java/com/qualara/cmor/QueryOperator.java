// Stand-in for the host platform's QueryOperator: only what the Back end calls.
package com.qualara.cmor;

public enum QueryOperator {
	EQUALS
}
