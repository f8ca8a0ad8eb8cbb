// Stand-in for the host platform's MetaReference: only what the Back end calls.
// A reference from an exported object to another repository object, by id, version marker and MIME type.
package com.qualara.repository.adapter.transfer;

public record MetaReference(String id, String versionMarker, String mimeType) {
}
