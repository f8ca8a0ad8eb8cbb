// Stand-in for the host platform's GenericExecutor: the base of an executor of a scheduled work. The host
// hands it the work's meta object id, the user and (for a cluster) the server the router chose.
package com.qualara.work.generic;

import com.qualara.cmor.Identifier;
import com.qualara.cmor.MetaException;
import com.qualara.cmor.MetaManager;
import com.qualara.cmor.MetaObject;
import com.qualara.language.StringWorksBase;
import com.qualara.process.internal.PRMSMetaManagerFactory;
import com.qualara.process.scheduling.UserInfo;
import com.qualara.process.work.spi.CompletionStatus;
import com.qualara.process.work.spi.RemoteContext;
import com.qualara.util.UniqueHere;
import com.qualara.work.MacroProcessor;

import java.io.File;
import java.util.Locale;

public abstract class GenericExecutor {
	private final ProcessContext processContext = new ProcessContext();
	private Identifier workId;
	private UserInfo userInfo;
	private RemoteContext remoteContext;

	/** The host hands the run over: the work's meta object, the user, and the chosen server or null. */
	public void init(Identifier workId, UserInfo userInfo, RemoteContext remoteContext) {
		this.workId = workId;
		this.userInfo = userInfo;
		this.remoteContext = remoteContext;
	}

	public CompletionStatus execute() throws Exception {
		createProcessContext();
		// Running the job's executable locally is the local-run issue's part (issue 6).
		throw new UnsupportedOperationException("local run not available yet");
	}

	/** Marks the run cancelled. */
	public boolean cancel() {
		processContext.put("PROCESS_STATE", ProcessState.CANCEL);
		return true;
	}

	public ProcessContext getProcessContext() {
		return processContext;
	}

	public MetaManager getMetaManager() {
		return PRMSMetaManagerFactory.getMetaManager(userInfo.getSecuritySubject());
	}

	/** The work's meta object as the session sees it. */
	public MetaObject getMetaObject(MetaManager metaManager) throws MetaException {
		return metaManager.findObject(workId);
	}

	public RemoteContext getRemoteContext() {
		return remoteContext;
	}

	protected Boolean needsFileSets() {
		return Boolean.FALSE;
	}

	/** A new execution root (also the working directory) and the values every processor reads. */
	protected void createProcessContext() throws MetaException {
		File root = new File(new File(System.getProperty("java.io.tmpdir"), "qualara-executions"), UniqueHere.createString());
		root.mkdirs();
		Locale locale = userInfo.getLocale();
		MacroProcessor macroProcessor = new MacroProcessor();
		macroProcessor.getVariables().put("workingDirectory", root.getAbsolutePath());
		macroProcessor.getVariables().put("executionRootDirectory", root.getAbsolutePath());
		ProcessContext c = processContext;
		c.put("EXECUTION_ROOT_DIRECTORY", root);
		c.put("workingDirectory", root);
		c.put("LOG_FILE", new File(root, "__log__.txt"));
		c.put("MACRO_PROCESSOR", macroProcessor);
		c.put("USER_LOCALE", locale);
		c.put("I18NTEXT", StringWorksBase.getI18nText(locale));
		c.put("SUCCESS_EVALUATOR", new SuccessEvaluatorSupport());
		c.put("FINALIZER_PROCESSOR", new NullProcessor(null));
		c.put("COMMAND_LINE_PRE_PROCESSOR", new NullProcessor(null));
		c.put("NEEDS_FILE_SETS", needsFileSets());
		c.put("META_MANAGER", getMetaManager());
		c.put("WORK_IMPL", this);
		c.put("PROCESS_STATE", ProcessState.IDLE);
	}
}
