// Stand-in for the host platform's GenericExecutor: the base of an executor of a scheduled work. The host
// hands it the work's meta object id, the user and (for a cluster) the server the router chose.
package com.qualara.work.generic;

import com.qualara.cmor.Identifier;
import com.qualara.cmor.MetaException;
import com.qualara.cmor.MetaManager;
import com.qualara.cmor.MetaObject;
import com.qualara.language.StringWorksBase;
import com.qualara.metamodels.core.Dependency;
import com.qualara.metamodels.core.ModelElement;
import com.qualara.metamodels.modelmanagement.SPSSB;
import com.qualara.metamodels.modelmanagement.ServerCluster;
import com.qualara.metamodels.modelmanagement.UsesExecutable;
import com.qualara.metamodels.modelmanagement.UsesServer;
import com.qualara.process.internal.execution.routing.ProcessRouterLocator;
import com.qualara.process.internal.PRMSMetaManagerFactory;
import com.qualara.process.scheduling.UserInfo;
import com.qualara.process.work.spi.CompletionStatus;
import com.qualara.process.work.spi.RemoteContext;
import com.qualara.util.UniqueHere;
import com.qualara.work.MacroProcessor;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public abstract class GenericExecutor {
	private final ProcessContext processContext = new ProcessContext();
	private Identifier workId;
	private UserInfo userInfo;
	private RemoteContext remoteContext;

	/** The host hands the run over: the work's meta object, the user, and the server it chose or null. */
	public void init(Identifier workId, UserInfo userInfo, RemoteContext remoteContext) {
		this.workId = workId;
		this.userInfo = userInfo;
		this.remoteContext = remoteContext;
	}

	/** A local run: inputs copied in, the job's executable run, outputs stored; then the finalizer, and the std streams logged. */
	public CompletionStatus execute() throws Exception {
		createProcessContext();
		ProcessContext c = processContext;
		c.put("EXIT_VALUE", Integer.valueOf(-Integer.MAX_VALUE));
		OutputProcessor output = new OutputProcessor(null);
		ExecProcessor exec = new ExecProcessor(output);
		InputProcessor input = new InputProcessor(exec);
		for (GenericProcessor p : new GenericProcessor[] { input, exec, output })
			p.setProcessContext(c);
		try {
			input.process();
		} catch (Exception e) {
			exec.appendLogString(e);
			throw e;
		} finally {
			GenericProcessor finalizer = (GenericProcessor) c.get("FINALIZER_PROCESSOR");
			finalizer.setProcessContext(c);
			finalizer.process();
			File root = (File) c.get("EXECUTION_ROOT_DIRECTORY");
			exec.appendLogString("$$prms/log_stdout_section", null);
			exec.logStream(new File(root, "__stdout__.txt"));
			exec.appendLogString("$$prms/log_stderr_section", null);
			exec.logStream(new File(root, "__stderr__.txt"));
		}
		return new CompletionStatus((Integer) c.get("EXIT_VALUE"), Boolean.TRUE.equals(c.get("EXIT_SUCCESS")),
				Boolean.TRUE.equals(c.get("EXIT_WARNING")));
	}

	/** Runs the job's executable: its command line (macros expanded, then the COMMAND_LINE_PRE_PROCESSOR) as an OS process. */
	private static class ExecProcessor extends GenericProcessor {
		ExecProcessor(GenericProcessor successor) {
			super(successor);
		}

		public void process() throws Exception {
			if (!isSafeProcess())
				return;
			ProcessContext c = getProcessContext();
			MacroProcessor macros = (MacroProcessor) c.get("MACRO_PROCESSOR");
			Node commandLine = nodes(c.get("PARAMETERS_DOCUMENT"), "/job/scheduleParameters/executable/commandLine").item(0);
			c.put("COMMAND_LINE", macros.process(commandLine.getTextContent()));
			GenericProcessor preProcessor = (GenericProcessor) c.get("COMMAND_LINE_PRE_PROCESSOR");
			preProcessor.setProcessContext(c);
			preProcessor.process();
			String line = (String) c.get("COMMAND_LINE");
			appendLogString(line, null);
			List<String> command = new ArrayList<>();  // words; "double quotes" keep spaces in one
			for (Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line); m.find();)
				command.add(m.group(1) != null ? m.group(1) : m.group(2));
			File root = (File) c.get("EXECUTION_ROOT_DIRECTORY");
			ProcessBuilder builder = new ProcessBuilder(command).directory((File) c.get("workingDirectory"))
					.redirectOutput(new File(root, "__stdout__.txt")).redirectError(new File(root, "__stderr__.txt"));
			Process process;
			synchronized (c) {  // cancel() reads OS_PROCESS under this lock
				setProcessState(ProcessState.EXECUTION);
				process = builder.start();
				c.put("OS_PROCESS", process);
			}
			int exitValue = process.waitFor();
			c.put("EXIT_VALUE", Integer.valueOf(exitValue));
			((SuccessEvaluator) c.get("SUCCESS_EVALUATOR")).setSuccess(c, exitValue);
			appendLogString("$$prms/process_exit_code", new Object[] { Integer.valueOf(exitValue) });
			if (getProcessState() != ProcessState.CANCEL && !Boolean.TRUE.equals(c.get("EXIT_SUCCESS")))
				setProcessState(ProcessState.ERROR);
			super.process();
		}
	}

	/** The nodes the xpath selects from the context node (a document or an element). */
	static NodeList nodes(Object context, String xpath) throws XPathExpressionException {
		return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, context, XPathConstants.NODESET);
	}

	/** The local file of a job document's file URI (file:/${workingDirectory}/name), its macros expanded. */
	static File localFile(String uri, MacroProcessor macros) throws URISyntaxException {
		return new File(macros.process(new URI(uri).getPath()));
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

	/** The server the run goes to; for a work on a cluster and none handed over, the member the process router picks. */
	public RemoteContext getRemoteContext() throws Exception {
		if (remoteContext == null)
			for (Dependency use : ((ModelElement) getMetaObject(getMetaManager()).getModeledObject()).getClientDependencyCollection())
				for (ModelElement supplier : use.getSupplierCollection())
					if (use instanceof UsesServer && supplier instanceof ServerCluster)
						remoteContext = new RemoteContext(ProcessRouterLocator.getProcessRouter()
								.getServerIdentifier(supplier.getID().toString(), getServerType(), userInfo.getSecuritySubject()));
		return remoteContext;
	}

	/** The type of server the work runs on (the router picks a cluster member of it). */
	protected String getServerType() {
		return null;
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
		// The job document the work was scheduled with, and its executable's variables: each variable's xpath (its
		// eval applied to the node found), executableName the path of the local batch server the work uses, and
		// the schedule's job variables (name=value lines) under JobVariable.
		MetaObject work = getMetaObject(getMetaManager());
		Document job;
		Properties jobVariables = new Properties();
		try {
			job = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(work.getAttributeClob("parameters")));
			NodeList variables = nodes(job, "/job/scheduleParameters/executable/variable");
			for (int i = 0; i < variables.getLength(); i++) {
				Element variable = (Element) variables.item(i);
				Node found = nodes(job, variable.getAttribute("xpath")).item(0);
				String value = found == null ? "" : variable.hasAttribute("eval")
						? XPathFactory.newInstance().newXPath().evaluate(variable.getAttribute("eval"), found) : found.getTextContent();
				macroProcessor.getVariables().put(variable.getAttribute("name"), value);
			}
			if (work.getAttributeClob("jobVariables") != null)
				jobVariables.load(work.getAttributeClob("jobVariables"));
		} catch (Exception e) {
			throw new MetaException(e);
		}
		for (Dependency use : ((ModelElement) work.getModeledObject()).getClientDependencyCollection())
			for (ModelElement supplier : use.getSupplierCollection())
				if (use instanceof UsesExecutable && supplier instanceof SPSSB)
					macroProcessor.getVariables().put("executableName", new File(((SPSSB) supplier).getPathname()).getAbsolutePath());
		macroProcessor.getVariables().put("JobVariable", new TreeMap<>(jobVariables));
		c.put("PARAMETERS_DOCUMENT", job);
	}
}
