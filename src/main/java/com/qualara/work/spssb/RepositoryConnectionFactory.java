/*
 * Builds a RepositoryConnectionDescriptor from a syntax work object. It scans the work's client
 * dependencies for the first UsesConnection whose kind is "repository_connection". It then fills
 * the descriptor from that dependency's single RepositoryServer supplier and its credentials:
 * host, port, SSL flag, password, user name, and a combined provider/domain string. It returns
 * null when no matching dependency exists, and throws IllegalStateException when a matching one
 * lacks a required piece. Every log call checks the shared logger and priority fields declared at
 * the end of the class.
 */
package com.qualara.work.spssb;

import com.qualara.cmor.MetaException;
import com.qualara.crypto.server.ServerCrypto;
import com.qualara.metamodels.connection.CredentialRealm;
import com.qualara.metamodels.connection.Credentials;
import com.qualara.metamodels.connection.UsesConnection;
import com.qualara.metamodels.core.Dependency;
import com.qualara.metamodels.core.Namespace;
import com.qualara.metamodels.modelmanagement.RepositoryServer;
import com.qualara.metamodels.modelmanagement.SPSSSyntaxWork;
import com.qualara.metamodels.modelmanagement.SecurityProvider;
import com.qualara.metamodels.softwaredeployment.Machine;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * This class provides methods for creating repository connection descriptors from
 * syntax work objects.
 * 
 */
public class RepositoryConnectionFactory
{
	/**
	 * Creates a <code>RepositoryConnectionDescriptor</code> based on the client
	 * dependencies of a syntax work object.  Looks for the first dependency with a "kind"
	 * of "repository_connection".
	 * 
	 * @param inSPSSSyntaxWork The syntax work object with the dependency.
	 * @return The populated object.
	 * @exception com.qualara.cmor.MetaException Thrown if an error occurred reading the work.
	 * @exception IOException Thrown if an I/O error occurred getting the password.
	 */
	public static RepositoryConnectionDescriptor create(SPSSSyntaxWork inSPSSSyntaxWork) 
		throws MetaException, IOException
	{
            // The level check skips building the message string when debug logging is off.
            if (fLogger.isEnabledFor(fPriority)) {
                fLogger.log(fPriority, "Creating the RepositoryConnectionDescriptor...");
            }
		// Stays null unless a matching UsesConnection is processed, so callers must handle a null
		// result.
		RepositoryConnectionDescriptor repositoryConnectionDescriptor = null;
		
		// Get the client dependency collection.
		Collection clientDependencyCollection = inSPSSSyntaxWork.getClientDependencyCollection();
		// Only a null or empty collection logs the "Cannot find" message; a non-empty collection
		// with no match returns null without logging.
		if ((clientDependencyCollection != null) && (clientDependencyCollection.size() > 0))
		{
			// Look for a dependency with kind = "repository_connection".
			Iterator clientDependencyIter = clientDependencyCollection.iterator();
			while (clientDependencyIter.hasNext())
			{
				Dependency dependency = (Dependency) clientDependencyIter.next();
				String kind = dependency.getKind();
				// Calling equals on the constant means a null kind simply fails the test. A
				// dependency of this kind that is not a UsesConnection is skipped, and the loop
				// goes on to the next one.
				if ("repository_connection".equals(kind))
				{
					// We're dealing with a Uses Connection class.
					if (dependency instanceof UsesConnection)
					{
						UsesConnection usesConnection = (UsesConnection) dependency;

						// Get the RepositoryServer supplier.
						Set supplierSet = usesConnection.getSupplierCollection();
						// Exactly one supplier is required; zero or several suppliers fall to the
						// else branch and throw. The cast below throws ClassCastException if that
						// supplier is not a RepositoryServer.
						if ((supplierSet != null) && (supplierSet.size() == 1))
						{
							RepositoryServer repositoryServer = 
									(RepositoryServer) supplierSet.iterator().next();
							
							// Get host name and ip address.
							Machine machine = repositoryServer.getMachine();
							// A missing machine, credentials or security provider each throws
							// IllegalStateException with no message.
							if (machine == null)
							{
								throw new IllegalStateException();
							}
							
							// Credentials.
							Credentials credentials = usesConnection.getCredentials();
							if (credentials == null)
							{
								throw new IllegalStateException();
							}
							
							// Security provider.
							SecurityProvider securityProvider = credentials.getProvider();
							if (securityProvider == null)
							{
								throw new IllegalStateException();
							}
							// A null or empty provider falls back to "Native", which becomes the
							// first part of the domain name set below.
							String provider = securityProvider.getProvider();
							if ((provider == null) || (provider.length() == 0))
							{
								provider = "Native";
							}
							
							// Populate the object.
							repositoryConnectionDescriptor = new RepositoryConnectionDescriptor();
							
							// Host name.
							String hostName = machine.getHostName();
							String ipAddress = machine.getIpAddress();
                                                        
                                                        if (fLogger.isEnabledFor(fPriority))
                                                            fLogger.log(fPriority, "Host name: " + hostName + " ipAddress: " + ipAddress);
                                                        
							// The host name wins over the IP address, and either one is stored
							// through setHostName. Only when both are null does this throw.
							if ((hostName == null) && (ipAddress == null))
							{
								throw new IllegalStateException();
							}
							else if (hostName != null)
							{
								repositoryConnectionDescriptor.setHostName(hostName);
							}
							else if (ipAddress != null)
							{
								repositoryConnectionDescriptor.setHostName(ipAddress);
							}
							
							// Port number.
							String portString = repositoryServer.getPort();
                                                        if (fLogger.isEnabledFor(fPriority))
                                                            fLogger.log(fPriority, "Port number: " + portString);                                                            
							if (portString == null)
							{
								throw new IllegalStateException();
							}
							// Parses the port as a decimal int, so "8080" gives 8080, while "80a"
							// or "" throws NumberFormatException.
							int port = Integer.parseInt(repositoryServer.getPort());
							repositoryConnectionDescriptor.setPortNumber(port);
							
							// SSL.
							repositoryConnectionDescriptor.setUseSSL(false);
							// The flag was set to false just above, so a null SSL value from the
							// server leaves SSL off.
							Boolean ssl = repositoryServer.getSsl();
							if (ssl != null)
							{
								repositoryConnectionDescriptor.setUseSSL(ssl.booleanValue());
							}
                                                        if (fLogger.isEnabledFor(fPriority))
                                                            fLogger.log(fPriority, "Use SSL: " + repositoryConnectionDescriptor.getUseSSL());
							
							// Password.
							String encodedPassword = credentials.getPassword();
                                                        // Logs only whether an encoded password exists, not
                                                        // its value.
                                                        if (fLogger.isEnabledFor(fPriority))
                                                            fLogger.log(fPriority, "Encoded password present: " + (encodedPassword != null));
							// The credential holds an encoded password, which is decrypted here
							// before it is stored in the descriptor.
							String password = ServerCrypto.decrypt(encodedPassword);
							repositoryConnectionDescriptor.setPassword(password);

                                                        // Domain name.
							String domain = null;
							Namespace namespace = credentials.getNamespace();
							// Only a namespace that is a CredentialRealm supplies a domain; any
							// other namespace leaves the domain null.
							if ((namespace != null) && (namespace instanceof CredentialRealm))
							{
								domain = namespace.getName();
							}
                                                        if (fLogger.isEnabledFor(fPriority))
                                                            fLogger.log(fPriority, "Domain name : " + domain);
							// For example, provider "Native" with realm "CORP" gives the domain
							// name "Native/CORP"; without a realm the domain name is just
							// "Native".
							if (domain != null)
							{
								// The domain is passed as "provider/domain".
								provider = provider + "/" + domain;
							}
                                                        if (fLogger.isEnabledFor(fPriority))
                                                            fLogger.log(fPriority, "Domain (hacked): " + provider);
                                                        repositoryConnectionDescriptor.setDomainName(provider);
							
							// User name.
							String username = credentials.getUsername();
                                                        if (fLogger.isEnabledFor(fPriority))
                                                            fLogger.log(fPriority, "Username : " + username);
							repositoryConnectionDescriptor.setUserName(username);
						}
						else
						{
							// Seems unlikely.
							throw new IllegalStateException();
						}

						// We're done.
						break;
					} // if (dependency instanceof UsesConnection)
				} // if ("repository_connection".equals(kind))
			} // while (clientDependencyIter.hasNext())
		}
                else
                {
                    if (fLogger.isEnabledFor(fPriority))
                        fLogger.log(fPriority, "Cannot find RepositoryConnectionDescriptor for this SPSS work.");                    
                }
		
		// All done.
		return repositoryConnectionDescriptor;
	} // create

        /**
         * These static fields are shared by every guarded log call in create. Raising the logger's
         * level above DEBUG silences all of them at once.
         */
        private static Logger fLogger = Logger.getLogger(RepositoryConnectionFactory.class);
        private static Priority fPriority = Priority.DEBUG;
} // class RepositoryConnectionFactory
