// Stand-in for the remote Statistics server: runs the jobs the stand-in SPSSBPkgClient sends with pspp (PsppRun).
// Start: java -cp target/classes com.qualara.standin.statistics.StatisticsServer PORT USER PASSWORD
// Job: properties (username, password, type, args, output, ...) and syntax bytes, each as an int length and bytes.
// Answer: -1 for a wrong login; else pspp's exit status, then the output bytes (length -1: no output file), then
// the count of other files the run wrote beside its output (charts, saved data), each as a name and bytes.
// A client that disconnects during a run stops it. No SSL.
package com.qualara.standin.statistics;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

public class StatisticsServer implements Closeable {
	private final ServerSocket server;
	private final String user, password;

	/** Listens on the loopback port (0: a free one) and serves each connection in its own thread. */
	public StatisticsServer(int port, String user, String password) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.user = user;
		this.password = password;
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				}
			} catch (IOException closed) {
			}
		}, "statistics-server");
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private void serve(Socket socket) {
		Path dir = null;
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			Properties job = new Properties();
			job.load(new ByteArrayInputStream(read(in)));
			byte[] syntax = read(in);
			if (!user.equals(job.getProperty("username")) || !password.equals(job.getProperty("password"))) {
				out.writeInt(-1);
				return;
			}
			dir = Files.createTempDirectory("statistics-job");
			Path syntaxFile = Files.write(dir.resolve("syntax.sps"), syntax);
			File output = dir.resolve(new File(job.getProperty("output")).getName()).toFile();
			PsppRun run = new PsppRun(syntaxFile.toFile(), job.getProperty("type"), job.getProperty("args"), output, dir.toFile());
			// the client sends nothing more: the read ends when it disconnects (or when this answer closes the socket)
			Thread watch = new Thread(() -> {
				try {
					in.read();
				} catch (IOException e) {
				}
				run.stop();
			});
			watch.setDaemon(true);
			watch.start();
			out.writeInt(run.waitFor());
			byte[] bytes = output.exists() ? Files.readAllBytes(output.toPath()) : null;
			out.writeInt(bytes == null ? -1 : bytes.length);
			if (bytes != null)
				out.write(bytes);
			List<Path> beside;
			try (var files = Files.list(dir)) {
				beside = files.filter(f -> Files.isRegularFile(f) && !f.equals(syntaxFile) && !f.toFile().equals(output)).toList();
			}
			out.writeInt(beside.size());
			for (Path f : beside) {
				out.writeUTF(f.getFileName().toString());
				byte[] b = Files.readAllBytes(f);
				out.writeInt(b.length);
				out.write(b);
			}
			out.flush();
		} catch (EOFException probe) {
			// a connection closed before sending a job (the code's reachability probe)
		} catch (IOException | InterruptedException e) {
			System.err.println("statistics server: job ended: " + e);
		} finally {
			if (dir != null)
				try (var files = Files.walk(dir)) {
					files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
				} catch (IOException e) {
					System.err.println("statistics server: " + e);
				}
		}
	}

	private static byte[] read(DataInputStream in) throws IOException {
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return bytes;
	}

	public static void main(String[] args) throws Exception {
		StatisticsServer server = new StatisticsServer(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Statistics server stand-in listening on 127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}
}
