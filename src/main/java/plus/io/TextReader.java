package plus.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

import plus.runtime.RegExp;

/**
 * Reads records separated by RS: "\n" lines, one other character, "" paragraphs (blank lines
 * separate), a longer RS is a regular expression.
 */
public class TextReader extends Reader {
	private static final int CHUNK = 8192;
	private static final Pattern RX_PARAGRAPH = Pattern.compile("\n\n+");
	private final Reader in;
	private final StringBuilder buf = new StringBuilder();
	private int pos;
	private boolean eof;
	private String rt = "";

	public TextReader(final InputStream in) {
		// InputStreamReader without a charset decodes with the platform default.
		this(new InputStreamReader(in));
	}

	public TextReader(final Reader in) {
		this.in = in;
	}

	/**
	 * @return the reader as a TextReader.
	 */
	public static TextReader of(final Reader in) {
		return in instanceof TextReader ? (TextReader) in : new TextReader(in);
	}

	/**
	 * Reads more input into the buffer.
	 *
	 * @return false at the end of input.
	 */
	private boolean fill() throws IOException {
		if (eof) return false;
		// Consumed text is dropped only after more than a chunk of it has gathered, so the buffer
		// is not shifted on every read. Positions held across a fill must be taken relative to
		// pos.
		if (CHUNK < pos) {
			buf.delete(0, pos);
			pos = 0;
		}
		final char[] cbuf = new char[CHUNK];
		final int n = in.read(cbuf);
		// A negative count means the end of input. After it, fill never reads again.
		if (0 > n) eof = true;
		else buf.append(cbuf, 0, n);
		return !eof;
	}

	/**
	 * @return the record from pos to start, where the separator [start, end) begins.
	 */
	private String take(final int start, final int end) {
		final String x = buf.substring(pos, start);
		rt = buf.substring(start, end);
		pos = end;
		return x;
	}

	/**
	 * @return the rest of the input; a paragraph leaves its trailing newlines in RT.
	 */
	@Nullable
	private String rest(final boolean paragraph) {
		if (pos >= buf.length()) return null;
		final String x = buf.substring(pos);
		pos = buf.length();
		final String y = paragraph ? x.replaceFirst("\n+$", "") : x;
		// RT is the part that was cut off. In paragraph mode "a\n\n" gives the record "a" and RT
		// "\n\n". Otherwise RT is empty.
		rt = x.substring(y.length());
		return y;
	}

	/**
	 * @param rs the record separator
	 * @return the next record, or null at the end of input.
	 */
	@Nullable
	public String readLine(final String rs) throws IOException {
		// A single character is found with a plain search, which resumes after the text already
		// searched.
		if (1 == rs.length()) {
			int from = pos;
			while (true) {
				final int i = buf.indexOf(rs, from);
				if (0 <= i) return take(i, i + 1);
				// Searched text is kept relative to pos, which fill may move.
				from = buf.length() - pos;
				if (!fill()) return rest(false);
				from += pos;
			}
		}
		if (rs.isEmpty()) {
			// Paragraph mode: leading newlines are skipped.
			while (true) {
				while (pos < buf.length() && '\n' == buf.charAt(pos)) pos++;
				if (pos < buf.length() || !fill()) break;
			}
		}
		final Pattern p = rs.isEmpty() ? RX_PARAGRAPH : RegExp.compile(rs);
		while (true) {
			final Matcher m = p.matcher(buf);
			m.region(pos, buf.length());
			// An empty match would leave pos where it is, so it never ends a record.
			final boolean found = m.find() && m.end() > m.start();
			// A match that touches the end of the buffer might grow with more input ("\n\n"
			// followed by "\n"). It is taken only at the end of input.
			if (found && (!m.hitEnd() || eof)) return take(m.start(), m.end());
			if (!fill()) return rest(rs.isEmpty());
		}
	}

	/**
	 * @return the text that ended the last record.
	 */
	public String getRT() {
		return rt;
	}

	@Override
	public int read(final char[] cbuf, final int off, final int len) throws IOException {
		// Text already buffered by readLine is handed out first. Only then does the underlying
		// reader go on.
		if (pos < buf.length()) {
			final int n = Math.min(len, buf.length() - pos);
			buf.getChars(pos, pos + n, cbuf, off);
			pos += n;
			return n;
		}
		return in.read(cbuf, off, len);
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
