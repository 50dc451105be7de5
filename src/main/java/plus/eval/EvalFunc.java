/*
 * Calls user-defined functions and the built-in library, and provides callable wrappers.
 * userFunction opens a local frame, binds the arguments to the parameters, defaults any parameters
 * left over, runs the body, and catches the return exception for the result. Reference wraps a
 * variable so a callee can read and write the caller's variable. Function captures a closure of
 * the current local context and replays it when applied. ConcurrentFunction runs each apply under
 * one process-wide lock.
 */
package plus.eval;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

import plus.BiBase;
import plus.concurrent.AtomicMap;
import plus.concurrent.AtomicNumber;
import plus.exception.ReturnException;
import plus.lex.Flags;
import plus.lex.Node;
import plus.reflect.Listener;
import plus.runtime.BuiltInVar;
import plus.util.Debug;
import plus.variable.Frame;

/**
 * Evaluates the program for runtime
 */
abstract class EvalFunc extends EvalVar {
	/**
	 * A single static lock shared by every ConcurrentFunction instance.
	 */
	private static final ReentrantLock SYNC = new ReentrantLock();

	/**
	 * A by-reference argument. It holds a cached copy of the variable, and update writes through
	 * and caches the stored result.
	 */
	protected static class Reference extends Listener {
		private final String name, index;
		private Object value;

		Reference(final String name, final String index) {
			this.name = name;
			this.index = index;
			// The value is read when the Reference is created; apply returns this cached copy.
			value = _getRefValue(name, index);
		}

		@Override
		public Object apply(final Object... x) {
			return value;
		}

		@Override
		public Object update(final Object x) {
			value = _putRefValue(name, index, x);
			return value;
		}

		@Override
		public String toString() {
			return name +"["+index+"] "+value;
		}
	}
	
	/**
	 * A callable that, when applied, runs a user function (obj null) or a method on obj through
	 * BiBase._invoke.
	 */
	protected class Function extends Listener {
		private final Object obj;
		private final String name;
		private final Object[] args;
		private final AtomicMap closure; // closure

		Function(final Object obj, final String name, final Object[] args) {
			this.obj = obj;
			this.name = name;
			this.args = args.clone();
			// Captures the local context at creation time; each apply restarts from this closure.
			this.closure = Frame._cloneLocalContext();
		}

		@Override
		public Object apply(final Object... params) {
			// Called with no parameters, it uses the arguments bound at creation.
			final Object[] arr = 0 == params.length ? args : params;
			Frame._startNewContext(closure);
			return null == obj ? EvalFunc.this.userFunction(name, arr, arr) : BiBase._invoke(obj, name, arr);
		}

		@Override
		public Object call() {
			return apply(args);
		}

		@Override
		public String getName() {
			// Drops everything up to the last '$'. For example, "a$b$run" gives "run".
			return name.replaceFirst("^.*[$]", "");
		}

		@Override
		public String toString() {
			return name;
		}
	}

	protected class ConcurrentFunction extends Function {
		ConcurrentFunction(final Object obj, final String name, final Object[] args) {
			super(obj, name, args);
		}

		@Override
		public Object apply(final Object... params) {
			SYNC.lock();
			try {
				return super.apply(params);
			} finally {
				SYNC.unlock();
			}
		}
	}

	/**
	 * Set the parameter of USER-FUNC.
	 *
	 * @param args from code
	 * @param vals to be evaluated.
	 * @return parms of called index
	 */
	@SuppressWarnings("unchecked")
	private int setUserCallParam(final Node.Func fn, final Object[] args, final Object[] vals) {
		// Binds call arguments to parameters in order. Here k walks the arguments and idx the
		// parameters, and the return value is the number of parameters filled.
		assert null != args && null != vals;
		final int argslen = args.length;
		// Passing any argument to a function that declares no parameters is rejected.
		if (1 <= argslen && 0 == fn.argsLength) throw new IllegalArgumentException(fn.name + Debug.objectOf(args));

		int idx = 0;
		for (int k=0; argslen > k; k++) {
			final String id = fn.parm[idx].name;
			final int typ = fn.parm[idx].nType;

			// A varargs parameter takes every remaining argument into one array, so it ends the
			// binding.
			if (Flags.isVarArgs(typ)) {
				final Object[] arr = new Object[argslen - k];
				Object w;
				int i = 0;
				while (argslen > k) {
					if (Flags.isReference(typ)) {
						assert args[k] instanceof Node.YyVariable;
						final Node.YyVariable x = (Node.YyVariable)args[k];
						// Reference varargs wrap each argument variable instead of its value.
						w = new Reference(x.name, mkIndex(x.index)); // Reference
					} else {
						if (!Flags.isArray(typ)) w = vals[k];
						else {
							assert args[k] instanceof Node.NAME;
							final Node.NAME x = (Node.NAME)args[k];
							w = _VARIABLES._allocArray(x.name);
						}
					}
					arr[i] = w;
					k++; i++;
				}
				Frame._putLocalVar(id, arr);
			} else if (!Flags.isArray(typ)) {
				Frame._putLocalVar(id, vals[k]);
			} else { // ARRAY
				final Object x = args[k];
				if (x instanceof Node.NAME) {
					// An array parameter given by name is bound to the caller's array through
					// _allocLocalArray. An array value is stored directly.
					_VARIABLES._allocLocalArray(id, ((Node.NAME)x).name);
				} else if (!(x instanceof AtomicMap) && !(x instanceof Object[])) {
					throw new IllegalStateException("unmatch: "+Debug.objectOf(x));
				} else Frame._putLocalVar(id, x); // an array value, as Function.apply hands it on
			}
			idx++;
		}
		return idx;
	}

	// Local Variable
	private void setUserLocalVars(final Node.Func fn, final int ix) {
		// Gives defaults to the parameters left unfilled, starting at ix. For example, f(a,b,c)
		// called with one argument defaults b and c: varargs become an empty array, arrays a new
		// local array, numbers a new AtomicNumber, strings "", and anything else 0.
		final int len = fn.parm.length;
		for (int i=ix; len>i; i++) {
			final String id = fn.parm[i].name;
			final int typ = fn.parm[i].nType;
			if (Flags.isVarArgs(typ)) Frame._putLocalVar(id, EMPTY_ARRAY);
			else if (Flags.isArray(typ)) _VARIABLES._allocLocalArray(id, null);
			else {
				final Object w;
				if (Flags.isInteger(typ) || Flags.isNumber(typ)) w = new AtomicNumber();
				else if (Flags.isString(typ)) w = "";
				else w = 0;
				Frame._putLocalVar(id, w);
			}
		}
	}

	/**
	 * Calling function
	 */
	Object callFunction(final String name, final Object[] args) {
		// The arguments are evaluated in the caller's frame before dispatch.
		return sTree.func.containsKey(name) ?  userFunction(name, args, evalArgs(args)) : builtinFunction(name, args, evalArgs(args));
	}

	/**
	 * Calling the user-defined function.
	 *
	 * @param name
	 * @param args after setUserCallParam
	 * @param vals evaluated
	 * @return returns as Object
	 */
	Object userFunction(final String name, final Object[] args, final Object[] vals) {
		// The new frame is opened before the parameters are bound, so the bindings land in it.
		Frame._startLocal();
		final Node.Func fn = sTree.func.get(name);
		setUserLocalVars(fn, setUserCallParam(fn, args, vals));
		Object rs;
		try {
			rs = eval(fn.stmt); // go!
		} catch (ReturnException ex) {
			// A return statement ends the body through this exception and carries the result.
			rs = ex.value();
		} finally {
			// The frame is closed also when the body throws.
			Frame._endLocal();
		}
		return rs;
	}

	private Object builtinFunction(final String x, final Object[] args, Object[] vals) {
		/*
		 * Defined in Library
		 */
		if ("INDEX".equals(x)) return 0 == vals.length ? null : _index(vals);
		else if ("cat_".equals(x)) return _cat(vals);
		else if ("double".equals(x)) return _double(vals[0]);
		else if ("float".equals(x)) return _float(vals[0]);
		else if ("long".equals(x)) return _long(vals[0]);
		else if ("int".equals(x)) return _int(vals[0]);
		else if ("gsub".equals(x)) {
			// Both gsub and sub go through preGsub, which may trim the argument list.
			vals = preGsub(args, vals);
			final int cc = gsub(vals);
			// Writes back only when a third, variable argument is still present. A $[0] target is
			// trimmed to two values by preGsub, so nothing is written back for it.
			if (2 < vals.length) postGsub((Node.YyVariable)args[2]);
			return cc;
		} else if ("sub".equals(x)) {
			vals = preGsub(args, vals);
			final int cc = sub(vals);
			if (2 < vals.length) postGsub((Node.YyVariable)args[2]);
			return cc;
		}

		/*
		 * TEST FUNCTION: In case of using builtin.*
		 */
		else if ("assertEquals".equals(x)) return assertEquals(scriptLineNumber(), vals);
		else if ("assertTrue".equals(x)) return assertTrue(scriptLineNumber(), vals);

		else {
			// For an unknown name, prints the sorted user function names to stderr and then fails.
			System.err.println(new TreeSet<String>(sTree.func.keySet()));
			throw new IllegalArgumentException("'" + x+"'");
		}
	}

	private Object[] preGsub(final Object[] args, final Object[] vals) {
		if (2 < args.length) {
			// The third argument of gsub or sub must be a variable node.
			if (!(args[2] instanceof Node.YyVariable)) throw new IllegalArgumentException("Target must be a variable. "+args[2]+" "+args[2].getClass());
			final Node.YyVariable x = (Node.YyVariable)args[2];
			if ("$[0]".equals(x.toString())) return Arrays.copyOf(vals, 2); // $[0]
		}
		return vals;
	}

	private void postGsub(final Node.YyVariable e) {
		// Assigns the string form of BuiltInVar.RESULT to the target variable.
		final String x = BuiltInVar.RESULT.toString();
		_putValue(e.name, mkIndex(e.index), "=", x);
	}
}
