// Stand-in for the host platform's MetaObject: the stored record of one modeled object
// (its id, version marker and character large objects such as an execution's "logFile").
package com.qualara.cmor;

import com.qualara.cmor.generation.ModeledObject;
import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

public class MetaObject {
	private final Identifier id;
	private final ModeledObject modeledObject;
	private final String versionMarker;
	private final Map<String, String> clobs = new HashMap<>();

	public MetaObject(Identifier id, ModeledObject modeledObject, String versionMarker) {
		this.id = id;
		this.modeledObject = modeledObject;
		this.versionMarker = versionMarker;
	}

	public Identifier getID() {
		return id;
	}

	public ModeledObject getModeledObject() {
		return modeledObject;
	}

	public String getVersionMarker() {
		return versionMarker;
	}

	/** The clob's text, or null when none is set. */
	public Reader getAttributeClob(String name) {
		String text = clobs.get(name);
		return text == null ? null : new StringReader(text);
	}

	/** Stores the first length characters of the reader. */
	public void setAttributeClob(String name, Reader reader, int length) throws MetaException {
		char[] text = new char[length];
		try {
			clobs.put(name, new String(text, 0, IOUtils.read(reader, text)));
		} catch (IOException e) {
			throw new MetaException(e);
		}
	}
}
