/*
 * Evaluates a call node. A call with no receiver is an awk built-in picked by name after its
 * arguments are evaluated, and split is handled before that evaluation. A call with a receiver
 * first resolves an object or a class, then passes the evaluated arguments to _invoke, which calls
 * the Java method by reflection.
 */
package plus.eval;

import java.io.IOException;
import java.util.Map;

import plus.lex.Node;
import plus.runtime.BuiltInVar;
import plus.runtime.RegExp;
import plus.runtime.RunHelper;
import plus.util.NumHelper;

/**
 * Calls of the awk built-ins that live in RunHelper and RegExp, and of Java methods.
 */
abstract class EvalInvoke extends EvalFunc {
	@SuppressWarnings("unchecked")
	Object invoke(final Node.Invoke e) throws IOException {
		final Object[] args = e.args;
		if (null == e.obj) {
			if ("split".equals(e.name)) {
				// The target array is named, not evaluated.
				final Map<String, Object> arr = (Map<String, Object>) _VARIABLES._allocArray(((Node.YyVariable) args[1]).name);
				final String s = RunHelper.toString(null, eval(args[0]));
				return 2 < args.length ? RunHelper.split(s, arr, RunHelper.toString(null, eval(args[2]))) : RunHelper.split(s, arr);
			}
			final Object[] vals = evalArgs(args);
			switch (e.name) {
			case "length":
				// With no argument, length measures $0.
				return RunHelper.length(0 == vals.length ? BuiltInVar.$.toString() : vals[0]);
			case "substr": {
				final String s = RunHelper.toString(null, vals[0]);
				// With no length argument, the length of the whole string is passed.
				return RunHelper.substr(s, NumHelper.intValue(vals[1]), 2 < vals.length ? NumHelper.intValue(vals[2]) : s.length());
			}
			case "index":
				return RunHelper.indexOf(RunHelper.toString(null, vals[0]), RunHelper.toString(null, vals[1]));
			case "sprintf":
				return RunHelper.sprintf(vals);
			case "match":
				return RegExp.match(vals[0], vals[1]);
			case "system":
				// Buffered prints are flushed first, so they come out before the command's own
				// output.
				flush();
				return RunHelper.system(RunHelper.toString(null, vals[0]));
			case "sleep":
				return RunHelper.sleep(NumHelper.doubleValue(vals[0]));
			case "strftime":
				// Without a time argument, the current time in milliseconds is used.
				return RunHelper.strftime(RunHelper.toString(null, vals[0]), 1 < vals.length ? (long) NumHelper.doubleValue(vals[1]) : System.currentTimeMillis());
			default:
				throw new IllegalArgumentException("'" + e.name + "'");
			}
		}
		final Object target;
		if (e.obj instanceof Node.NAME) {
			// A name that holds no value names a class.
			final String name = ((Node.NAME) e.obj).name;
			// A dotted name such as java.util.List is never looked up as a variable and goes
			// straight to class lookup.
			final Object x = 0 <= name.indexOf('.') ? null : eval(e.obj);
			target = isNil(x) ? classForName(applyImport(name).toString()) : x;
		} else target = eval(e.obj);
		final Object[] vals = new Object[args.length];
		for (int i = 0; args.length > i; i++) {
			// A bare user-function name is handed to Java as a function it can call back.
			if (args[i] instanceof Node.NAME && sTree.func.containsKey(((Node.NAME) args[i]).name)) {
				vals[i] = new ConcurrentFunction(null, ((Node.NAME) args[i]).name, EMPTY_ARRAY);
			} else vals[i] = eval(args[i]);
		}
		return _invoke(target, e.name, vals);
	}
}
