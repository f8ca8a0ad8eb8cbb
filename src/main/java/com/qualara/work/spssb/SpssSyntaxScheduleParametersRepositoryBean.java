/*
 * Carries plain values for the syntax schedule parameter helpers, with one getter and setter per
 * field, no checks, and every field null until set.
 */
package com.qualara.work.spssb;

import java.util.Locale;

/**
 * Provides access to model object information used by the schedule parameter template.
 * 
 */
public class SpssSyntaxScheduleParametersRepositoryBean {

	private String ivRepositoryUserName;
	private String ivHost;
	private String ivPort;
	private String ivSpssSyntaxServerID;
	/**
	 * Read by that helper's createNodes each time it is called.
	 */
	private Locale ivLocale;
	/**
	 * Read once when SpssSyntaxScheduleParametersHelper is constructed, so it must be set before
	 * then; later changes do not reach that helper.
	 */
	private String ivMimeType;

	public String getMimeType() {
		return ivMimeType;
	}

	public void setMimeType(String mimeType) {
		ivMimeType = mimeType;
	}

	public Locale getLocale() {
		return ivLocale;
	}

	public void setLocale(Locale locale) {
		ivLocale = locale;
	}

	public String getRepositoryUserName() {
		return ivRepositoryUserName;
	}

	public void setRepositoryUserName(String repositoryUserName) {
		ivRepositoryUserName = repositoryUserName;
	}

	public String getHost() {
		return ivHost;
	}

	public void setHost(String host) {
		ivHost = host;
	}

	public String getPort() {
		return ivPort;
	}

	public void setPort(String port) {
		ivPort = port;
	}

	public String getSpssSyntaxServerID() {
		return ivSpssSyntaxServerID;
	}

	public void setSpssSyntaxServerID(String spssSyntaxServerID) {
		ivSpssSyntaxServerID = spssSyntaxServerID;
	}
}
