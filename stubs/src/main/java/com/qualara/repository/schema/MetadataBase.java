// Stand-in for the host platform's MetadataBase: only what the Back end calls.
package com.qualara.repository.schema;

public abstract class MetadataBase {
}
