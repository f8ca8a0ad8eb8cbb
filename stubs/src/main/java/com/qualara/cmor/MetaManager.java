// Stand-in for the host platform's MetaManager: one user's session on an in-memory repository.
// Changes apply at once; a transaction only marks the session active (rollback does not undo).
package com.qualara.cmor;

import com.qualara.cmor.generation.CommonModeledObject;
import com.qualara.cmor.generation.ModeledObject;
import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.security.core.Subject;

public class MetaManager {
	private final Subject subject;
	private final ModeledObjectManager modeledObjectManager;
	private boolean active;

	/** A session on a new, empty repository. */
	public MetaManager() {
		subject = null;
		modeledObjectManager = new ModeledObjectManager(this, null);
	}

	/** A session of the subject on the repository that another session works on. */
	public MetaManager(Subject subject, MetaManager repository) {
		this.subject = subject;
		modeledObjectManager = new ModeledObjectManager(this, repository.modeledObjectManager);
	}

	public Subject getSubject() {
		return subject;
	}

	public ModeledObjectManager getModeledObjectManager() {
		return modeledObjectManager;
	}

	/** The meta object of the modeled object with this id, or null. */
	public MetaObject findObject(Identifier id) throws MetaException {
		ModeledObject found = modeledObjectManager.findObject(id);
		return found == null ? null : ((CommonModeledObject) found).getMetaObject();
	}

	public void beginTransaction() throws MetaException {
		active = true;
	}

	public void commitTransaction() throws MetaException {
		active = false;
	}

	public void rollbackTransaction() throws MetaException {
		active = false;
	}

	public boolean isActive() {
		return active;
	}
}
