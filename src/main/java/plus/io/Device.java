package plus.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.charset.Charset;

/**
 * Tool for opening input or output with URL.
 */
public final class Device {


	private static final String PREFIX_HTTP_URL = "http:";

	private Device() {
		// Avoid new instances.
	}

	/**
	 * @param file URL for finding resource.
	 * @return An valid URL object, which matches file name.
	 */
	private static URL openURL(final String file) throws MalformedURLException {
		return new URL(file);
	}

	/**
	 * @param file optionally followed by '#' and a charset name.
	 * @param mode any given character selects the default charset, else UTF-8.
	 * @return Charset name from the file, else the default charset name if it is absent.
	 */
	static String getCharset(final String file, final char... mode) {
		// The charset is taken only from URLs; a plain path keeps any '#' as part of the file
		// name, so "a#b.txt" stays a file name.
		final String charset = (file.contains("://") && 0 <= file.indexOf('#'))
				? file.replaceFirst("^.*#", "") : "";
		if (charset.isEmpty()) {
			// Reading and writing plain files pass a mode and get the default charset; HTTP input
			// passes none and falls back to UTF-8.
			return 0 < mode.length ? IoConstants.CHARSET_DEFAULT_NAME : "UTF-8";
		}

		return charset;
	}

	/**
	 * Like {@link java.net.URI#getPath()}, which accept Windows path format "C:\dir\openError.txt".
	 *
	 * @param file valid URI.
	 * @return URI path without "file:///" scheme and fragment, which also enable Windows format.
	 */
	private static String getPath(final String file) {
		return file.contains("://")
				// Remove scheme and fragment.
				? file.replaceAll("^(file:///)|(#[-\\w]+)$", "") : file;
	}

	/**
	 * @param file The URI for resolving input.
	 * @return A valid opened input.
	 */
	public static Reader openInput(final String file) throws IOException {
		// "-" is a shorthand for standard input, checked before any path handling.
		if ("/dev/stdin".equals(file) || "-".equals(file)) {
			return new TextReader(System.in);
		} else if ("/dev/null".equals(file)) {
			return new TextReader(NullInputStream.THIS);
		} else if (file.startsWith(PREFIX_HTTP_URL)) {
			final InputStream in = openURL(file).openStream();
			return new InputStreamReader(in, getCharset(file));
		}

		final String path = getPath(file);
		final InputStream in = new FileInputStream(path);
		try {
			return new InputStreamReader(in, getCharset(file, 'r'));
		} catch (final IOException | RuntimeException e) {
			// An unknown charset: no reader owns the stream yet, so it is closed here.
			in.close();
			throw e;
		}
	}

	/**
	 * @param rid  the right operator expect to be '&gt;' or '&gt;&gt;' within operation `IN [&lt;] op [&gt;]
	 *             (file|capacity|reference)`.
	 * @param file The URI for resolving output.
	 * @return A valid opened output.
	 */
	public static Writer openOutput(final String rid, final String file) throws IOException {
		if ("/dev/stdout".equals(file) || "-".equals(file)) {
			return new PrintWriter(System.out);
		} else if ("/dev/stderr".equals(file)) {
			return new PrintWriter(System.err);
		} else if ("/dev/null".equals(file)) {
			return new OutputStreamWriter(NullOutputStream.THIS);
		}

		// The charset is read from the full string, not the stripped path, so the fragment still
		// selects it.
		final String path = getPath(file);
		// The charset is looked up before the file is opened, so an unknown one leaves no open stream.
		final Charset cs = Charset.forName(getCharset(file, 'w'));
		final FileOutputStream out = openOutputStreamImpl(rid, path);

		return Channels.newWriter(out.getChannel(), cs);
	}

	/**
	 * Open {@link OutputStream} with given <kbd>file</kbd>, which enables `/dev/stdout`.
	 *
	 * @param rid  the right operator expect to be '&gt;' or '&gt;&gt;' within operation `IN [&lt;] op
	 *             [&gt;] (file|capacity|reference)`.
	 * @param file The URI for resolving output.
	 * @return A valid opened stream.
	 */
	public static OutputStream openOutputStream(final String rid, final String file) throws IOException {
		if ("/dev/stdout".equals(file) || "-".equals(file)) {
			return System.out;
		} else if ("/dev/stderr".equals(file)) {
			return System.err;
		} else if ("/dev/null".equals(file)) {
			return NullOutputStream.THIS;
		}

		final String path = getPath(file);
		return openOutputStreamImpl(rid, path);
	}

	/**
	 * @param rid  the right operator expect to be '&gt;' or '&gt;&gt;' within operation `IN [&lt;] op
	 *             [&gt;] (file|capacity|reference)`.
	 * @param file The URI for resolving output stream.
	 * @return A valid opened output stream from file.
	 */
	private static FileOutputStream openOutputStreamImpl(final String rid, final String file) throws IOException {
		// Create parent directory.
		final File dir = new File(file).getParentFile();
		// A missing parent directory is created first; an existing parent or a bare file name with
		// no parent skips this.
		if (null != dir && !dir.exists() && !dir.mkdirs()) {
			throw new IOException("mkdirs: " + dir);
		}

		// Default WRITE mode.
		if (">".equals(rid)) {
			return new FileOutputStream(file);
		}

		// APPEND mode.
		final RandomAccessFile raf = new RandomAccessFile(file, "rw");
		try {
			// Reset pointer to tail position.
			raf.seek(raf.length());
			return new FileOutputStream(raf.getFD());
		} catch (final IOException e) {
			// On failure the file is closed before the error is rethrown, since no stream owns it
			// yet.
			try {
				raf.close();
			} catch (final IOException ignore) {
			}
			throw e;
		}
	}

}
