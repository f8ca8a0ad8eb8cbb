// Stand-in for the host platform's RepositoryException: only what the Back end calls.
package com.qualara.repository;

import com.qualara.repository.schema.IdentificationSpecifier;

public class RepositoryException extends Exception {
	private final IdentificationSpecifier identificationSpecifier;

	public RepositoryException(IdentificationSpecifier identificationSpecifier, String message) {
		super(message);
		this.identificationSpecifier = identificationSpecifier;
	}

	public IdentificationSpecifier getIdentificationSpecifier() { return identificationSpecifier; }
}
