package plus.spawn.system;

/**
 * A started command, seen from the program that writes to it.
 */
public interface UtilInterface {
	/**
	 * @return true when this program's standard input has data waiting.
	 */
	boolean hasInput();

	/**
	 * Ends the command's input.
	 */
	void close();

	/**
	 * @return the command's exit status, after waiting for its end.
	 */
	int exitValue();
}
