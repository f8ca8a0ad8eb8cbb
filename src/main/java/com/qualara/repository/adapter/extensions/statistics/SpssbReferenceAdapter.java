/*
 * Extends the inherited reference processing for scheduled job documents. After the base pass,
 * five groups of XPath expressions are handed, each with the same document and lookup table, to
 * the inherited updateIdentifiers. Each group names the places in the job XML where an identifier
 * can sit: server settings, server credentials, repository server settings, repository credentials
 * and repository object references.
 */
package com.qualara.repository.adapter.extensions.statistics;

import com.qualara.repository.adapter.extensions.prms.ReferenceAdapterSupport;

import java.util.Map;

import org.w3c.dom.Document;

public class SpssbReferenceAdapter extends ReferenceAdapterSupport {

    /**
     * Method updates identifiers in scheduled file references to reflect id mapping that took place in
     * the server.
     */
    @Override
    public void processReferences(Document inDocument, Map inLookupTable) throws Exception
    {
        // The base processing runs first, and the extra XPath groups below are applied after it to
        // the same document and lookup table.
        super.processReferences(inDocument, inLookupTable);
        updateIdentifiers( XPathQuery.SERVER_CONFIG, inDocument, inLookupTable );
        updateIdentifiers( XPathQuery.SPSSSERVER_CREDENTIALS_CONFIG, inDocument, inLookupTable );
        updateIdentifiers( XPathQuery.REPOSITORY_SERVER_CONFIG, inDocument, inLookupTable );
        updateIdentifiers( XPathQuery.REPOSITORY_CREDENTIALS_CONFIG, inDocument, inLookupTable );
        updateIdentifiers( XPathQuery.REPOSITORY_OBJECTS, inDocument, inLookupTable );
    }
    
    /**
     * Overrides an inherited hook with a fixed true, so the base class decides what effect it has.
     */
    protected boolean bypassInputNodes() { return true; }
    
    /**
     * Holds the XPath groups passed to updateIdentifiers. For each choice object type under
     * /job/scheduleParameters/node, three paths cover the item value attributes, the value
     * element's text and the default element's text, so an identifier is reached wherever the
     * choice stores it.
     */
    private static final class XPathQuery {
       private static final String[] SERVER_CONFIG = new String[] {
            "/job/scheduleParameters/node/choice[@objectType=\"SPSSB.General.SPSSServer\"]/item/@value",
            "/job/scheduleParameters/node/choice[@objectType=\"SPSSB.General.SPSSServer\"]/value/text()",
            "/job/scheduleParameters/node/choice[@objectType=\"SPSSB.General.SPSSServer\"]/default/text()",
        };
       private static final String[] SPSSSERVER_CREDENTIALS_CONFIG = new String[] {
           "/job/scheduleParameters/node/choice[@objectType=\"SPSSB.General.Credentials\"]/item/@value", 
           "/job/scheduleParameters/node/choice[@objectType=\"SPSSB.General.Credentials\"]/value/text()",
           "/job/scheduleParameters/node/choice[@objectType=\"SPSSB.General.Credentials\"]/default/text()",
       };
        private static final String[] REPOSITORY_SERVER_CONFIG = new String[] {
            "/job/scheduleParameters/node/choice[@objectType=\"Repository.General.RepositoryServer\"]/item/@value", 
            "/job/scheduleParameters/node/choice[@objectType=\"Repository.General.RepositoryServer\"]/value/text()",
            "/job/scheduleParameters/node/choice[@objectType=\"Repository.General.RepositoryServer\"]/default/text()",
        };
        private static final String[] REPOSITORY_CREDENTIALS_CONFIG = new String[] {
            "/job/scheduleParameters/node/choice[@objectType=\"Repository.General.Credentials\"]/item/@value", 
            "/job/scheduleParameters/node/choice[@objectType=\"Repository.General.Credentials\"]/value/text()",
            "/job/scheduleParameters/node/choice[@objectType=\"Repository.General.Credentials\"]/default/text()",
        };
        /**
         * Uses local-name() so that repositoryObject elements match at any depth and in any
         * namespace prefix, and only their value attribute is selected.
         */
        private static final String[] REPOSITORY_OBJECTS = new String[] {
            "//*[local-name()='repositoryObject']/@value",
        };
    }
}
