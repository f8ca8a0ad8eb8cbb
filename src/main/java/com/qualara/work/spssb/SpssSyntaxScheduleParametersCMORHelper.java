package com.qualara.work.spssb;

import com.qualara.cmor.Identifier;
import com.qualara.cmor.MetaException;
import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.metamodels.connection.Credentials;
import com.qualara.metamodels.core.Namespace;
import com.qualara.metamodels.modelmanagement.SPSSServer;
import com.qualara.repository.adapter.RootHelper;
import com.qualara.security.core.Subject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Provides searches for modeled objects for use by the schedule parameter factory. This template is used when a
 * process job is scheduled, and includes additional logic to support basing content on a Syntax and schedule syntax.
 */
public class SpssSyntaxScheduleParametersCMORHelper {

	private ModeledObjectManager ivManager = null;

	public SpssSyntaxScheduleParametersCMORHelper(ModeledObjectManager manager) {

		ivManager = manager;

	}

	/*
	 * This method returns all SPSS Servers from the CMOR
	 */
	public Collection getSpssSyntaxServers() throws MetaException {
		return ivManager.findObjectsByType(SPSSServer.class);
	}

	public ModeledObjectManager getModelObjectManager() {
		return ivManager;
	}

	public Collection getDataSourceCredentials() throws MetaException {
		Namespace namespace = (Namespace) ivManager.findObject(RootHelper.CREDENTIAL_DOMAINS_IDENTIFIER);
		// Starts with limitToRepository false, so every credential in the whole subtree is
		// collected.
		return getCredentials(namespace, new ArrayList(), false);
	}

	/*
	 * Get the credential elements in the subtree with the provided namespace root
	 */
	private Collection getCredentials(Namespace namespace, ArrayList credentials, boolean limitToRepository)
			throws MetaException {
		Set children = namespace.getOwnedElementCollection();
		Iterator iterator = children.iterator();

		while (iterator.hasNext()) {
			Object object = iterator.next();

			if (object instanceof Credentials) {
				if (limitToRepository) {
					Credentials credential = (Credentials) object;
					if (credential.getProvider() != null) {
						credentials.add(object);
					}
				} else {
					credentials.add(object);
				}
			} else if (object instanceof Namespace) {
				getCredentials((Namespace) object, credentials, false);
			}
		}
		return credentials;
	}
	
	/**
	 * Get the object from the content providers associated with the specified URI.
	 */
	public Object getObjectFromContentRepository(String uri) throws MetaException {
		String resourceId = getResourceIdFromURI(uri);
		if (ivManager != null && resourceId != null) {
			return ivManager.findObject(Identifier.getIdentifier(resourceId));
		} else
			return null;
	}

	/**
	 * Extracts the resource ID from the content repository URI.
	 */
	private String getResourceIdFromURI(String uri) {
		if (uri != null) {
			int startOfId = uri.indexOf("?id=");
			if (startOfId != -1) {
				String queryString = uri.substring(startOfId);
				int endOfId = queryString.indexOf('&');
				if (endOfId != -1) {
					// skip the "?id=" prefix
					String resourceId = queryString.substring(4,
							endOfId);
					// if we find a '&'
					return resourceId;
				} else {
					String resourceId = queryString.substring(4);
					// If we do NOT find a '&'
					return resourceId;
				}
			}
		}
		return null;
	}

	/**
	 * @return the subject
	 */
	public Subject getSubject() {
		// Without a manager there is no subject, so null is returned.
		if (ivManager != null)
			return ivManager.getSubject();
		return null;
	}

}
