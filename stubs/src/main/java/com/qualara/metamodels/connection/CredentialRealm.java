// Stand-in for the host platform's CredentialRealm: a namespace of credentials whose name is their domain.
package com.qualara.metamodels.connection;

import com.qualara.metamodels.core.Namespace;

public class CredentialRealm extends Namespace {
}
