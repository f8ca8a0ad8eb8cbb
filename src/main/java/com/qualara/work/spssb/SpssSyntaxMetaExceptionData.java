package com.qualara.work.spssb;

/**
 * Holds the fixed text for SpssSyntaxMetaException; null means no fixed message.
 */
public class SpssSyntaxMetaExceptionData {

	public String i_msg = null; // any non-null value is a self-contained (fixed text) message
}
