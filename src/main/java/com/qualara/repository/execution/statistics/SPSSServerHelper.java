package com.qualara.repository.execution.statistics;

import com.qualara.execution.xml.Node;
import com.qualara.execution.xml.NodeItem;
import com.qualara.execution.xml.Simple;
import com.qualara.execution.xml.types.BaseparameterTypeTypeType;

/**
 * SPSSServerHelper class provides easier access to the values from an SPSS server Node
 *
 */
public class SPSSServerHelper
{

	/**
	 * The name of the node as used in Work.xsd, only server node types will have this name
	 */
	public static final String NODE_NAME = "SPSS server";

	/**
	 * The object type of the node as used in Work.xsd
	 */
	public static final String NODE_OBJECT_TYPE = "SPSS.Server";



/**
	 * The name of the host name node as used in Work.xsd, only host
	 */
	public static final String HOSTNAME_NODE_NAME = "Host name";

	/**
	 * The object type of the host name node as used in Work.xsd
	 */
	public static final String HOSTNAME_OBJECT_TYPE = "SPSS.Server.Host.Name";

	/**
	 * The default description of the host name as used in Work.xsd
	 */
	public static final String HOSTNAME_DEFAULT_DESCRIPTION = "The fully qualified host name for your server";

	/**
	 * The default host name
	 */
	public static final String HOSTNAME_DEFAULT_VALUE = "spssserver.example";



	/**
	 * The name of the port number node as used in Work.xsd, only port numbers
	 */
	public static final String PORTNUM_NODE_NAME = "Port number";

	/**
	 * The object type of the port number node as used in Work.xsd
	 */
	public static final String PORTNUM_OBJECT_TYPE = "SPSS.Server.Port.Number";

	/**
	 * The default description of the port number as used in Work.xsd
	 */
	public static final String PORTNUM_DEFAULT_DESCRIPTION = "The fully port number used to connect to your server";

	/**
	 * The default port number
	 */
	public static final String PORTNUM_DEFAULT_VALUE = "3015";

    /**
     * The name of the ssl node as used in Work.xsd
     */
    public static final String SSL_NODE_NAME = "SSL Selection";

    /**
     * The object type of the ssl node as used in Work.xsd
     */
    public static final String SSL_OBJECT_TYPE = "Server.SPSS.SSL";

    /**
     * The default description of the ssl as used in Work.xsd
     */
    public static final String SSL_DEFAULT_DESCRIPTION = "SSL selection to connect to your server";

    /**
     * The default ssl selection.  Defaults to clear text.
     */
    public static final boolean SSL_DEFAULT_VALUE = false;


	/**
	 * The name of the server weight node as used in Work.xsd, only server weights
	 */
	public static final String SERVER_WEIGHT_NODE_NAME = "Server weight";

	/**
	 * The object type of the server weight node as used in Work.xsd
	 */
	public static final String SERVER_WEIGHT_OBJECT_TYPE = "SPSS.Server.Weight";

	/**
	 * The default description of the server weight as used in Work.xsd
	 */
	public static final String SERVER_WEIGHT_DEFAULT_DESCRIPTION = "The server weight for clustering";

	/**
	 * The default server weight
	 */
	public static final String SERVER_WEIGHT_DEFAULT_VALUE = "1";



	/**
	 * In both constructors these fields reference the items inside spssServerNode, so changing
	 * them changes the node itself.
	 */
	private Simple hostName;
	private Simple portNumber;
	private Simple pathName;
	private com.qualara.execution.xml.Boolean sslSelection;
	private Simple serverWeight;
	private Node spssServerNode;


	/**
	 * C'tor that builds a new SPSS server node with default items
	 *
	 */
	public SPSSServerHelper()
	{
		// create a brand new node
    	spssServerNode = new Node();
    	// set required attributes
    	spssServerNode.setName(NODE_NAME);
    	// The name must stay NODE_NAME, because the SPSSServerHelper(Node) constructor rejects any node with a
    	// different name.
    	spssServerNode.setObjectType(NODE_OBJECT_TYPE);

    	// create the host name. First put in a node item
    	hostName = new Simple();
    	hostName.setName(HOSTNAME_NODE_NAME);
    	hostName.setObjectType(HOSTNAME_OBJECT_TYPE);
    	hostName.setDescription(HOSTNAME_DEFAULT_DESCRIPTION);
    	// Every value is stored as a string, including the port and the weight.
    	hostName.setValue(HOSTNAME_DEFAULT_VALUE);
    	hostName.setRequired(true); // by default the host name is mandatory

     	// Each item sits in its own NodeItem. processNodes expects each NodeItem to hold a Simple
     	// or the SSL Boolean.
     	NodeItem nodeItem = new NodeItem();
    	// place the plain text in the node item and add to node
    	nodeItem.setSimple(hostName);
    	spssServerNode.addNodeItem(nodeItem);

    	// create the port number. First put in a node item
    	portNumber = new Simple();
    	portNumber.setName(PORTNUM_NODE_NAME);
    	portNumber.setObjectType(PORTNUM_OBJECT_TYPE);
    	portNumber.setDescription(PORTNUM_DEFAULT_DESCRIPTION);
    	portNumber.setValue(PORTNUM_DEFAULT_VALUE);
    	portNumber.setRequired(true); // by default the port number is mandatory
    	// The value stays the string "3015". The INT type marks the parameter as an integer for
    	// whoever reads the node.
    	portNumber.setType(BaseparameterTypeTypeType.INT);

     	nodeItem = new NodeItem();
    	// place the plain text in the node item and add to node
    	nodeItem.setSimple(portNumber);
    	spssServerNode.addNodeItem(nodeItem);

    	// create the ssl selection. First put in a node item
    	sslSelection = new com.qualara.execution.xml.Boolean();
    	// SSL is a Boolean item, not a Simple. processNodes looks for it through getBoolean only
    	// when getSimple is null.
    	sslSelection.setName(SSL_NODE_NAME);
    	sslSelection.setObjectType(SSL_OBJECT_TYPE);
    	sslSelection.setDescription(SSL_DEFAULT_DESCRIPTION);
    	sslSelection.setValue(SSL_DEFAULT_VALUE);
    	sslSelection.setRequired(true); // by default the sslSelection is mandatory

     	nodeItem = new NodeItem();
    	// place the plain text in the node item and add to node
    	nodeItem.setBoolean(sslSelection);
    	spssServerNode.addNodeItem(nodeItem);

    	// create the server weight. First put in a node item
    	serverWeight = new Simple();
    	serverWeight.setName(SERVER_WEIGHT_NODE_NAME);
    	serverWeight.setObjectType(SERVER_WEIGHT_OBJECT_TYPE);
    	serverWeight.setDescription(SERVER_WEIGHT_DEFAULT_DESCRIPTION);
    	serverWeight.setValue(SERVER_WEIGHT_DEFAULT_VALUE);
    	serverWeight.setRequired(true); // by default the server weight is mandatory

     	nodeItem = new NodeItem();
    	// place the plain text in the node item and add to node
    	nodeItem.setSimple(serverWeight);
    	spssServerNode.addNodeItem(nodeItem);

	}

	/**
	 * C'tor that processes an existing node for access to information
	 *
	 * @param inNode a Node from Work.xsd that contains the SPSS server information
	 *
	 * @throws IllegalArgumentException if the input parameter doesn't match with the
	 *  expected node name of {@value NODE_NAME}
	 */
	public SPSSServerHelper(Node inNode)
	{
		// before doing anything with the node, check to see that it is
		// indeed the spss server node
		if (!inNode.getName().equals(NODE_NAME))
		{
			// A null node, or a node with a null name, fails here with NullPointerException
			// instead.
			throw new IllegalArgumentException("Node name must be \""+NODE_NAME+"\"");
		}

		// The node is kept as given, not copied. Every getter returns items owned by this node.
		spssServerNode = inNode;
		processNodes();
	}

	/**
	 * Returns the simple hostName item from the SPSS server node
	 *
	 * @return Simple hostName
	 */
	public Simple getHostName()
	{
		return hostName;
	}


	/**
	 * Returns the simple server weight item from the SPSS server node
	 *
	 * @return Simple server weight
	 */
	public Simple getServerWeight()
	{
		return serverWeight;
	}

	/**
	 * Returns the simple portNumber item from the SPSS server node
	 *
	 * @return Simple portNumber
	 */
	public Simple getPortNumber()
	{
		return portNumber;
	}

	/**
	 * Returns the Simple pathName item from the SPSS server node
	 *
	 * @return Simple pathName
	 */
	public Simple getExecutablePath()
	{
		return pathName;
	}

    /**
     * Returns the ssl selection from the server node
     *
     * @return Boolean sslSelection
     */
    public com.qualara.execution.xml.Boolean getSSLSelection()
    {
        return sslSelection;
    }

	/**
	 * Returns the SPSS Server node.
	 *
	 * @return Node
	 */
	public Node getSPSSServerNode()
	{
		return spssServerNode;
	}

	/**
	 * Looks thru the node for items we're looking for
	 *
	 */
	private void processNodes()
	{
		// Get the node items
		NodeItem nodeitems [] = spssServerNode.getNodeItem();
		// Simple items with other names are ignored. If a name appears twice, the later item wins.
		for (int counter = 0; counter < nodeitems.length ; counter++)
		{
			NodeItem nodeItem = nodeitems[counter];
			// if it's a Simple type, check for the name
			Simple simple = nodeItem.getSimple();
			if (simple != null)
			{
				String simpleName = simple.getName();
				if (HOSTNAME_NODE_NAME.equals(simpleName))
				{
					hostName = simple;
				}
				else if (PORTNUM_NODE_NAME.equals(simpleName))
				{
					portNumber = simple;
				}
				else if (SERVER_WEIGHT_NODE_NAME.equals(simpleName))
				{
					serverWeight = simple;
				}
			}
            else
            {

                com.qualara.execution.xml.Boolean aBoolean = nodeItem.getBoolean();
                // check to see if it's the node that we're lookin for
                if (aBoolean != null && SSL_NODE_NAME.equals(aBoolean.getName()))
                {
                    // Any item that is neither a Simple nor the SSL Boolean aborts the scan with
                    // IllegalArgumentException.
                    sslSelection = aBoolean;
                }
                else
                {
                    // wasn't the SSL Boolean or a Simple, get out of here
                    throw new IllegalArgumentException("Unknown node item type found");
                }
            }
		}
		// Only host name and port are required. A node without SSL or weight items leaves those
		// getters returning null.
		if (hostName == null || portNumber == null)
		{
			// not good, throw an illegalargument
			throw new IllegalArgumentException("Unknown simple node found.  Possible values are \""+HOSTNAME_NODE_NAME
									+ "\" or \""+PORTNUM_NODE_NAME+ "\" or \"" + SSL_NODE_NAME + "\" or \"");
		}
	}
}
