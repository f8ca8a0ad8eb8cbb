package com.qualara.repository.adapter.extensions.statistics;

import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.configsys.Configuration;
import com.qualara.metamodels.hierarchicalcontent.FileVersionMetadata;
import com.qualara.repository.RepositoryException;
import com.qualara.repository.VersionScopedField;
import com.qualara.repository.adapter.extensions.TypeAdapter;
import com.qualara.repository.internal.indexing.IndexManager25;
import com.qualara.repository.schema.BinaryContent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.io.IOUtils;

/**
 * This is type adapter for SPSS Statistics. It uses SPSS Statistics data driver 
 * to index an SPSS Statistics data file (SAV file).
 */
public class StatisticsAdapter extends TypeAdapter {

    /**
     * Saves a temporary copy of the data file for indexing and stores its
     * content as the binary content of the file.
     */
    public FileVersionMetadata synchronizeContentMetadata(ModeledObjectManager modeledObjectManager,
            com.qualara.repository.schema.File file, InputStream inputStream, Map map)
            throws RepositoryException {
        // if there is a tmp file, delete it
        if (tmpFile != null) {
            // Removes a copy left by an earlier call that was never indexed, so at most one copy
            // exists per adapter.
            tmpFile.delete();
        }
        tmpFile = null;
        // If the driver cannot be reached, no copy is made and no binary content is set. tmpFile
        // stays null, so indexContentMetadata skips the data.
        if (!isDataDriverRunning()) {
            return null;
        }

        FileOutputStream fStream = null;
        try {
            // The suffix has no dot, so the file name ends in "sav" rather than ".sav".
            tmpFile = File.createTempFile("sav", "sav");
            // The stream is copied in 128-byte chunks. For example, a 300-byte file is read as
            // 128, 128 and 44 bytes.
            byte[] buf = new byte[128];
            int total = 0;
            // need to save the file to harddrive in order to index data
            // obtain a copy here
            int bytesRead = inputStream.read(buf, 0, buf.length);
            fStream = new FileOutputStream(tmpFile);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

            // Each chunk goes both to the temp file for the driver and to memory for the binary
            // content, so the whole file is held in memory.
            while (bytesRead > 0) {
                fStream.write(buf, 0, bytesRead);
                byteStream.write(buf, 0, bytesRead);
                total += bytesRead;

                // read the next bytes
                bytesRead = inputStream.read(buf, 0, buf.length);
            }

            byteStream.close();
            fStream.close();

            // Binary content is replaced only after a complete copy. An IOException leaves the old
            // content in place, drops the partial copy and is reported.
            file.setBinaryContent(new BinaryContent());
            file.getBinaryContent().setContent(byteStream.toByteArray());

        } catch (IOException e) {
            IOUtils.closeQuietly(fStream);
            if (tmpFile != null) {
                tmpFile.delete();
            }
            tmpFile = null;
            throw new RepositoryException(null, e.getLocalizedMessage());
        }

        // Returns null when the copy succeeded.
        return null;
    }

    /**
     * No post processing needed for native object for Statistics data file
     */
    public void postProcessContentMetadata(ModeledObjectManager inModeledObjectManager,
            FileVersionMetadata fileVersionMetadata, Map parameters)
            throws RepositoryException {
    }

    /**
     * No indexing needed here for Statistics data file
     */
    public void indexContent44Metadata(ModeledObjectManager manager,
            com.qualara.repository.internal.indexing.IndexManager25.IndexObjectData indexObjectData, File file)
            throws RepositoryException {

    }

    /**
     * indexing strings only
     */

    private void indexColumns(IndexManager25.IndexVersionData indexVersionData,
            SpssSavFileAccessor.QueryResult result) {
        // print error messages to console
        if (result.errMsg != null && result.errMsg.length() > 0) {
            // The error is only printed. Any values read before it are still indexed.
            System.out.println(result.errMsg);
        }
        Iterator<String> node = result.column1.iterator();
        while (node.hasNext()) {
            String value = node.next();
            // Values from both columns go into the same CONTENT field, so which column a value
            // came from is not kept.
            if (value.length() > 0) {
                indexVersionData.addField(VersionScopedField.CONTENT, value);
            }
        }
        node = result.column2.iterator();
        while (node.hasNext()) {
            String value = node.next();
            if (value.length() > 0) {
                indexVersionData.addField(VersionScopedField.CONTENT, value);
            }
        }
    }
    
    /**
     * Index columns without $ sign 
     * 
     * @param indexVersionData - index object
     * @param errMsg error message. can be null.
     * @param column the column to be indexed.
     */
    private void indexColumnNoDollarSign(IndexManager25.IndexVersionData indexVersionData,
            String errMsg, List<String> column){
        // print error messages to console
        if (errMsg != null && errMsg.length() > 0) {
            System.out.println(errMsg);
        }

        // Skips empty values and values whose first character is '$'.
        for (String value : column){
            //skip values starting with a dollar sign
            if (value.length() > 0 && value.charAt(0) != '$'){
                indexVersionData.addField(VersionScopedField.CONTENT, value);
            }
        }
    }
    /**
     * Indexes variable names, labels, attributes and value labels of the
     * temporary copy of the data file, then deletes the copy.
     */
    @Override
    public void indexContentMetadata(ModeledObjectManager modeledObjectManager, IndexManager25.IndexVersionData
            indexVersionData, FileVersionMetadata fileVersionMetadata) throws RepositoryException {

        // After having a copy (if such a copy exists), open it directly

        super.indexContentMetadata(modeledObjectManager, indexVersionData, fileVersionMetadata);
        // tmpFile is set only when synchronizeContentMetadata found the driver running.
        if (tmpFile != null) {
            // open it with data file accessor
            SpssSavFileAccessor savFile = new SpssSavFileAccessor();
            // When the connect fails, the message is printed and the copy is still deleted below.
            try {
            String errMsg = savFile.connect(tmpFile);
            if (errMsg != null) {
                System.out.println(errMsg);
            } else {
                
                // Both columns are indexed: variable names and their labels.
                String query = "SELECT VarName, Label FROM Variables";
                SpssSavFileAccessor.QueryResult result = savFile.getColumnsOfData(query);
                indexColumns(indexVersionData, result); 
                
                //Column 'value' is indexed by other queries. So has to index 
                //column 'attributename' separately to avoid double indexing of 
                //the column of 'value'
                query = "SELECT AttributeName FROM Attributes";
                result = savFile.getColumnsOfData(query);
                indexColumns(indexVersionData, result);   
                
                query = "SELECT AttributeName FROM VarAttributes";
                result = savFile.getColumnsOfData(query);
                indexColumns(indexVersionData, result); 
                
                query = "SELECT Value FROM AttributesValueTable"; 
                result = savFile.getColumnsOfData(query);
                indexColumns(indexVersionData, result); 
                
                // A table whose name starts with VLVAR holds value labels for one variable, and
                // the rest of the name is that variable. For example, VLVARage gives "SELECT
                // age_label FROM VLVARage".
                Vector table_names = savFile.getTableNames();
                for(int i = 0; i < table_names.size(); i ++)
                {
                     String tname = (String)table_names.get(i);
                     if(tname.startsWith("VLVAR"))//It's a Value Label for a Variable so we should index the Label
                     {
                         String varName = tname.substring(5); //Removes the leading 'VLVAR'
                         String query2 = "SELECT ";
                         query2 += varName;
                         query2 += "_label FROM ";
                         query2 += tname;
                         result = savFile.getColumnsOfData(query2);
                         indexColumns(indexVersionData, result);
                    }
                }
                
            }

            } finally {
                // disconnect first, so the driver no longer holds the copy when it is removed
                savFile.disconnect();
                tmpFile.delete();
            }
        }
    }

    /**
     * This function checks that the SPSS Statistics data file driver accepts
     * connections on the configured port.
     * 
     * @return true if the driver is running; otherwise false.
     */
    private boolean isDataDriverRunning() {
        boolean isRunning = false;
        String portNumber = getServerConfig("savapi.datafile.server.port", "18886");
        try {
            // Opening and closing a socket only shows that something accepts connections on the
            // port. A port value that is not a number is also reported as not running.
            Socket socket = new Socket("127.0.0.1", Integer.parseInt(portNumber));
            socket.close();
            isRunning = true;
        } catch (Exception e) {
            System.err.println("Error: SPSS Statistics data file driver is not running on 127.0.0.1:"
                    + portNumber + " to index data file.");
            isRunning = false;
        }
        return isRunning;
    }

    /**
     * Same rules as SpssSavFileAccessor.getServerConfig: only null or empty values use the
     * default.
     */
    private String getServerConfig(String key, String defaultValue) {
        String value = Configuration.getPropertyValue(key);
        if (value == null || value.length() == 0)
            value = defaultValue;
        return value;
    }

    /** Temporary copy of the data file to be indexed. */
    private File tmpFile = null;

}
