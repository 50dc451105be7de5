package plus.util;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.function.Supplier;

import plus.lex.Node;

/**
 * Remembers the last nodes run, for the error report.
 */
public final class Debug {
	/**
	 * Only the last 8 nodes are kept. Older entries are overwritten in a ring.
	 */
	private static final int SIZE = 8;
	private final Node.Root[] last = new Node.Root[SIZE];
	private final Supplier<String[]> source;
	private int next;
	private Node.Root lastNode;

	/**
	 * @param source the script's lines
	 */
	public Debug(final Supplier<String[]> source) {
		this.source = source;
	}

	/**
	 * @return class and value text, for error messages.
	 */
	public static String objectOf(final Object x) {
		if (null == x) return "null";
		final String value = x instanceof Object[] ? Arrays.deepToString((Object[]) x) : x.toString();
		return x.getClass().getSimpleName() + ": " + value;
	}

	public void log(final Node.Root x) {
		last[next] = x;
		// Wraps to 0 after slot 7, so the array always holds the 8 most recent nodes but not in
		// run order.
		next = (next + 1) % SIZE;
		lastNode = x;
	}

	/**
	 * @return the most recent script line run.
	 */
	public int lineNumber() {
		return null == lastNode ? 0 : lastNode.lineNumber;
	}

	/**
	 * @return the script lines of the last nodes run.
	 */
	public String snap() {
		// The TreeSet drops repeats and sorts, so a loop over one line reports it once.
		final TreeSet<Integer> lines = new TreeSet<>();
		for (Node.Root x: last) {
			if (null != x) lines.add(x.lineNumber);
		}
		final String[] text = source.get();
		final StringBuilder sb = new StringBuilder("recent script lines:");
		for (int i: lines) {
			// Line numbers count from 1. One outside the source prints with empty text instead of
			// throwing.
			sb.append("\n  ").append(i).append(": ").append(0 < i && i <= text.length ? text[i - 1].trim() : "");
		}
		return sb.toString();
	}
}
