package com.qualara.xml.work.spssb.schema;

/**
 * Names of the work attributes of a submitted syntax job and of the completion URL's query
 * parameters: toString (the constant's name) is the name as written, e.g. "SPSSB_OUTPUT_TYPE",
 * and "parameters" for the job template pair every work carries.
 */
public enum SpssbParameters
{
    SPSSB_STATISTICS_SERVER_NAME,
    SPSSB_STATISTICS_SERVER_CREDENTIAL_NAME,
    SPSSB_SYNTAX_FILE_CONTENT,
    SPSSB_OUTPUT_FILE_NAME,
    SPSSB_OUTPUT_TYPE,
    SPSSB_COMPLETION_URL,
    SPSSB_EXECUTIONID,
    SPSSB_ARTIFACT_URI,
    parameters
}
