// Stand-in for the host platform's SPSSBPkgClient: the client of a Statistics server, set up with the
// properties host, port, desc, username, password, ssl, syntax, output, type and args.
package com.qualara.java_client.core.common;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.log4j.Logger;

public class SPSSBPkgClient implements ISPSSBPkgClient {
	private final Properties properties;
	private int errorCode;
	private volatile Socket socket;
	private volatile boolean disconnected;

	public SPSSBPkgClient(Properties properties) {
		this.properties = properties;
	}

	/**
	 * Sends the properties and the syntax file's bytes to the stand-in Statistics server (protocol: see
	 * com.qualara.standin.statistics.StatisticsServer; plain TCP, ssl is passed on unused) and writes the
	 * output it returns to the output file (and the other files the run wrote, beside it). False when the run
	 * failed, the login was rejected or the connection ended without an answer.
	 */
	public boolean RunRemoteSPSSBSyntaxCommand() {
		try (Socket s = new Socket(properties.getProperty("host"), Integer.parseInt(properties.getProperty("port")))) {
			socket = s;
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			ByteArrayOutputStream job = new ByteArrayOutputStream();
			properties.store(job, null);
			byte[] syntax = Files.readAllBytes(Path.of(properties.getProperty("syntax")));
			out.writeInt(job.size());
			job.writeTo(out);
			out.writeInt(syntax.length);
			out.write(syntax);
			out.flush();
			DataInputStream in = new DataInputStream(s.getInputStream());
			errorCode = in.readInt();
			int length = errorCode == -1 ? -1 : in.readInt();
			if (length >= 0)
				Files.write(Path.of(properties.getProperty("output")), in.readNBytes(length));
			for (int n = errorCode == -1 ? 0 : in.readInt(); n > 0; n--)
				Files.write(Path.of(properties.getProperty("output")).resolveSibling(in.readUTF()), in.readNBytes(in.readInt()));
			return errorCode == 0;
		} catch (IOException e) {
			if (!disconnected)
				Logger.getLogger(SPSSBPkgClient.class).error("Statistics server run ended without an answer", e);
			return false;
		}
	}

	public int getErrorCode() {
		return errorCode;
	}

	/** Ends the connection; the server then stops the run. */
	public void DisconnectFromServer() {
		disconnected = true;
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			Logger.getLogger(SPSSBPkgClient.class).error("closing the Statistics server connection", e);
		}
	}
}
