// Stand-in for the host platform's StreamHelpers: only what the Back end calls.
package com.qualara.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamHelpers {
	/** Copies everything from in to out; neither stream is closed. */
	public static long copy(OutputStream out, InputStream in) throws IOException {
		return in.transferTo(out);
	}
}
