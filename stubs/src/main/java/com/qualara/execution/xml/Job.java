// Stand-in for the host platform's Job: only what the Back end calls.
package com.qualara.execution.xml;

import java.io.Writer;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

public class Job {
	private String repositoryId;
	private String javaClass;
	private String repositoryUrl;
	private String marker;
	private ScheduleParameters scheduleParameters;

	public String getRepositoryId() { return repositoryId; }
	public void setRepositoryId(String repositoryId) { this.repositoryId = repositoryId; }
	public String getJavaClass() { return javaClass; }
	public void setJavaClass(String javaClass) { this.javaClass = javaClass; }
	public String getRepositoryUrl() { return repositoryUrl; }
	public void setRepositoryUrl(String repositoryUrl) { this.repositoryUrl = repositoryUrl; }
	public String getMarker() { return marker; }
	public void setMarker(String marker) { this.marker = marker; }
	public ScheduleParameters getScheduleParameters() { return scheduleParameters; }
	public void setScheduleParameters(ScheduleParameters scheduleParameters) { this.scheduleParameters = scheduleParameters; }

	public void marshal(Writer out) throws MarshalException, ValidationException {
		ScheduleParameters.marshaller(out).marshal(this);
	}
}
