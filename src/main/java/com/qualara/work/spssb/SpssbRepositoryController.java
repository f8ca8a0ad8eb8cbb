/*
 * Saves scheduling metadata for SPSS syntax work in one of two modes. saveMetadata first calls
 * checkSubmitted. If the work's job record carries syntax file content, the mode becomes
 * submitted: a Job template is built, marshalled to XML and written into the work's "parameters"
 * attribute, and the job-record and view-option attributes are stripped before the superclass
 * save. Otherwise the mode stays scheduled: after the superclass save, old client dependencies are
 * deleted and new ones are built from XPath queries on the parameters document (content file,
 * executable, remote server, repository connection, warning expression). Per-call state lives in
 * instance fields that saveMetadata sets, so one call's steps share them.
 */
package com.qualara.work.spssb;

import com.qualara.cmor.Identifier;
import com.qualara.cmor.MetaException;
import com.qualara.cmor.MetaManager;
import com.qualara.cmor.MetaObject;
import com.qualara.cmor.generation.CommonModeledObject;
import com.qualara.cmor.generation.ModeledObject;
import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.cmor.generation.ModeledObjectManagerFactory;
import com.qualara.execution.xml.Job;
import com.qualara.language.I18nText;
import com.qualara.language.StringWorksBase;
import com.qualara.metamodels.connection.Credentials;
import com.qualara.metamodels.connection.UsesConnection;
import com.qualara.metamodels.core.Dependency;
import com.qualara.metamodels.core.ModelElement;
import com.qualara.metamodels.hierarchicalcontent.File;
import com.qualara.metamodels.modelmanagement.ExecutableContentWork;
import com.qualara.metamodels.modelmanagement.RepositoryServer;
import com.qualara.metamodels.modelmanagement.SPSSB;
import com.qualara.metamodels.modelmanagement.SPSSServer;
import com.qualara.metamodels.modelmanagement.ServerCluster;
import com.qualara.metamodels.modelmanagement.UsesExecutable;
import com.qualara.metamodels.modelmanagement.UsesServer;
import com.qualara.process.scheduling.AttributeValuePair;
import com.qualara.process.scheduling.GenericWork;
import com.qualara.process.scheduling.SchedulingException;
import com.qualara.process.scheduling.Work;
import com.qualara.process.work.spi.GenericWorkRepositoryController;
import com.qualara.repository.adapter.RootHelper;
import com.qualara.repository.execution.ServerLookupInterface;
import com.qualara.repository.execution.TemplateGeneratorInterface;
import com.qualara.repository.internal.RepositoryHelper;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.Resource;
import com.qualara.security.core.Subject;
import com.qualara.util.xml.XPathHelper;
import com.qualara.work.WorkHelper;
import com.qualara.xml.work.spssb.schema.SpwViewOptions;

import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.exolab.castor.xml.Marshaller;
import org.w3c.dom.Document;

/**
 * repository controller class for SPSS syntax work.
 * 
 */
public class SpssbRepositoryController extends GenericWorkRepositoryController {

    /**
     * Decides both whether attributes are stripped before the superclass save and whether
     * dependencies are rebuilt after it. Only checkSubmitted sets SUBMITTED, and saveMetadata
     * resets the field on every call.
     */
    SpssSyntaxMode ivMode = SpssSyntaxMode.SCHEDULED;
    /**
     * Uuid of the work being saved, set by saveMetadata and used as the repository id of the
     * generated Job in updateParametersAttributeValuePair.
     */
    String         ivJobId;
    /**
     * Attribute name under which the marshalled job template XML is stored on the work.
     */
    final static String PARAMETERS = "parameters";   
    private Document ivParametersDocument = null;
    protected XPathHelper ivXPathHelper = null;
    /**
     * Used for error logging and template dumps; debug tracing in the association methods goes
     * through fLogger, declared at the end of the class.
     */
    private Logger cvLog= Logger.getLogger(SpssbRepositoryController.class);
    /**
     * Captured once when the controller is created and passed to the repository bean; the other
     * messages use Locale.getDefault() at call time instead.
     */
    private Locale ivLocale = Locale.getDefault();
    private String ivWorkUuid;
    
    
    /**
     * Constructor
     */
    public SpssbRepositoryController() {
        super();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.qualara.process.work.spi.GenericWorkRepositoryController#
     * saveMetadata(com.qualara.cmor.MetaObject,
     * com.qualara.process.scheduling.Work, com.qualara.cmor.MetaManager)
     */
    @Override
    public void saveMetadata(MetaObject inMetaObject, Work inWork,
            MetaManager inMetaManager) throws MetaException,
            SchedulingException {
        // Must be reset because the field outlives the call; a SUBMITTED value left over from an
        // earlier call would otherwise skip dependency rebuilding for scheduled work.
        ivMode = SpssSyntaxMode.SCHEDULED;
        try {
        	
	        	// saveMetadata requires a GenericWork. Any other Work fails with a
	        	// ClassCastException, which the final catch wraps in SpssSyntaxMetaException.
	        	GenericWork genericWork = (GenericWork)inWork;
	        	// genericWork and inWork are the same object, so both fields receive the same
	        	// uuid.
	        	ivJobId = genericWork.getUuid();
	        	ivWorkUuid = inWork.getUuid();
	        	
	            // Runs before the superclass save so that the rewritten parameters attribute and
	            // the mode are settled first; the mode check below depends on it.
	            checkSubmitted(inMetaObject, inMetaManager, genericWork);
	            
	            // Submitted work has its job-record attributes and SpwViewOptions-named attributes
	            // removed from the work before the superclass save runs.
	            if ( ivMode == SpssSyntaxMode.SUBMITTED ) {
	                SubmitSpssSyntaxJobRecord.removeSpssSyntaxJobRecordAttributes(genericWork);
	                removeSpwOptions(genericWork);
	            }
	            
	            super.saveMetadata(inMetaObject, inWork, inMetaManager);
	                        
	            // Only scheduled work gets its dependencies rebuilt from the parameters document.
	            // Submitted work keeps whatever it already has.
	            if ( ivMode == SpssSyntaxMode.SCHEDULED ) {
	                // Remove any pre-existing client dependencies
	                cleanup( inMetaObject, inMetaManager );
	    
	                // Runs after cleanup, so the work ends with only the dependencies created from
	                // the current parameters.
	                associateRepositoryObjects(inMetaObject, inWork, inMetaManager);
	            }
        }
        catch(SchedulingException se){
        	// Rethrown as a new exception with the same causing object id and message; the
        	// original stack trace is not chained.
        	throw new SchedulingException(se.getCausingObjectId(),se.getMessage());
        }
        catch ( Throwable t ) {
            // MetaException passes through unchanged. Any other Exception is wrapped, and an Error
            // is first wrapped in an Exception, so callers never receive a raw Throwable.
            if ( t instanceof MetaException ) throw ( MetaException )t;
            else if ( t instanceof Exception ) throw new 
                    SpssSyntaxMetaException((Exception)t);
            else  throw new SpssSyntaxMetaException( new Exception(t));
        }
    }

    /**
     * Removes every attribute pair whose name parses as a view option. Matches are collected first
     * and removed in a second loop, so the work's pair list is not changed while it is being
     * enumerated.
     */
    private void removeSpwOptions(GenericWork genericWork) {
        ArrayList<AttributeValuePair> pairs = new ArrayList<AttributeValuePair>();
        @SuppressWarnings("unchecked")
        Enumeration e = genericWork.enumerateAttributeValuePair();
        while (e.hasMoreElements()) {
            AttributeValuePair pair = (AttributeValuePair)e.nextElement();
            String key = pair.getAttributeName(); 
            if (isViewOption(key)) {
                pairs.add(pair);
            }
            
        }
        
        for (AttributeValuePair pair: pairs) {
            genericWork.removeAttributeValuePair(pair);
        }
        
    }

    /**
     * Uses the IllegalArgumentException from SpwViewOptions.fromString as a membership test: a
     * name that parses gives true, a name that matches no option gives false.
     */
    private boolean isViewOption(String name) {
        try {
            SpwViewOptions.fromString(name); 
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
    
    /**
     * Remove the attribute from the GenericWork if present
     * @param name the attribute name
     * @param genericWork the work object
     * @param attributePairs the attributes 
     */
    private static void removeAttribute(String name,
                                        GenericWork genericWork,
                                        HashMap<String, AttributeValuePair> attributePairs ) {
        // A name missing from the map is a no-op, so the method can be called for optional
        // attributes.
        AttributeValuePair pair = attributePairs.get(name);
        if ( pair != null ){
            genericWork.removeAttributeValuePair(pair);
        }
    }
    
    /**
     * delete the client dependencies of the schedule, if present
     * @param inMetaObject the schedule
     * @param inMetaManager the manager
     * @throws MetaException
     */
    private void cleanup( MetaObject inMetaObject, MetaManager inMetaManager )
        throws MetaException {
        // Deletes all current client dependencies of the work so the associations rebuilt
        // afterwards do not pile up on top of older ones.
        ModeledObjectManager modeledObjectManager = ModeledObjectManagerFactory.createModeledObjectManager(inMetaManager);
		ExecutableContentWork executableContentWork = 
			(ExecutableContentWork)inMetaObject.getModeledObject();
		// Takes a snapshot of the dependency collection, so deleteCollection does not walk the
		// model's live collection while it deletes from it. An empty collection results in an
		// empty delete.
		Collection doomedObjects = new ArrayList();
		doomedObjects.addAll(
				executableContentWork.getClientDependencyCollection());
        modeledObjectManager.deleteCollection(doomedObjects);
    }

	/* (non-Javadoc)
	 * @see com.qualara.cmor.CommonMetadataRepositoryOperations#onDelete(java.util.Collection, com.qualara.cmor.MetaObject, com.qualara.cmor.MetaManager)
	 */
	public void onDelete(Collection inMetaGarbageCan, MetaObject inMetaWork,
			MetaManager inMetaManager) throws MetaException {
		// Does not delete anything itself. It adds the meta object of each client dependency to
		// the garbage collection so they are removed together with the work.
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("GenericRepositoryController.onDelete");
		}
		ExecutableContentWork executableContentWork = 
			(ExecutableContentWork)inMetaWork.getModeledObject();
		
		Collection clientDependencies = executableContentWork.getClientDependencyCollection();
		Iterator clientDependencyIter = clientDependencies.iterator();
		while(clientDependencyIter.hasNext()){
			Dependency dependency = (Dependency)clientDependencyIter.next();
			// Each dependency is cast to CommonModeledObject only to reach its MetaObject.
			inMetaGarbageCan.add(((CommonModeledObject)dependency).getMetaObject());
		}


	}	

    /*
     * (non-Javadoc)
     * 
     * @see com.qualara.cmor.repository.RepositoryController#
     * getUriToArtifact(com.qualara.cmor.MetaObject,
     * com.qualara.cmor.MetaObject, com.qualara.cmor.MetaManager)
     */
    public URI getUriToArtifact(MetaObject inMetaArtifact, 
			MetaObject inMetaWork, MetaManager inMetaManager) throws MetaException,
            SchedulingException {         
        // The result depends only on the artifact; the work and the manager are not consulted.
        return WorkHelper.getUriToArtifact(inMetaArtifact);
    }

    /**
     * Associate the content and the executable objects referred to in the
     * parameters.
     * 
     * @param inMetaObject the schedule
     * @param inWork the work
     * @param inMetaManager meta manager
     * @throws MetaException if there is a fatal exception during processing
     * @throws SchedulingException if the schedule has invalid parameters
     */
    private void associateRepositoryObjects(MetaObject inMetaObject, Work inWork,
            MetaManager inMetaManager) throws MetaException, SchedulingException {
        // The parameters document is built once from the work and shared by all the association
        // steps, each of which reads its own XPathQuery constants. A failure in a later step is
        // raised after earlier associations were already created.
        ExecutableContentWork modelManagementWork = 
            (ExecutableContentWork)inMetaObject.getModeledObject();
        Document document = WorkHelper.createParametersDocument(inWork);
        ModeledObjectManager modeledObjectManager = ModeledObjectManagerFactory.createModeledObjectManager(inMetaManager);
        

        associateContent(document, modelManagementWork, modeledObjectManager);
        associateExecutable(document, modelManagementWork, modeledObjectManager);

        associateRemoteServer(document, modelManagementWork, modeledObjectManager);
        associateRepositoryConnection(document, modeledObjectManager, 
                modelManagementWork);

        saveWarningExpression( document, modelManagementWork );

    } 

    private void saveWarningExpression( Document inDocument,  
            ExecutableContentWork inExecutableContentWork ) throws SchedulingException {
        // Uses the JVM default locale at call time, not ivLocale.
        WorkHelper.saveWarningExpression( inDocument, inExecutableContentWork, Locale.getDefault() );
    }

    private void associateContent(Document inDocument, 
            ExecutableContentWork inExecutableContentWork,
            ModeledObjectManager inModeledObjectManager) throws MetaException {
        // Reads the job's repositoryId attribute. If it is absent, no content is associated. If it
        // is present but finds no File, an error is logged and an IllegalStateException is thrown,
        // which saveMetadata wraps.
        XPathHelper xPathHelper = new XPathHelper(inDocument);
        String identifier = xPathHelper.getNodeValue(
                XPathQuery.CONTENT_IDENTIFIER);
        
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("GenericRepositoryController.associateContentObject "+ identifier);
        }
        if (identifier != null) {
        
            File file = (File)inModeledObjectManager.findObject(
                    Identifier.getIdentifier(identifier));
            if (file == null) {
                cvLog.error("template document not found for identifier="+identifier);
                throw new IllegalStateException();
            }
            if (fLogger.isDebugEnabled()){
                fLogger.debug("Associating repository object " + identifier + " with " + inExecutableContentWork);
            }

            // The version label is set only when the parameters supply one; otherwise the work's
            // existing label is left as it is.
            inExecutableContentWork.setFile(file);
            String contentLabel = xPathHelper.getNodeValue(XPathQuery.CONTENT_LABEL);
            if (contentLabel != null) {
                inExecutableContentWork.setVersionLabel(contentLabel);
            }
            
        }
    }
    
    /**
     * Resolution is indirect: EXECUTABLE_XPATH reads the xpath attribute of the executable
     * variable named executableName, and that string is then evaluated as a second query on the
     * same document to get the executable's identifier.
     */
    private void associateExecutable( Document inDocument, 
            ExecutableContentWork inExecutableContentWork,
            ModeledObjectManager inModeledObjectManager)
        throws MetaException, SchedulingException {
        XPathHelper xPathHelper = new XPathHelper(inDocument);
        String executableXpath = xPathHelper.getNodeValue(
            XPathQuery.EXECUTABLE_XPATH);

        /*
         * Don't fail if the query returns null.
         */
        if ( executableXpath == null ) {
	        if (fLogger.isDebugEnabled()){
	            Object[] obj = { XPathQuery.EXECUTABLE_XPATH };
	            fLogger.debug( WorkHelper.getLocalizedMessage(Locale.getDefault(), 
	            		"$$prms/spss_nothing_found", obj) );
	        }
	        // A missing executable variable is not an error; the work simply gets no
	        // UsesExecutable link.
	        return;
        }
                
        String executable = xPathHelper.getNodeValue(executableXpath);
       
        /*
         * The parameters states that the reference to the executable
         * is at this path, we should be able to find something there.
         */
        if (executable == null) {
            if (fLogger.isDebugEnabled()){
                fLogger.debug( "Cannot find executable at " + executableXpath );
            }
            
            // The parameters name a location for the executable, so finding nothing there is
            // treated as inconsistent input, unlike a missing variable.
            throw new IllegalStateException();
        }
        
       
        // A malformed identifier is swallowed here and leaves identifier null, so the executable
        // is silently not associated.
        Identifier identifier = null;
        try {
            identifier = Identifier.getIdentifier(executable);
        } catch ( IllegalArgumentException e) {}
        
        if ( identifier != null ) {
            ModelElement modelElement = null;
            try {
                modelElement = (ModelElement)inModeledObjectManager.findObject(
                        identifier);
                
                if (modelElement == null) {
                    if (fLogger.isDebugEnabled()){
                        fLogger.debug("Cannot find SPSS Server for " + identifier.toString() );
                    }
                    
                    // A well-formed identifier that resolves to nothing is a SchedulingException
                    // keyed by the raw executable string.
                    throw new SchedulingException(executable, 
                        WorkHelper.getLocalizedMessage(Locale.getDefault(), 
                        		"$$prms/no_spss_server", null) );
                }
                
                // Only an SPSSB target gets a UsesExecutable link. Any other ModelElement is
                // silently skipped.
                if (modelElement instanceof SPSSB) {
                    UsesExecutable usesExecutable = (UsesExecutable)
                        inModeledObjectManager.createObject(UsesExecutable.class);
                    usesExecutable.addClient(inExecutableContentWork);
                    usesExecutable.addSupplier(modelElement);
                }
            } catch ( ClassCastException e ) {
                Object[] obj = { identifier.toString() };
                String message = WorkHelper.getLocalizedMessage(Locale.getDefault(), 
                		"$$prms/not_spss_server", obj);
                if (fLogger.isDebugEnabled()){
                    fLogger.debug(message);
                }
                
                throw new SchedulingException(executable,
                WorkHelper.getLocalizedMessage(Locale.getDefault(), 
                		"$$prms/no_spss_server", null) );
            }
        }
    }   

    /**
     * Links the work to a remote SPSS server or server cluster through a UsesServer that must
     * carry credentials. A missing or malformed server identifier means no link; a bad server or
     * bad credentials raise SchedulingException.
     */
    private void associateRemoteServer( Document inDocument, 
            ExecutableContentWork inExecutableContentWork,
            ModeledObjectManager inModeledObjectManager ) 
        throws MetaException, SchedulingException {
        XPathHelper xPathHelper = new XPathHelper(inDocument);
        String serverIdentifier = xPathHelper.getNodeValue(
                XPathQuery.SPSS_SERVER_IDENTIFIER);

        /*
         * Don't fail if the query returns null.
         */
        if ( serverIdentifier == null ) {
            if (fLogger.isDebugEnabled()){
                Object[] obj = { XPathQuery.SPSS_SERVER_IDENTIFIER };
                fLogger.debug( WorkHelper.getLocalizedMessage(Locale.getDefault(), 
                		"$$prms/spss_nothing_found", obj) );
            }
            return;
        }
       
        // As in associateExecutable, a malformed server identifier is swallowed and no association
        // is made.
        Identifier identifier = null;
        try {
            identifier = Identifier.getIdentifier(serverIdentifier);
        } catch ( IllegalArgumentException e) {}
        
        if ( identifier != null ) {
            ModelElement modelElement = null;
            try {
                modelElement = (ModelElement)inModeledObjectManager.findObject(
                        identifier);
                if (modelElement == null) {
                    if (fLogger.isDebugEnabled()){
                        fLogger.debug("Cannot find SPSS Server for " + 
                                identifier.toString() );
                    }
                    
                    throw new SchedulingException(identifier.toString(), WorkHelper
							.getLocalizedMessage(Locale.getDefault(),
									"$$prms/no_remote_spss_server", null));
                }
                
                // Other element types are skipped without any credential check.
                if (modelElement instanceof SPSSServer ||
                    modelElement instanceof ServerCluster ) {

                    UsesServer usesServer = (UsesServer)
                        inModeledObjectManager.createObject(UsesServer.class);
                    usesServer.addClient(inExecutableContentWork);
                    usesServer.addSupplier(modelElement);
                                    
                    // Credentials are read only after the server is confirmed. The UsesServer link
                    // has already been created by then, so a credential failure below is raised
                    // after it exists.
                    String credentialsIdentifier = xPathHelper.getNodeValue(
                            XPathQuery.SPSS_SERVER_CREDENTIALS_IDENTIFIER);  
                    if (fLogger.isDebugEnabled()){
                    
                        Object[] obj = { credentialsIdentifier, 
                            XPathQuery.SPSS_SERVER_CREDENTIALS_IDENTIFIER };
                        fLogger.debug( WorkHelper.getLocalizedMessage(Locale.
                            getDefault(), "$$prms/spss_cred_id", obj) );
                    }
                    
                    if (credentialsIdentifier == null) {
                        String message = WorkHelper.getLocalizedMessage(Locale.getDefault(), 
                        		"$$prms/no_spss_cred", null);
                        // credentialsIdentifier is always null on this path, so the exception
                        // carries a null causing id.
                        throw new SchedulingException(credentialsIdentifier, message);
                    }
                    // Identifier.getIdentifier is not guarded here. A malformed credentials id, or
                    // an object that is not Credentials, lands in the generic catch and is
                    // reported as no_remote_spss_server.
                    Credentials credentials = (Credentials)
                        inModeledObjectManager.findObject(
                                Identifier.getIdentifier(credentialsIdentifier));
                    if (credentials == null) {
                        String message = WorkHelper.getLocalizedMessage(Locale.getDefault(), 
                        		"$$prms/no_spss_cred", null);
                        throw new SchedulingException(credentialsIdentifier, message);
                    } 
                    usesServer.setCredential(credentials);
                    
                }
            } catch ( SchedulingException e ) {
                throw e;
            } catch ( Exception e ) {
                Object[] obj = { identifier.toString() };
                String message = WorkHelper.getLocalizedMessage(Locale.getDefault(), 
                		"$$prms/not_spss_server", obj);
                if (fLogger.isDebugEnabled()){
                    fLogger.debug(message);
                }
                
                throw new SchedulingException(identifier.toString(), 
                        WorkHelper.getLocalizedMessage(Locale.getDefault(), 
                        		"$$prms/no_remote_spss_server", null));
            }
        }
    } 
 
    /**
     * Returns true only when META_IDENTIFIER_VALIDATOR accepts the string. Null, a pattern
     * mismatch or a parse failure all give false.
     */
    protected boolean isValidIdentifier( String inIdentifier ) {
        boolean valid = true;
        try {
            META_IDENTIFIER_VALIDATOR.validate( inIdentifier );
        } catch ( Exception e ) {
            valid = false;
        }

        return valid;
    }
    
    /**
     * Optional repository connection. Unlike the credentials check, a missing or invalid server
     * identifier is skipped silently, while a valid one requires resolvable credentials.
     */
    private void associateRepositoryConnection(Document inDocument, 
            ModeledObjectManager inModeledObjectManager,
            ExecutableContentWork inExecutableContentWork) throws MetaException, SchedulingException {
     
        XPathHelper xPathHelper = new XPathHelper(inDocument);
        String repositoryServerIdentifier = xPathHelper.
            getNodeValue(XPathQuery.REPOSITORY_SERVER_IDENTIFIER);
   
        if ( repositoryServerIdentifier != null ) {
            if (fLogger.isDebugEnabled()){
                fLogger.debug( "Repository Server identifier is " + 
                    repositoryServerIdentifier + " at " +
                    XPathQuery.REPOSITORY_SERVER_IDENTIFIER );
            }

            // An invalid server id, for example one that is not 36 characters long, causes no
            // connection and no error.
            if ( isValidIdentifier(repositoryServerIdentifier ) == true ) {
                RepositoryServer repositoryServer = (RepositoryServer)
                    inModeledObjectManager.findObject(
                        Identifier.getIdentifier(repositoryServerIdentifier));
                // A found object that is not a RepositoryServer fails the cast with a
                // ClassCastException, which propagates to saveMetadata and is wrapped there.
                if (repositoryServer == null) {
                    String message = WorkHelper.getLocalizedMessage(Locale.getDefault(), 
                    		"$$prms/no_repository_server", null);
                    throw new SchedulingException( repositoryServerIdentifier,
                            message);
                }
                
                String repositoryCredentialsIdentifier = xPathHelper.
                    getNodeValue(XPathQuery.
                    REPOSITORY_SERVER_CREDENTIALS_IDENTIFIER);  

                if (fLogger.isDebugEnabled()){
                    fLogger.debug( "Repository Server Credentials identifier is "+ 
                            repositoryCredentialsIdentifier + " at " + 
                            XPathQuery.REPOSITORY_SERVER_CREDENTIALS_IDENTIFIER);
                }

                // The null check and the validity check give the same message. In the null case
                // the causing id is null.
                if (repositoryCredentialsIdentifier == null) {
                    String message = WorkHelper.getLocalizedMessage(Locale.getDefault(), 
                    		"$$prms/no_repository_cred", null);
                    throw new SchedulingException(repositoryCredentialsIdentifier, message);
                }
                if ( isValidIdentifier(repositoryCredentialsIdentifier) == false ) {
                    String message = WorkHelper.getLocalizedMessage(Locale.getDefault(), 
                    		"$$prms/no_repository_cred", null);
                    throw new SchedulingException(repositoryCredentialsIdentifier, message);
                }
                Credentials repositoryCredentials = (Credentials)
                    inModeledObjectManager.findObject(
                        Identifier.getIdentifier(
                            repositoryCredentialsIdentifier));
                if (repositoryCredentials == null) {
                    String message = WorkHelper.getLocalizedMessage(Locale.getDefault(), 
                    		"$$prms/no_repository_cred", null);
                    throw new SchedulingException(repositoryCredentialsIdentifier, message);
                } 
    
                // Created only after the server and credentials have both resolved, so a failure
                // above leaves no partial UsesConnection.
                UsesConnection usesConnection = (UsesConnection)
                    inModeledObjectManager.createObject(UsesConnection.class);
                usesConnection.setKind("repository_connection");
                usesConnection.setCredentials(repositoryCredentials);
                usesConnection.addSupplier(repositoryServer); 
                usesConnection.addClient(inExecutableContentWork);   
            }
        }
    }   
    

    
    
    /**
     * An identifier passes only when it matches PATTERN and Identifier.getIdentifier then accepts
     * it. Any Throwable from parsing counts as invalid, and null is rejected before matching.
     */
    private static final class MetaIdentifierValidator {
        void validate( String inIdentifier ) throws IllegalArgumentException {
            boolean valid = false;
            if ( inIdentifier != null ) {
                Matcher matcher = PATTERN.matcher( inIdentifier );
                if ( matcher.matches() ) {
                    try {
                        Identifier.getIdentifier( inIdentifier );
                        valid = true;
                    } catch( Throwable inThrowable ) {

                    }
                }
            }

            if ( valid == false ) {
                throw new IllegalArgumentException( inIdentifier );
            }
        }

        /**
         * Case-insensitive and exactly 36 characters, each a hex digit. So 36 characters of 0-9 or
         * a-f pass, while a string containing hyphens or with 32 digits fails.
         */
        private static final Pattern PATTERN =
            Pattern.compile( "(?i)(^[\\dA-F]{36}$)" );

    }

    
    /**
     * Queries evaluated against the document from WorkHelper.createParametersDocument. Each one
     * yields a single string or null.
     */
    private static final class XPathQuery {

        private static final String CONTENT_IDENTIFIER =
            "/job/@repositoryId";

        /**
         * Uses contains() rather than equality, so it matches any node whose objectType includes
         * General, for example both SPSSB.General and Repository.General.
         */
        private static final String CONTENT_LABEL =   
            "/job/scheduleParameters/node[contains(@objectType,'General')]/" +
            "choice[contains(@objectType,'Version')]/value/text()";

        /**
         * Yields an XPath expression, not a value; associateExecutable evaluates the result as a
         * second query.
         */
        private static final String EXECUTABLE_XPATH =
            "/job/scheduleParameters/executable/variable" +
            "[@name=\"executableName\"]/@xpath";


        /**
         * Exact objectType matches, unlike CONTENT_LABEL; the value text is the server identifier.
         */
        private static final String SPSS_SERVER_IDENTIFIER =
            "/job/scheduleParameters/node[@objectType=\"SPSSB.General\"]/" +
            "choice[@objectType=\"SPSSB.General.SPSSServer\"]/value/text()";
        private static final String SPSS_SERVER_CREDENTIALS_IDENTIFIER =
            "/job/scheduleParameters/node[@objectType=\"SPSSB.General\"]/" +
            "choice[@objectType=\"SPSSB.General.Credentials\"]/value/text()";

        private static final String REPOSITORY_SERVER_IDENTIFIER =
            "/job/scheduleParameters/node[@objectType=\"Repository.General\"]/" +
            "choice[@objectType=\"Repository.General.RepositoryServer\"]/value/text()";
        private static final String REPOSITORY_SERVER_CREDENTIALS_IDENTIFIER =
            "/job/scheduleParameters/node[@objectType=\"Repository.General\"]/" +
            "choice[@objectType=\"Repository.General.Credentials\"]/value/text()";

    }
    
    /**
     * Checks whether the work carries submitted spss syntax content and, if so,
     * switches to submitted mode and processes the parameters.
     * @param metaObject the schedule
     * @param metaManager the meta manager
     * @param genericWork the work
     * @throws Exception 
     */
    private void checkSubmitted(MetaObject metaObject, MetaManager metaManager, GenericWork genericWork) throws Exception {
        // The job record is looked up with the controller's security subject. Null syntax content
        // leaves the mode at SCHEDULED and the work untouched.
        SubmitSpssSyntaxJobRecord jobRecord = null;
        ModeledObjectManager modeledObjectManager = ModeledObjectManagerFactory.createModeledObjectManager(metaManager);
        
        jobRecord = SubmitSpssSyntaxJobRecord.getJobRecord(genericWork, modeledObjectManager, getSecuritySubject());
        String syntaxFileContent = jobRecord.getSpssSyntaxFileContent();
        
        if (syntaxFileContent == null)
        	return;
                
    	cvLog.debug("Submitted Parameter - update value");

        // Set before the template is rebuilt. If rebuilding throws, the exception propagates out
        // of saveMetadata and nothing else runs.
        ivMode = SpssSyntaxMode.SUBMITTED;
        updateParametersAttributeValuePair(genericWork, metaObject,
            metaManager, jobRecord);
    }
       
    /**
     * Resolves the statistics server name to an id, builds the schedule parameters helper and the
     * job helper, marshals the resulting Job with Castor, and stores the XML as the work's
     * parameters attribute value.
     */
    private void updateParametersAttributeValuePair(GenericWork genericWork, 
            MetaObject metaObject, MetaManager metaManager, 
            SubmitSpssSyntaxJobRecord jobRecord) throws Exception
    {  
    	ModeledObjectManager modeledObjectManager = ModeledObjectManagerFactory.createModeledObjectManager(metaManager);
		SpssSyntaxScheduleParametersCMORHelper cmorHelper = 
			new SpssSyntaxScheduleParametersCMORHelper(modeledObjectManager); 
    	
    	SpssSyntaxScheduleParametersRepositoryBean repBean = 
    	                    new SpssSyntaxScheduleParametersRepositoryBean();
    	repBean.setLocale(ivLocale);
        // Construct the xml of a Job 
        Job job;
        StringWriter sw = null;
        // The executor class name embedded in the generated job.
        String execClass = getExecutorClass();
        
        // set a reference to the spss server obj in repository
        String spssStatisticsServerId = getServerId(jobRecord.getStatisticsServerName(modeledObjectManager),modeledObjectManager );

        if (spssStatisticsServerId == null) {         
            I18nText i18n = StringWorksBase.getI18nText(Locale.getDefault());
            String error = MessageFormat.format(i18n.get("prms/no_remote_spss_server"), 
            		jobRecord.getStatisticsServerName(modeledObjectManager));
            cvLog.error("no id for server name="+jobRecord.getStatisticsServerName(modeledObjectManager));
            // A plain Exception carrying the formatted message; saveMetadata wraps it in
            // SpssSyntaxMetaException.
            throw new Exception(error); 
        }
        
        repBean.setSpssSyntaxServerID(spssStatisticsServerId);
        
      	// The work's own uuid becomes the repository id of the generated job.
      	String repositoryId = ivJobId;
      	        
        try {
       		SpssSyntaxScheduleParametersHelper ssph = getScheduleParametersHelper(jobRecord, 
       		        cmorHelper, repBean);
	        	SpssSyntaxJobHelper sjh = new SpssSyntaxJobHelper(repositoryId, 
        		null, execClass, ssph);
	        	job = sjh.getJob();
	        	sw = new StringWriter();
	        	cvLog.debug("template is ="+sw.toString());
	        	// The Castor marshaller writes the Job XML into sw.
	        	Marshaller marshaller = RepositoryHelper.getMarshaller( job.getClass(), sw);
	        	marshaller.marshal(job);
	        	

        }
        catch (Throwable t) {
            String message = WorkHelper.getLocalizedMessage(Locale.getDefault(), 
            		"prms/log_spsstemplate_failure", null);
            cvLog.error(message,t);
            cvLog.error("template="+sw);
            
            throw new SpssSyntaxMetaException(message, t);
        }
        String spssSyntaxJobTemplateXML = sw.toString();
        cvLog.debug("Report Job Template XML = "+ spssSyntaxJobTemplateXML);
        // the template becomes the work's parameters pair (written empty with the job record)
        AttributeValuePair parametersPair = new AttributeValuePair();
        // When several pairs share the parameters name, the last one enumerated is updated.
        for (Enumeration e = genericWork.enumerateAttributeValuePair(); e.hasMoreElements();) {
            AttributeValuePair pair = (AttributeValuePair)e.nextElement();
            if (PARAMETERS.equals(pair.getAttributeName())) parametersPair = pair;
        }
        // Only a freshly created pair has a null name, so this adds it only when no parameters
        // pair was found. It is added before its name and value are set, and the setters below
        // apply to the same object.
        if (parametersPair.getAttributeName() == null) genericWork.addAttributeValuePair(parametersPair);
        parametersPair.setAttributeName(PARAMETERS);
        parametersPair.setValue(spssSyntaxJobTemplateXML);
    }

    /**
     * MessageFormat is applied only when parameters are given; with null or empty parameters the
     * looked-up string is returned as is, braces and quotes included.
     */
    private String getLocalizedMessage(String inStringKey, Object[] inParams) {

        I18nText i18nText = StringWorksBase.getI18nText(Locale.getDefault());
        String string = null;
        string = i18nText.getIfPrefixed(inStringKey);
        if ( inParams != null && inParams.length > 0 ) {
            string = MessageFormat.format( string, inParams );
        }
        return string;
    }
    

	/**
	 * The template generator is set on the helper before createNodes runs. Its identifier and
	 * resource arguments are both null.
	 */
	private SpssSyntaxScheduleParametersHelper getScheduleParametersHelper(
			SubmitSpssSyntaxJobRecord jobRecord, SpssSyntaxScheduleParametersCMORHelper cmorHelper, SpssSyntaxScheduleParametersRepositoryBean repBean)
			throws Exception {

		SpssSyntaxScheduleParametersHelper helper = new SpssSyntaxScheduleParametersHelper(jobRecord, cmorHelper, repBean);
	   helper.setSyntaxSubmitTemplate(getTemplateGenerator(null, cmorHelper.getModelObjectManager(), null,
              
                repBean.getLocale()));
	   
        helper.createNodes();
        
		return helper;
	}
    
    
    private TemplateGeneratorInterface
    getTemplateGenerator( IdentificationSpecifier identifier,
                          ModeledObjectManager modeledObjectManager,
                          Resource inResource,
                          Locale inLocale )
            throws Exception {

        return SyntaxSubmitTemplateGeneratorFactory.createTemplateGenerator(
                identifier, modeledObjectManager, inResource, inLocale );
    }
    
    /**
     * Loads the lookup implementation reflectively by class name and builds it with its
     * no-argument constructor. Loading or construction failures propagate as exceptions. The
     * search is restricted to ModelManagement.SPSSServer objects.
     */
    public static String getSpssStatisticsServerId(String spssStatisticsServerName,
            ModeledObjectManager modeledObjectManager, Subject subject) throws Exception {

        ServerLookupInterface lookup = null;
        Object[] args;
        Constructor cons;
        Class[] types;
        Class helperClass;
        
        types = new Class[0];
        helperClass = 
            Class.forName("com.qualara.repository.execution.statistics.SpssServerRepositoryHelper");
        cons = helperClass.getConstructor(types);
        args = new Object[0];
        lookup = (ServerLookupInterface) cons.newInstance(args);
       
        return lookup.findServerByName(modeledObjectManager, spssStatisticsServerName, subject, "ModelManagement.SPSSServer");
        
    }
    
    /**
     * Get the UUID of a Modeled Object by looking it up by name
     * @param name the object name
     * @param modeledObjectManager the modeled object manager
     * @param rootId the MO heirarchy root identifier
     * @return the UUID, or null if no object matches
     * @throws MetaException if an exception occurs
     */
    private Identifier getModeledObjectId( String name, 
            ModeledObjectManager modeledObjectManager, Identifier rootId )
        throws MetaException{
        ModeledObject modeledObject;
        // The path is the name under the given root, so the name prod becomes /prod. No match
        // returns null rather than throwing.
        modeledObject = modeledObjectManager.findObject( rootId, 
                "/" + name );
        
        if ( modeledObject == null ) {
            return null;
        }
         
        return ((CommonModeledObject)modeledObject).getID();
    }
    
    /**
     * Get the String rep of a server's UUID by looking it up by name
     * @param serverName the server name
     * @param modeledObjectManager the modeled object manager
     * @return the String rep of the UUID, or null if no server matches
     * @throws MetaException if an exception occurs
     */
    private String getServerId( String serverName, ModeledObjectManager 
            modeledObjectManager ) throws MetaException {
        
        // first check for a clustered server
        Identifier clusterRootId = RootHelper.SERVER_CLUSTERS_NAMESPACE_IDENTIFIER;
        // Tries the cluster namespace first. For example, a name present under both roots returns
        // the cluster's id, and a name under neither returns null.
        Identifier serverId = getModeledObjectId(serverName,modeledObjectManager, clusterRootId);
        // if not a cluster, check for a non clustered server
        if (serverId == null){
           Identifier serverRootId = RootHelper.SERVERS_NAMESPACE_IDENTIFIER;
           serverId = getModeledObjectId(serverName, modeledObjectManager, serverRootId);        
        }
        if (serverId == null) {
            return null;
        }

        return serverId.toString();
    }
    
    private String getExecutorClass(){
        return  SpssStatisticsSubmitExecutor.class.getName();
    }
    /**
     * Declared at the end but initialised with the other instance fields, so it is ready in every
     * method.
     */
    private Logger fLogger = Logger.getLogger(SpssbRepositoryController.class);
    /**
     * A single shared validator; it holds no state apart from the static PATTERN.
     */
    private static final MetaIdentifierValidator META_IDENTIFIER_VALIDATOR = new MetaIdentifierValidator();

}
