// Stand-in for the host platform's LogStream: only what the Back end calls.
package com.qualara.process.work.spi;

import java.io.Reader;

public interface LogStream {
	long getLength();

	Reader getReader();

	void close();
}
