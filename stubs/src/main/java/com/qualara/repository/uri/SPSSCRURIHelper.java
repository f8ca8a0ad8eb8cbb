// Stand-in for the host platform's SPSSCRURIHelper: only what the Back end calls.
package com.qualara.repository.uri;

import com.qualara.repository.schema.IdentificationSpecifier;

import java.net.URI;
import java.net.URISyntaxException;

public class SPSSCRURIHelper {
	public static final String SCHEME = "spsscr";

	/** The repository URI of an object by its id, without host: spsscr:///?id=ID */
	public static URI getUriWithNoAuthority(IdentificationSpecifier id) throws URISyntaxException {
		return new URI(SCHEME, "", "/", "id=" + id.getIdentifier().getValue(), null);
	}
}
