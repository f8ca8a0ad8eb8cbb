// Stand-in for the host platform's SubmittedEvent: one submitted run as the process server hands it to
// its executor (the execution's meta object, where outputs go, the user and the work).
package com.qualara.process.internal.execution;

import com.qualara.cmor.Identifier;
import com.qualara.process.internal.RepositoryJobHandler;
import com.qualara.process.scheduling.UserInfo;
import com.qualara.process.scheduling.Work;

import java.util.Date;

public class SubmittedEvent {
	private final EventExecution eventExecution;
	private final RepositoryJobHandler outputHandler;
	private final UserInfo userInfo;
	private final Work work;
	private final Date jobStartTime;

	public SubmittedEvent(Identifier executionId, RepositoryJobHandler outputHandler, UserInfo userInfo, Work work, Date jobStartTime) {
		this.eventExecution = new EventExecution(executionId);
		this.outputHandler = outputHandler;
		this.userInfo = userInfo;
		this.work = work;
		this.jobStartTime = jobStartTime;
	}

	public EventExecution getEventExecution() {
		return eventExecution;
	}

	public RepositoryJobHandler getOutputHandler() {
		return outputHandler;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public Work getWork() {
		return work;
	}

	public Date getJobStartTime() {
		return jobStartTime;
	}

	/** The execution record of the run. */
	public static class EventExecution {
		private final Identifier metaObjectId;

		EventExecution(Identifier metaObjectId) {
			this.metaObjectId = metaObjectId;
		}

		public Identifier getMetaObjectId() {
			return metaObjectId;
		}
	}
}
