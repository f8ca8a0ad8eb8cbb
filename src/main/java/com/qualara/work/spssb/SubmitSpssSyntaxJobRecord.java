package com.qualara.work.spssb;

import com.qualara.cmor.Identifier;
import com.qualara.cmor.MetaException;
import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.language.I18nText;
import com.qualara.language.StringWorksBase;
import com.qualara.metamodels.core.ModelElement;
import com.qualara.process.scheduling.AttributeValuePair;
import com.qualara.process.scheduling.GenericWork;
import com.qualara.repository.execution.ServerLookupInterface;
import com.qualara.security.core.Subject;
import com.qualara.xml.work.spssb.schema.SpssbOutputType;
import com.qualara.xml.work.spssb.schema.SpssbParameters;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class SubmitSpssSyntaxJobRecord implements Serializable
{
	public String getSpssSyntaxFileContent()
	{
		return ivSpssSyntaxFileContent;
	}

	public void setSpssSyntaxFileContent(String spssSyntaxFileContent)
	{
		ivSpssSyntaxFileContent = spssSyntaxFileContent;
	}

	public String getSpssCompletionURL()
	{
		return ivCompletionURL;
	}

	public void setSpssCompletionURL(String url)
	{
                ivCompletionURL = url;
	}
	
	/**
	 * Parses the raw text on each call. A null or empty value gives null. An unknown value throws
	 * SpssbException with the message key, the raw value as its argument and the parse error as
	 * its cause.
	 */
	public SpssbOutputType getSpssbOutputType(Locale inLocale) throws SpssbException
	{
            if (ivRawOutputType != null && !"".equals(ivRawOutputType))
            {
                try
                {		
                    return SpssbOutputType.fromString(ivRawOutputType);
                }
                catch (IllegalArgumentException e)
                {
                    String msg = "No statistics server output type for value=" + ivRawOutputType;
		
                    throw new SpssbException(
                        msg,
                        "prms/spss/output_type_invalid",
                        inLocale,
                        e,
                        new Object[]{ivRawOutputType});              
                }
            }
            else
                return null;
	}
	
	public void setSpssbOutputType(String spssbOutputType)
	{
            ivRawOutputType = spssbOutputType;
	}
	
	public String getStatisticsServerName(ModeledObjectManager modeledObjectManager) throws Exception
	{
            String id = getIdentifier(ivStatisticsServerName);

            if (id != null)
            {
                String serverName = getRepositoryNameForId(modeledObjectManager, id);

                if (serverName == null)
                {
                    I18nText i18n = StringWorksBase.getI18nText(Locale.getDefault());
                    String error = MessageFormat.format(i18n.get("prms/spss/cannot_find_server_for_id"), id); 					

                    c_Logger.error("no server name for id=" + id);

                    throw new Exception(error);
                }	
                setStatisticsServerName(serverName);	
            }
            return ivStatisticsServerName;
	}
	
	
	public void setStatisticsServerName(String statisticsServerName)
	{
            ivStatisticsServerName = statisticsServerName;
	}
	
	/**
	 * This resolves the credential reference by the same rules as the server name: the resolved
	 * name overwrites the field, and an unknown id throws.
	 */
	public String getStatisticsServerCredentialName(ModeledObjectManager modeledObjectManager) throws Exception
	{
            String id = getIdentifier(ivStatisticsServerCredentialName);

            if (id != null)
            {
                String serverCredentialName = getRepositoryNameForId(modeledObjectManager, id);

                if (serverCredentialName == null)
                {
                    I18nText i18n = StringWorksBase.getI18nText(Locale.getDefault());
                    String error = MessageFormat.format(i18n.get("prms/spss/cannot_find_credential_for_id"), id);
 					
                    c_Logger.error("no credential name for id=" + id);
					
                    throw new Exception(error);
                }	
                setStatisticsServerCredentialName(serverCredentialName);
            }
            return ivStatisticsServerCredentialName;
	}
        
        public void setStatisticsServerCredentialName(String statisticsServerCredentialName)
        {
            ivStatisticsServerCredentialName = statisticsServerCredentialName;
        }
        
        public String getOutputFileName()
        {
            return ivOutputFileName;
        }
        
        public void setOutputFileName(String outputFileName)
        {
            ivOutputFileName = outputFileName;
        }
        
        public String getSyntaxFileName()
        {
            return ivSyntaxFileName;
        }

        public void setSyntaxFileName(String syntaxFileName)
        {
            ivSyntaxFileName = syntaxFileName;
        }
        
        public String getParameters()
        {
            return ivParameters;
        }

        public void setParameters(String parameters)
        {
            ivParameters = parameters;
        }
        
        /**
         * Seven pairs are written in a fixed order. Reference lookups happen during writing, so a
         * failure while resolving the server name leaves the four pairs written before it on the
         * work. A null output type is written as a null value.
         */
        public void writeAttributesforSyntaxSubmitJob(GenericWork inGenericWork, Locale inLocale, ModeledObjectManager modeledObjectManager) throws Exception
        {
            AttributeValuePair attr = new AttributeValuePair();
            attr.setAttributeName(SpssbParameters.SPSSB_STATISTICS_SERVER_CREDENTIAL_NAME.toString());
            attr.setValue(getStatisticsServerCredentialName(modeledObjectManager));

            inGenericWork.addAttributeValuePair(attr);
            
            attr = new AttributeValuePair();
            attr.setAttributeName(SpssbParameters.SPSSB_OUTPUT_FILE_NAME.toString());
            attr.setValue(getOutputFileName());

            inGenericWork.addAttributeValuePair(attr);

            attr = new AttributeValuePair();
            attr.setAttributeName(SpssbParameters.SPSSB_SYNTAX_FILE_CONTENT.toString());
            attr.setValue(getSpssSyntaxFileContent());

            inGenericWork.addAttributeValuePair(attr);
            
            attr = new AttributeValuePair();
            attr.setAttributeName(SpssbParameters.SPSSB_OUTPUT_TYPE.toString());
            SpssbOutputType outputType = getSpssbOutputType(inLocale);
            attr.setValue(outputType == null ? null : outputType.toString());

            inGenericWork.addAttributeValuePair(attr);

            attr = new AttributeValuePair();
            attr.setAttributeName(SpssbParameters.SPSSB_STATISTICS_SERVER_NAME.toString());
            // Unlike the other values, this one is dereferenced, so the record needs a server name
            // by this point.
            attr.setValue(getStatisticsServerName(modeledObjectManager).toString());

            inGenericWork.addAttributeValuePair(attr);
            
            attr = new AttributeValuePair();
            attr.setAttributeName(SpssbParameters.SPSSB_COMPLETION_URL.toString());
            attr.setValue(getSpssCompletionURL());

            inGenericWork.addAttributeValuePair(attr);
            
            attr = new AttributeValuePair();
            attr.setAttributeName(SpssbParameters.parameters.toString());
            // The parameters pair is always written empty, whatever ivParameters holds.
            attr.setValue("");

            inGenericWork.addAttributeValuePair(attr);

        }
	
	/**
	 * When a name appears more than once, the map keeps only the last pair enumerated, so only
	 * that pair is removed. Six names are removed, and the parameters pair written above is not
	 * among them.
	 */
	public static void removeSpssSyntaxJobRecordAttributes(GenericWork inGenericWork)
	{
		HashMap<String, AttributeValuePair> attributePairs = new HashMap<String, AttributeValuePair>();		 
		
		Enumeration e = inGenericWork.enumerateAttributeValuePair();
		
		while(e.hasMoreElements()){
			AttributeValuePair pair = (AttributeValuePair)e.nextElement();
			String key = pair.getAttributeName();
			
			attributePairs.put(key, pair);
		}
                
                removeAttribute(SpssbParameters.SPSSB_STATISTICS_SERVER_CREDENTIAL_NAME.toString(), inGenericWork, attributePairs);
                
                removeAttribute(SpssbParameters.SPSSB_OUTPUT_FILE_NAME.toString(), inGenericWork, attributePairs);
                
                removeAttribute(SpssbParameters.SPSSB_SYNTAX_FILE_CONTENT.toString(), inGenericWork, attributePairs);
                
                removeAttribute(SpssbParameters.SPSSB_STATISTICS_SERVER_NAME.toString(), inGenericWork, attributePairs);
                
                removeAttribute(SpssbParameters.SPSSB_OUTPUT_TYPE.toString(), inGenericWork, attributePairs);
                
                removeAttribute(SpssbParameters.SPSSB_COMPLETION_URL.toString(), inGenericWork, attributePairs);
	}
	
        /**
         * A name absent from the map is skipped without error.
         */
        private static void removeAttribute(String inAttributeName, 
                        GenericWork inGenericWork,
                        HashMap<String, AttributeValuePair> inAttributePairs) 
        {
            AttributeValuePair pair = inAttributePairs.get(inAttributeName);
            
            if (pair != null)
            {
                inGenericWork.removeAttributeValuePair(pair);
            }
        }
        
	/**
	 * Duplicate attribute names keep the last value enumerated. The server lookup runs only when
	 * syntax content is present and the server field is null or empty. The field is read directly
	 * so that no reference resolution is triggered.
	 */
	public static SubmitSpssSyntaxJobRecord getJobRecord(GenericWork inGenericWork, ModeledObjectManager modeledObjectManager, Subject subject) throws Exception
	{
            HashMap<String, String> attributes = new HashMap<String, String>();		 

            Enumeration e = inGenericWork.enumerateAttributeValuePair();

            while(e.hasMoreElements())
            {
                AttributeValuePair pair = (AttributeValuePair)e.nextElement();
                String key = pair.getAttributeName();
                String value = pair.getValue();

                attributes.put(key, value);
            }
            SubmitSpssSyntaxJobRecord jobRecord = null;

            jobRecord = parseInputParameters(attributes, inGenericWork);

            if (jobRecord.getSpssSyntaxFileContent() != null && (jobRecord.ivStatisticsServerName ==null || "".equals(jobRecord.ivStatisticsServerName)))
            {
                    jobRecord.setStatisticsServerName(getSpssStatisticsServerName(modeledObjectManager, subject));
            }

            return jobRecord;
	}
        
        private static SubmitSpssSyntaxJobRecord parseInputParameters(HashMap<String, String> inAttributes, GenericWork inGenericWork)
	{
		
		SubmitSpssSyntaxJobRecord jobRecord = new SubmitSpssSyntaxJobRecord();
                
                jobRecord.setStatisticsServerCredentialName(inAttributes.get(SpssbParameters.SPSSB_STATISTICS_SERVER_CREDENTIAL_NAME.toString()));
                
                jobRecord.setOutputFileName(inAttributes.get(SpssbParameters.SPSSB_OUTPUT_FILE_NAME.toString()));				
                
                // Only this key goes through newline replacement; every other key is looked up as
                // it stands.
                String syntaxContentKey = replaceEscapeNewline(SpssbParameters.SPSSB_SYNTAX_FILE_CONTENT.toString());
				
                jobRecord.setSpssSyntaxFileContent(inAttributes.get(syntaxContentKey));
                
                jobRecord.setStatisticsServerName(inAttributes.get(SpssbParameters.SPSSB_STATISTICS_SERVER_NAME.toString()));
                
                jobRecord.setSpssbOutputType(inAttributes.get(SpssbParameters.SPSSB_OUTPUT_TYPE.toString()));
                
                jobRecord.setParameters(inAttributes.get(SpssbParameters.parameters.toString()));

                jobRecord.setSpssCompletionURL(inAttributes.get(SpssbParameters.SPSSB_COMPLETION_URL.toString()));
                
                // The syntax file name is fixed here and is never read from the attributes.
                jobRecord.setSyntaxFileName("spss_syntax.sps");
		
		return jobRecord;
	}	
	
	private static String replaceEscapeNewline(String inString)
	{
            // In the regex, "\\\\n" matches a literal backslash followed by n, and each match
            // becomes a real newline character.
            return inString.replaceAll("\\\\n","\n");
	}

	/**
	 * A match needs the whole string to be letters, digits, ". * - _ +" or "%" plus two decimal
	 * digits. "a%20b" matches but "a%2Fb" does not, and the empty string matches because of the
	 * star.
	 */
	static final Pattern encodedUrlPattern = Pattern.compile("(([0-9A-Za-z\\.\\*\\-_\\+])|(%\\d\\d))*");


	private static boolean isURLEncoded(String url)
	{
		Matcher matcher = encodedUrlPattern.matcher(url);
		return matcher.matches();
	}
		

	private static String getIdentifier(String repositoryUri)
	{
		final String PREFIX = "spsscr:///?id=";
		if (repositoryUri == null || repositoryUri.equals(""))
		    return null;
		repositoryUri = repositoryUri.trim();
		if (repositoryUri.startsWith(PREFIX))
		{
			return repositoryUri.substring(PREFIX.length());
		}
		else
			return null;
	}


	/**
	 * Returns the element's name, or null when the id is null or no object is found.
	 */
	private static String getRepositoryNameForId(ModeledObjectManager modeledObjectManager, String id) throws MetaException
	{
		if(id != null)
		{

		    ModelElement modelElement = null;

                    modelElement = (ModelElement) modeledObjectManager.findObject(Identifier.getIdentifier(id));

			if (modelElement != null)
			{
				return modelElement.getName();
			}
		}
		
		return null;
	}
	
        private static String getSpssStatisticsServerName(ModeledObjectManager modeledObjectManager, Subject subject) throws Exception
        {
            ServerLookupInterface lookup = null;
            
            // The helper is loaded by name through Class.forName and built with its public
            // no-argument constructor, and it must implement ServerLookupInterface or the cast
            // fails.
            Class helperClass = Class.forName("com.qualara.repository.execution.statistics.SpssServerRepositoryHelper");

            Constructor cons = helperClass.getConstructor();

            lookup = (ServerLookupInterface) cons.newInstance();
            
            return lookup.findAvailableServersName(modeledObjectManager, subject, SERVER_TYPE);
        }

	private static Logger c_Logger = Logger.getLogger(SubmitSpssSyntaxJobRecord.class);
    
    	private String ivSpssSyntaxFileContent;
    	
    	private String ivCompletionURL;
    	
        private String ivSyntaxFileName;
	
    	/**
    	 * ivRawOutputType holds the text that getSpssbOutputType parses on demand.
    	 */
    	private SpssbOutputType ivSpssbOutputType;
    	
        private String ivRawOutputType;
    	
        private String ivStatisticsServerName;
        
        private String ivStatisticsServerCredentialName;
        
        private String ivOutputFileName;
    	
    	private String ivParameters;
	
	private static final String CDATA_START = "<![CDATA[";
	
	private static final String CDATA_END = "]]>";
        
        private static final String SERVER_TYPE = "ModelManagement.SPSSServer";
}
