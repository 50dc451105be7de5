package plus.lex;

import java.util.ArrayList;

public final class LexArray<E> extends ArrayList<E> {
	private static final long serialVersionUID = 1L;

	/**
	 * An empty list yields just start followed by end.
	 */
	public String mkString(final String start, final String sep, final String end) {
		final StringBuilder sb = new StringBuilder(start);
		for (final Object x : this) {
			sb.append(x).append(sep);
		}
		// Drop the trailing separator.
		if (!isEmpty()) {
			// Only trimmed when something was appended, otherwise start itself would be cut.
			sb.setLength(sb.length() - sep.length());
		}
		return sb.append(end).toString();
	}

	/**
	 * @return the elements as a new {@link String}[], clearing this list.
	 */
	public String[] moveArray() {
		final String[] arr = new String[super.size()];
		for (int i = 0; super.size() > i; ++i) {
			arr[i] = (String) get(i);
		}
		super.clear();
		return arr;
	}

	/**
	 * @return a shallow copy from {@link #cloneList()}, clearing this list.
	 */
	public LexArray<E> moveList() {
		// The copy is taken before clearing, so it keeps the elements.
		final LexArray<E> arr = cloneList();
		super.clear();
		return arr;
	}

	/**
	 * @return A new instance from {@link #clone}.
	 */
	public LexArray<E> cloneList() {
		return (LexArray<E>) clone();
	}

}
