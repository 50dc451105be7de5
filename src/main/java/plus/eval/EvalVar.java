package plus.eval;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;

import org.jetbrains.annotations.Nullable;

import plus.BiAccessor;
import plus.concurrent.Argument;
import plus.concurrent.AtomicNumber;
import plus.io.Command;
import plus.io.Device;
import plus.io.TextReader;
import plus.lex.Parser;
import plus.runtime.BuiltInVar;
import plus.runtime.RunHelper;
import plus.spawn.system.UtilInterface;
import plus.util.Debug;
import plus.util.NumHelper;

/**
 * Variables, inputs and outputs of the evaluator.
 */
public abstract class EvalVar extends BiAccessor {
	private static final String STDOUT = "/dev/stdout";

	Parser.SyntaxTree sTree;
	boolean isGlobalDef;
	final Debug logging = new Debug(() -> sTree.source);

	/** range patterns that are on */
	private final Map<String, Boolean> ranges = new HashMap<>();
	/**
	 * Keyed by file or command; insertion order makes flush and close go in the order of opening.
	 */
	private final Map<String, Writer> outputs = new LinkedHashMap<>();
	/**
	 * Keyed by rid plus name, so a file and a command with the same text are separate inputs.
	 */
	private final Map<String, TextReader> inputs = new HashMap<>();
	/** the main input being read, null before the first and after the last */
	@Nullable
	private String mainInput;
	/**
	 * Set by the first nextfile; after that, an empty ARGV no longer falls back to standard input.
	 */
	private boolean hasMainInput;

	@Nullable
	abstract Object eval(Object node);

	/**
	 * @return a field, a built-in variable, or a variable's plain value.
	 */
	Object _getValue(final String name, final String index) {
		if ("$".equals(name)) return BuiltInVar.$.getAt(index);
		final BuiltInVar x = BuiltInVar.forName(name);
		if (null != x) return x.getAt(index);
		return _strip(_VARIABLES._getAt(name, index));
	}

	/**
	 * Stores a value with an operator; a compound operator first makes a number of the old value.
	 */
	Object _putValue(final String name, final String index, final String op, final Object value) {
		final boolean assign = "=".equals(op);
		// For a compound operator the right side is also made a number.
		final Object v = assign ? value : NumHelper.numberValue(value);
		final BuiltInVar x = BuiltInVar.forName(name);
		if (null != x) {
			// With no index the built-in as a whole applies op.
			if (null == index) return x.calculate(op, v);
			if (assign) {
				x.putAt(index, v);
				return v;
			}
			final double d = AtomicNumber.calculate(op, x.getAt(index), v).doubleValue();
			x.putAt(index, NumHelper.normalise(d));
			return NumHelper.normalise(AtomicNumber.postIncDec(op, d));
		}
		if (!assign) {
			final Object old = _VARIABLES._getAt(name, index);
			// An old value that is not a Number is first replaced by its number, so _putAt
			// computes on a Number.
			if (!(old instanceof Number)) _VARIABLES._putAt("=", name, index, NumHelper.numberValue(old));
		}
		return _VARIABLES._putAt(op, name, index, v);
	}

	/**
	 * @return null for no index, else the evaluated parts joined by SUBSEP.
	 */
	@Nullable
	String mkIndex(@Nullable final Object[] index) {
		return null == index || 0 == index.length ? null : _index(evalArgs(index));
	}

	Object[] evalArgs(final Object[] args) {
		final Object[] rs = new Object[args.length];
		for (int i = 0; args.length > i; i++) rs[i] = eval(args[i]);
		return rs;
	}

	/**
	 * @return a map's keys, an array's indexes.
	 */
	Iterator<?> iterator(final Object x) {
		// The keys are copied into a list, so the loop body may add or remove entries of the map.
		if (x instanceof Map) return new ArrayList<>(((Map<?, ?>) x).keySet()).iterator();
		// An array yields indexes 0 to length-1; any other value yields nothing.
		if (x instanceof Object[]) return IntStream.range(0, ((Object[]) x).length).iterator();
		return Collections.emptyIterator();
	}

	/**
	 * Range pattern: on from a record where left holds through the record where right holds.
	 */
	boolean _p2p(final String name, final Object left, final Object right) {
		// Once on, left is not tested again; right is tested on the starting record too, so one
		// record can open and close the range.
		if (!Boolean.TRUE.equals(ranges.get(name)) && !_if(left)) return false;
		ranges.put(name, !_if(right));
		return true;
	}

	/**
	 * @return the full class name: an import, a name with a dot, else java.lang.
	 */
	Object applyImport(final String name) {
		final String x = sTree.imports.get(name);
		if (null != x) return x;
		return 0 <= name.indexOf('.') ? name : "java.lang." + name;
	}

	int scriptLineNumber() {
		return logging.lineNumber();
	}

	void _newArgs(final String[] args, final Object owner) {
		BuiltInVar.ARGV.put(new Argument(args, owner));
	}

	/*
	 * Output
	 */

	private Writer output(final String rid, final String file) throws IOException {
		// "", "-" and "/dev/stdout" share the STDOUT entry and so one writer.
		final String name = file.isEmpty() || "-".equals(file) ? STDOUT : file;
		Writer w = outputs.get(name);
		if (null == w) {
			if ("|".equals(rid)) {
				flush();
				w = Command.processWriter(name);
			} else w = Device.openOutput(">>".equals(rid) ? rid : ">", name);
			outputs.put(name, w);
		}
		return w;
	}

	Object print(final String rid, final String file, final Object[] vals) throws IOException {
		// print with no values prints $0.
		final Object[] x = 0 == vals.length ? new Object[] {BuiltInVar.$.toString()} : vals;
		output(rid, file).write(RunHelper.concat(BuiltInVar.OFS.toString(), BuiltInVar.OFMT.toString(), x) + BuiltInVar.ORS);
		return 0;
	}

	Object _printf(final String rid, final String file, final Object[] vals) throws IOException {
		output(rid, file).write(RunHelper.sprintf(vals));
		return 0;
	}

	/**
	 * Flushes every output, so that a command started next writes after them.
	 */
	void flush() throws IOException {
		for (Writer w: outputs.values()) w.flush();
	}

	/**
	 * Flushes and closes every output, command and input opened.
	 */
	void close() {
		try {
			flush();
		} catch (IOException e) {
			System.err.println("close: " + e);
		}
		for (Map.Entry<String, Writer> x: outputs.entrySet()) {
			try {
				// A command is closed and then waited for; names under /dev/ are only flushed, not
				// closed.
				if (x.getValue() instanceof UtilInterface) {
					((UtilInterface) x.getValue()).close();
					((UtilInterface) x.getValue()).exitValue();
				} else if (!x.getKey().startsWith("/dev/")) x.getValue().close();
			} catch (IOException e) {
				System.err.println("close: " + x.getKey() + ": " + e);
			}
		}
		for (TextReader x: inputs.values()) {
			try {
				x.close();
			} catch (IOException e) {
				System.err.println("close: " + e);
			}
		}
		// Cleared, so a later print or getline opens its target again.
		outputs.clear();
		inputs.clear();
	}

	/*
	 * Input
	 */

	/**
	 * Reads a record into field index ("0" or 0: $0 and NF).
	 */
	@Nullable
	String getline(final String rid, final Object file, final Object index) throws IOException {
		final String line = getline(rid, file.toString());
		if (null != line) BuiltInVar.$.putAt(index, line);
		return line;
	}

	/**
	 * Reads a record; rid "" with no file reads the main input and counts NR and FNR.
	 */
	@Nullable
	String getline(final String rid, final String file) throws IOException {
		final boolean plain = rid.isEmpty() && file.isEmpty();
		// Plain getline opens the first input through nextfile; after ARGV is used up mainInput is
		// null and every read returns null.
		final String name = plain ? (hasMainInput ? mainInput : nextfile().toString()) : file;
		if (null == name || name.isEmpty()) return null;
		final String key = rid + name;
		TextReader r = inputs.get(key);
		if (null == r) {
			try {
				if ("|".equals(rid)) {
					flush();
					r = TextReader.of(Command.processReader(name));
				} else r = TextReader.of(Device.openInput(name));
			} catch (IOException e) {
				BuiltInVar.ERRNO.put(e.toString());
				// ERRNO is set in every case; only reads with an empty rid also report on stderr.
				if (rid.isEmpty()) System.err.println("can not open: " + e);
				return null;
			}
			inputs.put(key, r);
		}
		final String line = RunHelper.getlineImpl(r);
		if (null != line && plain) {
			// NR and FNR count only records of the main input.
			BuiltInVar.NR.calculate("+", 1);
			BuiltInVar.FNR.calculate("+", 1);
		}
		return line;
	}

	/**
	 * Moves the main input to the next file of ARGV: standard input when the arguments name no
	 * file, "" when done.
	 */
	Object nextfile() {
		if (null != mainInput) {
			// The main input was stored under "" + name, which equals its name, so it is found
			// here.
			final TextReader r = inputs.remove(mainInput);
			try {
				if (null != r) r.close();
			} catch (IOException e) {
				System.err.println("close: " + e);
			}
		}
		Object x = ((Argument) BuiltInVar.ARGV.get()).next();
		// Only the first call falls back to "-"; later calls with nothing left leave mainInput
		// null.
		if (!hasMainInput && !exists(x)) {
			x = "-";
			BuiltInVar.FILENAME.put(x);
		}
		hasMainInput = true;
		mainInput = exists(x) ? x.toString() : null;
		// FNR restarts at 0 for each input.
		BuiltInVar.FNR.put(0);
		return x;
	}
}
