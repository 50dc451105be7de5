package plus.io;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;

import plus.spawn.system.UtilInterface;

/**
 * Starts a command with `sh -c`; its output and errors are this program's unless read.
 */
public final class Command {
	private Command() {
	}

	private static ProcessBuilder builder(final String cmd) {
		// Our own output goes first, so the outputs stay in order.
		System.out.flush();
		System.err.flush();
		// Standard error always goes to ours; each caller redirects standard output or input.
		return new ProcessBuilder("sh", "-c", cmd).redirectError(ProcessBuilder.Redirect.INHERIT);
	}

	/**
	 * @return a writer to the command's input, which is also its {@link UtilInterface}.
	 */
	public static Writer processWriter(final String cmd) throws IOException {
		// The command's output goes straight to our standard output; only its input is written
		// here.
		final Process p = builder(cmd).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
		return new ProcessWriter(p);
	}

	/**
	 * @return a reader of the command's output.
	 */
	public static Reader processReader(final String cmd) throws IOException {
		// The command reads our standard input; only its output is read here.
		final Process p = builder(cmd).redirectInput(ProcessBuilder.Redirect.INHERIT).start();
		return new TextReader(p.getInputStream());
	}

	/**
	 * A writer to the command's input that also reports its exit status.
	 */
	private static final class ProcessWriter extends OutputStreamWriter implements UtilInterface {
		private final Process process;

		ProcessWriter(final Process process) {
			super(process.getOutputStream());
			this.process = process;
		}

		@Override
		public boolean hasInput() {
			try {
				// Looks at this program's standard input, not the command's.
				return 0 < System.in.available();
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		public void close() {
			try {
				super.close();
			} catch (IOException e) {
				// The command ended without reading all of its input.
				if (process.isAlive()) throw new UncheckedIOException(e);
			}
		}

		@Override
		public int exitValue() {
			try {
				// Blocks until the command ends.
				return process.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				// The interrupt flag is set again; exitValue throws if the process is still
				// running.
				return process.exitValue();
			}
		}
	}
}
