package com.qualara.repository.adapter.extensions.statistics;

import com.qualara.cmor.Identifier;
import com.qualara.cmor.MetaException;
import com.qualara.cmor.MetaObject;
import com.qualara.cmor.generation.CommonModeledObject;
import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.execution.xml.Job;
import com.qualara.metamodels.hierarchicalcontent.FileVersion;
import com.qualara.metamodels.hierarchicalcontent.FileVersionMetadata;
import com.qualara.metamodels.modelmanagement.SPSSSyntax;
import com.qualara.repository.RepositoryException;
import com.qualara.repository.adapter.extensions.TypeAdapter;
import com.qualara.repository.adapter.transfer.MetaObjectCollector;
import com.qualara.repository.adapter.transfer.MetaScope;
import com.qualara.repository.execution.statistics.SyntaxTemplateGenerator;
import com.qualara.repository.internal.RepositoryHelper;
import com.qualara.repository.schema.ActionList;
import com.qualara.repository.schema.ActionSpecificationType;
import com.qualara.repository.schema.BinaryContent;
import com.qualara.repository.schema.File;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.Resource;
import com.qualara.repository.schema.SelectedMetadata;
import com.qualara.repository.schema.Version;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ResolverException;
import org.exolab.castor.xml.ValidationException;
import org.w3c.dom.Document;

/**
 * The TypeAdapter for syntax files.  This typeadapter can return an
 * xml action/spec that represents a workers JobSpecification to
 * execute a syntax file.
 */
public class SyntaxAdapter extends TypeAdapter
{
	/**
	 * Every action specification built by getActionList carries this action name.
	 */
	public static final String ACTION = "execute";
	public static final String EXECUTOR_TYPE = "com.qualara.work.SPSSBExecutor";



	/**
	 * We don't want to perform any postprocessing
	 */
	public void postProcessContentMetadata(ModeledObjectManager inModeledObjectManager, FileVersionMetadata fileVersionMetadata) throws RepositoryException
	{
		//do nothing
	}

	/**
	 * Returns spss syntax version meta data object to contain imported syntax file meta data.
	 *
	 * @param input the file whose binary content is filled from the stream if missing
	 * @return a modeledobject of type SPSSSyntax
	 */
	public FileVersionMetadata synchronizeContentMetadata(ModeledObjectManager inModeledObjectManager,  File input, InputStream inputStream)
		throws RepositoryException
	{
		// for now, we don't import anything special for metadata, just return an instance
		// of the SPSSSyntax object which is a versionspecific object
		SPSSSyntax fileVersion_metaData = null;
		try
		{
			// The metadata object holds no imported fields. If it cannot be created, a
			// RepositoryException with no identifier is thrown before the content is touched.
			fileVersion_metaData = (SPSSSyntax) inModeledObjectManager.createObject(SPSSSyntax.class);
		}
		catch (MetaException ex)
		{
			throw new RepositoryException(null, getLocalizedMessage("$$repository/e_cant_spss_ver", new Object[] {ex.getMessage()}));
		}
		// process the binary content as the content might be set as inputstream
		// while creating the version we might not have added the content stream.

		// read in the content.(like processBindingContent), so we can later on index it.

    	try
		{
			// now get the binary content from the input representation.
			BinaryContent binaryContent = input.getBinaryContent();
			// rawBytes stays null when the file has no BinaryContent or its content is unset. That
			// null is what triggers reading the stream below.
			byte[] rawBytes = null;

			// check to see if binary content already exists
    		if (binaryContent != null)
    		{
    			// According to the documentation this could be null,
    			// although we always expect content. So check before using.
    			rawBytes = binaryContent.getContent();
    		}
    		else
    		{
    			// create the content for the file.
    			binaryContent = new BinaryContent();
    			// The new BinaryContent is attached before reading, so the later
    			// input.getBinaryContent().setContent call fills this same object.
    			input.setBinaryContent(binaryContent);
    		}


    		// the rawBytes are null and the content passed as an inputstream
    		// read the content from the content.
			if ((rawBytes == null) && ( inputStream != null))
			{
				// get hold of the available bytes
				int availableBytes = inputStream.available();
				// The stream is read only when the file carried no bytes, so existing content is
				// never replaced. available() is only a size hint: chunks are copied until the
				// stream ends.
				byte []byteBuffer = new byte[Math.max(availableBytes, 8192)];
				ByteArrayOutputStream baos = new ByteArrayOutputStream(availableBytes);
				// while there is data left.
				int bytesRead;
				while ((bytesRead = inputStream.read(byteBuffer)) != -1)
				{
					baos.write(byteBuffer,0,bytesRead);
				}

				// replace the content;
				rawBytes = baos.toByteArray();

				// persist the content.
				input.getBinaryContent().setContent(rawBytes);
			}
		}
		catch (IOException ioe)
		{
			// An IOException is logged and reported, so no file is stored without its content.
			log.error("Exception caught: " + ioe.getLocalizedMessage(), ioe);
			throw new RepositoryException(null, ioe.getLocalizedMessage());
		}


		return fileVersion_metaData;
	}


	/**
	 * Returns the ActionList for an object based on the version (or latest version if not specified)
	 * @param modeledObjectManager
	 * @param version
	 * @return ActionList
	 */
	public ActionList getActionList(ModeledObjectManager modeledObjectManager, IdentificationSpecifier version) throws RepositoryException
	{
		// The list always holds exactly one action specification, whose action is ACTION and whose
		// specification is the marshalled Job.
		ActionList actions = new ActionList();

		// Build an action specification for the given url (Version).
		ActionSpecificationType actionSpec = new ActionSpecificationType();
		actions.addActionSpecification(actionSpec);

		// Set the action that will be performed.
		actionSpec.setAction(ACTION);

		// Now build the spec, the spec is always an XML document holding
		// the Job spec. The object model for the Job is in com.qualara.execution.xml.Job.

		SelectedMetadata selectedMetaData = new SelectedMetadata();
		// The resource is fetched with a SelectedMetadata holding one Version entry, then handed
		// to the job generator.
		Version smdVer = new Version();
		selectedMetaData.addMetadataBase(smdVer);
		
		// A RepositoryException from getResource propagates before any marshalling starts.
		Resource resource = this.getResource(modeledObjectManager, version, selectedMetaData);
		
		//Create specification generator
		SyntaxTemplateGenerator generator = new SyntaxTemplateGenerator(this, 
																modeledObjectManager, 
																version, 
																resource, 
																getLocale());
		//generate job specification
		Job job = generator.getJobSpecification();
		
		// The Job is marshalled into this buffer. Its text becomes the specification string of the
		// single action.
		StringWriter parameterTemplate = new StringWriter();
		try
		{
			// get a marshaller and marshal the job writing the contents to the buffer
            Marshaller marshaller = RepositoryHelper.getMarshaller(job.getClass(), parameterTemplate);
            marshaller.marshal(job);
		}
		catch (MarshalException inThrowable)
		{
			log.error("Exception caught: " + inThrowable.getLocalizedMessage(), inThrowable);
			// All four marshalling failures are logged and rethrown against the version. Only
			// ValidationException uses a different message key.
			throw new RepositoryException(version, getLocalizedMessage("$$repository/e_cant_marshal_pt", new Object[] {inThrowable.getLocalizedMessage()}));
		}
		catch (ValidationException inThrowable)
		{
			log.error("Exception caught: " + inThrowable.getLocalizedMessage(), inThrowable);
			throw new RepositoryException(version, getLocalizedMessage("$$repository/e_cant_validate_pt", new Object[] {inThrowable.getLocalizedMessage()}));

		}
		catch (ResolverException inThrowable)
		{
			log.error("Exception caught: " + inThrowable.getLocalizedMessage(), inThrowable);
			throw new RepositoryException(version, getLocalizedMessage("$$repository/e_cant_marshal_pt", new Object[] {inThrowable.getLocalizedMessage()}));
		}
		catch (IOException inThrowable)
		{
			log.error("Exception caught: " + inThrowable.getLocalizedMessage(), inThrowable);
			throw new RepositoryException(version, getLocalizedMessage("$$repository/e_cant_marshal_pt", new Object[] {inThrowable.getLocalizedMessage()}));
		}

		// The specification is set only after marshalling succeeded, so a failed call never
		// returns a partly filled list.
		actionSpec.setSpecification(parameterTemplate.getBuffer().toString());

		return actions;

	}


	public Document getReferenceSpecification(ModeledObjectManager modeledObjectManager, IdentificationSpecifier version) throws RepositoryException
	{
		Document document = null;

		// The DOM is built from the whole action list. Any failure in createDocument is rethrown
		// with only its message.
		ActionList alist = getActionList(modeledObjectManager, version);

		try
		{
			// create the document
			document = RepositoryHelper.createDocument(alist);
		}
		catch ( Throwable inThrowable )
		{
			throw new RepositoryException(version, inThrowable.getMessage());
		}

		// return the document
		return document;

	}

	
	/**
	 * Add all the necessary MetaObjects to support the syntax type.
	 * 
	 * @see com.qualara.repository.adapter.extensions.TypeAdapter#addMetaObjects(com.qualara.repository.schema.IdentificationSpecifier, com.qualara.repository.adapter.transfer.MetaObjectCollector)
	 */
	@Override
	public void addMetaObjects(IdentificationSpecifier identifier, MetaObjectCollector collector)
		throws Exception
	{
		// Invoke the super class implementation
		super.addMetaObjects(identifier, collector);
		
		// Syntax-specific objects are added only at version scope. Other scopes get just what the
		// superclass added.
		if (MetaScope.VERSION.equals(collector.getMetaScope()))
		{
				// Get the model context and the identifier of the file object.
			Collection<MetaObject> objs = new ArrayList<MetaObject>();
			ModeledObjectManager modelingContext = collector.getModeledObjectManager();			
			Identifier id = getCMORId(modelingContext, identifier);
			// The file is looked up by its repository identifier. Its version is chosen by
			// identifier.getVersion().
			com.qualara.metamodels.hierarchicalcontent.File fileObject = (com.qualara.metamodels.hierarchicalcontent.File)modelingContext.findObject(id);
			
			//
			// Various meta objects will be added to the collection.  Let's get the
			// particular FileVersion specified in the identifier.
			//
			FileVersion fileVersionObject = (FileVersion)getVersionElement(modelingContext, fileObject, identifier.getVersion());
			
			
			// Add MO for the metadata file version object
			SPSSSyntax metadataObject  = (SPSSSyntax)fileVersionObject.getMetadata();
			// A version without metadata adds nothing. The possibly empty collection is still
			// passed to the collector.
			if (null != metadataObject)
			{
				objs.add(((CommonModeledObject)metadataObject).getMetaObject());
			}
			
			// The same exclusions as getExcludedMetaCollections are applied, including the
			// FileToExecute collection.
			collector.addMetaObjects(objs, getExcludedMetaCollections(collector.getMetaScope()));
		}
	}

	/*
	 * Override the base class and add metacollections to the exclude list that are
	 * specific to the type that the adapter supports.
	 */
	@Override
	protected Collection<String> getExcludedMetaCollections(MetaScope scope)
	{
		// Start with the base class excluded collections
		Collection<String> excludedMetaCollections = super.getExcludedMetaCollections(scope);
		
		// Now add those specific to syntax: the FileToExecute collection
		excludedMetaCollections.add("ModelManagement.ModelManagementFileToExecute.work");
			
		// return the final list
		return excludedMetaCollections;
	}




} // SyntaxAdapter
