// Stand-in for the host platform's SubmittedWorkImpl: the base of an executor of a submitted run.
package com.qualara.process.work.spi;

import com.qualara.process.internal.execution.SubmittedEvent;
import com.qualara.process.scheduling.UserInfo;
import com.qualara.process.scheduling.Work;
import com.qualara.repository.schema.IdentificationSpecifier;

import java.io.File;

public abstract class SubmittedWorkImpl {
	private SubmittedEvent event;

	protected SubmittedWorkImpl() {
	}

	protected SubmittedWorkImpl(SubmittedEvent event) {
		this.event = event;
	}

	public abstract CompletionStatus execute();

	public SubmittedEvent getEvent() {
		return event;
	}

	public UserInfo getUserInfo() {
		return event.getUserInfo();
	}

	public Work getWorkInput() {
		return event.getWork();
	}

	/** Stores the file in the repository through the event's output handler. */
	public IdentificationSpecifier saveOutputFile(String name, File file, String userName, String mimeType) throws Exception {
		return event.getOutputHandler().saveOutputFile(name, file, userName, mimeType);
	}
}
