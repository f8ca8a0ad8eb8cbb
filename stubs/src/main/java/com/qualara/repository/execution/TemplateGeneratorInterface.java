// Stand-in for the host platform's TemplateGeneratorInterface: only what the Back end calls.
package com.qualara.repository.execution;

import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.execution.xml.ScheduleParameters;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.Resource;
import com.qualara.repository.schema.Version;

import java.util.Locale;

public interface TemplateGeneratorInterface {
	void setIdentificationSpecifier(IdentificationSpecifier identificationSpecifier);

	void setLocale(Locale locale);

	void setModelObjectManager(ModeledObjectManager manager);

	void setResource(Resource resource);

	void setVersion(Version version);

	ScheduleParameters createScheduleParameters(String inputSourceURI, String outputURI, String resourceID) throws Exception;

	ScheduleParameters getScheduledParameters();
}
