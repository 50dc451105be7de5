/*
 * Starts plus.Main as a separate java process with the test's class path, in a temporary folder,
 * feeds it standard input and collects output, error text and exit status for the tests to check.
 */
package plus;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program as a user does: a new java process per script, in a folder of its own.
 */
public abstract class PlusRun {
	/**
	 * JUnit makes a new folder for each test and deletes it afterwards, so files written by one
	 * test do not reach another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** what a run printed and its exit status */
	public static final class Result {
		public final String out, err;
		public final int code;

		Result(final String out, final String err, final int code) {
			this.out = out;
			this.err = err;
			this.code = code;
		}
	}

	protected File file(final String name, final String text) throws IOException {
		final File f = new File(folder.getRoot(), name);
		Files.writeString(f.toPath(), text);
		return f;
	}

	protected String read(final String name) throws IOException {
		return Files.readString(new File(folder.getRoot(), name).toPath());
	}

	protected Result run(final String input, final String... args) throws Exception {
		final List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "plus.Main"));
		cmd.addAll(Arrays.asList(args));
		final ProcessBuilder pb = new ProcessBuilder(cmd).directory(folder.getRoot());
		// UTC makes time output predictable, and FOO is the value the environ test reads.
		pb.environment().put("TZ", "UTC");
		pb.environment().put("FOO", "bar");
		final File out = folder.newFile(), err = folder.newFile();
		// Output goes to files, so a full pipe buffer cannot stall the child while the test waits
		// for it.
		final Process p = pb.redirectOutput(out).redirectError(err).start();
		p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		// Closing standard input gives the script end of file.
		p.getOutputStream().close();
		if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
		return new Result(Files.readString(out.toPath()), Files.readString(err.toPath()), p.exitValue());
	}

	/** runs and checks standard output */
	protected Result check(final String expected, final String input, final String... args) throws Exception {
		final Result r = run(input, args);
		// Standard error is the failure message, so a mismatch shows what the run reported.
		assertEquals(r.err, expected, r.out);
		return r;
	}
}
