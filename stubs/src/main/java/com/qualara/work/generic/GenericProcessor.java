// Stand-in for the host platform's GenericProcessor: one step of a run. A step works on the shared
// ProcessContext (its state under PROCESS_STATE, its log in the LOG_FILE) and then hands on to its successor.
package com.qualara.work.generic;

import com.qualara.language.I18nText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;

public abstract class GenericProcessor {
	private GenericProcessor successor;
	private ProcessContext processContext;

	protected GenericProcessor(GenericProcessor successor) {
		this.successor = successor;
	}

	public void process() throws Exception {
		if (successor != null)
			successor.process();
	}

	public GenericProcessor getSuccessor() {
		return successor;
	}

	public void setSuccessor(GenericProcessor successor) {
		this.successor = successor;
	}

	public ProcessContext getProcessContext() {
		return processContext;
	}

	public void setProcessContext(ProcessContext processContext) {
		this.processContext = processContext;
	}

	protected ProcessState getProcessState() {
		ProcessState state = (ProcessState) processContext.get("PROCESS_STATE");
		return state == null ? ProcessState.UNKNOWN : state;
	}

	protected void setProcessState(ProcessState state) {
		processContext.put("PROCESS_STATE", state);
	}

	/** False once the run is cancelled or failed, or before it has a state. */
	protected boolean isSafeProcess() {
		ProcessState state = getProcessState();
		return state != ProcessState.UNKNOWN && state != ProcessState.CANCEL && state != ProcessState.ERROR;
	}

	/** Appends the text of a message key ("$$bundle/key"), formatted with the parameters, to the log. */
	protected void appendLogString(String key, Object[] params) {
		String text = ((I18nText) processContext.get("I18NTEXT")).getIfPrefixed(key);
		if (params != null && params.length > 0)
			text = MessageFormat.format(text, params);
		appendToLog(text);
	}

	protected void appendLogString(Exception e) {
		appendToLog(e.toString());
	}

	/** Appends the content of a file to the log; a file that is not there adds nothing. */
	protected void logStream(File file) {
		try {
			if (file.isFile())
				appendToLog(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			appendToLog(e.toString());
		}
	}

	private void appendToLog(String text) {
		File logFile = (File) processContext.get("LOG_FILE");
		try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8))) {
			out.println(text);
		} catch (IOException e) {
			throw new IllegalStateException("cannot write log " + logFile, e);
		}
	}
}
