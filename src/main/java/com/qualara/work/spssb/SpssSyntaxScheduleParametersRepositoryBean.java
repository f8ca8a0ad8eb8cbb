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
	private Locale ivLocale;
	private String ivMimeType;

	/**
	 * The schedule parameters helper reads this once at construction, so set it before passing the
	 * bean.
	 */
	public String getMimeType() {
		return ivMimeType;
	}

	public void setMimeType(String MimeType) {
		ivMimeType = MimeType;
	}

	public Locale getLocale() {
		return ivLocale;
	}

	public void setLocale(Locale Locale) {
		ivLocale = Locale;
	}

	public String getRepositoryUserName() {
		return ivRepositoryUserName;
	}

	public void setRepositoryUserName(String RepositoryUserName) {
		ivRepositoryUserName = RepositoryUserName;
	}

	public String getHost() {
		return ivHost;
	}

	public void setHost(String Host) {
		ivHost = Host;
	}

	public String getPort() {
		return ivPort;
	}

	public void setPort(String Port) {
		ivPort = Port;
	}

	public String getSpssSyntaxServerID() {
		return ivSpssSyntaxServerID;
	}

	public void setSpssSyntaxServerID(String SpssSyntaxServerID) {
		ivSpssSyntaxServerID = SpssSyntaxServerID;
	}
}
