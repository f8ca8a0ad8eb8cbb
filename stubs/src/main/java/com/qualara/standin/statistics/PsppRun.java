// Stand-in for the Statistics batch engine: runs a syntax file with Debian's pspp. Used by the stand-in
// Statistics server and by the stand-in local batch program stubs/statisticsb (whose main this is).
package com.qualara.standin.statistics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PsppRun {
	// Output type -> pspp output format. pspp has no OXML or SPW, so both get its viewer file (.spv, a zip of
	// XML members with META-INF/MANIFEST.MF). Another type leaves the format to the output file's name.
	static final Map<String, String> FORMATS = Map.of("text", "txt", "html", "html", "oxml", "spv", "spv", "spv", "spw", "spv");
	private static final Pattern LOCALE = Pattern.compile("(?i)\\s*SET\\s+LOCALE\\s*=\\s*(\\S*?)\\s*\\.\\s*");
	private static final Pattern REPOSITORY = Pattern.compile("(?i)\\s*REPOSITORY\\b");
	private static final Pattern HOST = Pattern.compile("(?i)HOST\\s*=\\s*'([^']*)'");

	private final File copy;
	private final Process process;

	/** Starts pspp on a translated copy of syntax, writing output (relative to dir) in the format of type. */
	public PsppRun(File syntax, String type, String args, File output, File dir) throws IOException {
		copy = new File(Files.createTempDirectory("pspp").toFile(), syntax.getName());  // pspp's messages name the file
		Files.write(copy.toPath(), translate(Files.readAllBytes(syntax.toPath()), args));
		List<String> command = new ArrayList<>(List.of("pspp", copy.getPath(), "-o", output.getPath()));
		String format = FORMATS.get(type.toLowerCase(Locale.ROOT));
		if (format != null)
			command.addAll(List.of("-O", "format=" + format));
		process = new ProcessBuilder(command).directory(dir).inheritIO().start();
	}

	/** pspp's exit status. */
	public int waitFor() throws InterruptedException {
		try {
			return process.waitFor();
		} finally {
			copy.delete();
			copy.getParentFile().delete();
		}
	}

	public void stop() {
		process.destroy();
	}

	/**
	 * The syntax with what pspp cannot take replaced by ECHO notes in the listing: each option of args (first
	 * lines), a REPOSITORY command, a SET LOCALE that names no encoding. A byte-order mark and the charset stay.
	 */
	static byte[] translate(byte[] syntax, String args) {
		int b0 = syntax.length > 1 ? syntax[0] & 0xff : 0, b1 = syntax.length > 1 ? syntax[1] & 0xff : 0;
		boolean utf8 = b0 == 0xef && b1 == 0xbb && syntax.length > 2 && (syntax[2] & 0xff) == 0xbf;
		int mark = utf8 ? 3 : b0 == 0xfe && b1 == 0xff || b0 == 0xff && b1 == 0xfe ? 2 : 0;
		// ISO-8859-1 keeps the bytes of any other charset as they are
		Charset charset = utf8 ? StandardCharsets.UTF_8 : mark == 0 ? StandardCharsets.ISO_8859_1
				: b0 == 0xfe ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_16LE;
		StringBuilder out = new StringBuilder();
		for (String option : args.trim().split("\\s+(?=-)"))
			if (!option.isEmpty())
				out.append(note("option " + option + " not passed on: pspp has no such option"));
		String[] lines = new String(syntax, mark, syntax.length - mark, charset).split("(?<=\n)");
		for (int i = 0; i < lines.length; i++) {
			Matcher locale = LOCALE.matcher(lines[i]);
			if (locale.matches() && !isEncoding(locale.group(1).replaceAll("^['\"]|['\"]$", ""))) {
				out.append(note("SET LOCALE=" + locale.group(1) + " not run: pspp does not know this locale"));
			} else if (REPOSITORY.matcher(lines[i]).lookingAt()) {
				StringBuilder command = new StringBuilder(lines[i]);
				while (!lines[i].isBlank() && !lines[i].strip().endsWith(".") && i + 1 < lines.length)
					command.append(lines[++i]);
				Matcher host = HOST.matcher(command);
				out.append(note("REPOSITORY command" + (host.find() ? " for " + host.group(1) : "") + " not run: pspp has no repository"));
				out.append("\n".repeat((int) Math.max(0, command.chars().filter(c -> c == '\n').count() - 1)));  // keeps line numbers
			} else {
				out.append(lines[i]);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(syntax, 0, mark);
		bytes.writeBytes(out.toString().getBytes(charset));
		return bytes.toByteArray();
	}

	// pspp's SET LOCALE takes an encoding name, or a locale installed on the system (not the ll_CC names sent here)
	private static boolean isEncoding(String name) {
		try {
			return Charset.isSupported(name);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static String note(String text) {
		return "ECHO 'Stand-in note: " + text.replace("'", "''") + "'.\n";
	}

	/** statisticsb -f FILE -type T -out FILE [other options, e.g. -LC_ALL L -language L]; exits with pspp's status. */
	public static void main(String[] argv) throws Exception {
		String syntax = null, type = null, output = null;
		StringBuilder args = new StringBuilder();
		for (int i = 0; i < argv.length; i++) {
			switch (argv[i]) {
			case "-f" -> syntax = argv[++i];
			case "-type" -> type = argv[++i];
			case "-out" -> output = argv[++i];
			default -> args.append(' ').append(argv[i]);
			}
		}
		// stopped (a cancelled job), it stops pspp too
		Runtime.getRuntime().addShutdownHook(new Thread(() -> ProcessHandle.current().children().forEach(ProcessHandle::destroy)));
		System.exit(new PsppRun(new File(syntax), type, args.toString(), new File(output), null).waitFor());
	}
}
