package com.qualara.xml.work.spssb.schema;

/**
 * Display options of an .spw report. A work attribute with one of these names is a view option:
 * it is copied into the report's manifest and not kept on the saved work.
 */
public enum SpwViewOptions
{
    showTitle, showNotes, showLog, showWarnings, showHiddenItems;

    /** Throws IllegalArgumentException for a name that is no view option. */
    public static SpwViewOptions fromString(String name)
    {
        return valueOf(name);
    }
}
