package welredex.qanywhere.client.j2se.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends timestamped lines to a log file (to standard error when no file is named); the file is
 * opened for each line, so a file that can't be written fails the call that logs.
 * An information message of severity s is written when s <= the log level;
 * errors are always written.
 */
public class Logger {

	private final String _fileName;
	private final int _level;

	public Logger(String fileName, int level) {
		_fileName = fileName;
		_level = level;
	}

	public void info(String msg) throws IOException {
		info(msg, 1);
	}

	public void info(String msg, int severity) throws IOException {
		if (severity <= _level) {
			write("I", msg);
		}
	}

	public void error(String msg, String msg2, int errorCode) throws IOException {
		write("E", (msg2 == null) ? msg + " (" + errorCode + ")" 
				: msg + ": " + msg2 + " (" + errorCode + ")");
	}

	private synchronized void write(String kind, String text) throws IOException {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		byte[] line = (time + " " + kind + " " + text + System.lineSeparator()).getBytes(StandardCharsets.UTF_8);
		if (_fileName == null) {
			System.err.write(line);
			return;
		}
		try (OutputStream out = new FileOutputStream(_fileName, true)) {
			out.write(line);
		}
	}
}
