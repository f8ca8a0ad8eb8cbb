/*
 * Runs a submitted syntax job on a remote statistics server and stores what it produces in the
 * repository. execute unpacks the job record from the work input, then executeEverything builds a
 * temporary working directory holding log, syntax and output files. It fills a shared
 * ProcessContext map, resolves the target server from the job record and hands the run to
 * processRemoteSPSSBJob, which probes the port, applies credentials, runs the client, judges the
 * exit code, then archives and saves the result and syntax files. Steps share state through
 * instance fields and ProcessContext keys such as LOG_FILE, EXECUTION_ROOT_DIRECTORY and
 * PROCESS_STATE, so createProcessContext must run before the key-based log helpers or the remote
 * run. Once the job record is unpacked, the log is attached to the execution's meta object, the
 * temporary folder is deleted, and the completion URL, if any, is called at most once.
 */
package com.qualara.work.spssb;

import com.qualara.cmor.Identifier;
import com.qualara.cmor.MetaException;
import com.qualara.cmor.MetaManager;
import com.qualara.cmor.MetaObject;
import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.cmor.generation.ModeledObjectManagerFactory;
import com.qualara.crypto.server.ServerCrypto;
import com.qualara.java_client.core.common.ISPSSBPkgClient;
import com.qualara.java_client.core.common.SPSSBPkgClient;
import com.qualara.language.I18nText;
import com.qualara.language.StringWorksBase;
import com.qualara.metamodels.connection.Credentials;
import com.qualara.metamodels.core.ModelElement;
import com.qualara.metamodels.modelmanagement.SPSSServer;
import com.qualara.process.internal.PRMSMetaManagerFactory;
import com.qualara.process.internal.RepositoryJobHandler;
import com.qualara.process.internal.execution.SubmittedEvent;
import com.qualara.process.scheduling.AttributeValuePair;
import com.qualara.process.scheduling.GenericWork;
import com.qualara.process.scheduling.UserInfo;
import com.qualara.process.work.spi.CompletionStatus;
import com.qualara.process.work.spi.LogStream;
import com.qualara.process.work.spi.SubmittedWorkImpl;
import com.qualara.repository.execution.ServerLookupInterface;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.uri.SPSSCRURIHelper;
import com.qualara.security.core.Subject;
import com.qualara.util.UniqueHere;
import com.qualara.work.ObjectDescriptor;
import com.qualara.work.WorkHelper;
import com.qualara.work.generic.NullProcessor;
import com.qualara.work.generic.ProcessContext;
import com.qualara.work.generic.ProcessState;
import com.qualara.work.generic.SuccessEvaluator;
import com.qualara.work.generic.SuccessEvaluatorSupport;
import com.qualara.work.generic.pipe.PipeSpecification;
import com.qualara.xml.work.spssb.schema.Credential;
import com.qualara.xml.work.spssb.schema.SpssbOutputType;
import com.qualara.xml.work.spssb.schema.SpssbParameters;
import com.qualara.xml.work.spssb.schema.SpwViewOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.CopyUtils;
import org.apache.log4j.Logger;

/**
 * This implements an executor for the SpssStatistics Submit Work Unit.
 * 
 * @see SubmittedWorkImpl
 */
public class SpssStatisticsSubmitExecutor
extends SubmittedWorkImpl
{
	//--------------------------------------------------
    // member variables
    //--------------------------------------------------
	private ServerObject ivServerObject;	
	/**
	 * Name of the product info file that writeProductInfFile creates under the statistics home
	 * directory when it is missing.
	 */
	private static final String SPSS_PRODINF_FILENAME = "spssprod.inf";
	/**
	 * Held only through its getter and setter; execute resolves the server from the job record
	 * instead of from this value.
	 */
	private String ivStatisticsServerName;
	/**
	 * Set from the user info at the start of execute; it picks the language of SpssbException
	 * message keys and of the localized strings looked up with it.
	 */
	private Locale ivLocale;
	/**
	 * Created lazily by getProcessContext and replaceable through setProcessContext; every step
	 * reads and writes its shared keys here.
	 */
	private ProcessContext ivProcessContext = null;
	/**
	 * Unpacked in execute; supplies the syntax content, output type, server name, credential name,
	 * output file name and completion URL.
	 */
	private SubmitSpssSyntaxJobRecord ivSpssSyntaxSpecification;
	private String ivSyntaxFileContent;
	private String ivLocalSyntaxFileName;
	/**
	 * Per-job working directory; its parent folder receives the SPW temp files and is deleted at
	 * the end of executeEverything.
	 */
	private URI ivWorkingDir;
	/**
	 * Path of the job log; createProcessContext also publishes it as LOG_FILE so the key-based
	 * appendLogString can find it.
	 */
	private String ivLogFile;
	/**
	 * Created once per remote run and kept so destroy can disconnect it from the server.
	 */
	private ISPSSBPkgClient mClient = null;
	private String ivOutputFile;
	/**
	 * Identifier of the execution meta object; getMetaObject uses it to find where the log clob
	 * goes, and registerCompletion sends it as the execution id.
	 */
	private Identifier ivMetaObjectId;
	/**
	 * Guard for registerCompletion: processRemoteSPSSBJob may call it with the saved artifact, and
	 * execute calls it again with null in its finally, so only the first call notifies.
	 */
	private boolean ivCompletionSent = false;
    
	/**
	 * The stdout and stderr names are resolved inside the per-run execution root directory, not
	 * inside the working directory.
	 */
	public static final String STDOUT_FILE_NAME = "__stdout__.txt";
	public static final String STDERR_FILE_NAME = "__stderr__.txt";
	public static final String LOG_FILE_NAME = "__log__.txt";
	/**
	 * Relative path, so it resolves against the JVM's current directory;
	 * setupExecutionRootDirectory puts a uniquely named subfolder under it for each run.
	 */
	public static final String EXECUTION_ROOT = "./svws_spss_execution_root";
	private static final String UTF8 = "UTF8";
	
	/**
	 * Any line of a text result containing this string makes checkOutputErrorCodesForTextFiles
	 * report no error.
	 */
	private static final String ERROR_CODE_STRING = "0 errors detected.";
	public static final String CREDENTIAL_TYPENAME = "Credentials";
	
	// local logger
	private static final Logger cvLog = Logger.getLogger(SpssStatisticsSubmitExecutor.class);
    
	// Constants for the MIME-type mappings of the various results types

	/** MIME_TYPE of plain text */
	static final String MIME_TYPE_PLAIN         = "text/plain";
	/** MIME_TYPE_EXTENSION of plain text */
	static final String MIME_TYPE_PLAIN_EXT = "txt";
	
	/** MIME_TYPE of HTML text */
	static final String MIME_TYPE_HTML          = "text/html";
	/** MIME_TYPE_EXTENSION of HTML text */
	static final String MIME_TYPE_HTML_EXT  = "html";
	
	/** MIME_TYPE of XML text */
	static final String MIME_TYPE_XML          = "text/xml";
	/** MIME_TYPE_EXTENSION of XML text */
	static final String MIME_TYPE_XML_EXT  = "xml";
	
	/** MIME_TYPE of a Zip archive */
	static final String MIME_TYPE_ZIP          = "application/zip";
	/** MIME_TYPE_EXTENSION of a ZIP archive */
	static final String MIME_TYPE_ZIP_EXT  = "zip";
	
	/** MIME_TYPE of an SPW document */
	static final String MIME_TYPE_SPW          = "application/x-vnd.spss-statistics-publish"; 
	/** MIME_TYPE_EXTENSION of an SPW document */
	static final String MIME_TYPE_SPW_EXT  = "spw";
	
	/** MIME_TYPE of an HTML Complete type output */
	static final String MIME_TYPE_HTML_COMPLETE          = "application/x-vnd.spss-htmlc";
	/** MIME_TYPE_EXTENSION of an HTML Complete type output */
	static final String MIME_TYPE_HTML_COMPLETE_EXT  = "htmlc";
	
    //--------------------------------------------------
    // Constructors
    //--------------------------------------------------
	/**
	 * Constructs an instance of SpssStatisticsSubmitExecutor
	 * @param se
	 */
	public SpssStatisticsSubmitExecutor(SubmittedEvent se) {
		// The event passed here is what getEvent returns later for the execution id, the start
		// time and the output handler.
		super(se);
		cvLog.debug("SpssStatisticsSubmitExecutor loaded");
}

public SpssStatisticsSubmitExecutor() 
{
	// No-argument form; execute still calls getEvent and getUserInfo, so both must be usable
	// before it runs.
	super();
	cvLog.debug("SpssStatisticsSubmitExecutor loaded");
}

    //--------------------------------------------------
    // class method definitions
    //--------------------------------------------------

	public String getServerLogicalName()	{
		return ivStatisticsServerName;
	}
	
	public void setServerLogicalName(String serverLogicalName)	{
		ivStatisticsServerName = serverLogicalName;
	}
	
	/**
	 * Throws a localized SpssbException until a setter or initializeServerObject has created the
	 * server object.
	 */
	public String getServerHostName() throws Exception	{
		if(ivServerObject == null)	{
			String message = "server object not set";
			throw new SpssbException(message, "prms/spss/server_object_not_set", ivLocale, (Object[])null);
		} 
		return ivServerObject.getName();
	}
	
	/**
	 * Creates a placeholder ServerObject with description "unknown" and port 0 when none exists,
	 * so host and port can be set in either order and end up on one object.
	 */
	public void setServerHostName(String serverHostName)	{
		if(ivServerObject == null)	{
			ivServerObject = new ServerObject(serverHostName,"unknown",0);
		} else	{
			ivServerObject.setName(serverHostName);
		}	
	}
	
	public int getServerPort() throws Exception	{		
		if(ivServerObject == null)	{
			String message = "server object not set";
			throw new SpssbException(message, "prms/spss/server_object_not_set", ivLocale, (Object[])null);
		} 
		return ivServerObject.getPort();
	}
	
	/**
	 * Same pattern as setServerHostName: a placeholder with host "unknown" is created when no
	 * server object exists yet, otherwise only the port changes.
	 */
	public void setServerPort(int serverPort)	{	
		if(ivServerObject == null)	{
			ivServerObject = new ServerObject("unknown","unknown",serverPort);
		} else	{
			ivServerObject.setPort(serverPort);
		}
	}     
	
	/**
	 * MethodName: execute
	* (non-Javadoc)
	 * @see com.qualara.process.work.spi.SubmittedWorkImpl#execute()
	 */
public CompletionStatus execute() 
{
		// Read first because every error path below formats its messages with ivLocale, and
		// registerCompletion sends ivMetaObjectId.
		this.ivMetaObjectId = getEvent().getEventExecution().getMetaObjectId();
		this.ivLocale = getUserInfo().getLocale();

		cvLog.debug("Inside execute for submit to Statistics Server"); 
		// Code -1 with success false; this failure status is what comes back if unpacking fails.
		CompletionStatus completionStatus = new CompletionStatus(-1,false);      
		// Writing the state creates the process context lazily; EXECUTION is a state isSafeProcess
		// accepts and executeEverything treats as success.
		setProcessState(ProcessState.EXECUTION);

		try{
			ivSpssSyntaxSpecification = unpackJobInfo();
		}		
		catch(Throwable t){
			String message = "failure unpacking job record " + t.getMessage();
			cvLog.error(message, t);
			// Returning here skips executeEverything and the finally below, so no working
			// directory, no log attachment and no completion call happen.
			return completionStatus;
		}

		// May be null; initializeFiles rejects that with a localized exception, after the log file
		// exists, so the message reaches the job log.
		ivSyntaxFileContent =  ivSpssSyntaxSpecification.getSpssSyntaxFileContent();

		try{
			completionStatus = executeEverything();
		}finally{
			// Notifies without an artifact if processRemoteSPSSBJob has not already notified;
			// after a successful save the ivCompletionSent flag turns this call into a no-op.
			registerCompletion(null);
		}
		
		return completionStatus;
	}

	private CompletionStatus executeEverything()
	{
		// Each stage returns this failure status on error, but the outer finally still attaches
		// the log and removes the temporary folder.
		CompletionStatus completionStatus = new CompletionStatus(-1,false);
		
		try{
			try {	
				// Fills ivWorkingDir, ivLogFile, ivLocalSyntaxFileName and ivOutputFile; later
				// stages read all four.
				initializeFiles();
			}
			catch (Exception e) {
				I18nText i18n = StringWorksBase.getI18nText(ivLocale);
				String error = MessageFormat.format(i18n.get("prms/spss/failure_setting_up_working_directory"), 
				e.getLocalizedMessage());
				cvLog.error("failure setting up working directory=" + e.getMessage(), e);
				// LOG_FILE is not in the process context yet, so the message is written by file
				// name; ivLogFile is null if the failure came before the log file was set up.
				if(ivLogFile != null) appendLogStringGivenName(error, ivLogFile);
				return completionStatus;
			}			
			try {
					// Must follow initializeFiles because it reads ivWorkingDir and ivLogFile into
					// the context.
					createProcessContext();
				}
				catch (MetaException e) {
					I18nText i18n = StringWorksBase.getI18nText(ivLocale);
					String error = MessageFormat.format(i18n.get("prms/spss/failure_setting_up_process_context"), 
					e.getLocalizedMessage());
					cvLog.error("failure setting up process context" + e.getMessage(), e);
					if(ivLogFile != null) appendLogStringGivenName(error, ivLogFile);
					return completionStatus;
				}
				
				// look up the Statistics server to run the job on.
				try {
					MetaManager metaManager = getMetaManager();
					ModeledObjectManager modeledObjectManager = ModeledObjectManagerFactory.createModeledObjectManager(metaManager);
					initializeServerObject(ivSpssSyntaxSpecification, modeledObjectManager);
				} catch (Exception e1) {
					// From here on the key-based appendLogString works because
					// createProcessContext has stored LOG_FILE; a null exception message writes
					// nothing.
					appendLogString(e1.getLocalizedMessage());
					String message = "failure within remote statistics server " + e1.getMessage();
					cvLog.error(message, e1);
					return completionStatus;
				}

				try {
					SpssbOutputType spssbOutputType = ivSpssSyntaxSpecification.getSpssbOutputType(ivLocale);
					// Passes the output type's string form and no additional arguments; the result
					// file goes to the path initializeFiles prepared.
					processRemoteSPSSBJob(ivOutputFile, spssbOutputType.toString(), "", ivLocalSyntaxFileName, ivServerObject);
				
				} catch (Exception e) {
					appendLogString(e.getLocalizedMessage());
					String message = "failure within remote statistics server " + e.getMessage();
					cvLog.error(message, e);
					return completionStatus;
				}

		}finally{

			try{
				// Runs on every exit path of the try above; if attaching fails, the return in this
				// catch makes the method report failure whatever the job did.
				attachLogFileToSubmittedJob();
			}
			catch (Exception e) {
				String message = "failure within remote statistics server " + e.getMessage();
				cvLog.error(message, e);
				return completionStatus;
			}
			finally {
			if (ivWorkingDir != null) {
					try {
						// Deletes the parent of the working directory, the whole temporary folder,
						// only after the log has been copied into the meta object.
						FileUtilities.deleteTempFolder(new File(ivWorkingDir.toURL().getPath()).getParent());
					} catch (MalformedURLException e) {
						String message = "failure within remote statistics server  " + e.getMessage();
						cvLog.error(message, e);

					}
			}
			}
		}

		// Success needs only that no step set ERROR; processRemoteSPSSBJob sets it when the
		// success evaluator rejects the exit value. A clean run leaves EXECUTION, giving code 0
		// and success true.
		if(getProcessState() != ProcessState.ERROR ) {
			completionStatus.setSuccess(true);
			completionStatus.setCode(0);
		}

		return completionStatus;
	}


	/**
	 * Runs inside the caller's transaction; a missing execution becomes a localized SpssbException
	 * carrying the id.
	 */
	protected MetaObject getMetaObject(MetaManager mgr) throws Exception {
		MetaObject metaObject = mgr.findObject(ivMetaObjectId);
		if(metaObject == null) {
			String message = "getMetaObject() can not find execution for id=" + ivMetaObjectId;
			throw new SpssbException(message, "prms/spss/meta_object_not_found", ivLocale, new Object[]{ivMetaObjectId});
		}
		return metaObject;
	}
	
	
	public void initializeFiles() throws Exception{
		
		// Order matters: working directory, then log file, then syntax file, then output file, so
		// a later failure can still be written to the log.
		SyntaxWorkingDirectoryCreator syntaxDirectoryCreator = new SyntaxWorkingDirectoryCreator();
		syntaxDirectoryCreator.createWorkingDir();
		
		ivWorkingDir = syntaxDirectoryCreator.getWorkingDir();		
		syntaxDirectoryCreator.setupLogFile();
		ivLogFile = syntaxDirectoryCreator.getLogFileName();
		
		// ivSyntaxFileContent must be set before this call; execute copies it from the job record.
		if(ivSyntaxFileContent != null){
			syntaxDirectoryCreator.setupSpssSyntaxFile(ivSyntaxFileContent);		
	        ivLocalSyntaxFileName = syntaxDirectoryCreator.getSyntaxFileName();
		}	
		else {
			String message = "syntaxFileContent is null in input record" ;
			throw new SpssbException(message, "prms/spss/no_syntax_file_content", ivLocale, (Object[])null);		
		}
		
		// The output file is prepared for the job record's output type and its path is kept for
		// the remote run.
		syntaxDirectoryCreator.setupOutputFile(ivSpssSyntaxSpecification.getSpssbOutputType(ivLocale));
		ivOutputFile = syntaxDirectoryCreator.getOutputFileName();
	}
	
	/**
	 * Method - unpackJobInfo
	 * 
	 * @exception Exception
	 */
	private SubmitSpssSyntaxJobRecord unpackJobInfo() throws Exception	 {
		// The work input is cast to GenericWork; the job record is read from it inside a
		// transaction that is only rolled back, since nothing is written.
		GenericWork genericWork = (GenericWork) getWorkInput();
		MetaManager metaManager  = getMetaManager();  
		ModeledObjectManager modeledObjectManager = ModeledObjectManagerFactory.createModeledObjectManager(metaManager);
		SubmitSpssSyntaxJobRecord jobRecord = null;

		try	
		{
			// getJobRecord receives the user's security subject, so the record is read with that
			// user's access.
			modeledObjectManager.beginTransaction();
			jobRecord = SubmitSpssSyntaxJobRecord.getJobRecord(genericWork,modeledObjectManager,getUserInfo().getSecuritySubject());
		}	
		finally	
		{
			modeledObjectManager.rollbackTransaction();
		}
		return jobRecord;
	}
		
	/**
	 * Stores every value later steps fetch by key; the metaManager put here is the same instance
	 * whose transaction is rolled back at the end.
	 */
	public void createProcessContext() throws MetaException
	{
		ProcessContext context = getProcessContext();
		File workingDirectory;       	

		MetaManager metaManager  = getMetaManager();           
		try	{
			metaManager.beginTransaction();

			workingDirectory = new File(ivWorkingDir);
			// Read back by processRemoteSPSSBJob as its working directory for the file-set
			// snapshots.
			context.put("workingDirectory", workingDirectory);
			context.put("COMMAND_LINE_PRE_PROCESSOR", new NullProcessor(null));
			context.put("WORK_IMPL",this);
			context.put("META_MANAGER",metaManager);
			// Adds EXECUTION_ROOT_DIRECTORY, which holds stdout and stderr and whose parent can
			// become statistics.home.
			setupExecutionRootDirectory();
			
			context.put("LOG_FILE", ivLogFile);
			
			// getUserLocale returns the JVM default locale, so the I18NTEXT used by
			// appendLogString follows that locale rather than ivLocale.
			Locale userLocale = getUserLocale();
			context.put("USER_LOCALE", userLocale);
			
			// The evaluator later turns EXIT_VALUE into the EXIT_SUCCESS flag that
			// processRemoteSPSSBJob reads.
			context.put("SUCCESS_EVALUATOR", new SuccessEvaluatorSupport());
			context.put("FINALIZER_PROCESSOR", new NullProcessor(null));

			I18nText i18nText = StringWorksBase.getI18nText(userLocale);
			context.put("I18NTEXT", i18nText);
			
			// Setting this to true makes setInitialFileSet and setGeneratedFileSet actually list
			// files; without it both store empty collections.
			context.put("NEEDS_FILE_SETS", new Boolean(true));
			
			metaManager.rollbackTransaction();
		} 
		catch (Exception e)	{
			throw new SpssSyntaxMetaException(e.getMessage(), e);
		} 
		finally	{
			WorkHelper.rollbackOnFailure(metaManager);
		}

	}


	/**
	 * The folder name comes from UniqueHere.createString so concurrent runs do not share stdout
	 * and stderr files; mkdirs also creates EXECUTION_ROOT itself on first use.
	 */
	public void setupExecutionRootDirectory() throws Exception			   
	{
		ProcessContext processContext = getProcessContext();
		File executionRootDirectory;
		executionRootDirectory =  new File(EXECUTION_ROOT, UniqueHere.createString()).getCanonicalFile();
	   	executionRootDirectory.mkdirs();
		processContext.put("EXECUTION_ROOT_DIRECTORY", executionRootDirectory);
	}

	/**
	 * Snapshot of files present before the run, keyed by File, so setGeneratedFileSet can tell
	 * which files the run produced.
	 */
	private void setInitialFileSet(File inWorkingDirectory) throws Exception
	{
		Map initialFileSet;            

		initialFileSet = new HashMap();

		ProcessContext processContext = getProcessContext();
		Boolean needs = (Boolean)processContext.get("NEEDS_FILE_SETS");

		if(needs != null && needs.equals(Boolean.TRUE)){       
			WorkHelper.listFiles(inWorkingDirectory, initialFileSet);
		}

		processContext.put("INITIAL_FILE_SET", initialFileSet);
	}

	/**
	 * Stored empty; no fixed output files are declared for this job.
	 */
	private void setupFixedOutputFileSet(ProcessContext processContext) throws Exception
	{
		Collection fixedOutputFileSet = new ArrayList();

		processContext.put("FIXED_OUTPUT_FILE_SET", fixedOutputFileSet);
	}

	/**
	 * Generated files are the current listing minus the keys of INITIAL_FILE_SET; for example a
	 * snapshot of {syntax, log} and a later listing of {syntax, log, output} give [output].
	 */
	public void setGeneratedFileSet(File inWorkingDirectory) throws Exception
	{
		ProcessContext processContext = getProcessContext();

		Boolean needs = (Boolean)processContext.get("NEEDS_FILE_SETS");       
       
		List generatedFiles = new ArrayList();

		if(needs != null && needs.equals(Boolean.TRUE)){
			Map allFiles = new HashMap();

			WorkHelper.listFiles(inWorkingDirectory, allFiles);

			Map initialFileSet = (Map)processContext.get("INITIAL_FILE_SET");

			for(Iterator allFileIter = allFiles.keySet().iterator(); allFileIter.hasNext(); ){
				File file = (File)allFileIter.next();

				if (initialFileSet != null && initialFileSet.containsKey(file)){                    
					continue; 
				}
				
				if(cvLog.isDebugEnabled() ) cvLog.debug("Generated file " + file.getCanonicalPath());
				generatedFiles.add(file);
			}
		}

		processContext.put("GENERATED_FILE_SET", generatedFiles);
	}

	/**
	 * Stores stdout, stderr and log, in that order, under SYSTEM_FILE_SET.
	 */
	private void setSystemFileSet(File inStdoutFile, File inStderrFile, File inLogFile)
	{
		ProcessContext processContext = getProcessContext();

		Collection collection      = new ArrayList();
		collection.add(inStdoutFile);
		collection.add(inStderrFile);
		collection.add(inLogFile);

		processContext.put("SYSTEM_FILE_SET", collection);
	}

/**
 * Scans every Credentials object for an exact, case-sensitive name match and returns a new
 * Credential whose password is decrypted with ServerCrypto; no match returns null. The name must
 * be non-null, which processRemoteSPSSBJob checks before calling.
 */
public Credential findSpssServerCredentialByName(String credentialName) throws Exception	{
	MetaManager metaManager  = null;
	metaManager  = getMetaManager();
	ModeledObjectManager modeledObjectManager = ModeledObjectManagerFactory.createModeledObjectManager(metaManager);

	try	{
		modeledObjectManager.beginTransaction();

		Collection credentials = modeledObjectManager.findObjectsByType(Credentials.class);
		for (Iterator i=credentials.iterator(); i.hasNext();) 
		{
			Credentials credentialConnection = (Credentials) i.next();
	
			if(credentialName.equals(credentialConnection.getName())){
				Credential credential = new Credential();
				credential.setUsername(credentialConnection.getUsername());
				credential.setPassword(ServerCrypto.decrypt(credentialConnection.getPassword()));
				return credential;
			}	
		}
		return null;
	}
	catch(MetaException me){
		String message = "no credential found for name=" + credentialName;
		// Repository failures become a localized SpssbException naming the credential; the
		// transaction is still rolled back because this method only reads.
		throw new SpssbException(message, "prms/spss/cannot_find_credential", ivLocale, new Object[]{credentialName});
	}finally{
		modeledObjectManager.rollbackTransaction();
	}
}

/**
 * Returns null for a null identifier or for an identifier with no stored element; a found element
 * is expected to be an SPSSServer.
 */
private ServerObject lookupServerObject(String serverIdentifier) throws Exception	{
	MetaManager metaManager  = null;
	ServerObject serverObject = null;

	metaManager  = getMetaManager();
	if(serverIdentifier != null){

		ModeledObjectManager modeledObjectManager = ModeledObjectManagerFactory.createModeledObjectManager(metaManager);
		ModelElement modelElement = null;
		try	{
			modeledObjectManager.beginTransaction();
			modelElement = (ModelElement)modeledObjectManager.findObject(Identifier.getIdentifier(serverIdentifier));
			if (modelElement != null){
				serverObject = createServerObject((SPSSServer)modelElement);
			}
		}	
		finally{
			modeledObjectManager.rollbackTransaction();
		}
	}
	return serverObject;
}

/**
 * Opens and rolls back its own transaction around one read from the job record; the
 * credential-name helper below works the same way.
 */
private String getStatisticsServerName(ModeledObjectManager modeledObjectManager, SubmitSpssSyntaxJobRecord spssSyntaxSpecification) throws Exception {
	modeledObjectManager.beginTransaction();
	try	{
		return spssSyntaxSpecification.getStatisticsServerName(modeledObjectManager);
	}	
	finally{
		modeledObjectManager.rollbackTransaction();
	}
}

private String getStatisticsServerCredentialName(ModeledObjectManager modeledObjectManager, SubmitSpssSyntaxJobRecord spssSyntaxSpecification) throws Exception {
	modeledObjectManager.beginTransaction();
	try	{
		return spssSyntaxSpecification.getStatisticsServerCredentialName(modeledObjectManager);
	}	
	finally{
		modeledObjectManager.rollbackTransaction();
	}
}

	/**
	 * MethodName: initializeServerObject
	 * 
	 * @return void
	 */
	public void initializeServerObject(SubmitSpssSyntaxJobRecord spssSyntaxSpecification , ModeledObjectManager modeledObjectManager) throws Exception
	{
		String serverIdentifier = null;

		serverIdentifier = getSpssStatisticsServerId(getStatisticsServerName(modeledObjectManager, spssSyntaxSpecification),
													modeledObjectManager, getUserInfo().getSecuritySubject() );							
	
		this.ivServerObject = lookupServerObject( serverIdentifier);
		
		if( this.ivServerObject == null )
		{
			String message = "no server found for id="+serverIdentifier;
			throw new SpssbException(message, "prms/spss/failure_on_server_lookup", ivLocale, new Object[]{getStatisticsServerName(modeledObjectManager, spssSyntaxSpecification)});
		}
	}

 /**
  * MethodName: createServerObject
  * @param inSPSSServer
  * @return
  * @throws Exception
  */

private ServerObject createServerObject(SPSSServer inSPSSServer) throws Exception{
	 
	ServerObject serverObject = null;
	String host = inSPSSServer.getMachine().getHostName();
	
	if (host == null){
		host = inSPSSServer.getMachine().getIpAddress();
	}
	
	String desc = WorkHelper.getLocalizedMessage(ivLocale, "$$prms/spsssvr_job_name", null);
	String port = inSPSSServer.getPort();
	Boolean ssl = inSPSSServer.getSsl();
	
	serverObject = new ServerObject(host, desc, Integer.parseInt(port));
	serverObject.setUseSSL(Boolean.TRUE.equals(ssl));

	return serverObject;
}

	 
	/**
	 * Method - appendLogString
	 * @param inStringKey
	 * @param inParams
	 */
	protected void appendLogString(String inStringKey, Object[] inParams)
	{
		I18nText i18nText = (I18nText)getProcessContext().get("I18NTEXT");
		String string = null;
		string = i18nText.getIfPrefixed(inStringKey);

		if((inParams != null) && (inParams.length > 0) )
		{
			string = MessageFormat.format(string, inParams);
		}

		appendLogString(string);
	}


	/**
	 * Method - appendLogString
	 * @param inLogString
	 */
	private void appendLogString(String inLogString){
		if(inLogString != null)
		{
			if(cvLog.isDebugEnabled())
			{
				cvLog.debug(inLogString);
			}

			PrintWriter printWriter = null;

			try
			{    		
				File logFile = new File((String)getProcessContext().get("LOG_FILE"));
				FileOutputStream fileOutputStream = new FileOutputStream(logFile, true);

				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, UTF8);

				printWriter = new PrintWriter(outputStreamWriter);     	
				printWriter.println(inLogString);
				printWriter.flush();
			}
			catch(Exception exception)
			{
				exception.printStackTrace();

			}
			finally
			{
				if(printWriter != null)
				{
					printWriter.close();
				}
			}
		}
	}
	
	/**
	 * Same as the key-based writer but takes the file name directly, so it works before
	 * createProcessContext has stored LOG_FILE.
	 */
	private void appendLogStringGivenName(String inLogString, String logFileName){
		if(inLogString != null)
		{
			if(cvLog.isDebugEnabled())
			{
				cvLog.debug(inLogString);
			}

			PrintWriter printWriter = null;

			try
			{    		
				File logFile = new File(logFileName);
				FileOutputStream fileOutputStream = new FileOutputStream(logFile, true);

				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, UTF8);

				printWriter = new PrintWriter(outputStreamWriter);     	
				printWriter.println(inLogString);
				printWriter.flush();
			}
			catch(Exception exception)
			{
				exception.printStackTrace();

			}
			finally
			{
				if(printWriter != null)
				{
					printWriter.close();
				}
			}
		}
	}


	/**
	 * Method - processRemoteSPSSBJob
	 * 
	 * @param outputFileName
	 * @param outputType
	 * @param additionalArgs
	 * @param syntaxFilename
	 * @param serverObject
	 */
	private void processRemoteSPSSBJob(String outputFileName, String outputType, String additionalArgs, String syntaxFilename, ServerObject serverObject) throws Exception {

		// Needs createProcessContext to have run: workingDirectory, EXECUTION_ROOT_DIRECTORY,
		// LOG_FILE, I18NTEXT and SUCCESS_EVALUATOR are all read from the context below.
		ProcessContext processContext = getProcessContext();        
		File workingDirectory;
        
     	processContext.put("OS_PROCESS", this);
		workingDirectory = (File)processContext.get("workingDirectory");

		// The snapshot is taken before the run so files produced by the server can be told apart
		// afterwards.
		setInitialFileSet(workingDirectory);
		setupFixedOutputFileSet(processContext);

		File executionRootDirectory = (File)processContext.get("EXECUTION_ROOT_DIRECTORY");
		File stdoutFile = new File(executionRootDirectory, STDOUT_FILE_NAME);
		File stderrFile = new File(executionRootDirectory, STDERR_FILE_NAME);
		File logFile = new File((String)processContext.get("LOG_FILE"));
    
    	setSystemFileSet(stdoutFile, stderrFile, logFile);
    
    	MetaManager metaManager = getMetaManager();
    	ModeledObjectManager modeledObjectManager = ModeledObjectManagerFactory.createModeledObjectManager(metaManager);		

        if(serverObject == null) {
            String message = "server object not set";
            throw new SpssbException(message, "prms/spss/server_object_not_set", ivLocale, (Object[])null);
        }

        // check that the Statistics server accepts connections
        try{    
        	// Opening and closing a plain socket checks that host and port accept connections, so
        	// an unreachable server fails fast with a localized message before credentials are
        	// read.
        	Socket socket = new Socket(serverObject.getName(), serverObject.getPort());
        	socket.close();
        }catch(Exception e){
            String message = "cannot access server=" + serverObject.getName() +
								", port=" + serverObject.getPort();
            throw new SpssbException(message, "prms/spss/unable_to_connect_to_server", ivLocale, e, new Object[] {serverObject.getName(), new Integer(serverObject.getPort())});
        }        

        // the login from the job record's credential
        String credentialName = getStatisticsServerCredentialName(modeledObjectManager, ivSpssSyntaxSpecification);
        Credential credential = credentialName == null ? null : findSpssServerCredentialByName(credentialName);
        if (credential != null) {
        	serverObject.setUserID(credential.getUsername());
        	serverObject.setPassword(credential.getPassword());
        }
        // The product info file is written before the client is built; its failures are only
        // logged.
        writeProductInfFile();

        mClient = new SPSSBPkgClient(SPSSRemoteExecProcessor.clientProperties(serverObject, syntaxFilename, outputFileName, outputType, additionalArgs));

        // Mapping: a successful run gives 0; error code -1 keeps 1 and logs a rejection; -2, -3 or
        // any positive code becomes the exit value and a non-zip output is copied to stdout; any
        // other code keeps 1. For example error code 5 gives exit value 5.
        int exitValue = 1;
        if (mClient.RunRemoteSPSSBSyntaxCommand()) {
        	exitValue = 0;
        } else if (mClient.getErrorCode() == -1) {
        	appendLogString("$$prms/log_spsssvr_reject", null);
        } else if (mClient.getErrorCode() == -2 || mClient.getErrorCode() == -3 || mClient.getErrorCode() > 0) {
        	exitValue = mClient.getErrorCode();
        	if (new File(outputFileName).exists() && !FileUtilities.isZipFile(outputFileName)) writeStdoutOnError(outputFileName);
        }
        StringBuffer timingMsg = new StringBuffer();
        
        appendLogString("$$prms/process_exit_code", new Object[]{new Integer(exitValue)});
        processContext.put("EXIT_VALUE", new Integer(exitValue));
           
        // The evaluator writes EXIT_SUCCESS into the context from EXIT_VALUE, and the cast below
        // relies on that key being present.
        SuccessEvaluator successEvaluator = (SuccessEvaluator)processContext.get("SUCCESS_EVALUATOR");        
        successEvaluator.setSuccess(processContext, exitValue);
        boolean exitSuccess = ((Boolean)processContext.get("EXIT_SUCCESS")).booleanValue();
        
        IdentificationSpecifier outFileRepositoryId = null;
        if(!exitSuccess) {  
        	appendLogString("$$prms/log_spsssvr_fail", null);       	
			// ERROR is what makes executeEverything return a failed status even though this method
			// returns normally.
			setProcessState(ProcessState.ERROR);
		} else {
	        appendLogString("$$prms/log_spsssvr_success", null);
		}
        
        // Taken after the run so GENERATED_FILE_SET holds only files the run added to the working
        // directory.
        setGeneratedFileSet(workingDirectory);

        if(new File(outputFileName).exists()) {
        	Properties spwProperties = getSpwProperties();
        	// Display options are appended to the SPW manifest only when the output type is SPW
        	// and the work input carries at least one recognised view option.
        	if (SpssbOutputType.SPW.toString().equals(outputType) && !spwProperties.isEmpty()) {
        		appendSpwProperties(outputFileName, new File(ivWorkingDir).getParent(), spwProperties);
        	}
        	if (SpssbOutputType.HTML.toString().equals(outputType)) fixHtmlLinks(new File(outputFileName));
			// archiveTheResult may swap the name for a .zip path, so the saved file and its MIME
			// type follow the returned name.
			outputFileName = archiveTheResult(workingDirectory.toURI().getPath(),new File(outputFileName).toURI().getPath());
        	long start = System.currentTimeMillis();
			outFileRepositoryId = saveResultFile(outputFileName); 

			if (cvLog.isInfoEnabled()) {
				long end = System.currentTimeMillis();
				timingMsg.append(", saving result: " +  (end - start));
			}
			if (exitSuccess) {
				// The artifact is announced only when the exit check passed; a failed run still
				// saves its output, and execute later notifies without an artifact.
				registerCompletion(outFileRepositoryId);
			}
        } 
        long start = System.currentTimeMillis();
		// The syntax file is saved whether or not an output file was produced; the timing text is
		// built only when info logging is on.
		saveSyntaxFile(syntaxFilename);

		if (cvLog.isInfoEnabled()) {
			long end = System.currentTimeMillis();
			timingMsg.append(", saving syntax: " +  (end - start));
			cvLog.info(timingMsg.toString());
		}
	}








	/**
	 * Zip output is left alone; otherwise the content is copied through
	 * FileUtilities.copyFileWithReplace into a sibling named with ".1" appended, then the original
	 * is deleted and the copy renamed into its place.
	 */
	private void fixHtmlLinks(File toCheck) throws Exception {
		boolean isZipFile = FileUtilities.isZipFile(toCheck.getAbsolutePath());
		if (isZipFile) {
			return;
		}
		
		File outFile = new File(toCheck.getParentFile(), toCheck.getName() + ".1");
		try {
			FileUtilities.copyFileWithReplace(toCheck.getAbsolutePath(), outFile.getAbsolutePath());
		} catch (Exception e) {
			String message = "failure replacing absolute url paths in the result file=" +  toCheck.getAbsolutePath();
			throw new SpssbException(message, "prms/spss/failure_on_file_content_replace", ivLocale, e, new Object[] {toCheck.getAbsolutePath()});
		}
		toCheck.delete();
		outFile.renameTo(toCheck);
	}

	/**
	 * Saved through the event's output handler under the fixed name "syntax file", owned by the
	 * current user and typed as UTF-8 plain text.
	 */
	private IdentificationSpecifier saveSyntaxFile(String syntaxFileName) throws Exception {
		File syntaxFile = new File(syntaxFileName);
		String name = "syntax file";
		SubmittedEvent submittedEvent = getEvent();
		String userName = getUserInfo().getSecuritySubject().getUserID();
		RepositoryJobHandler outputHandler = submittedEvent.getOutputHandler(); 
		return outputHandler.saveOutputFile(name, syntaxFile,userName,MIME_TYPE_PLAIN+"; charset=UTF-8");
	}
	
	private void registerCompletion(IdentificationSpecifier artifactID) {
		if (ivCompletionSent) {
			return;
		}
		
		// The flag is set before the URL check, so with no completion URL every later call also
		// returns at once.
		ivCompletionSent = true;
		String completionURL = ivSpssSyntaxSpecification.getSpssCompletionURL();
		if (completionURL == null) {
			return;
		}
		
		// A base URL without '?' gains '?', one that already has a query gains '&', and the
		// execution id parameter follows.
		completionURL += (completionURL.indexOf('?') >= 0 ? '&' : '?');
		completionURL += SpssbParameters.SPSSB_EXECUTIONID + "=" + this.ivMetaObjectId;

		if (artifactID != null) {
			try {
				URI artifactURI = SPSSCRURIHelper.getUriWithNoAuthority(artifactID);
				// The artifact URI is URL-encoded as UTF-8 so it can sit in a single query
				// parameter; any failure here only drops the artifact parameter.
				String encodedURI = URLEncoder.encode(artifactURI.toASCIIString(), "UTF-8");
				completionURL += "&" + SpssbParameters.SPSSB_ARTIFACT_URI + "=" + encodedURI;
			} catch(Exception ex) {
				cvLog.error("URL, URI and encoding exceptions should never occur.", ex);
			}
		}

		InputStream is = null;
		try {
			URL url = new URL(completionURL);
			// The notification is a plain request made by opening the response stream; failures
			// are logged and never reach the job status.
			HttpURLConnection con = (HttpURLConnection)url.openConnection();
			is = con.getInputStream();
		} catch (Exception ex) {
			cvLog.error("Unable to notify using " + completionURL, ex);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ex) {
				cvLog.error("Error closing input stream. ", ex);
			}
		}
	}

	/**
	 * Pairs a MIME type with the file extension given to a saved result of that type.
	 */
	static class MimeTypeExtension {
		private String mimeType;
		private String fileExtension;

		public MimeTypeExtension(String mimeType, String fileExtension)
		{
			this.mimeType = mimeType;
			this.fileExtension = fileExtension;
		}

		public String getMimeType() {
			return mimeType;
		}

		public void setMimeType(String mimeType) {
			this.mimeType = mimeType;
		}

		public String getFileExtension() {
			return fileExtension;
		}

		public void setFileExtension(String fileExtension) {
			this.fileExtension = fileExtension;
		}
	}

	static HashMap<String, MimeTypeExtension> mimeTypeExtensions;

	static {
		// Keyed by MIME type; getMimeTypeExtension picks a key and saveResultFile uses the pair
		// for the type and the extension.
		mimeTypeExtensions = new HashMap<String, MimeTypeExtension>();

		mimeTypeExtensions.put(MIME_TYPE_PLAIN,                new MimeTypeExtension(MIME_TYPE_PLAIN, MIME_TYPE_PLAIN_EXT));
		mimeTypeExtensions.put(MIME_TYPE_HTML,                new MimeTypeExtension(MIME_TYPE_HTML, MIME_TYPE_HTML_EXT));
		mimeTypeExtensions.put(MIME_TYPE_XML,                new MimeTypeExtension(MIME_TYPE_XML, MIME_TYPE_XML_EXT));
		mimeTypeExtensions.put(MIME_TYPE_ZIP,                 new MimeTypeExtension(MIME_TYPE_ZIP, MIME_TYPE_ZIP_EXT));
		mimeTypeExtensions.put(MIME_TYPE_SPW,                 new MimeTypeExtension(MIME_TYPE_SPW, MIME_TYPE_SPW_EXT));
		mimeTypeExtensions.put(MIME_TYPE_HTML_COMPLETE,        new MimeTypeExtension(MIME_TYPE_HTML_COMPLETE, MIME_TYPE_HTML_COMPLETE_EXT));  
	}
        
    // given an outputfile, return a MimeTypeExtension pair that has the correct MIME_TYPE and extension
     private MimeTypeExtension getMimeTypeExtension(String fileName) throws IOException, SpssbException {

		 String mimeType = null;
		 SpssbOutputType outputType = ivSpssSyntaxSpecification.getSpssbOutputType(ivLocale);
		 if(outputType == SpssbOutputType.TEXT) {
			 mimeType = MIME_TYPE_PLAIN;
			 if (FileUtilities.isZipFile(fileName))
				 mimeType = MIME_TYPE_ZIP;
			 return mimeTypeExtensions.get(mimeType);
		 }
		 if(outputType == SpssbOutputType.HTML) {
			 mimeType = MIME_TYPE_HTML;
			 if (FileUtilities.isZipFile(fileName))
				 mimeType = MIME_TYPE_HTML_COMPLETE;
			 return mimeTypeExtensions.get(mimeType);
		 }
		 
		 if(outputType == SpssbOutputType.OXML) {
			 mimeType = MIME_TYPE_XML;
			 if (FileUtilities.isZipFile(fileName))
				 mimeType = MIME_TYPE_XML;
			 return mimeTypeExtensions.get(mimeType);
		 } 
		 if(outputType == SpssbOutputType.SPW) {
			 mimeType = MIME_TYPE_SPW;
			 if (FileUtilities.isZipFile(fileName))
				 mimeType = MIME_TYPE_SPW;
			 return mimeTypeExtensions.get(mimeType);
		 } 
		 
		 return mimeTypeExtensions.get(mimeType);
		}

	/**
	 * The saved name comes from the job record's output file name, not the local path: the part
	 * after the last separator is kept only when that separator is past index 0, so
	 * "results/report.txt" becomes "report.txt" where the separator is '/'.
	 */
	private IdentificationSpecifier saveResultFile(String outputFileName) throws Exception {

		File file = new File(outputFileName);
		String mimeType = null;
		MimeTypeExtension mimeTypeExtension = getMimeTypeExtension(outputFileName);
		mimeType = mimeTypeExtension.getMimeType();
    
		String name = null;
		name = ivSpssSyntaxSpecification.getOutputFileName();
		if (name.lastIndexOf(File.separatorChar) > 0) {
			name = name.substring(name.lastIndexOf(File.separatorChar) + 1);
		}
			// The mapped extension replaces the original one, so a zipped HTML result is stored
			// with the complete-HTML extension.
			name = FileUtilities.stripFileExtension(name) + "." + mimeTypeExtension.getFileExtension();

			return saveOutputFile(name, file, this.getSubject().getUserID(), mimeType);
		}


	  /** Initialize the system property "statistics.home" if it is not set.
	   * 
	   * @return the statistics home directory
	   */
	  private String initStatisticsHome() {
			// Once set, the property is JVM-wide, so later jobs keep the first value; when unset
			// or empty it becomes the execution root's parent, for example a root ending in
			// "svws_spss_execution_root/abc" gives the path ending in "svws_spss_execution_root".
			String statsHome = System.getProperty("statistics.home");
			if (statsHome==null || statsHome.equals("")){
				File executionRootDirectory = (File)getProcessContext().get("EXECUTION_ROOT_DIRECTORY");
				statsHome = executionRootDirectory.getAbsolutePath();
				statsHome = statsHome.substring(0, statsHome.lastIndexOf(File.separatorChar));
				System.setProperty("statistics.home", statsHome);
			}
			
			return statsHome;
		}
		
		
	/** Write a "spssprod.inf" file under "statistics.home" if it doesn't already exist.
	  */
		 private void writeProductInfFile() {
			// An existing file is never rewritten; a new one gets a "[Product]" line and a
			// "ProductName=" line with the job name localized in the JVM default locale, and any
			// error is only logged.
			PrintWriter printWriter = null;
			try{
				String statsHome = initStatisticsHome();					
				if (statsHome != null) {
					File prodInfFile = new File(statsHome, SPSS_PRODINF_FILENAME);
					if(!prodInfFile.exists()) {	
						FileOutputStream fileOutputStream = new FileOutputStream(prodInfFile, true);
						OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, UTF8);
						printWriter = new PrintWriter(outputStreamWriter);     	
						String name = WorkHelper.getLocalizedMessage(Locale.getDefault(), "$$prms/spsssvr_job_name", null);
						printWriter.println("[Product]");
						printWriter.println("ProductName=" + name);
						printWriter.flush();
					}
				}
			}
			catch(Exception e){
				cvLog.error("Exception: ", e);
			}finally{
				if(printWriter != null){
					printWriter.close();
				}
			}
		 }
	 
	 
    /**
     * Returns true (error) unless the spss output file ( stdout ) contains the "0 errors detected."
     * line (default or localized). Zip files are not checked and return false.
     *  
     * @param outputFilename
     */
    private boolean checkOutputErrorCodes(String outputFilename) throws IOException{
    	// A zip output is not inspected, so it counts as no error.
    	boolean hasError = false;
		boolean isZipFile = FileUtilities.isZipFile(outputFilename);
	    
        if(!isZipFile){
        	hasError = checkOutputErrorCodesForTextFiles(outputFilename);
        } 
        return hasError;
    }
    
    /**
     * Scans the spss output text file for default error code string or localized error code string.
     *  
     * @param outputFilename
     */
    private boolean checkOutputErrorCodesForTextFiles(String outputFilename){
    	// Starts as error, so a file that cannot be read, or has no line containing either the
    	// fixed or the localized string, is reported as an error.
    	boolean error = true;
    	BufferedReader outputFileReader = null;
    	String errorStr = WorkHelper.getLocalizedMessage(ivLocale, "$$prms/spsssvr_error_str", null);
    	try{
                
                outputFileReader = new BufferedReader(new FileReader(outputFilename));
                
                String str;
                while ((str = outputFileReader.readLine()) != null) {
                    if(str.trim().contains(ERROR_CODE_STRING) || str.trim().contains(errorStr)){
                    	error = false;
                    	break;
                    }
                } 
            
            }
            catch(Exception e){
                cvLog.error("Exception: ", e);
            }finally{
                if(outputFileReader != null){
                    try{
                        outputFileReader.close();
                    }catch(IOException e1){ cvLog.error("Exception: ", e1); }
                }
            }       
            return error;
    }
    
    /**
     * Appends every line of the output file to the stdout file in the execution root as UTF-8;
     * opening it read-only first makes an unreadable file land in the catch before anything is
     * copied, and errors are only logged.
     */
    private void writeStdoutOnError(String outputFilename){
    	PrintWriter printWriter = null;
        LineNumberReader outputFileReader = null;
    	try{
    		File executionRootDirectory = (File)getProcessContext().get("EXECUTION_ROOT_DIRECTORY");
	        File stdoutFile = new File(executionRootDirectory, STDOUT_FILE_NAME);
	        FileOutputStream fileOutputStream = new FileOutputStream(stdoutFile, true);
	        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, UTF8);
	
	        printWriter = new PrintWriter(outputStreamWriter);
            
            RandomAccessFile readCheck = new RandomAccessFile(outputFilename, "r");
            readCheck.close();
            outputFileReader = new LineNumberReader(new FileReader(outputFilename));
            
            String str; 
            while ((str = outputFileReader.readLine()) != null) {
            	printWriter.println(str);
            	printWriter.flush();
            } 
        }
        catch(Exception e){
        	cvLog.error("Exception: ", e);
        }finally{
        	if(printWriter != null){
				printWriter.close();
			}
        	if(outputFileReader != null){
				try{
					outputFileReader.close();
				}catch(IOException e1){ cvLog.error("Exception: ", e1);}
			}
        }
    }

    public Date getJobStartTime() {
        return getEvent().getJobStartTime();
    }
    
    /**
     * Returns the JVM default locale rather than ivLocale; subclasses can override it to change
     * the locale used by the process context text.
     */
    protected Locale getUserLocale(){
    	return Locale.getDefault();
    }
    
    /**
     * Method - getProcessContext
     * 
     * @return the process context, created on first use
     */
    protected ProcessContext getProcessContext()
    {
    	// Lazily created, so the first caller creates the shared map; setProcessContext can
    	// replace it.
    	if(ivProcessContext == null)
    	{
    		ivProcessContext = new ProcessContext();
    	}
    	return ivProcessContext;
    }
    
    
    /**
     * Uses the user's security subject when user info is present, otherwise the factory's default
     * manager.
     */
    public MetaManager getMetaManager() throws MetaException {
    	MetaManager mgr = null;
    	UserInfo userInfo = getUserInfo();
		if(userInfo != null){
			Subject subject = userInfo.getSecuritySubject();
			mgr = PRMSMetaManagerFactory.getMetaManager(subject);
		} else{
			mgr = PRMSMetaManagerFactory.getMetaManager();
		}
        return mgr;
    }

    public Subject getSubject() throws MetaException {
    	UserInfo userInfo = getUserInfo();
		// Null when there is no user info; saveResultFile reads the user ID from this subject.
		if(userInfo != null){
			return userInfo.getSecuritySubject();
		}
        return null;
    }
    
    /**
     * MethodName: destroy
     * 	 
     * @return void
     */
    public void destroy(){
		// Nothing to disconnect before processRemoteSPSSBJob has created the client.
		if (mClient != null){
			mClient.DisconnectFromServer();
		}
	}
    
    /**
     * Method - getProcessState
     * @return the current process state, UNKNOWN if not set
     */
    protected ProcessState getProcessState()
    {
    	// PROCESS_STATE is absent until setProcessState runs, so UNKNOWN is reported then.
    	ProcessState processState = (ProcessState)getProcessContext().get("PROCESS_STATE");
    	if(processState == null)
    	{
    		processState = ProcessState.UNKNOWN;
    	}
    	return processState;
    }


    /**
     * Method - setProcessState
     * @param inProcessState
     */
    protected void setProcessState(ProcessState inProcessState)
    {
    	if(cvLog.isDebugEnabled())
    	   {
    	       cvLog.debug("Process state is changed to " + inProcessState.getLabel());
    	   }    	
    	getProcessContext().put("PROCESS_STATE",inProcessState);
    }

    /**
     * Method - isSafeProcess
     * @return boolean
     */
    protected boolean isSafeProcess()
    {
    	// True only for states other than UNKNOWN, CANCEL and ERROR; the EXECUTION state that
    	// execute sets counts as safe.
    	ProcessState processState = getProcessState();
    	return ((processState != null) &&
    				!processState.equals(ProcessState.UNKNOWN) &&
    				!processState.equals(ProcessState.CANCEL) &&
    				!processState.equals(ProcessState.ERROR));
    }

	public String getSpssStatisticsServerId(final String spssStatisticsServerName, ModeledObjectManager modeledObjectManager, Subject subject) throws Exception{
		ServerLookupInterface lookup = null;
		// The helper class is loaded by name and built with its no-argument constructor, so it
		// only has to be on the classpath at runtime; loading or construction failures are thrown
		// as they are, before the try.
		Class helperClass = Class.forName("com.qualara.repository.execution.statistics.SpssServerRepositoryHelper");
	    Constructor cons = helperClass.getConstructor();           
	    lookup = (ServerLookupInterface)cons.newInstance();	    
	    String serverId = "unknown";
		try{
	        modeledObjectManager.beginTransaction();
			// The lookup is restricted to the type "ModelManagement.SPSSServer"; any Throwable
			// becomes a localized SpssbException, and the transaction is rolled back either way.
			serverId = lookup.findServerByName(modeledObjectManager, spssStatisticsServerName, subject, "ModelManagement.SPSSServer");
		}catch (Throwable t)	{
			String message = "failure looking up the server id for name=" + spssStatisticsServerName;
			throw new SpssbException(message, "prms/spss/failure_on_server_lookup", ivLocale, t, new Object[] {spssStatisticsServerName});
		}finally{
			modeledObjectManager.rollbackTransaction();
		}
	    return serverId;
	}
	

	/**
	 * These accessors expose the job record and per-run paths; values passed to the setters are
	 * overwritten by execute and initializeFiles when a job runs.
	 */
	public SubmitSpssSyntaxJobRecord getSpssSyntaxSpecification() {
		return ivSpssSyntaxSpecification;
	}
	
	public void setSpssSyntaxSpecification(SubmitSpssSyntaxJobRecord spssSyntaxSpecification) {
		ivSpssSyntaxSpecification = spssSyntaxSpecification;
	}
	

	public String getLocalSyntaxFileName() {
		return ivLocalSyntaxFileName;
	}
	
	public void setLocalSyntaxFileName(String localSyntaxFileName) {
		ivLocalSyntaxFileName = localSyntaxFileName;
	}
	

	public URI getWorkingDir()	{
		return ivWorkingDir;
	}
	
	public void setWorkingDir(URI workingDir) {
		ivWorkingDir = workingDir;
	}
	
	public String getLogFile()	{
		return ivLogFile;
	}
	
	public void setLogFile(String logFile) {
		ivLogFile = logFile;
	}

	public String getOutputFile()	{
		return ivOutputFile;
	}

	public void setOutputFile(String outputFile)	{
		ivOutputFile = outputFile;
	}
	
	
	public String getSyntaxFileContent() {
		return ivSyntaxFileContent;
	}

	public void setSyntaxFileContent(String syntaxFileContent)	{
		ivSyntaxFileContent = syntaxFileContent;
	}

	/**
	 * Zips the result file through an archive pipe if it is an archive.
	 * @param outputFolderName
	 * @param outputFileName
	 * @return the name of the zipped file, or outputFileName if it is not an archive
	 * @throws Exception 
	 */
	public String archiveTheResult(String outputFolderName, String outputFileName) throws Exception {
		
		ArchiveAggregationSpssbPipe archivePipe = null;
		PipeSpecification inSpecification = null;
	    
	    // The pipe shares this executor's process context, so it sees the same keys the run
	    // stored.
	    archivePipe = new ArchiveAggregationSpssbPipe(null);
	    archivePipe.setProcessContext(getProcessContext());

	    // outputFileName is the fullpath name of the input file
	    ObjectDescriptor inObjectDescriptor = new ObjectDescriptor(null);
	    inObjectDescriptor.setObjectPath(outputFileName, null);
			
		//check if input is an archive or not
		if(!archivePipe.isArchive(inObjectDescriptor))
			return outputFileName;
	
		//strip off the input's file extension and then append zip
	    String zippedFileName = FileUtilities.stripFileExtension(outputFileName);
	    // The new name is the input path from FileUtilities.stripFileExtension with ".zip"
	    // appended, in the same folder.
	    zippedFileName = zippedFileName + ".zip";
	    
		ObjectDescriptor outObjectDescriptor = new ObjectDescriptor(null);
		outObjectDescriptor.setObjectPath(zippedFileName);
			
	    inSpecification = new PipeSpecification(inObjectDescriptor, outObjectDescriptor);
	    archivePipe.setSpecification(inSpecification);
	    archivePipe.process();
	    		
		return zippedFileName;
	}
	
	public void setProcessContext(ProcessContext processContext) {
		ivProcessContext  = processContext;
	}
	
  
	 /**
     * Prepares the Log stream from the log file and attaches it to the Job.
     *
     */
    private void  attachLogFileToSubmittedJob() throws Exception{
        // The log file is wrapped as a LogStream and appended to the execution's log clob; without
        // a log file the job gets no log and only an error is recorded.
        if (ivLogFile != null) {
        		StatisticsSubmitLogStream logStream = new StatisticsSubmitLogStream(new File(ivLogFile));
        		logOutput(logStream);
        } else {
        	cvLog.error("no log file specified so could not attach to submitted job");
        }
    }

    
    /**
	 * @param log
	 * @throws Exception
	 */
	public void logOutput(LogStream log) throws Exception {
		// Appends by default, so log text already on the meta object is kept ahead of this run's
		// text.
		logOutput(log, true);
	}

    public void logOutput(LogStream log, boolean append) throws Exception {
		MetaManager mgr = null;
        try {
            mgr = getMetaManager();
			// Runs in its own transaction; clearing mgr after the commit tells the finally not to
			// roll back, while any earlier failure rolls back an active transaction and ignores
			// rollback errors.
			mgr.beginTransaction();
			MetaObject metaObject = getMetaObject(mgr);			
			logOutput(mgr, metaObject, log, append);          
            mgr.commitTransaction();
			mgr = null;
        } finally {
            if(mgr != null && mgr.isActive()) {
                try { mgr.rollbackTransaction(); } catch(Exception ignored) { }
            }
        }
    }
    

	
	/**
	 * Set the log file on the MetaObject
	 * @param metaObject
	 * @param log
	 * @throws Exception
	 */
	public void logOutput(MetaManager mgr, MetaObject metaObject, LogStream log, boolean append) throws Exception {
		Reader logrdr = log.getReader();
		try {
			int length = 0;
			Reader reader = null;
			// Appending joins the stored clob, a newline and the new log in memory; for example
			// stored "a" and new "b" give "a\nb" with length 3. Without an existing clob, no
			// newline is added.
			if(append ) {
				StringWriter writer = new StringWriter();
				Reader rdr = metaObject.getAttributeClob("logFile");
				if(rdr != null) {
					CopyUtils.copy(rdr, writer);
					rdr.close();
					writer.write("\n");
				}
				logrdr = log.getReader();
				CopyUtils.copy(logrdr, writer);
				reader = new StringReader(writer.toString());
				length = writer.toString().length();
			} 
			else {
				// Without append the stream is written directly, with the length the LogStream
				// reports.
				reader = log.getReader();
				length = (int)log.getLength();
			}
			metaObject.setAttributeClob("logFile", reader, length);
			
		}
		finally {
			logrdr.close();
		}

	}
	

	/**
	 * This method retrieves properties of spw file display options from user workunit input parameters.
	 * @return
	 */
	public Properties getSpwProperties(){
		
		// Keeps only work attributes whose names parse as SpwViewOptions; an empty result means
		// the SPW manifest is left unchanged.
		GenericWork genericWork = (GenericWork) getWorkInput();
		HashMap<String, String> attributes = getAllWorkAttributes(genericWork);
		Properties properties = new Properties();
		for(Iterator<String> iterator = attributes.keySet().iterator(); iterator.hasNext();){
			String key = iterator.next();				
			if ( isViewOption(key) ) {
				String value = attributes.get(key);
				properties.setProperty(key, value);
			}
		}		
		return properties;
	}


	/**
	 * This method retrieves properties from META-INF/MANIFEST.MF of the .spw file 
	 * @param spwZipFileName
	 * @return
	 * @throws Exception 
	 */
	private Properties getSpwManifestProperties( String spwZipFileName ) throws Exception{ 
		
		File manifestFile = null;
		// Extracts the manifest entry of the SPW archive into the working directory and loads it
		// as Properties.
		manifestFile = FileUtilities.getFileFromZipFile(spwZipFileName, new File(ivWorkingDir), "META-INF\\MANIFEST.MF");		
		Properties manifestProperties = new Properties();
		manifestProperties.load(new FileInputStream(manifestFile));
		return manifestProperties;
	}
	
	private boolean isViewOption(String name){
		try{
			// Only IllegalArgumentException from fromString marks a name as not a view option; any
			// other exception propagates.
			SpwViewOptions.fromString(name);
		} catch(IllegalArgumentException ex){
			return false;
		}
		return true;
	}
	
	 
	/**
	 * This method appends user input properties to the input .spw file
	 * @param spwZipFileName
	 * @param temporaryFolder
	 * @param properties
	 * @throws Exception
	 */
	public void appendSpwProperties(String spwZipFileName, String temporaryFolder, Properties properties) throws Exception {

		// The properties are stored in a temp file inside the given folder, which
		// processRemoteSPSSBJob sets to the working directory's parent, then added to the archive
		// under the manifest entry name.
		File tempFile = FileUtilities.storePropertiesToFile(properties, temporaryFolder, "SPW", "display options" );
		String targetFileName = "META-INF/MANIFEST.MF";
		FileUtilities.appendToZipFile(spwZipFileName, tempFile.getAbsolutePath(), new File(temporaryFolder), targetFileName );					
	}

	/**
	 * Retrieve all parameters associated with genericWork
	 * @param genericWork
	 * @return
	 */
	public static HashMap<String, String> getAllWorkAttributes(GenericWork genericWork ){
		
		// Attribute names are keys, so when a name repeats, the later pair's value replaces the
		// earlier one.
		HashMap<String, String> attributes = new HashMap<String, String>();
		for (Enumeration e=genericWork.enumerateAttributeValuePair(); e.hasMoreElements();) {
			AttributeValuePair pair = (AttributeValuePair)e.nextElement();
			String key = pair.getAttributeName();
			String value = pair.getValue(); 
			attributes.put(key, value);
		}	

		return attributes;
	}

	/**
	 * utility to assist debugging by finding the name and line number where
	 * an exception was thrown.
	 * 
	 * @param e
	 * @return
	 */
	public static String getFormattedStackTrace(Exception e){
		// Builds one line per stack frame, each ending in "\n"; an empty trace gives "", and any
		// exception while formatting also gives "".
		StringBuilder result = null;
		result = new StringBuilder();
		try{
			StackTraceElement[] elements = e.getStackTrace();
			for (StackTraceElement element : elements){
				result.append(element.toString()+"\n");
			}
			return result.toString();
		}catch(Exception e1){
			return "";
		}
	}
}
