// Stand-in for the host platform's UniqueHere: only what the Back end calls.
package com.qualara.util;

import java.util.UUID;

public class UniqueHere {
	/** A string not given out before (used as a directory name). */
	public static String createString() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
