/*
 * Builds one Job as soon as it is constructed, from the schedule parameters of the given helper,
 * the executor class, the repository ID, the marker and the content repository endpoint address
 * from ServiceLocator. getJob returns that same instance, so a later setExecutorType replaces the
 * class set by the constructor.
 */
package com.qualara.work.spssb;

import com.qualara.execution.xml.Job;
import com.qualara.repository.ws.ServiceLocator;

	public class SpssSyntaxJobHelper {

	    private Job ivJob = new Job();
	    private SpssSyntaxScheduleParametersHelper ivSpssSyntaxScheduleParametersHelper = null;

	    /**
	     * Run createNodes on the parameters helper first, because its getScheduleParameters
	     * returns null until then.
	     */
	    public SpssSyntaxJobHelper(String repositoryId, String marker, String executorClass, SpssSyntaxScheduleParametersHelper spssSyntaxScheduleParametersHelper)throws Exception {

	        ivSpssSyntaxScheduleParametersHelper = spssSyntaxScheduleParametersHelper;
	        
	        //
	        // Add schedule parameters.
	        //
	        ivJob.setScheduleParameters(spssSyntaxScheduleParametersHelper.getScheduleParameters());
	 
	        //
	        // Set java class.
	        //
	        ivJob.setJavaClass(executorClass);
	        
	        //
	        // Set the Repository ID.
	        //
	        ivJob.setRepositoryId(repositoryId);
	        //
	        // Set the Content Repository URL.
	        //
	        ivJob.setRepositoryUrl(ServiceLocator.getContentRepositoryEndpointAddress());
	        //
	        // Set the Marker.
	        //
	        ivJob.setMarker(marker);
	    }

	    public Job getJob() {
	        return ivJob;
	    }

	    /**
	     * Returns the same helper object that was passed to the constructor.
	     */
	    public SpssSyntaxScheduleParametersHelper getReportScheduleParametersHelper() {
	        return ivSpssSyntaxScheduleParametersHelper;
	    }

	    public void setExecutorType(String executorJavaClass) {
	        ivJob.setJavaClass(executorJavaClass);
	    }
	}
