// Stand-in for the host platform's ScheduleParametersHelper: only what the Back end calls.
package com.qualara.repository.adapter.extensions;

import com.qualara.execution.xml.ScheduleParameters;
import com.qualara.repository.RepositoryException;
import com.qualara.repository.internal.I18nHelper;
import com.qualara.repository.schema.IdentificationSpecifier;
import java.io.StringWriter;
import java.util.Locale;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

/**
 * Marshals the parameters into a StringWriter; a Castor marshal or validation failure becomes a
 * RepositoryException carrying the id and a localized message.
 */
public class ScheduleParametersHelper {
	// The parameters as an XML document.
	public static StringWriter marshalParameters(Locale locale, ScheduleParameters parameters, IdentificationSpecifier id) throws RepositoryException {
		StringWriter xml = new StringWriter();
		try {
			parameters.marshal(xml);
		} catch (MarshalException | ValidationException e) {
			throw new RepositoryException(id, I18nHelper.getLocalizedMessage(locale, "$$repository/e_cant_marshal_pt", new Object[] { e.getLocalizedMessage() }));
		}
		return xml;
	}
}
