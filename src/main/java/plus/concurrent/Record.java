/*
 * Keeps the current record text and its fields in step: writing $0 re-splits it into fields,
 * writing a field rebuilds $0 with OFS, and each change updates NF. Reads turn text that looks
 * numeric into a number through NumHelper.toStringNumber.
 */
package plus.concurrent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import plus.runtime.BuiltInVar;
import plus.runtime.RunHelper;
import plus.util.NumHelper;

/**
 * The record $0 and its fields $1..$NF.
 */
public final class Record implements ArrayAccessor<Object, Object> {
	private String line = "";
	private final List<Object> fields = new ArrayList<>();

	/**
	 * Splits $0 by FIELDWIDTHS when that is set, else by FS.
	 */
	private void split() {
		fields.clear();
		// FIELDWIDTHS "3 2" on "abcdef" gives "abc" and "de"; the trailing "f" is dropped, and on
		// "ab" the loop stops after "ab", so NF is 1.
		final String widths = BuiltInVar.FIELDWIDTHS.toString().trim();
		if (widths.isEmpty()) {
			fields.addAll(Arrays.asList(RunHelper.split2Array(line, BuiltInVar.FS.toString())));
		} else {
			int p = 0;
			for (String w: widths.split("\\s+")) {
				if (p >= line.length()) break;
				final int end = Math.min(line.length(), p + Integer.parseInt(w));
				fields.add(line.substring(p, end));
				p = end;
			}
		}
		BuiltInVar.NF.put(fields.size());
	}

	@Override
	public synchronized Object getAt(final Object index) {
		final int i = NumHelper.intValue(index);
		if (0 == i) return NumHelper.toStringNumber(line);
		// An index past NF reads as "" without growing the field list.
		if (fields.size() < i) return "";
		final Object x = fields.get(i - 1);
		return x instanceof String ? NumHelper.toStringNumber((String) x) : x;
	}

	/**
	 * Field 0 sets the record and NF; another field grows NF as needed and rebuilds $0 with OFS.
	 */
	@Override
	public synchronized void putAt(final Object index, final Object value) {
		final int i = NumHelper.intValue(index);
		if (0 == i) {
			line = RunHelper.toString(null, value);
			split();
			return;
		}
		while (fields.size() < i) fields.add("");
		fields.set(i - 1, value);
		line = RunHelper.concat(BuiltInVar.OFS.toString(), null, fields.toArray());
		BuiltInVar.NF.put(fields.size());
	}

	@Override
	public String toString() {
		return line;
	}
}
