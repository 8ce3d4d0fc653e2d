// A small replacement for the yEnc decoder (ar.com.ktulu.yenc), which no package registry serves: it decodes
// one =ybegin ... =yend block, as News.parsePlainText hands it over.
package ar.com.ktulu.yenc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class YEncDecoder {
	private InputStream in;
	private OutputStream out;
	private String fileName;

	public void setInputStream(InputStream in) {
		this.in = in;
		fileName = null;
	}

	public void setOutputStream(OutputStream out) {
		this.out = out;
	}

	/** The name= of the =ybegin line; the lines before it are skipped. */
	public String getFileName() throws YEncException {
		if (fileName == null) {
			String line;
			do {
				line = readLine();
				if (line == null)
					throw new YEncException("no =ybegin line");
			} while (!line.startsWith("=ybegin "));
			int i = line.indexOf(" name=");
			if (i == -1)
				throw new YEncException("=ybegin line without name=");
			// the name runs to the end of the line and may hold blanks
			fileName = line.substring(i + 6).trim();
		}
		return fileName;
	}

	/** Writes the decoded bytes up to =yend to the output, then flushes and closes it. */
	public void decode() throws YEncException {
		if (out == null)
			throw new YEncException("no output stream");
		try {
			getFileName();
			String line;
			while (true) {
				line = readLine();
				if (line == null)
					throw new YEncException("no =yend line");
				if (line.startsWith("=yend"))
					break;
				if (line.startsWith("=ypart "))
					continue;
				for (int i = 0; i < line.length(); i++) {
					int c = line.charAt(i);
					if (c == '=') {
						if (++i == line.length())
							throw new YEncException("escape at the end of a line");
						c = line.charAt(i) - 64;
					}
					out.write((c - 42) & 0xFF);
				}
			}
			out.flush();
		} catch (IOException e) {
			throw new YEncException(e.toString());
		} finally {
			try {
				out.close();
			} catch (IOException e) {
			}
		}
	}

	// One line without its CR LF, each byte as the char of the same value; null at the end.
	private String readLine() throws YEncException {
		if (in == null)
			throw new YEncException("no input stream");
		try {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1 && b != '\n')
				line.write(b);
			if (b == -1 && line.size() == 0)
				return null;
			byte[] bytes = line.toByteArray();
			int len = bytes.length;
			if (len > 0 && bytes[len - 1] == '\r')
				len--;
			return new String(bytes, 0, len, "ISO-8859-1");
		} catch (IOException e) {
			throw new YEncException(e.toString());
		}
	}
}
