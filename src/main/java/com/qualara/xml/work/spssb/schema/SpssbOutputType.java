package com.qualara.xml.work.spssb.schema;

/**
 * Output types of a submitted syntax job. The value is the name used in the job record and
 * passed on to the server ("text", "html", "oxml", "spw").
 */
public enum SpssbOutputType
{
    TEXT("text"), HTML("html"), OXML("oxml"), SPW("spw");

    private final String value;

    SpssbOutputType(String value)
    {
        this.value = value;
    }

    /** Case-insensitive; throws IllegalArgumentException for a value that is no output type. */
    public static SpssbOutputType fromString(String value)
    {
        for (SpssbOutputType type : values()) {
            if (type.value.equalsIgnoreCase(value)) return type;
        }
        throw new IllegalArgumentException("no output type: " + value);
    }

    @Override
    public String toString()
    {
        return value;
    }
}
