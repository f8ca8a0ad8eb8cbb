// Stand-in for the Statistics data file JDBC driver: only what the Back end calls.
// It reads the .sav file named by CONNECT_STRING into a fresh in-memory database on the stand-in
// data file server (DataFileServer, an H2 TCP server) and returns a connection to that database.
package com.qualara.statistics.datafile.jdbc.openaccess;

import com.bedatadriven.spss.SpssDataFileReader;
import com.bedatadriven.spss.SpssVariable;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Loading the class registers one instance with DriverManager. connect takes host:port and the
 * data file path out of the URL. It reads the variables with SpssDataFileReader and the attribute
 * records with readAttributes over the file's bytes, then fills the tables. OA_TABLES names every
 * table it creates. Variables holds each name and label. Each variable that has value labels gets
 * its own upper-cased, quoted VLVAR table of value and label pairs. Each file or variable
 * attribute also puts its value into AttributesValueTable. A read failure becomes an SQLException
 * with state 08001, and an SQL failure while loading closes the connection before it is rethrown.
 */
public class OpenAccessDriver implements Driver {

	private static final String PREFIX = "jdbc:spssstatistics://";

	static {
		try {
			DriverManager.registerDriver(new OpenAccessDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	// URL: jdbc:spssstatistics://host:port;ServerDatasource=SAVDB;CustomProperties=(CONNECT_STRING=path)
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String hostPort = url.substring(PREFIX.length(), url.indexOf(';'));
		String key = "CONNECT_STRING=";
		File savFile = new File(url.substring(url.indexOf(key) + key.length(), url.lastIndexOf(')')));
		List<SpssVariable> variables;
		List<String[]> fileAttributes = new ArrayList<>();
		List<String[]> varAttributes = new ArrayList<>();
		try (InputStream in = new FileInputStream(savFile)) {
			variables = new SpssDataFileReader(in).getVariables();
			readAttributes(Files.readAllBytes(savFile.toPath()), fileAttributes, varAttributes);
		} catch (Exception e) {
			throw new SQLException("Cannot read data file " + savFile + ": " + e, "08001", e);
		}
		// A fresh database per connection keeps each load apart; it is dropped when closed.
		Connection c = new org.h2.Driver().connect("jdbc:h2:tcp://" + hostPort + "/mem:sav"
				+ UUID.randomUUID() + ";NON_KEYWORDS=VALUE", info);
		try (Statement s = c.createStatement()) {
			s.execute("CREATE TABLE OA_TABLES(TABLE_NAME VARCHAR)");
			s.execute("CREATE TABLE Variables(VarName VARCHAR, Label VARCHAR)");
			s.execute("CREATE TABLE Attributes(AttributeName VARCHAR, Value VARCHAR)");
			s.execute("CREATE TABLE VarAttributes(AttributeName VARCHAR, Value VARCHAR)");
			s.execute("CREATE TABLE AttributesValueTable(Value VARCHAR)");
			for (String t : new String[] {"OA_TABLES", "Variables", "Attributes", "VarAttributes", "AttributesValueTable"}) {
				insert(c, "OA_TABLES", t);
			}
			for (SpssVariable v : variables) {
				String name = v.getVariableName();
				insert(c, "Variables", name, v.getVariableLabel());
				Map<Double, String> labels = v.getValueLabels();
				if (!labels.isEmpty()) {
					String table = quote("VLVAR" + name);
					s.execute("CREATE TABLE " + table + "(" + quote(name) + " VARCHAR, " + quote(name + "_label") + " VARCHAR)");
					insert(c, "OA_TABLES", "VLVAR" + name);
					for (Map.Entry<Double, String> e : labels.entrySet()) {
						insert(c, table, value(e.getKey(), v.isNumeric()), e.getValue());
					}
				}
			}
			for (String[] a : fileAttributes) {
				insert(c, "Attributes", a);
				insert(c, "AttributesValueTable", a[1]);
			}
			for (String[] a : varAttributes) {
				insert(c, "VarAttributes", a);
				insert(c, "AttributesValueTable", a[1]);
			}
		} catch (SQLException e) {
			c.close();
			throw e;
		}
		return c;
	}

	private static void insert(Connection c, String table, String... values) throws SQLException {
		String marks = "?" + ",?".repeat(values.length - 1);
		try (PreparedStatement p = c.prepareStatement("INSERT INTO " + table + " VALUES(" + marks + ")")) {
			for (int i = 0; i < values.length; i++) {
				p.setString(i + 1, values[i]);
			}
			p.executeUpdate();
		}
	}

	// Unquoted names in the code's queries are upper-cased by H2, so tables are made so.
	private static String quote(String name) {
		return "\"" + name.toUpperCase(Locale.ROOT).replace("\"", "\"\"") + "\"";
	}

	// The reader gives a short string's value as the 8 bytes of a double.
	private static String value(double d, boolean numeric) {
		if (numeric) {
			return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
		}
		byte[] b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(d).array();
		return new String(b, StandardCharsets.UTF_8).trim();
	}

	// Walks the dictionary records up to the end marker (999) and parses the attribute records:
	// type 7 subtype 17 (data file) and subtype 18 (variables), which the reader above skips.
	static void readAttributes(byte[] bytes, List<String[]> fileAttributes, List<String[]> varAttributes) {
		ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		int layout = b.getInt(64);
		if (layout != 2 && layout != 3) {
			b.order(ByteOrder.BIG_ENDIAN);
		}
		b.position(176);
		for (int type = b.getInt(); type != 999; type = b.getInt()) {
			if (type == 2) {
				b.getInt();
				int hasLabel = b.getInt();
				int missing = Math.abs(b.getInt());
				skip(b, 16);
				if (hasLabel == 1) {
					skip(b, (b.getInt() + 3) / 4 * 4);
				}
				skip(b, missing * 8);
			} else if (type == 3) {
				for (int n = b.getInt(); n > 0; n--) {
					skip(b, 8);
					skip(b, ((b.get() & 0xff) + 8) / 8 * 8 - 1);
				}
			} else if (type == 4) {
				skip(b, 4 * b.getInt());
			} else if (type == 6) {
				skip(b, 80 * b.getInt());
			} else if (type == 7) {
				int subtype = b.getInt();
				byte[] data = new byte[b.getInt() * b.getInt()];
				b.get(data);
				if (subtype == 17 || subtype == 18) {
					parseAttributes(new String(data, StandardCharsets.UTF_8), subtype == 18,
							subtype == 17 ? fileAttributes : varAttributes);
				}
			} else {
				throw new IllegalStateException("unknown record type " + type);
			}
		}
	}

	private static void skip(ByteBuffer b, int n) {
		b.position(b.position() + n);
	}

	// Data file: name('value'\n'value'\n)name2(...); variables: var:name(...)name2(...)/var2:...
	private static void parseAttributes(String s, boolean perVariable, List<String[]> out) {
		int i = perVariable ? s.indexOf(':') + 1 : 0;
		while (i < s.length()) {
			int open = s.indexOf('(', i);
			String name = s.substring(i, open);
			i = open + 1;
			while (s.charAt(i) == '\'') {
				int end = s.indexOf("'\n", i + 1);
				out.add(new String[] {name, s.substring(i + 1, end)});
				i = end + 2;
			}
			i++;
			if (perVariable && i < s.length() && s.charAt(i) == '/') {
				i = s.indexOf(':', i) + 1;
			}
		}
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
