package com.qualara.work.spssb;

/**
 * Our model for Spssb Server API.
 */

public class ServerObject implements Cloneable {

	/**
	 * Create a server object with the given name, description and port.
	 */
	public ServerObject(String name, String desc, int port) {
		// All other fields keep their defaults: empty credentials, flags false.
		mName = name;
		mDesc = desc;
		mPort = port;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getDesc() {
		return mDesc;
	}

	public void setDesc(String desc) {
		mDesc = desc;
	}

	public int getPort() {
		return mPort;
	}

	public void setPort(int port) {
		mPort = port;
	}

	public boolean isDefaultServer() {
		return mIsDefault;
	}

	public void setDefaultServer(boolean isDefault) {
		mIsDefault = isDefault;
	}

	public String getUserID() {
		return mUserID;
	}

	public void setUserID(String userID) {
		mUserID = userID;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public String getDomain() {
		return mDomain;
	}

	public void setDomain(String domain) {
		mDomain = domain;
	}

	public boolean getUseSSL() {
		return mUseSSL;
	}

	public void setUseSSL(boolean useSSL) {
		mUseSSL = useSSL;
	}

	public boolean getSavePassword() {
		return mSavePassword;
	}

	public void setSavePassword(boolean savePass) {
		mSavePassword = savePass;
	}

	public boolean isLocalServer() {
		return mLocalServer;
	}

	public void setLocalServer(boolean localServer) {
		mLocalServer = localServer;
	}

	/**
	 * Override baseclass clone implementation to handle exceptions.
	 */
	public Object clone() throws CloneNotSupportedException {
		try {
			return super.clone();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Compare our state with another ServerObject.
	 */
	public boolean equals(Object obj) {
		// Class mismatch is automatic fail.
		if (!(obj instanceof ServerObject))
			return false;

		ServerObject that = (ServerObject) obj;

		// If both are local server type, pass.
		if (this.mLocalServer == true && that.mLocalServer == true)
			return true;

		// If the fields are not identical fail.
		return itemsEqual(this.mName, that.mName)
				&& itemsEqual(this.mDesc, that.mDesc)
				&& itemsEqual(this.mPort, that.mPort)
				&& itemsEqual(this.mIsDefault, that.mIsDefault)
				&& itemsEqual(this.mUserID, that.mUserID)
				&& itemsEqual(this.mPassword, that.mPassword)
				&& itemsEqual(this.mDomain, that.mDomain)
				&& itemsEqual(this.mUseSSL, that.mUseSSL)
				&& itemsEqual(this.mSavePassword, that.mSavePassword)
				&& itemsEqual(this.mLocalServer, that.mLocalServer);
	}

	/**
	 * Agrees with equals: all local servers share one hash code.
	 */
	public int hashCode() {
		if (mLocalServer)
			return 1;
		return java.util.Objects.hash(mName, mDesc, mPort, mIsDefault, mUserID, mPassword, mDomain, mUseSSL, mSavePassword);
	}

	/**
	 * Check if two objects are equal.
	 */
	private boolean itemsEqual(Object o1, Object o2) {
		if (o1 == null && o2 == null)
			return true;
		if (o1 != null && o2 != null)
			return o1.equals(o2);
		// If you get here, one of the objects is null
		return false;
	}

	/*
	 * The host name or address of the server.
	 */
	private String mName = null;

	/*
	 * Description of server, like location and purpose.
	 */
	private String mDesc = null;

	/*
	 * Port to use when connecting to server.
	 */
	private int mPort = 0;

	/*
	 * True if this server connection should be automatically selected when the
	 * user proceeds to a run page.
	 */
	private boolean mIsDefault = false;

	/*
	 * User id to use when authenticating to the server.
	 */
	private String mUserID = "";

	/*
	 * Password to use when authenticating to the server.
	 */
	private String mPassword = "";

	/*
	 * Domain to use when authenticating to the server. Blank if not used.
	 */
	private String mDomain = "";

	/*
	 * Whether the job client connects to the server with SSL.
	 */
	private boolean mUseSSL = false;

	/*
	 * True if want the server connection to remember the password after
	 * a restart of SPSSB.
	 */
	private boolean mSavePassword = false;

	/*
	 * True if this is the local server connection.
	 */
	private boolean mLocalServer = false;
}
