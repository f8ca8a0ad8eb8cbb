/*
 * Runs one syntax job on a remote statistics server as a link in a processor chain: process() runs
 * the job, then hands control to the successor through super.process(). The job path snapshots the
 * working directory, records the system files, expands the output, type and argument macros, and
 * rewrites the syntax file with a generated prologue. It then resolves the server from the work's
 * UsesServer dependency, probes it with a socket and runs the syntax through a client built from
 * properties. The exit value is stored in the shared ProcessContext and judged by a
 * SuccessEvaluator, and files that are new after the run become the generated file set. Every
 * context key read here must already have been put by earlier steps, and the client kept in
 * mClient is released by destroy().
 */
package com.qualara.work.spssb;

import com.qualara.cmor.Identifier;
import com.qualara.cmor.MetaManager;
import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.cmor.generation.ModeledObjectManagerFactory;
import com.qualara.crypto.server.ServerCrypto;
import com.qualara.java_client.core.common.ISPSSBPkgClient;
import com.qualara.java_client.core.common.SPSSBPkgClient;
import com.qualara.language.I18nText;
import com.qualara.language.StringWorksBase;
import com.qualara.metamodels.connection.Credentials;
import com.qualara.metamodels.core.Dependency;
import com.qualara.metamodels.core.ModelElement;
import com.qualara.metamodels.modelmanagement.SPSSServer;
import com.qualara.metamodels.modelmanagement.SPSSSyntaxWork;
import com.qualara.metamodels.modelmanagement.ServerCluster;
import com.qualara.metamodels.modelmanagement.UsesServer;
import com.qualara.process.work.spi.RemoteContext;
import com.qualara.repository.RepositoryException;
import com.qualara.work.MacroProcessor;
import com.qualara.work.WorkHelper;
import com.qualara.work.generic.CompositeProcessor;
import com.qualara.work.generic.GenericExecutor;
import com.qualara.work.generic.GenericProcessor;
import com.qualara.work.generic.ProcessContext;
import com.qualara.work.generic.ProcessState;
import com.qualara.work.generic.SuccessEvaluator;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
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
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Executes an SPSS syntax job on a remote Statistics server.
 */
class SPSSRemoteExecProcessor extends CompositeProcessor {
    
    /**
     * Set only after the server answers the socket probe. It stays null when the job fails
     * earlier, which destroy() checks before disconnecting.
     */
    private ISPSSBPkgClient mClient = null;

    /**
     * The successor is run by super.process() once this processor's own job has finished.
     */
    SPSSRemoteExecProcessor(GenericProcessor inSuccessor) {
        super(inSuccessor);
    }

    /**
     * @see com.qualara.work.generic.GenericProcessor#process()
     */
    @Override
    public void process() throws Exception {
        // When the inherited check fails, neither the remote job nor the successor runs; only a
        // debug line is written.
        if (isSafeProcess()) {
            this.processRemoteSPSSBJob();
            // Reached only when the job returns normally, so an exception such as an unreachable
            // server also keeps the successor from running.
            super.process();
        } else {
            if (fLogger.isDebugEnabled())
                fLogger.debug("Bypassing ExecProcessor.process...");
        }
    }

    /**
     * Disconnects only when a client was created; if the job never passed the socket probe, this
     * does nothing.
     */
    public void destroy() {
        if (mClient != null) {
            mClient.DisconnectFromServer();
        }
    }

    /**
     * Returns true only when neither "-LC_ALL" nor "-language" occurs anywhere in the text,
     * matched case-sensitively. For example, "-language en" gives false and "-x 1" gives true. The
     * argument must be non-null because indexOf is called on it.
     */
    private boolean isLocaleRequired(String additionalArgs) {
        return additionalArgs.indexOf(LOCALE_OPTION) == -1 && additionalArgs.indexOf(LANGUAGE_OPTION) == -1;
    }

    /**
     * Builds on additionalArgs and appends " -language " plus the option LanguageUtil derives from
     * USER_LOCALE, but only when no locale or language option is present. Otherwise the text comes
     * back unchanged. An empty string becomes one that starts with a space.
     */
    private String addLocaleToAdditionalArgs(String additionalArgs) {
        StringBuffer stringBuffer = new StringBuffer(additionalArgs);
        ProcessContext processContext = getProcessContext();
        Locale locale = (Locale)processContext.get("USER_LOCALE");       
        
        if (additionalArgs != null && isLocaleRequired(additionalArgs)) {
            stringBuffer.append(SPACE).append(LANGUAGE_OPTION).append(SPACE).append(LanguageUtil.getLanguageOption(locale));
        }
        
        return stringBuffer.toString();
    }
    
    // process jobs on Node
    private void processRemoteSPSSBJob() throws Exception {
        // The order matters: the initial snapshot comes before any file is written, the syntax
        // file is rebuilt before the client reads it by name, and the generated snapshot comes
        // last.
        ProcessContext processContext = getProcessContext();

        // Exposes this processor to other holders of the context under OS_PROCESS.
        processContext.put("OS_PROCESS", this);
        Locale locale = (Locale)processContext.get("USER_LOCALE");       

        // working directory snapshot
        File workingDirectory = (File)processContext.get("workingDirectory");
        // Taken before the syntax file is rewritten and the output is produced, so that
        // setGeneratedFileSet can tell new files apart by comparing with this map.
        setInitialFileSet(workingDirectory);

        // note that log file does not have a snapshot -- always gets written

        // generate file sets names
        File executionRootDirectory = (File)processContext.get("EXECUTION_ROOT_DIRECTORY");
        // These fixed names in the execution root must match the stdout path that
        // writeStdoutOnError rebuilds on its own.
        File stdoutFile = new File(executionRootDirectory, "__stdout__.txt");
        File stderrFile = new File(executionRootDirectory, "__stderr__.txt");
        File logFile = (File)processContext.get("LOG_FILE");
        // Stored as the SYSTEM_FILE_SET, separate from the working-directory snapshots.
        setSystemFileSet(stdoutFile, stderrFile, logFile);

        MacroProcessor macroProcessor = (MacroProcessor)processContext.get("MACRO_PROCESSOR");

        // get -- process -- process
        String outputFileName = macroProcessor.process(OUTPUT_MACRO);
        // The second pass expands any macro that the first expansion produced, for example an
        // output name that itself contains ${...}. A macro nested a third level deep stays
        // unexpanded.
        outputFileName = macroProcessor.process(outputFileName);

        // The output goes into the execution root, not the working directory, so it is not counted
        // among the generated files.
        outputFileName = executionRootDirectory.getAbsolutePath() + File.separatorChar + outputFileName;

        String outputType = macroProcessor.process(OUTPUT_TYPE_MACRO);

        String additionalArgs = macroProcessor.process(ADDITIONALARGS_MACRO);
        // From here on the arguments carry a -language option unless the user already gave a
        // locale or language option.
        additionalArgs = addLocaleToAdditionalArgs(additionalArgs);
        
        // The syntax file is expected to exist already in the working directory under this fixed
        // name.
        String syntaxFilename = workingDirectory.getAbsolutePath() + File.separatorChar + SYNTAX_FILE_NAME;
        
        
        // Rewrites the file in place before the client is built, because the client receives only
        // the file name.
        constructStatisticsJobSyntax(processContext, syntaxFilename);
                
        
        // Null when no server could be resolved from the work's dependencies; this is handled by
        // the else branch below.
        ServerObject serverObject = createServerObject();

        // Starts at 1, which stays the result for a cancelled run, a rejection (-1) and any
        // negative error code other than -2 or -3.
        int exitValue = 1;

        if (serverObject != null) {
            // Check connection against Statistics server
            try {
                // The plain TCP connection is opened and closed at once only to fail fast. Any
                // exception, such as an unknown host or a refused connection, becomes a localized
                // RepositoryException that names the host and port. The probe ignores the SSL
                // setting.
                Socket normalSocket = new Socket(serverObject.getName(), serverObject.getPort());
                normalSocket.close();
            }
            catch (Exception e) {
                appendLogString("$$prms/log_spsssvr_down", null);
                I18nText text = StringWorksBase.getI18nText(locale);         
                // The message key carries its parameters separated by ";", here the host and the
                // port.
                throw new RepositoryException (null, text.getIfPrefixed("$$repository/server_host_invalid;"+serverObject.getName()+";"+serverObject.getPort()));    
            }

            // Construct spssprod.inf in working directory
            writeProductInfFile();
            
            // The connection settings, file names and arguments are passed as Properties built by
            // clientProperties.
            mClient = new SPSSBPkgClient(clientProperties(serverObject, syntaxFilename, outputFileName, outputType, additionalArgs));
            

            // A true result from the remote run is the only way the exit value becomes 0.
            if (mClient.RunRemoteSPSSBSyntaxCommand()) {
                exitValue = 0;
            }
            else {
                // Cancellation is checked first, so a cancelled run logs the cancel message and
                // keeps exit value 1 whatever error code the client holds.
                if (getProcessState() == ProcessState.CANCEL) {
                    appendLogString("$$prms/log_spsssvr_cancel", null);
                }
                else {
                    int errorCode = mClient.getErrorCode();
                    
                    // A -1 from the client is logged with the reject message key and leaves the
                    // exit value at 1.
                    if (errorCode == -1) {
                
                        appendLogString("$$prms/log_spsssvr_reject", null);
                
                    } else if (errorCode == -2 || errorCode == -3 || errorCode > 0 ) {
                        // These codes pass through as the exit value; for example, an error code
                        // of 5 is stored as EXIT_VALUE 5.
                        exitValue = errorCode;
                        
                        // The output is copied to stdout only when its name ends in .txt, .html or
                        // .xml, whatever the case.
                        if (isTextFile(outputFileName)) {
                            writeStdoutOnError(outputFileName);
                        }
                        
                    }
                }
            }
        } else {
            appendLogString("$$prms/log_spsssvr_down", null);
            I18nText text = StringWorksBase.getI18nText(locale);         
            // Uses "?" for the host and port because no server was resolved.
            throw new RepositoryException (null, text.getIfPrefixed("$$repository/server_host_invalid;?;?"));
        }

        // log message -- success or fail

        appendLogString("$$prms/process_exit_code", new Object[]{new Integer(exitValue)});
        // The SuccessEvaluator is expected to put a Boolean under EXIT_SUCCESS. The unboxing below
        // throws if that key is missing.
        processContext.put("EXIT_VALUE", new Integer(exitValue));

        SuccessEvaluator successEvaluator = (SuccessEvaluator)processContext.get("SUCCESS_EVALUATOR");
        successEvaluator.setSuccess(processContext, exitValue);

        boolean exitSuccess = ((Boolean)processContext.get("EXIT_SUCCESS")).booleanValue();
        if (!exitSuccess) {
            appendLogString("$$prms/log_spsssvr_fail", null);

            // Marks the process as failed, but the generated file snapshot below is still taken.
            this.setProcessState(ProcessState.ERROR);
        } else {
            appendLogString("$$prms/log_spsssvr_success", null);
        }

        // Generated file snapshot
        setGeneratedFileSet(workingDirectory);
    }
    
    /**
     * Rebuilds the syntax file in memory in this order: any byte order mark, SET PRINTBACK=NONE,
     * an optional SET LOCALE, one DEFINE per job variable, an optional REPOSITORY CONNECT, SET
     * PRINTBACK=LISTING and then the original text. The result is written back over the same file
     * in the detected charset, so printback is off for the generated commands and back to LISTING
     * for the user's own syntax.
     */
    private void constructStatisticsJobSyntax(ProcessContext processContext, String syntaxFilename) throws Exception {
        MacroProcessor macroProcessor = (MacroProcessor)processContext.get("MACRO_PROCESSOR");
        
        ByteArrayOutputStream syntaxStreamOut = new ByteArrayOutputStream();        
        FileInputStream stream = new FileInputStream(syntaxFilename);
        // When a byte order mark is found, its bytes have already been copied into the buffer, and
        // the stream goes on after them, so the mark is kept exactly once.
        String charsetName = getEncoding(stream,syntaxStreamOut);
        
        // With no recognized mark, the file is reopened so that the bytes consumed during
        // detection are read again with the rest. The platform default charset is then used for
        // both the prologue and the rewrite.
        if (charsetName == null) {
            stream.close();
            stream = new FileInputStream(syntaxFilename);
            
            charsetName = Charset.defaultCharset().toString();
        }
        
        String printbackNoneSyntax = "SET PRINTBACK=NONE." + LINE_SEPARATOR;
        syntaxStreamOut.write(printbackNoneSyntax.getBytes(charsetName));
        
        // JOB LOCALE
        Locale locale = (Locale)processContext.get("USER_LOCALE");
        String additionalArgs = macroProcessor.process(ADDITIONALARGS_MACRO);
        // This tests the raw ${additionalArgs} value again rather than the result of
        // addLocaleToAdditionalArgs. The appended -language option would otherwise always suppress
        // SET LOCALE. This test and the one that appends -language must agree, so the locale is
        // set exactly once, either by syntax or by argument.
        if (isLocaleRequired(additionalArgs)) {
            // The locale text comes from LanguageUtil and is encoded in the same charset as the
            // rest of the buffer.
            String localeSyntax = "SET LOCALE='" + LanguageUtil.getSyntaxLocale(locale) + "'." + LINE_SEPARATOR;
            syntaxStreamOut.write(localeSyntax.getBytes(charsetName));
        }
         
        // BEGIN JOB VARIABLES
        Map jobVariablesSet = (Map)macroProcessor.getVariables().get(JOB_VARIABLES_MACRO);
        // The JobVariable entry of the macro variables is a map from name to text. For example,
        // Region mapped to 'North' yields "DEFINE @Region ()", then "    'North'", then
        // "!ENDDEFINE.". Values are inserted verbatim, and the order follows the map's iteration
        // order.
        if (jobVariablesSet != null && jobVariablesSet.size() > 0) {
            StringBuffer syntax = new StringBuffer();
            Set<Map.Entry<String,String>> entries = jobVariablesSet.entrySet();
            
            for (Map.Entry<String, String> entry:entries) {
                syntax.append("DEFINE @").append(entry.getKey()).append(" ()");
                syntax.append(LINE_SEPARATOR + "    ");
                syntax.append(entry.getValue());
                syntax.append(LINE_SEPARATOR);
                syntax.append("!ENDDEFINE." + LINE_SEPARATOR);
            }
            
            syntaxStreamOut.write(syntax.toString().getBytes(charsetName));
        }
        // END JOB VARIABLES
        
        // BEGIN REPOSITORY
        RepositoryConnectionDescriptor desc = (RepositoryConnectionDescriptor)processContext.get("REPOSITORY_CONNECTION_DESCRIPTOR");
        // Emitted only when an earlier step put a connection descriptor in the context. For
        // example, host h, port 8080 and no SSL give "/SERVER HOST='h:8080' SSL=NO".
        if (desc != null) {
            StringBuffer syntax = new StringBuffer();
            String sslValue = desc.getUseSSL() ? "YES" : "NO";
            syntax.append("REPOSITORY CONNECT" + LINE_SEPARATOR);
            syntax.append("    " + "/SERVER HOST='" + desc.getHostName() + ":" +
                    desc.getPortNumber() + "' SSL=" + sslValue);
            
            // The LOGIN subcommand is added only when user, password and domain are all non-null.
            // Its password is the PassEncrypt result, flagged with ENCRYPTEDPWD=YES.
            if (desc.getUserName() != null && desc.getPassword() != null && desc.getDomainName() != null) {
                PassEncrypt encryptor = new PassEncrypt();
                byte[] passArray = encryptor.encryptPrintableString(desc.getPassword().getBytes(), "");
                String encryptedPassword = new String(passArray);
                
                syntax.append(LINE_SEPARATOR);
                syntax.append("    " + "/LOGIN  USER='" + desc.getUserName() + "' PASSWORD='" + 
                        encryptedPassword + "' PROVIDER='" + desc.getDomainName() + "' ENCRYPTEDPWD=YES." + LINE_SEPARATOR);
            }
            else {
                // Without a login, this period ends the command right after the SERVER line.
                syntax.append(".");
            }
            
            syntaxStreamOut.write(syntax.toString().getBytes(charsetName));
        }
        // END REPOSITORY
        
        String printbackListingSyntax = "SET PRINTBACK=LISTING." + LINE_SEPARATOR;
        syntaxStreamOut.write(printbackListingSyntax.getBytes(charsetName));
        
        // Copies the rest of the original file after whatever the encoding check consumed.
        byte[] buffer = new byte[1024];
        int bytesRead;
        
        while((bytesRead = stream.read(buffer)) != -1) {
            syntaxStreamOut.write(buffer, 0, bytesRead);
        }
        
        // Closed before the same path is opened for writing below.
        stream.close();
        // The buffer is decoded and re-encoded with one charset, so the mark bytes, the prologue
        // and the original text all come out in the file's own encoding.
        BufferedWriter streamOut =  new BufferedWriter(new OutputStreamWriter(new FileOutputStream(syntaxFilename),charsetName));
        streamOut.write(syntaxStreamOut.toString(charsetName));
        streamOut.close();
    }
    
    /**
     * Reads two bytes into the three-byte header, and a third byte only when the first two match
     * the start of the UTF-8 mark. Matched bytes are copied into the output buffer. Returns the
     * charset name, or null when fewer than two bytes arrive, no mark matches or a read error
     * occurs (it is printed, not thrown).
     */
    private static String getEncoding(InputStream inputStream, ByteArrayOutputStream syntaxStreamOut) {
        String charsetName = null;

        byte[] header = new byte[3];

        try {
          int bytesRead = inputStream.read(header, 0, header.length - 1);

          if (bytesRead > 1) {
                if (header[0] == (byte) 0xfe && header[1] == (byte) 0xff) {
                      writeEncodingToOutputStream(header[0], header[1],syntaxStreamOut);
                      charsetName = "UTF-16BE";
                } else if (header[0] == (byte) 0xff && header[1] == (byte) 0xfe) {
                      writeEncodingToOutputStream(header[0], header[1],syntaxStreamOut);
                      charsetName = "UTF-16LE";
                } else if (header[0] == (byte) 0xef && header[1] == (byte) 0xbb) {
                      // read() returns 0 to 255, or -1 at end of stream, so comparing it with the
                      // int 0xbf needs no byte cast.
                      int thirdByte = inputStream.read();
                      
                      writeEncodingToOutputStream(header[0], header[1],thirdByte,syntaxStreamOut);
                      
                      if (thirdByte == 0xbf) {
                            charsetName = "UTF-8";
                      }
                }
          }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return charsetName;
    }
    
    /**
     * ByteArrayOutputStream.write(int) keeps only the low eight bits of the third value.
     */
    private static void writeEncodingToOutputStream(byte firstByte,byte secondByte, int thirdByte,ByteArrayOutputStream syntaxStreamOut) {
        writeEncodingToOutputStream(firstByte,secondByte,syntaxStreamOut);
        syntaxStreamOut.write(thirdByte);
    }
    
    private static void writeEncodingToOutputStream(byte firstByte,byte secondByte,ByteArrayOutputStream syntaxStreamOut) {
        syntaxStreamOut.write(firstByte);
        syntaxStreamOut.write(secondByte);
    }
    // check for being a TEXT, HTML or XML file;
    private static boolean isTextFile(String outputFilename) {
        // The check is case-insensitive through upper-casing; for example, "out.Html" gives true
        // and "out.htm" gives false. A null name gives false.
        boolean textFile = false;

        if (outputFilename != null) {

            String filename = outputFilename.toUpperCase();
            textFile = filename.endsWith(".TXT") || filename.endsWith(".HTML") || filename.endsWith(".XML");
        }

        return textFile;
    }

    // write output file on error
    private void writeStdoutOnError(String outputFilename) {
        // Appends each line of the output file to the stdout system file in UTF-8. Any failure is
        // logged and swallowed, so the job's exit value is unaffected.
        PrintWriter printWriter = null;
        LineNumberReader outputFileReader = null;

        try {
            File executionRootDirectory = (File)this.getProcessContext().get("EXECUTION_ROOT_DIRECTORY");
            File stdoutFile = new File(executionRootDirectory, "__stdout__.txt");

            FileOutputStream fileOutputStream = new FileOutputStream(stdoutFile, true);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, UTF8);
            printWriter = new PrintWriter(outputStreamWriter);

            // Opening and closing at once sends a missing or unreadable output file straight to
            // the catch block, before anything is read.
            RandomAccessFile randFile = new RandomAccessFile(outputFilename, "r");
            randFile.close();

            // FileReader decodes with the platform default charset, while the writer above encodes
            // in UTF-8.
            outputFileReader = new LineNumberReader(new FileReader(outputFilename));
            String line;

            while ((line = outputFileReader.readLine()) != null) {
                printWriter.println(line);
                // Flushing after each line means lines already copied stay in the file even if a
                // later read fails.
                printWriter.flush();
            }
        } catch (Exception e) {
            fLogger.error("Exception: ", e);
        } finally {
            if (printWriter != null) {
                printWriter.close();
            }

            if (outputFileReader != null) {
                try {
                    outputFileReader.close();
                } catch (IOException e) {
                    fLogger.error("Exception: ", e);
                }
            }
        }
    }

    // Construct spssprod.inf in working directory
    private void writeProductInfFile() {
        // When the statistics.home property is unset or empty, it is set to the parent of the
        // execution root; for example, /jobs/run1 gives /jobs. That value is then visible to the
        // whole JVM. The product info file is written into the working directory only if it does
        // not exist yet, and errors are only logged.
        PrintWriter printWriter = null;

        try {
            // Get STATISTICS_HOME path
            String statsHome = System.getProperty("statistics.home");
            
            if (statsHome == null || statsHome.equals("")) {
                File executionRootDirectory = (File)this.getProcessContext().get("EXECUTION_ROOT_DIRECTORY");
                statsHome = executionRootDirectory.getAbsolutePath();
                
                // fall back to the parent directory of the execution root
                statsHome = statsHome.substring(0,statsHome.lastIndexOf(File.separatorChar));
                System.setProperty("statistics.home",statsHome);
            }

            if (statsHome != null) {
                // get working directory
                File workingDirectory = (File)this.getProcessContext().get("workingDirectory");
                File prodInfFile = new File(workingDirectory.getAbsolutePath(), SPSS_PRODINF_FILENAME);

                // Construct spssprod.inf in working directory
                if (!prodInfFile.exists()) {

                    // Append mode does not matter here, because this branch runs only when the
                    // file is absent.
                    FileOutputStream fileOutputStream = new FileOutputStream(prodInfFile, true);
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, UTF8);
                    printWriter = new PrintWriter(outputStreamWriter);

                    // Section header followed by key=value lines; ProductName reuses the same
                    // description the server object carries.
                    printWriter.println("[Product]");
                    // fill it in as "Statistics Server Scheduled Job"
                    printWriter.println("ProductName=" + STATISTICS_JOB_DESC);
                    printWriter.println("Version=17.0.2");
                    printWriter.println("VersionMajor=17");
                    printWriter.println("VersionMinor=0");
                    printWriter.println("VersionPatch=2");
                    printWriter.flush();
                }
            }
        } catch (Exception e) {
            fLogger.error("Exception: ", e);
        } finally {
            if (printWriter != null) {
                printWriter.close();
            }
        }
    }

    /**
     * Appends a localized, optionally formatted message to the log file.
     */
    @Override
    protected void appendLogString(String inStringKey, Object[] inParams) {
        // Looks up the key in the I18NTEXT from the context and, when parameters are given,
        // formats the text with MessageFormat. For example, a {0} in the text receives the exit
        // code passed in.
        I18nText i18nText = (I18nText) getProcessContext().get("I18NTEXT");
        String string = null;
        string = i18nText.getIfPrefixed(inStringKey);

        if (inParams != null && inParams.length > 0) {
            string = MessageFormat.format(string, inParams);
        }

        appendLogString(string);
    }

    /**
     * Opens LOG_FILE in append mode in UTF-8 for each message and closes it again. A null string
     * is ignored, and write errors are printed rather than thrown, so a logging failure never
     * aborts the job.
     */
    private void appendLogString(String inLogString) {
        if (inLogString != null) {
            if (fLogger.isDebugEnabled()) {
                fLogger.debug(inLogString);
            }

            PrintWriter printWriter = null;

            try {
                File logFile = (File)this.getProcessContext().get("LOG_FILE");
                FileOutputStream fileOutputStream = new FileOutputStream(logFile, true);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, UTF8);

                printWriter = new PrintWriter(outputStreamWriter);
                printWriter.println(inLogString);
                printWriter.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (printWriter != null) {
                    printWriter.close();
                }
            }
        }
    }

    /**
     * NEEDS_FILE_SETS must be a Boolean in the context, or equals() throws. When it is false, an
     * empty map is still stored under INITIAL_FILE_SET.
     */
    private void setInitialFileSet(File inWorkingDirectory) throws Exception {
        Map files = new HashMap();

        ProcessContext processContext = this.getProcessContext();
        Boolean needs = (Boolean)processContext.get("NEEDS_FILE_SETS");
        if (needs.equals(Boolean.TRUE)) {
            WorkHelper.listFiles(inWorkingDirectory, files);
        }

        processContext.put("INITIAL_FILE_SET", files);
    }

    /**
     * Deletes the product info file first, so it neither stays in the working directory nor shows
     * up as generated. A file counts as generated only when it is absent from the initial
     * snapshot, so files that were modified but already existed are not listed. When file sets are
     * not needed, an empty list is stored.
     */
    private void setGeneratedFileSet(File inWorkingDirectory) throws Exception {
        ProcessContext processContext = this.getProcessContext();
        
        File workingDirectory = (File)processContext.get("workingDirectory");
        File prodInfFile = new File(workingDirectory.getAbsolutePath(), SPSS_PRODINF_FILENAME);
        prodInfFile.delete();
        
        Boolean needs = (Boolean)processContext.get("NEEDS_FILE_SETS");

        // generate generated file set by filtering out each file from the initial file set
        List generatedFiles = new ArrayList();

        if (needs.equals(Boolean.TRUE)) {
            Map allFiles = new HashMap();
            WorkHelper.listFiles(inWorkingDirectory, allFiles);

            Map initialFileSet = (Map)processContext.get("INITIAL_FILE_SET");
            Iterator allFileIter = allFiles.keySet().iterator();

            while (allFileIter.hasNext()) {
                File file = (File)allFileIter.next();

                if (!initialFileSet.containsKey(file)) {
                    if (fLogger.isDebugEnabled()) {
                        fLogger.debug("Generated file " + file.getCanonicalPath());
                    }

                    generatedFiles.add(file);
                }
            }
        }
        processContext.put("GENERATED_FILE_SET", generatedFiles);
    }

    /**
     * Always holds three entries in the order stdout, stderr, log, even when a file does not
     * exist.
     */
    private void setSystemFileSet(File inStdoutFile, File inStderrFile, File inLogFile) {
        ProcessContext processContext = this.getProcessContext();

        // comprised of stdout stderr & log
        Collection collection = new ArrayList();
        collection.add(inStdoutFile);
        collection.add(inStderrFile);
        collection.add(inLogFile);

        processContext.put("SYSTEM_FILE_SET", collection);
    }

    /**
     * Opens a transaction only to read the model, then rolls it back on the normal path; the
     * finally block passes the manager to WorkHelper.rollbackOnFailure on every path. Only the
     * first UsesServer dependency is used, and it must have exactly one supplier or an
     * IllegalStateException is thrown. A cluster supplier is resolved through the server
     * identifier in the RemoteContext, and a missing context, identifier or object leaves the
     * result null.
     */
    private ServerObject createServerObject() throws Exception {
        MetaManager metaManager = null;
        ServerObject serverObject = null;

        ProcessContext processContext = this.getProcessContext();
        GenericExecutor genericExecutor = (GenericExecutor)processContext.get("WORK_IMPL");

        try {
            metaManager = (MetaManager) processContext.get("META_MANAGER");
            metaManager.beginTransaction();

            SPSSSyntaxWork spssSyntaxWork = (SPSSSyntaxWork)genericExecutor.getMetaObject(metaManager).getModeledObject();

            Collection clientDependencies = spssSyntaxWork.getClientDependencyCollection();
            Iterator clientDependencyIter = clientDependencies.iterator();

            Dependency dependency;
            ModelElement modelElement;
            Credentials credentials = null;

            while (clientDependencyIter.hasNext()) {
                dependency = (Dependency) clientDependencyIter.next();

                if (dependency instanceof UsesServer) {

                    UsesServer usesServer = (UsesServer) dependency;
                    credentials = usesServer.getCredential();

                    Collection suppliers = usesServer.getSupplierCollection();

                    if (suppliers.size() == 1) {
                        modelElement = (ModelElement) suppliers.iterator().next();

                        if (modelElement instanceof SPSSServer) {
                            serverObject = createServerObject((SPSSServer) modelElement);
                        } else if (modelElement instanceof ServerCluster) {
                            RemoteContext remoteContext = genericExecutor.getRemoteContext();

                            if (remoteContext != null) {
                                String serverIdentifier = remoteContext.getServerIdentifier();

                                if (serverIdentifier != null) {
                                    ModeledObjectManager modeledObjectManager = ModeledObjectManagerFactory.
                                        createModeledObjectManager(metaManager);

                                    modelElement = (ModelElement) modeledObjectManager.findObject(Identifier.
                                            getIdentifier(serverIdentifier));

                                    if (modelElement != null) {
                                        // The object found for the identifier is cast to
                                        // SPSSServer, so it must be a server and not another model
                                        // element.
                                        serverObject = createServerObject((SPSSServer) modelElement);
                                    }
                                }
                            }
                        }
                    } else {
                        throw new IllegalStateException();
                    }

                    // Stops at the first UsesServer, so any later ones are ignored even if this
                    // one resolved no server.
                    break;
                }
            }

            // Credentials are applied only when a server was resolved; the stored password is
            // decrypted with ServerCrypto before use.
            if (serverObject != null && credentials != null) {
                serverObject.setUserID(credentials.getUsername());
                serverObject.setPassword(ServerCrypto.decrypt(credentials.getPassword()));
                serverObject.setDomain(credentials.getDomain());
            }

            metaManager.rollbackTransaction();
        } finally {
            WorkHelper.rollbackOnFailure(metaManager);
        }

        return serverObject;
    }

    private ServerObject createServerObject(SPSSServer inSPSSServer) throws Exception {
        ServerObject serverObject = null;

        // The machine's host name is preferred, with its IP address used only when the host name
        // is null.
        String host = inSPSSServer.getMachine().getHostName();

        if (host == null) {
            host = inSPSSServer.getMachine().getIpAddress();
        }
        String port = inSPSSServer.getPort();

        Boolean ssl = inSPSSServer.getSsl();

        // The port is stored as a string and parsed here, so a non-numeric value throws
        // NumberFormatException.
        serverObject = new ServerObject(host, STATISTICS_JOB_DESC, Integer.parseInt(port));
        // A null SSL flag counts as false.
        serverObject.setUseSSL(Boolean.TRUE.equals(ssl));
        return serverObject;
    }
    
    /**
     * Both option names are matched case-sensitively in isLocaleRequired.
     */
    private static final String LOCALE_OPTION = "-LC_ALL";
    private static final String LANGUAGE_OPTION = "-language";
    private static final String SPACE = " ";
    /**
     * The platform's line separator, so the generated syntax lines follow the host that runs this
     * processor.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Macro expressions handed to MacroProcessor.process for expansion.
     */
    private static final String OUTPUT_MACRO = "${output}";
    private static final String OUTPUT_TYPE_MACRO = "${type}";
    private static final String ADDITIONALARGS_MACRO = "${additionalArgs}";
    private static final String SYNTAX_FILE_NAME = "syntax.sps";
    /**
     * A key into the macro variable map, not a ${} expression.
     */
    private static final String JOB_VARIABLES_MACRO = "JobVariable";

    /**
     * Used both as the server object's description and as the product name in the product info
     * file.
     */
    private static final String STATISTICS_JOB_DESC = "Statistics Server Scheduled Job";
    
    private Logger fLogger = Logger.getLogger(SPSSRemoteExecProcessor.class);

    /**
     * Java's alias for the UTF-8 charset, used for the log, stdout and product info writers.
     */
    private static final String UTF8 = "UTF8";
    
    private static final String SPSS_PRODINF_FILENAME = "spssprod.inf";

    /** The properties the Statistics server client takes for one run of a syntax file on the server. */
    static Properties clientProperties(ServerObject serverObject, String syntaxFilename, String outputFileName,
            String outputType, String additionalArgs) {
            // The keys are host, port (as a decimal string), desc, username, password, ssl ("true"
            // or "false"), syntax, output, type and args. Properties rejects null values with a
            // NullPointerException, so every value read here must be set.
            Properties prop = new Properties();
            prop.put("host",serverObject.getName());
            prop.put("port",serverObject.getPort() + "");
            prop.put("desc",serverObject.getDesc());
            prop.put("username",serverObject.getUserID());
            prop.put("password",serverObject.getPassword());
            
            prop.put("ssl",(serverObject.getUseSSL() ? "true" : "false"));
            
            prop.put("syntax",syntaxFilename);
            prop.put("output",outputFileName);
            prop.put("type",outputType);
            prop.put("args",additionalArgs);
            return prop;
    }
}
