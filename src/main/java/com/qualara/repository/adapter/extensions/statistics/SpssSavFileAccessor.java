package com.qualara.repository.adapter.extensions.statistics;

import com.qualara.configsys.Configuration;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Class for reading data in an .sav file through the SPSS Statistics data file
 * JDBC driver.
 */
class SpssSavFileAccessor {

    /**
     * Holds the values of up to two columns of a query and an error message.
     */
    class QueryResult {
        String  errMsg  = null;
        List<String> column1 = null;
        List<String> column2 = null;

   }

  /**
   * Connect to the data file driver for reading the given data file.
   * @param savFile the file to open
   * @return an error message, or null if the connection was established
   */
  public String connect(File savFile) {
      String host     = "127.0.0.1";
      // The port comes from server configuration, and a null or empty value falls back to 18886.
      // StatisticsAdapter.isDataDriverRunning probes the same key and default, so change both
      // together.
      String port     = getServerConfig("savapi.datafile.server.port", "18886");
      String rc=null;

      String uid      = "SYSTEM";
      String password = "spss";
      String connString;
      String query;
      // The host is fixed to the loopback address, so the data file driver must run on this
      // machine.
      String url      = "jdbc:spssstatistics://" + host + ":" + port;
      url      += ";ServerDatasource=";
      String database = "SAVDB";
      connString = "CustomProperties=(CONNECT_STRING=" + savFile + ")";

      query = "SELECT ";

      query += "* ";
      query += " from Properties";
      String table_name = "";
      query += table_name;
      url += database + ";" + connString;
      try {
          // Loading the driver class lets DriverManager find it. A missing class is caught by the
          // generic Exception branch below.
          Class.forName("com.qualara.statistics.datafile.jdbc.openaccess.OpenAccessDriver");
          // On success rc stays null. On failure mConnection keeps its previous value.
          mConnection  =
              DriverManager.getConnection(url, uid, password);

      } catch (SQLException ex) {

                System.out.println("\nUsage: select {database} {uid} {password} {table}");
  System.out.println("\n*** SQLException caught ***\n");
                rc = "*** SQLException ***";
                // Follows the whole exception chain so every driver error ends up in the returned
                // message.
                while (ex != null) {

                    rc += "\nSQLState: ";
                    rc += ex.getSQLState();

                    rc += "\nMessage:  ";
                    rc += ex.getMessage();
                    rc += "\nVendor:   ";
                    rc += ex.getErrorCode();
                    rc += "\n";
                    ex = ex.getNextException();
                }


            } catch (Exception ex) {
                rc = "***\nlocalizedmsg=";
                rc += ex.getLocalizedMessage();
                rc += "\nmessage=";
                rc += ex.getMessage();
            }

      return rc;
    } // connect

  /**
  * Run the query and return the non-empty values of its first two columns
  */
  public QueryResult getColumnsOfData(String query)
  {
      // Both lists are always non-null, even after an error, so callers can iterate them without
      // checks.
      QueryResult   result      = new QueryResult();

      //initialize array
      result.column1 = new ArrayList<String>();
      result.column2 = new ArrayList<String>();

      // collect the results
      Statement stmt=null;
      try{
          // Requires a successful connect(). Without a connection this throws
          // NullPointerException, which is not caught here.
          stmt = mConnection.createStatement();
          ResultSet rs = stmt.executeQuery(query);
          ResultSetMetaData rsmd = rs.getMetaData();
          int   numCols    = rsmd.getColumnCount();
          //only 2 columns are needed for indexing. If there are more columns,
          //ignore them
          if (numCols>2)
              numCols=2;

          boolean more = rs.next(); //move to the first row
          while (more) {
            for(int i = 1; i <= numCols; i++) {
              String content = rs.getString(i);
              // Null and empty values are dropped per column, so column1 and column2 can differ in
              // length and their rows do not line up.
              if (content!=null && content.length()>0){
                  if (i==1)
                      result.column1.add(content);
                  else //i==2
                      if (content.length()>0)
                          result.column2.add(content);
              }
            } //for
            //move to a  new row
            more = rs.next();
          } //while

          rs.close();
          stmt.close();

      } catch (SQLException ex) {
          //only process error code !=0
          if (ex.getErrorCode()!=0){
              result.errMsg = "*** SQLException ***";
                  while (ex != null) {
                      result.errMsg += "\nSQLState: ";
                      result.errMsg += ex.getSQLState();
                      result.errMsg += "\nMessage:  ";
                      result.errMsg += ex.getMessage();
                      result.errMsg += "\nVendor:   ";
                      result.errMsg += ex.getErrorCode();
                      result.errMsg += "\n";
                      ex = ex.getNextException();
                  }
          }

  } finally {
          // closing the statement closes its result set too
          try { if (stmt != null) stmt.close(); } catch (SQLException ex) {}
  }
  return result;
}
  
  /**
  * 
  * Getting the table names
  * 
  * @return the list of table names found in the data file
  * 
  */
  
  public Vector getTableNames()
  {
        Vector table_names = new Vector();
        // Without a connection this returns an empty vector instead of throwing.
        if(mConnection == null)
        {
          System.out.println("*ERROR*: mConnection is null");
          return table_names;
        }
        String query = "Select TABLE_NAME from OA_TABLES";
        try (Statement stmt = mConnection.createStatement())
        {
            ResultSet rs = stmt.executeQuery(query);
            while (rs.next())
            {      
                      String tname = rs.getString(1);
                      table_names.add(tname);
            }
            rs.close();
            stmt.close();
        }
        catch(SQLException e)
        {
             // On error the names collected before the failure are still returned.
             e.printStackTrace(); 
        }
        
        return table_names;
  }
  

	/**
	 * close the connection.
	 */
	public void disconnect()
	{
		// Does nothing if connect never set a connection.
		if (mConnection == null) {
			return;
		}
		try {
			mConnection.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
  
  
  /**
   * Return the given server configuration value. If the value is null or blank,
   * return the default value.
   * @param key configuration file key
   * @param defaultValue default value
   * @return configuration file value
   */
  private String getServerConfig(String key, String defaultValue)
  {
      String value = Configuration.getPropertyValue(key);
      // Only null or zero length counts as blank. A value of spaces is returned as it is.
      if (value == null || value.length() == 0)
          value = defaultValue;

      return value;
  }

  /**
   * Print the given chain of warnings.
   * @return true if there was a warning
   */
  private  boolean checkForWarning (SQLWarning warn)
      throws SQLException
  {
    boolean rc = false;

    // If a SQLWarning object was given, display the
     // warning messages.  Note that there could be
     // multiple warnings chained together
    if (warn != null)
    {
      System.out.println("\n *** Warning ***\n");
      rc = true;
      // Warnings can be chained, so each one in the chain is printed.
      while (warn != null)
      {
        System.out.println("SQLState: " + warn.getSQLState());
        System.out.println("Message:  " + warn.getMessage());
        System.out.println("Vendor:   " + warn.getErrorCode());
        System.out.println("");
        warn = warn.getNextWarning();
      }
    }
    return rc;
  }

	private Connection mConnection = null;
	public static final int USER_MISSING_VALUE = 1;

} // SpssSavFileAccessor
