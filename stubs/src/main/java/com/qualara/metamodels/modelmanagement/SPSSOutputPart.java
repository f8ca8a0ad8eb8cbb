// Stand-in for the host platform's SPSSOutputPart: a part of an output document; owns its views.
package com.qualara.metamodels.modelmanagement;

import com.qualara.metamodels.core.Namespace;

public class SPSSOutputPart extends Namespace {
	public String getPartID() {
		return get("partID");
	}

	public void setPartID(String partID) {
		set("partID", partID);
	}

	public SPSSOutputDocument getSpssDocument() {
		return get("spssDocument");
	}

	/** Moves the part into the document's part collection. */
	public void setSpssDocument(SPSSOutputDocument document) {
		if (getSpssDocument() != null)
			getSpssDocument().getPartCollection().remove(this);
		set("spssDocument", document);
		if (document != null)
			document.getPartCollection().add(this);
	}
}
