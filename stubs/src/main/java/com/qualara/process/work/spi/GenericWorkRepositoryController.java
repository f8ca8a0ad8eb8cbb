// Stand-in for the host platform's GenericWorkRepositoryController: saves a scheduled work. Each attribute
// of the work is kept as a clob of that name on the schedule's MetaObject (whose modeled object is the work).
package com.qualara.process.work.spi;

import com.qualara.cmor.MetaException;
import com.qualara.cmor.MetaManager;
import com.qualara.cmor.MetaObject;
import com.qualara.process.scheduling.AttributeValuePair;
import com.qualara.process.scheduling.GenericWork;
import com.qualara.process.scheduling.SchedulingException;
import com.qualara.process.scheduling.Work;
import com.qualara.security.core.Subject;

import java.io.StringReader;
import java.net.URI;
import java.util.Collection;
import java.util.Enumeration;

public abstract class GenericWorkRepositoryController {
	private Subject securitySubject;

	public void saveMetadata(MetaObject inMetaObject, Work inWork, MetaManager inMetaManager) throws MetaException, SchedulingException {
		for (Enumeration e = ((GenericWork) inWork).enumerateAttributeValuePair(); e.hasMoreElements();) {
			AttributeValuePair pair = (AttributeValuePair) e.nextElement();
			if (pair.getValue() != null)
				inMetaObject.setAttributeClob(pair.getAttributeName(), new StringReader(pair.getValue()), pair.getValue().length());
		}
	}

	/** Adds to the garbage can the meta objects that go with the work when it is deleted. */
	public abstract void onDelete(Collection inMetaGarbageCan, MetaObject inMetaWork, MetaManager inMetaManager) throws MetaException;

	/** The URI by which the work's run results name an artifact it stored. */
	public abstract URI getUriToArtifact(MetaObject inMetaArtifact, MetaObject inMetaWork, MetaManager inMetaManager)
			throws MetaException, SchedulingException;

	/** The user saving the work; the host sets it before saveMetadata. */
	public Subject getSecuritySubject() {
		return securitySubject;
	}

	public void setSecuritySubject(Subject securitySubject) {
		this.securitySubject = securitySubject;
	}
}
