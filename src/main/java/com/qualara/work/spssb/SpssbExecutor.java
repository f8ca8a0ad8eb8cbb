/*
 * Runs SPSS syntax work either through the inherited generic executor or, when the work has a
 * UsesServer client dependency, through SPSSRemoteMasterProcessor. maybeRemote reads the modeled
 * work inside a transaction and sets fRemote. For remote work it builds a repository connection
 * descriptor and stores it in a process context built the same way as a local one. When fRemote is
 * set, createProcessContext does nothing, so the context built in maybeRemote is kept. On the
 * remote path, the result is read back from the EXIT_VALUE, EXIT_SUCCESS and EXIT_WARNING entries
 * of that shared context, and cancel stops whatever is stored under OS_PROCESS.
 */
package com.qualara.work.spssb;

import com.qualara.cmor.MetaException;
import com.qualara.cmor.MetaManager;
import com.qualara.metamodels.core.Dependency;
import com.qualara.metamodels.modelmanagement.SPSSSyntaxWork;
import com.qualara.metamodels.modelmanagement.UsesServer;
import com.qualara.process.work.spi.CompletionStatus;
import com.qualara.work.WorkHelper;
import com.qualara.work.generic.DelegatingProcessor;
import com.qualara.work.generic.GenericExecutor;
import com.qualara.work.generic.GenericProcessor;
import com.qualara.work.generic.ProcessContext;
import com.qualara.work.generic.ProcessState;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Executes SPSS syntax work, either locally or on a
 * remote server when the work uses a server.
 */
public class SpssbExecutor extends GenericExecutor
{
	/**
	 * Local work returns the inherited result directly. On the remote path, and on any Throwable,
	 * including one from maybeRemote, the status is rebuilt from the exit entries in the process
	 * context.
	 */
	public CompletionStatus execute() throws Exception
	{
		try
		{
            // maybeRemote must run before anything else here, because it sets fRemote and, for
            // remote work, builds the context the remote processor reads.
            if ( !maybeRemote() )
                return super.execute();
				
			
			SPSSRemoteMasterProcessor remoteProcessor
						= new SPSSRemoteMasterProcessor(getProcessContext());
						
			remoteProcessor.process();
				
		}
		catch ( Throwable e )
		{
			// Nothing is rethrown, so callers see a failure only as the exit triple that
			// onThrowable writes.
			onThrowable(e);
		}

		// If the context lacks a value, these fall back to -Integer.MAX_VALUE (-2147483647), false
		// and false. A run that never set an exit value therefore reports the same code as a thrown
		// error.
		int errorCode = getErrorCode();

		boolean success = getExitSuccess();

		boolean warning = getExitWarning();

		return new CompletionStatus(errorCode, success, warning);
	}
	
	
	/**
	 * The transaction is opened only to read the model and is rolled back once that read is done.
	 * One UsesServer dependency among the client dependencies is enough to make the work remote.
	 */
	private boolean maybeRemote() throws Exception
	{
		RepositoryConnectionDescriptor repositoryConnectionDescriptor = null;
		MetaManager metaManager = getMetaManager();
		
		try
		{
			metaManager.beginTransaction();

			SPSSSyntaxWork spssSyntaxWork 
					= (SPSSSyntaxWork)getMetaObject( metaManager ).getModeledObject();
			
			Collection clientDependencies 
				= spssSyntaxWork.getClientDependencyCollection();
				
			Iterator clientDependencyIter = clientDependencies.iterator();
			
			while ( clientDependencyIter.hasNext() )
			{
				Dependency dependency = (Dependency)clientDependencyIter.next();
				
				// There is no break, so the scan visits every dependency, and the flag only ever
				// moves from false to true.
				if ( dependency instanceof UsesServer )
					fRemote = true;
			}
			
                        // The descriptor is built while the transaction is still open, because it
                        // is created from the modeled work object.
                        if ( fRemote )
                            repositoryConnectionDescriptor 
                                = RepositoryConnectionFactory.create(spssSyntaxWork);

			
			metaManager.rollbackTransaction();
			
                        // The context is built after the rollback, outside the model transaction.
                        if ( fRemote )
                            createRemoteProcessContext(repositoryConnectionDescriptor);
		}
		finally
		{
			// This runs on every exit, including when an exception is thrown before the rollback
			// above is reached.
			WorkHelper.rollbackOnFailure( metaManager );
		}
		
		return fRemote;
	}
        
        
        /**
         * Builds the same context a local run gets, then adds the connection descriptor that the
         * remote processor receives through getProcessContext().
         */
        private void createRemoteProcessContext(RepositoryConnectionDescriptor inRepositoryConnectionDescriptor) throws MetaException
        {
            createLocalProcessContext();
            
            getProcessContext()
                    .put("REPOSITORY_CONNECTION_DESCRIPTOR",
                         inRepositoryConnectionDescriptor);

        }

	
	/**
	 * Writes the failure triple: exit value -Integer.MAX_VALUE (-2147483647, Integer.MIN_VALUE + 1),
	 * with success and warning both false.
	 */
	private void onThrowable( Throwable inThrowable )
	{
		ProcessContext processContext = getProcessContext();
		
		processContext.put( "EXIT_VALUE", new Integer( -Integer.MAX_VALUE ));
		
		processContext.put( "EXIT_SUCCESS", Boolean.FALSE );
		
		processContext.put( "EXIT_WARNING", Boolean.FALSE );
		
		fLogger.error( inThrowable );
		
		inThrowable.printStackTrace();
		
	}
	
	private int getErrorCode()
	{
		int errorCode = -Integer.MAX_VALUE;
		
		// Any value stored under EXIT_VALUE must be an Integer, or the cast throws; the two
		// Boolean getters below have the same rule.
		Integer exitValue 
			= (Integer)getProcessContext().get( "EXIT_VALUE" );
		
		if ( exitValue != null )
			errorCode = exitValue.intValue();
		
		return errorCode;
	}
	
	private boolean getExitSuccess()
	{
		boolean success = false;
		
		Boolean exitSuccess 
			= (Boolean)getProcessContext().get( "EXIT_SUCCESS" );
		
		if ( exitSuccess != null )
			success = exitSuccess.booleanValue();
		
		return success;
	}
	
	private boolean getExitWarning()
	{
		boolean warning = false;
		
		Boolean exitWarning 
			= (Boolean)getProcessContext().get( "EXIT_WARNING" );
		
		if ( exitWarning != null )
			warning = exitWarning.booleanValue();
		
		return warning;
	}
	
	/**
	 * Locking the context object makes the lookup and the destroy one step for any code that locks
	 * the same context. Only a Process or an SPSSRemoteExecProcessor is stopped and marked CANCEL.
	 * Any other value, including none, leaves the state unchanged, yet the method still returns
	 * true.
	 */
	public boolean cancel()
	{
		// Must get the lock.
		ProcessContext processContext = getProcessContext();
		
		synchronized( processContext )
		{
			Object obj = processContext
								.get("OS_PROCESS");
										
			if ( obj instanceof Process )
			{
				Process process = (Process)obj;
				
				process.destroy();
				
				processContext.put( "PROCESS_STATE", 
													ProcessState.CANCEL );
			}
			else if ( obj instanceof SPSSRemoteExecProcessor )
			{
				SPSSRemoteExecProcessor execProcessor = (SPSSRemoteExecProcessor)obj;
				
				execProcessor.destroy();
				
				processContext.put( "PROCESS_STATE", 
													ProcessState.CANCEL );
				
			}
				
		}
			
		return true;
	}

	
	protected Boolean needsFileSets()
	{
		return Boolean.TRUE;
	}
	
	
	/**
	 * For remote work this is a no-op, so the context created in maybeRemote, with its connection
	 * descriptor, is not replaced.
	 */
	protected void createProcessContext()
		throws MetaException
	{
		if ( !fRemote )
            createLocalProcessContext();
	}
	
	private void createLocalProcessContext() throws MetaException
	{
		// The parent context must exist first, because the three setters below write into it.
		super.createProcessContext();
		
		setCommandLinePreProcessor();
		
		setBypassInputNodes();
		
		setArchiveTypeLookup();
		
	}
	
	private void setCommandLinePreProcessor() 
	{
		ProcessContext processContext = getProcessContext();
		
		
		// The pre-processor is given a null successor.
		processContext.put( "COMMAND_LINE_PRE_PROCESSOR", new CommandLinePreProcessor(null));
	}
	
	
	private void setArchiveTypeLookup()
	{
		ProcessContext processContext = getProcessContext();
		
		// Every context shares this one static map rather than getting its own copy.
		processContext.put( "ARCHIVE_TYPE_LOOKUP", ARCHIVE_TYPE_LOOKUP );
		
	}
	
	private void setBypassInputNodes()
	{
		ProcessContext processContext = getProcessContext();
		
		processContext.put( "BYPASS_INPUT_NODES", Boolean.TRUE );
		
	}
	
	
	
	/**
	 * Appends locale and language options to COMMAND_LINE unless either option already appears in
	 * it, then delegates. For "spssb run.sps" with a German locale, the line becomes "spssb
	 * run.sps -LC_ALL de -language " followed by the LanguageUtil value.
	 */
	private static class CommandLinePreProcessor extends DelegatingProcessor
	{
		
		protected CommandLinePreProcessor(GenericProcessor inSuccessor)
		{
			super(inSuccessor);
		}
		
		
		public void process() throws Exception
		{
			ProcessContext processContext = getProcessContext();
			
			
			String commandLine = (String)processContext.get( "COMMAND_LINE" );
			
			// The locale is used only when options are appended, and then it must be present,
			// because getLanguage is called on it.
			Locale locale = (Locale)processContext.get( "USER_LOCALE" );
			
			if ( commandLine != null )
			{
				if ( isLocaleRequired( commandLine ))
				{
					StringBuffer stringBuffer = new StringBuffer( commandLine );
					
					stringBuffer.append( SPACE );
					
					stringBuffer.append( LOCALE_OPTION );
					
					stringBuffer.append( SPACE );
					
					stringBuffer.append( locale.getLanguage() );
					
					stringBuffer.append( SPACE );
					
					stringBuffer.append( LANGUAGE_OPTION );
					
					stringBuffer.append( SPACE );
					
					stringBuffer.append( LanguageUtil.getLanguageOption( locale ));
					
					processContext.put( "COMMAND_LINE", stringBuffer.toString() );
				}
			}
			
			// The pre-processor delegates whether or not the command line was changed.
			super.process();
		}
		
		/**
		 * The check matches substrings, so "-languageX" anywhere in the line also counts as
		 * present, and no options are added.
		 */
		private boolean isLocaleRequired( String inCommandLine )
		{
			return (inCommandLine.indexOf( LOCALE_OPTION ) == -1 &&
					inCommandLine.indexOf( LANGUAGE_OPTION ) == -1 );
		}
		
	}
        
        protected String getServerType()
        {
            return SERVER_TYPE;
        }
        
	/**
	 * Written by maybeRemote and read by createProcessContext; the executor instance holds this
	 * state across the run.
	 */
	private boolean fRemote = false;
	
	private static final Logger fLogger = Logger.getLogger( SpssbExecutor.class );


	private static final String LOCALE_OPTION = "-LC_ALL";
	
	private static final String LANGUAGE_OPTION = "-language";
	
	private static final String SPACE = " ";
        
        private static final String SERVER_TYPE = "ModelManagement.SPSSServer";
        
        /**
         * HashMap keys match case-sensitively, so only the upper-case extensions ".HTML" and
         * ".HTM" map to ".htmlc".
         */
        private static final Map<String, String> ARCHIVE_TYPE_LOOKUP
                = Collections.synchronizedMap( new HashMap<String,String>() );
        
        
        static 
        {
            ARCHIVE_TYPE_LOOKUP.put(".HTML", ".htmlc");
            ARCHIVE_TYPE_LOOKUP.put(".HTM", ".htmlc");
            
        }
}
