// Stand-in for the Statistics data file server: an H2 TCP server on 127.0.0.1 that the stand-in
// OpenAccessDriver loads each data file into. Port: savapi.datafile.server.port, default 18886.
package com.qualara.statistics.datafile.jdbc.openaccess;

import com.qualara.configsys.Configuration;
import org.h2.tools.Server;

import java.sql.SQLException;

public class DataFileServer {

	public static Server start(int port) throws SQLException {
		System.setProperty("h2.bindAddress", "127.0.0.1");
		// Each driver connection makes its own in-memory database, so the server must allow that.
		return Server.createTcpServer("-tcpPort", String.valueOf(port), "-ifNotExists").start();
	}

	public static void main(String[] args) throws SQLException {
		String port = Configuration.getPropertyValue("savapi.datafile.server.port");
		Server server = start(Integer.parseInt(port == null || port.isEmpty() ? "18886" : port));
		System.out.println("Data file server listening on " + server.getURL());
	}
}
