package plus.io;

import java.io.IOException;
import java.io.Writer;

public final class IoHelper {
	private IoHelper() {
	}

	/**
	 * Copies the lines of an input to out.
	 *
	 * @param input the name of an input, as {@link Device#openInput(String)} takes it.
	 */
	public static void copyline(final String input, final Writer out) throws IOException {
		final TextReader in = TextReader.of(Device.openInput(input));
		// Every line, the last included, is written with "\n" after it; neither in nor out is
		// closed here.
		for (String x; null != (x = in.readLine("\n")); ) {
			out.write(x);
			out.write('\n');
		}
		out.flush();
	}
}
