package com.qualara.work.spssb;

import java.io.File;
import java.net.URI;

import com.qualara.xml.work.spssb.schema.SpssbOutputType;

/**
 * Sets up the working directory of a submitted syntax job: a fresh temporary folder holding the
 * log, the syntax and the output file. The folder is made by FileUtilities.setUpTempFolder, so it
 * sits in a parent folder of its own, which the executor deletes when the job ends.
 */
public class SyntaxWorkingDirectoryCreator
{
    static final String SYNTAX_FILE_NAME = "spss_syntax.sps";
    static final String OUTPUT_BASE_NAME = "output";

    private File ivWorkingDir;
    private File ivLogFile;
    private File ivSyntaxFile;
    private File ivOutputFile;

    public void createWorkingDir() throws Exception
    {
        ivWorkingDir = FileUtilities.setUpTempFolder("spssb", "work");
    }

    public URI getWorkingDir()
    {
        return ivWorkingDir.toURI();
    }

    /** Creates the empty log file the run appends to. */
    public void setupLogFile() throws Exception
    {
        ivLogFile = new File(ivWorkingDir, SpssStatisticsSubmitExecutor.LOG_FILE_NAME);
        ivLogFile.createNewFile();
    }

    public String getLogFileName()
    {
        return ivLogFile.getAbsolutePath();
    }

    /** Writes the syntax; a literal backslash-n in the content starts a new line. */
    public void setupSpssSyntaxFile(String inContent) throws Exception
    {
        ivSyntaxFile = new File(ivWorkingDir, SYNTAX_FILE_NAME);
        FileUtilities.copyFileContentLineHandling(inContent, ivSyntaxFile.getAbsolutePath());
    }

    public String getSyntaxFileName()
    {
        return ivSyntaxFile.getAbsolutePath();
    }

    /** Names the output file after its type: output.txt, .html, .xml or .spw. */
    public void setupOutputFile(SpssbOutputType inType)
    {
        String extension;
        switch (inType) {
            case TEXT: extension = "txt"; break;
            case OXML: extension = "xml"; break;
            case SPW:  extension = "spw"; break;
            default:   extension = "html";
        }
        ivOutputFile = new File(ivWorkingDir, OUTPUT_BASE_NAME + "." + extension);
    }

    public String getOutputFileName()
    {
        return ivOutputFile.getAbsolutePath();
    }
}
