package com.qualara.work.spssb;

import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.execution.xml.ScheduleParameters;
import com.qualara.repository.execution.TemplateGeneratorInterface;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.Resource;
import com.qualara.repository.schema.ResourceID;
import com.qualara.repository.schema.Version;

import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Provide helper logic for building the scheduleParameters section of a process job. This template is used when a
 * process job is scheduled and includes additional logic to support running scheduled Syntax files.
 */
public class SpssSyntaxScheduleParametersHelper {

	private SubmitSpssSyntaxJobRecord ivSpssSyntaxSpecification = null;
	// the CMOR helper object
	private SpssSyntaxScheduleParametersCMORHelper ivSpssSyntaxScheduleParametersCMORHelper = null;
	// the repository bean object created during the generation of the
	// scheduleParameters
	private SpssSyntaxScheduleParametersRepositoryBean ivSpssSyntaxScheduleParametersRepositoryBean = null;

	/**
	 * Overwritten by both constructors; setMode may change it later without changing the job
	 * record.
	 */
	private SpssSyntaxMode ivMode = SpssSyntaxMode.SCHEDULED;
	private String ivSpssSyntaxMimeType;

	private final Logger cvLog = Logger.getLogger(SpssSyntaxScheduleParametersHelper.class);

	private ScheduleParameters ivScheduleParameters;
	private TemplateGeneratorInterface ivSyntaxSubmitTemplateInterface;

	/**
	 * constructor
	 * 
	 * @param cmorHelper
	 * @param repBean
	 * @throws Exception
	 */
	public SpssSyntaxScheduleParametersHelper(SpssSyntaxScheduleParametersCMORHelper cmorHelper,
			SpssSyntaxScheduleParametersRepositoryBean repBean) throws Exception {
		// This constructor leaves the job record null, and createNodes reads it.
		ivMode = SpssSyntaxMode.SCHEDULED;
		init(cmorHelper, repBean);
	}

	/**
	 * constructor
	 * 
	 * @param syntaxSpec
	 * @param cmorHelper
	 * @param repBean
	 * @throws Exception
	 */
	public SpssSyntaxScheduleParametersHelper(SubmitSpssSyntaxJobRecord syntaxSpec,
			SpssSyntaxScheduleParametersCMORHelper cmorHelper, SpssSyntaxScheduleParametersRepositoryBean repBean)
			throws Exception {
		ivMode = SpssSyntaxMode.SUBMITTED;
		ivSpssSyntaxSpecification = syntaxSpec;
		init(cmorHelper, repBean);
	}

	public void setSyntaxSubmitTemplate(TemplateGeneratorInterface syntaxSubmitTemplate) {
		ivSyntaxSubmitTemplateInterface = syntaxSubmitTemplate;
	}

	public void setMode(SpssSyntaxMode mode) {
		ivMode = mode;
	}

	public SpssSyntaxMode getMode() {
		return ivMode;
	}

	/**
	 * The bean must be non-null. The mime type is copied now, so later changes to the bean's mime
	 * type are not seen.
	 */
	private void init(SpssSyntaxScheduleParametersCMORHelper cmorHelper,
			SpssSyntaxScheduleParametersRepositoryBean syntaxBean) throws Exception {
		ivSpssSyntaxScheduleParametersCMORHelper = cmorHelper;
		ivSpssSyntaxScheduleParametersRepositoryBean = syntaxBean;
		// get the Mimetype from the repository bean
		ivSpssSyntaxMimeType = syntaxBean.getMimeType();
		cvLog.debug("Spss Syntax Mime Type = " + ivSpssSyntaxMimeType);
	}

	/**
	 * Get the scheduleParameters object
	 * 
	 * @return scheduleParameters
	 */
	public ScheduleParameters getScheduleParameters() {
		return ivScheduleParameters;
	}

	/**
	 * Creates the nodes required to build the scheduleParameters object for a syntax job.
	 * 
	 * @throws Exception
	 */
	protected void createNodes() throws Exception {

		Resource resource = new Resource();
		ResourceID id = new ResourceID();
		id.setValue("");
		resource.setResourceID(id);

		IdentificationSpecifier identificationSpecifier = new IdentificationSpecifier();

		ModeledObjectManager modeledObjectManager = ivSpssSyntaxScheduleParametersCMORHelper.getModelObjectManager();
		Locale locale = ivSpssSyntaxScheduleParametersRepositoryBean.getLocale();

		ivSyntaxSubmitTemplateInterface.setIdentificationSpecifier(identificationSpecifier);

		ivSyntaxSubmitTemplateInterface.setLocale(locale);

		ivSyntaxSubmitTemplateInterface.setModelObjectManager(modeledObjectManager);

		ivSyntaxSubmitTemplateInterface.setResource(resource);
		
		String inputFile = ivSpssSyntaxSpecification.getSyntaxFileName();
		// The output name is converted with toString, so a null name throws here.
		String outputFile = ivSpssSyntaxSpecification.getOutputFileName().toString();

		Version version = new Version();
		ivSyntaxSubmitTemplateInterface.setVersion(version);

		ivSyntaxSubmitTemplateInterface.createScheduleParameters(inputFile, outputFile, resource.getResourceID()
				.getValue());

		// Until this runs, getScheduleParameters returns null.
		ivScheduleParameters = ivSyntaxSubmitTemplateInterface.getScheduledParameters();
	}
}
