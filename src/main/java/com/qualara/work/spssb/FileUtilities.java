package com.qualara.work.spssb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * Simple utility class for handling temporary folders, files and zip archives
 */
public class FileUtilities
{
    // **********************************************************
    // **********************************************************
    // * Folder setup methods
    // **********************************************************
    static Logger c_logger = Logger.getLogger(FileUtilities.class);
    /**
     * The launch time in milliseconds seeds the counter, so suffixes in one JVM run start there
     * and grow by one per attempt.
     */
    static final Long c_startTime = new Long(System.currentTimeMillis());
    static Long c_counter = c_startTime;

    /**
     * Create a temporary folder by:
     * 
     * 1) Creating a file with the prefix provided, + a time stamp to make files unique + a random
     * number 2) Delete the file 3) Create a folder with specified name 4) setting resources to be
     * deleted when the JVM exits
     * 
     * @param inPrefix
     *            - the prefix for the temporary folder name, e.g. "adapter"
     * @param inName
     *            - the name of the folder to create
     * @return java.IO.File - the temporary folder
     * @throws Exception
     *             - if there is a problem creating the temporary folder
     */
    public static File setUpTempFolder(String inPrefix, String inName) throws Exception
    {
        File l_result = null;
        File tempFile = null;
        String tempDir = System.getProperty("java.io.tmpdir");

        int i;
        // Allows up to three attempts. An IOException on the first two is logged and retried; on
        // the third it is rethrown wrapped in Exception.
        for (i = 0; i < 3; i++)
        {
            long l_counter;
            synchronized (FileUtilities.class) {
                // Each attempt takes a new counter value, so a retry asks for a different suffix.
                // For example, inName "work" with counter 1700000000001 gives the suffix
                // "work1700000000001".
                c_counter = c_counter + 1;
                l_counter = c_counter;
            }
            try
            {
                // createTempFile inserts its own random part between prefix and suffix. It throws
                // IllegalArgumentException if inPrefix has fewer than three characters.
                tempFile = File.createTempFile(inPrefix, inName + l_counter, new File(tempDir));
                tempFile.deleteOnExit();
            }
            catch (IOException ioe)
            {
                c_logger.error("failure creating temporary file", ioe);
                if (i == 2)
                {
                    c_logger.error("complete failure creating temporary file", ioe);
                    throw new Exception(ioe);
                }
            }
            // Leaves the loop on the first success. After a failed attempt tempFile is still null,
            // so the loop tries again.
            if (tempFile != null)
            {
                break;
            }
        }

        // The unique placeholder file is replaced by a folder of the same name. The result is
        // tmpdir/<unique name>/<inName>, so two calls with the same inName never share a folder.
        l_result = new File(tempFile, inName);
        tempFile.delete();
        // The return value of mkdirs is ignored and existence is checked instead, so a folder that
        // already exists still passes.
        l_result.mkdirs();
        if (!l_result.exists())
        {
            throw new Exception(l_result + " does not exist");
        }
        // deleteOnExit deletes in reverse order of registration, so registering the parent first
        // means the inner folder is deleted before it. Each is removed at exit only if it is empty
        // by then.
        l_result.getParentFile().deleteOnExit();
        l_result.deleteOnExit();
        return l_result;
    }

    /**
     * Delete a folder and the files in it
     * 
     * @param inFolderName -
     *            full name of the folder to remove
     */
    public static void deleteTempFolder(String inFolderName)
    {
        File l_tempFolder = new File(inFolderName);
        String[] l_fileNames;
        String l_fullName;

        // new File never yields null. A missing path or a plain file returns without deleting
        // anything.
        if ((l_tempFolder == null) || (!l_tempFolder.exists()) || (!l_tempFolder.isDirectory()))
        {
            return;
        }
        // list contained files
        l_fileNames = l_tempFolder.list();
        for (String l_fileName : l_fileNames)
        {
            l_fullName = new File(l_tempFolder, l_fileName).getAbsolutePath();
            // Subfolders are emptied depth first, so each folder is already empty when its own
            // delete is attempted.
            if (new File(l_fullName).isDirectory())
            {
                deleteTempFolder(l_fullName);
            }
            else
            {
                deleteFile(l_fullName);
            }
        }
        // Try and delete the folder itself
        deleteFile(inFolderName);
    }

    /**
     * Try and delete the file (may be file or folder); a failure is logged at debug level
     * 
     * @param inFileName
     *            - the full file name
     */
    private static void deleteFile(String inFileName)
    {
        boolean l_deleted = false;
        File l_deleteFile;

        l_deleteFile = new File(inFileName);
        // A failed delete is only logged at debug level, so callers are never told that something
        // was left behind.
        l_deleted = l_deleteFile.delete();
        if (!l_deleted)
        {
            c_logger.debug("could not delete file=" + l_deleteFile.getAbsolutePath());
        }
    }

    // **********************************************************
    // * File access methods
    // **********************************************************
    /**
     * Read a file and return it's content as a String
     * 
     * @param inFromName
     *            - the full name of the input file
     * @return String - the content of the input file
     * @throws IOException
     *             - on any problem reading the input
     * @throws FileNotFoundException
     *             - if the file can't be found
     */
    public static String readFileToString(String inFromName) throws Exception {
        // FileReader decodes with the platform default charset, so non-ASCII content depends on
        // the machine's encoding.
        FileReader l_fr = new FileReader(new File(inFromName));
        StringBuilder out = new StringBuilder();
        int l_max = 1000;
        char[] l_cbuf = new char[l_max];
        int l_read;

        try {
            // Only the l_read characters of each 1000-character chunk are appended, because the
            // last read is usually partial.
            while ((l_read = l_fr.read(l_cbuf, 0, l_max)) != -1) {
                out.append(l_cbuf, 0, l_read);
            }

        } finally {
            if (l_fr != null) {
                l_fr.close();
            }
        }
        return out.toString();
    }

    /**
     * Copy the contents of a String to a file
     * 
     * @param inContent
     *            - contents
     * @param inToName
     *            - name of file to save into
     * @throws FileNotFoundException
     *             - if the file can't be found
     * @throws IOException
     *             - on any problem reading the input
     */
    public static void copyFileContent(String inContent, String inToName) throws Exception
    {
        StringReader sr = new StringReader(inContent);
        File out;
        FileWriter fw;
        int l_max = 1000;
        char[] l_cbuf = new char[l_max];
        int l_read;

        out = new File(inToName);
        // FileWriter truncates an existing file and encodes with the platform default charset.
        fw = new FileWriter(out);
        try
        {
            while ((l_read = sr.read(l_cbuf, 0, l_max)) != -1)
            {
                fw.write(l_cbuf, 0, l_read);
            }
        }
        finally
        {
            if (fw != null)
            {
                fw.close();
            }
            if (sr != null)
            {
                sr.close();
            }
        }
    }

    /**
     * Copy the contents of a String to a UTF-8 file, writing each piece separated by a
     * literal backslash-n sequence as its own line
     * 
     * @param inContent
     *            - contents
     * @param inToName
     *            - name of file to save into
     * @throws FileNotFoundException
     *             - if the file can't be found
     * @throws IOException
     *             - on any problem reading the input
     */
    public static void copyFileContentLineHandling(String inContent, String inToName) throws Exception
    {
        // The regex matches a literal backslash followed by 'n', not a newline character. For
        // example, the four characters a, \, n, b become the lines "a" and "b". split drops
        // trailing empty pieces, so a trailing \n adds no blank line.
        String[] l_pieces = inContent.split("\\\\n");
        File out;
        PrintWriter pw;

        out = new File(inToName);
        // Written as UTF-8, unlike the other writers here, which use the platform default charset.
        pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out), "UTF8")));
        try
        {
            for (int cc = 0; cc < l_pieces.length; cc++)
            {
                // Every piece, including the last, is followed by the platform line separator.
                pw.println(l_pieces[cc]);
            }
        }
        finally
        {
            if (pw != null)
            {
                pw.close();
            }
        }
    }

    /**
     * Copy a file
     * 
     * @param fromName -
     *            input file name
     * @param toName -
     *            output file name
     * @throws IOException
     *             - on any problem reading the input
     * @throws FileNotFoundException
     *             - if the file can't be found
     */
    public static void copyFile(String fromName, String toName) throws Exception
    {
        // This is a character copy through the default charset. copyBinaryFile copies byte for
        // byte.
        FileReader l_fr = new FileReader(new File(fromName));
        File out;
        FileWriter fw = null;
        int l_max = 1000;
        char[] l_cbuf = new char[l_max];
        int l_read;

        out = new File(toName);
        try
        {
            fw = new FileWriter(out);
            while ((l_read = l_fr.read(l_cbuf, 0, l_max)) != -1)
            {
                fw.write(l_cbuf, 0, l_read);
            }

        }
        finally
        {
            if (fw != null)
            {
                fw.close();
            }
            if (l_fr != null)
            {
                l_fr.close();
            }
        }
    }

    /**
     * <p>
     * Convert a file name to an apache axis URI
     * </p>
     * 
     * @param fileName
     * @return org.apache.axis.types.URI
     * @throws MalformedURLException
     * @throws URISyntaxException 
     */
    public static org.apache.axis.types.URI getApacheUri(String fileName) throws MalformedURLException, URISyntaxException {
        // File.toURI escapes characters not allowed in a URI, such as a space.
        URL url = new File(fileName).toURI().toURL();
        return getAxisUri(url.toURI());
    }

    /**
     * <p>
     * Convert java.net.URI to apache axis URI
     * </p>
     * 
     * @param jURI
     * @return org.apache.axis.types.URI
     */
    public static org.apache.axis.types.URI getAxisUri(java.net.URI jURI) {
        String tempString = jURI.toString();
        org.apache.axis.types.URI out = null;
        try {
            // If Axis rejects the string, the error is logged rather than thrown and null is
            // returned, so callers must check for null.
            out = new org.apache.axis.types.URI(tempString);
        } catch (org.apache.axis.types.URI.MalformedURIException e) {
            c_logger.error("could not create uri", e);
        }
        return out;
    }

    /**
     * Convert apache axis uri to java URI
     * 
     * @param apacheUri
     * @return java.net.URI
     */
    public static java.net.URI apacheURIToJavaURI(org.apache.axis.types.URI apacheUri) {
        // Only the path is kept; scheme, host, query and fragment are dropped. A relative path
        // resolves against the working directory.
        return new File(apacheUri.getPath()).toURI();
    }

    /**
     * Copy a binary file
     * 
     * @param fromName -
     *            input file name
     * @param toName -
     *            output file name
     */

    public static void copyBinaryFile(String fromName, String toName) throws Exception
    {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        try
        {
            File l_file = new File(fromName);

            bis = new BufferedInputStream(new FileInputStream(l_file), 4096);
            bos = new BufferedOutputStream(new FileOutputStream(toName), 4096);
            byte[] b = new byte[1024];
            int i;
            // Copies raw bytes in 1024-byte reads.
            while ((i = bis.read(b, 0, 1024)) != -1)
            {
                bos.write(b, 0, i);
            }
            c_logger.debug("copy done for from=" + fromName + ", to=" + toName);
        }
        finally
        {
            if (bos != null)
            {
                bos.close();
            }
            if (bis != null)
            {
                bis.close();
            }
        }
    }

    // Start of the zip local file header signature ("PK")
    static int ZIP_HEADER_LENGTH = 2;
    static byte[] ZIP_START =
    { 0x50, 0x4B };

    /**
     * return true if file is a zip file, otherwise false - return true if first two bytes of file match start of
     * zip header (see Zip specification)
     */
    public static boolean isZipFile(String fileName) throws IOException
    {
        File file = new File(fileName);

        InputStream is = null;
        try
        {
            is = new FileInputStream(file);
            long len = file.length();
            // Files shorter than two bytes return false without reading. A missing file has
            // already thrown FileNotFoundException when the stream was opened.
            if (len < ZIP_HEADER_LENGTH)
            {
                return false; // Can't be a ZIP if it's too small
            }
            byte[] bytes = new byte[ZIP_HEADER_LENGTH];
            int offset = 0, numRead = 0;
            // Loops because read may return fewer bytes than requested. It also stops at end of
            // stream.
            while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0)
            {
                offset += numRead;
            }
            // Only the two-byte prefix is compared, so any file that begins with those bytes
            // counts as a zip.
            for (int i = 0; i < ZIP_START.length; i++)
            {
                if (bytes[i] != ZIP_START[i])
                {
                    return false;
                }
            }
            return true;
        }
        finally
        {
            if (is != null)
            {
                is.close();
            }
        }
    }

    // Remove the extension from a file name, unless it names a directory
    public static String stripFileExtension(String fileName)
    {
        if (fileName == null || fileName.length() == 0)
        {
            return "";
        }
        File f = new File(fileName);
        // Checks the file system, so the name of an existing directory is returned unchanged even
        // if it contains a dot.
        if (f.isDirectory())
        {
            return fileName;
        }
        // Only a dot after the start of the file's own name counts, so "dir.v2/file" is kept as
        // it is, and so is a leading-dot name such as ".profile".
        int index = fileName.lastIndexOf(".");
        if (index > fileName.length() - f.getName().length())
        {
            fileName = fileName.substring(0, index);
        }
        return fileName;
    }

    // Get last 2 components of path for sub file src
    private static String getPathRelativeAboveParent(File fromFile) {
        // A SRC with no path separator has no parent, and this line throws NullPointerException.
        String parentDir = fromFile.getParentFile().getName();
        // The literal is two backslash characters. replaceFirst treats backslash as an escape in
        // the replacement, so parent "dhwcmd" and name "Modelsummary.png" are written as
        // dhwcmd\Modelsummary.png.
        return parentDir + "\\\\" + fromFile.getName();
    }

    /**
     * Greedy matching: the group runs from the last SRC=" on the line to the last "> on it. With
     * two IMG tags on one line, only the last SRC is captured.
     */
    static Pattern FILE_PATTERN = Pattern.compile("<IMG.*SRC=\"(.*)\">");
    /**
     * Replaces from the first SRC=" to the last quote on the line, so any attributes after SRC are
     * replaced as well.
     */
    static Pattern SRC_FILE_PATTERN = Pattern.compile("SRC=\"(.*)\"");

    // For Runtime result we need to cut the file down to just the last two components of the path
    // <IMG WIDTH=519 HEIGHT=144 SRC="file:///C:/Work\dhwcmd/Modelsummary.png">
    /**
     * Copy a file, rewriting IMG SRC paths that don't start with '.' to their last two path components
     * 
     * @param fromName -
     *            input file name
     * @param toName -
     *            output file name
     * @throws IOException
     *             - on any problem reading the input
     * @throws FileNotFoundException
     *             - if the file can't be found
     */
    public static void copyFileWithReplace(String fromName, String toName) throws Exception
    {
        FileReader l_fr = new FileReader(new File(fromName));
        BufferedReader br = new BufferedReader(l_fr);
        File out;
        FileWriter fw = null;
        String read;
        String write;
        String fileName;
        String relativeFileName;

        out = new File(toName);
        try
        {
            fw = new FileWriter(out);
            while ((read = br.readLine()) != null)
            {
                write = read;
                // this seems to match both of the handling of IMG src in the Run Time result
                Matcher matcher = FILE_PATTERN.matcher(read);
                if (matcher.find())
                {
                    // get the file name
                    fileName = matcher.group(1);
                    // Paths starting with '.' are already relative and are kept as they are. An
                    // empty SRC makes charAt(0) throw StringIndexOutOfBoundsException.
                    if (fileName.charAt(0) != '.') // File name match but no start of path
                    {
                        // Replace the file name SRC="file:///C:/Work\dhwcmd/Modelsummary.png"
                        relativeFileName = getPathRelativeAboveParent(new File(fileName));
                        Matcher matcherSrc = SRC_FILE_PATTERN.matcher(read);
                        write = matcherSrc.replaceFirst("SRC=\"" + relativeFileName + "\"");
                    }
                }
                // Each line ends with a single LF whatever the input used, because readLine strips
                // CR, LF or CRLF.
                fw.write(write + "\n"); // add LF
            }

        }
        finally
        {
            // note on platforms that use both a CR and LF this will work fine but only add one LF for
            // Unix
            if (fw != null)
            {
                fw.close();
            }
            if (l_fr != null)
            {
                l_fr.close();
            }
        }
    }

    /**
     * Returns true when both are null or both are equal. Null against non-null is false in either
     * order.
     */
    private static boolean compareStrings(String fromString, String otherString)
    {
        if (fromString == null && otherString == null)
        {
            return true;
        }

        if (fromString != null)
        {
            return fromString.equals(otherString);

        }

        return false;
    }

    /**
     * Compare two a files
     * 
     * @param fromName -
     *            input file name
     * @param toName
     *            - other file name
     * @throws IOException
     *             - on any problem reading the input
     * @throws FileNotFoundException
     *             - if the file can't be found
     * @return true of same, otherwise false
     */
    public static boolean compareFiles(String fromName, String toName) throws Exception
    {
        FileReader l_fr = new FileReader(new File(fromName));
        BufferedReader fromBr = new BufferedReader(l_fr);
        FileReader l_frCompare = null;
        BufferedReader toBr = null;
        boolean l_sts = true;
        String toInString;
        String fromInString;

        try
        {
            l_frCompare = new FileReader(new File(toName));
            toBr = new BufferedReader(l_frCompare);
            // Compares line by line, so files that differ only in CRLF versus LF endings count as
            // equal. A file with one extra line compares unequal.
            while (l_sts)
            {
                fromInString = fromBr.readLine();
                toInString = toBr.readLine();
                l_sts = FileUtilities.compareStrings(fromInString, toInString);
                // Both readers reaching end of file on the same step means every line matched.
                if (l_sts && fromInString == null && toInString == null)
                {
                    return l_sts;
                }
            }
        }
        finally
        {
            if (fromBr != null)
            {
                fromBr.close();
            }
            if (toBr != null)
            {
                toBr.close();
            }
        }
        return l_sts;
    }

    public static void appendToZipFile(String inZipFileName, String inLocalFileName, File inTempDirectory, String inNameInZip) throws Exception
    {
        byte[] buf = new byte[1024];
        FileInputStream in = null;
        ZipOutputStream out = null;
        ZipFile zipFile = null;
        String altName = null;

        if (inNameInZip.contains("\\"))
        {
            // Also match the entry name written with forward slashes
            altName = inNameInZip.replaceAll("\\\\", "/");
        }
        // Create a temp file for processing
        String temp = File.createTempFile("SPW", "zip", inTempDirectory).getAbsolutePath();

        try
        {
            // The new archive is built in a temp file in inTempDirectory. The original zip is
            // overwritten only after that archive is complete and closed.
            out = new ZipOutputStream(new FileOutputStream(temp));
            try
            {
                // Open the existing ZIP file
                zipFile = new ZipFile(inZipFileName);
                // Add all the files in the zip
                for (Enumeration entries = zipFile.entries(); entries.hasMoreElements();)
                {
                    // Get the entry
                    ZipEntry inputEntry = (ZipEntry) entries.nextElement();
                    // if the file name not the name we are putting in
                    if (!inNameInZip.equals(inputEntry.getName()))
                    {
                        // if no alternate name or the other name isn't this
                        if (altName == null || !altName.equals(inputEntry.getName()))
                        {
                            // get the input stream for the file
                            InputStream inZip = zipFile.getInputStream(inputEntry);
                            // add the file to the output ZIP
                            out.putNextEntry(inputEntry);
                            int len;
                            while ((len = inZip.read(buf)) > 0)
                            {
                                out.write(buf, 0, len);
                            }
                            // entry done
                            out.closeEntry();
                        }
                    }
                }
            }
            finally
            {
                // close the zip file
                if (zipFile != null)
                {
                    // The source zip is closed before the local file is added and before the
                    // original is overwritten by the copy.
                    zipFile.close();
                }
            }

            // Get the file input stream.
            in = new FileInputStream(inLocalFileName);
            // Add the last file to the zip
            out.putNextEntry(new ZipEntry(inNameInZip));
            int len;
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
            // finish
            out.closeEntry();
        }

        finally
        {
            if (in != null)
            {
                in.close();
            }
            if (out != null)
            {
                // Closing the ZipOutputStream writes the central directory, so it must happen
                // before the temp file is copied over the original.
                out.close();
            }
        }
        // copy the temp file over the original zip
        copyBinaryFile(temp, inZipFileName);

    }

    /**
     * Extract a file from a Zip into a temporary file (if the entry exists) and return it
     * If the zip entry does not exist return null
     * @param inZipFileName - the zip name
     * @param inTempDirectory - temp local space
     * @param inNameInZip - the name in the zip file
     * @return File object
     * @throws Exception
     */
    public static File getFileFromZipFile(String inZipFileName,  File inTempDirectory,  String inNameInZip) throws Exception
    {
       
        ZipFile zipFile = null;
        ZipEntry inputEntry;
        InputStream in = null;
        OutputStream out = null;
        File tempFile = null;
        String altName = null;
        try 
        {
            
            if (inNameInZip.contains("\\"))
            {
                // Also match the entry name written with forward slashes
                altName = inNameInZip.replaceAll("\\\\", "/");
            }
            
            // Open the ZIP file
            zipFile = new ZipFile(inZipFileName);
            // get the entry
            inputEntry = zipFile.getEntry(inNameInZip);
            // if the file name not the right name
            if (inputEntry == null)
            {
                // The exact name is tried first, then the forward-slash form. If neither exists,
                // null is returned and no temp file is created.
                inputEntry = (altName == null) ? null : zipFile.getEntry(altName);
                if (inputEntry == null)   {
                    // the entry does not exist
                    return tempFile;
                }
            }
                
            in = zipFile.getInputStream(inputEntry);
            // Create a temp file for processing
            tempFile = File.createTempFile("zip", "inner_file", inTempDirectory); 
            // The caller owns the returned temp file; nothing here deletes it.
            out = new FileOutputStream(tempFile);
            byte[] bytes = new byte[1024];  
            int read = 0;  
            
            while((read = in.read(bytes)) != -1)  
            {  
                out.write(bytes, 0, read);  
            }
            return tempFile;
        } 
        finally 
        {
            // Close failures are ignored, so they cannot replace the returned file or an exception
            // already in flight.
            if (zipFile != null) 
            {
                try 
                {
                    zipFile.close();
                } 
                catch (IOException e) 
                {
                }
            }
            if (in != null) 
            {
                try 
                {
                    in.close();
                } 
                catch (IOException e) 
                {
                }
            }
            if (out != null) 
            {
                try 
                {
                    out.close();
                } 
                catch (IOException e) 
                {
                }
            }
        }
    }
    
    /**
     * Store Properties into file
     * @param  properties - the properties to store
     * @param  outputFolder - output folder to write to
     * @param  prefix - prefix to apply to the file
     * @param  comments = comments to add to the file
     * @throws IOException
     */
    public  static File storePropertiesToFile(final Properties properties, String outputFolder, String prefix, String comments) throws IOException
    {
        // Writes outputFolder/<prefix>.properties and overwrites any existing file. The folder
        // must already exist.
        File outFile = new File(new File(outputFolder), prefix + ".properties");
        OutputStream out = null;
        
        try
        {
            out = new FileOutputStream(outFile);
            // Properties.store writes ISO 8859-1 with escapes. It writes the comments line
            // followed by a timestamp comment line.
            properties.store(out, comments);
            
        } 
        finally
        {
            if (out != null) 
            {
                out.close();
            }
        }
        return outFile;
    }
   
}
