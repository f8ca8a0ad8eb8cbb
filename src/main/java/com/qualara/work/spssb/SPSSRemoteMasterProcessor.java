package com.qualara.work.spssb;

import com.qualara.work.generic.CompositeProcessor;
import com.qualara.work.generic.GenericProcessor;
import com.qualara.work.generic.InputProcessor;
import com.qualara.work.generic.OutputProcessor;
import com.qualara.work.generic.ProcessContext;
import com.qualara.work.generic.ProcessState;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Runs one remote job by chaining input, exec and output processors over one shared context. The
 * finalizer and the stream logging always run afterwards.
 */
public class SPSSRemoteMasterProcessor extends CompositeProcessor {

	private Logger fLogger = Logger.getLogger(SPSSRemoteMasterProcessor.class);

	public SPSSRemoteMasterProcessor(ProcessContext inProcessContext) {
		super(null);
		this.setProcessContext(inProcessContext);
		this.setProcessState(ProcessState.IDLE);
		// -Integer.MAX_VALUE is -2147483647. It stays until a processor in the chain writes
		// its own EXIT_VALUE.
		inProcessContext.put("EXIT_VALUE", new Integer(-Integer.MAX_VALUE) ); // Initial exit value until the process sets one
	}

	@Override
	public void process() throws Exception{
		try{
			// Each processor is given the one built before it, so the chain is built from output
			// back to input. All three get this context, which is why the debug log below sees their exit
			// value.
			OutputProcessor outputProcessor = new OutputProcessor(null);
			outputProcessor.setProcessContext(this.getProcessContext());
			SPSSRemoteExecProcessor execProcessor = new SPSSRemoteExecProcessor(outputProcessor);
			execProcessor.setProcessContext(this.getProcessContext());
			InputProcessor inputProcessor = new InputProcessor(execProcessor);
			inputProcessor.setProcessContext(this.getProcessContext());
			this.add(inputProcessor);
			super.process();	
			if( fLogger.isDebugEnabled()) {
				fLogger.debug("Process state is " + getProcessState().getLabel());
				fLogger.debug("Exit value is " + getProcessContext().get("EXIT_VALUE"));
			}
		} catch (Exception e){
			appendLogString(e); 
			throw e;
		} catch(Throwable e){
			e.printStackTrace();
			throw e;
		} finally{
			// Runs on success and failure alike: finalizer first, then stream logging.
			runFinalizerProcessor();
			logStdStreams();
		}
	}
	
	private void runFinalizerProcessor(){
		try {
			ProcessContext pc = this.getProcessContext();
			// With no FINALIZER_PROCESSOR in the context the next call throws
			// NullPointerException, which the catch only logs.
			GenericProcessor finalizerProcessor = (GenericProcessor)pc.get("FINALIZER_PROCESSOR");
			finalizerProcessor.setProcessContext(pc);
			finalizerProcessor.process();
		} catch(Exception e){
			fLogger.error(e);
		}
	}
	
	private void logStdStreams(){
		ProcessContext context = this.getProcessContext();
		File executionRootDirectory = (File)context.get("EXECUTION_ROOT_DIRECTORY");
		
		appendLogString("$$prms/log_stdout_section", null);
		// If EXECUTION_ROOT_DIRECTORY is null, File resolves the name against the working
		// directory.
		logStream( new File(executionRootDirectory, "__stdout__.txt") );
		
		appendLogString("$$prms/log_stderr_section", null);
		logStream( new File(executionRootDirectory, "__stderr__.txt") );
	}

}
