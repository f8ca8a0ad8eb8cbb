// Stand-in for the host platform's SPSSOutputView: a named view of an output part, with its vizml.
package com.qualara.metamodels.modelmanagement;

import com.qualara.cmor.MetaException;
import com.qualara.metamodels.core.ModelElement;
import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

public class SPSSOutputView extends ModelElement {
	public String getDescription() {
		return get("description");
	}

	public void setDescription(String description) {
		set("description", description);
	}

	public Reader getVizml() {
		String vizml = get("vizml");
		return vizml == null ? null : new StringReader(vizml);
	}

	/** Keeps the first length characters of the reader. */
	public void setVizml(Reader vizml, int length) throws MetaException {
		char[] text = new char[length];
		try {
			set("vizml", new String(text, 0, IOUtils.read(vizml, text)));
		} catch (IOException e) {
			throw new MetaException(e);
		}
	}
}
