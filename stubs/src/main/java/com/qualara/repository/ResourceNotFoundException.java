// Stand-in for the host platform's ResourceNotFoundException: only what the Back end calls.
package com.qualara.repository;

import com.qualara.repository.schema.IdentificationSpecifier;

public class ResourceNotFoundException extends RepositoryException {
	public ResourceNotFoundException(IdentificationSpecifier identificationSpecifier, String message) {
		super(identificationSpecifier, message);
	}
}
