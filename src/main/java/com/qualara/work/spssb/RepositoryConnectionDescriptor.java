package com.qualara.work.spssb;

import java.io.Serializable;

/**
 * This class describes a connection to a repository.
 */
public class RepositoryConnectionDescriptor implements Serializable
{

    /**
     * Returns the host name of the repository to connect to.
     * 
     * @return The host name of the repository to connect to.
     */
    public String getHostName()
    {
        return fHostName;
    } // getHostName

    /**
     * Sets the host name of the repository to connect to.
     * 
     * @param inHostName
     *            The host name of the repository to connect to.
     */
    public void setHostName(String inHostName)
    {
        // May hold an IP address when the machine has no host name.
        fHostName = inHostName;
    } // setHostName

    /**
     * Returns the port number of the repository to connect to.
     * 
     * @return The port number of the repository to connect to.
     */
    public int getPortNumber()
    {
        // Returns 0 until a port is set.
        return fPortNumber;
    } // getPortNumber

    /**
     * Sets the port number of the repository to connect to.
     * 
     * @param inPortNumber
     *            The port number of the repository to connect to.
     */
    public void setPortNumber(int inPortNumber)
    {
        // There is no range check; the factory passes whatever the server's port string parses to.
        fPortNumber = inPortNumber;
    } // setPortNumber

    /**
     * Returns the domain name of the repository to connect to.
     * 
     * @return The domain name of the repository to connect to.
     */
    public String getDomainName()
    {
        // As set by RepositoryConnectionFactory, this is "provider" or "provider/domain", for
        // example "Native/CORP".
        return fDomainName;
    } // getDomainName

    /**
     * Sets the domain name of the repository to connect to.
     * 
     * @param inDomainName
     *            The domain name of the repository to connect to.
     */
    public void setDomainName(String inDomainName)
    {
        fDomainName = inDomainName;
    } // setDomainName

    /**
     * Returns the user name of the repository to connect to.
     * 
     * @return The user name of the repository to connect to.
     */
    public String getUserName()
    {
        return fUserName;
    } // getUserName

    /**
     * Sets the user name of the repository to connect to.
     * 
     * @param inUserName
     *            The user name of the repository to connect to.
     */
    public void setUserName(String inUserName)
    {
        fUserName = inUserName;
    } // setUserName

    /**
     * Returns the password required to connect to the
     * repository.
     * 
     * @return The password required to connect to the
     * repository.
     */
    public String getPassword()
    {
        return fPassword;
    } // getPassword

    /**
     * Sets the password required to connect to the
     * repository.
     * 
     * @param inPassword The password required to connect to the
     *                   repository.
     */
    public void setPassword(String inPassword)
    {
        // Stores the value exactly as given. The factory passes the password it has already
        // decrypted.
        fPassword = inPassword;
    } // setPassword

    /**
     * Returns a boolean flag indicating whether or not the
     * host to connect to requires SSL.
     * 
     * @return A boolean flag indicating whether or not the
     * host to connect to requires SSL.
     */
    public boolean getUseSSL()
    {
        // Defaults to false. The factory sets it from the server's ssl flag only when that flag is
        // present.
        return fUseSSL;
    } // getUseSSL

    /**
     * Sets a boolean flag indicating whether or not the
     * host to connect to requires SSL.
     * 
     * @param inUseSSL A boolean flag indicating whether or not the
     *                 host to connect to requires SSL.
     */
    public void setUseSSL(boolean inUseSSL)
    {
        fUseSSL = inUseSSL;
    } // setUseSSL

    /**
     * The host name of the repository to connect to.
     */
    private String fHostName = null;

    /**
     * The port number of the repository to connect to.
     */
    private int fPortNumber = 0;

    /**
     * The domain name of the repository to connect to.
     */
    private String fDomainName = null;

    /**
     * The user name of the repository to connect to.
     */
    private String fUserName = null;

    /**
     * The password required to connect to the repository.
     */
    private String fPassword = null;

    /**
     * A boolean flag indicating whether or not the host to
     * connect to requires SSL.
     */
    private boolean fUseSSL = false;

} // class RepositoryConnectionDescriptor
