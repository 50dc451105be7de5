package plus.reflect;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import plus.runtime.RunHelper;
import plus.util.NumHelper;

/**
 * Calls of public Java methods from the script.
 */
public final class Reflection {
	private Reflection() {
	}

	/**
	 * @return obj is not null and has a public method name, or a setter set+Name, with
	 *         args.length parameters.
	 */
	public static boolean has(final Object obj, final String name, final Object[] args) {
		if (null == obj) return false;
		// name must not be empty, since substring(0, 1) throws on it; "size" gives the setter
		// "setSize".
		final String setter = "set" + name.substring(0, 1).toUpperCase() + name.substring(1);
		for (Method m: typeOf(obj).getMethods()) {
			// Only the parameter count is compared here, not the parameter types.
			if ((name.equals(m.getName()) || setter.equals(m.getName())) && args.length == m.getParameterCount()) return true;
		}
		return false;
	}

	private static Class<?> typeOf(final Object obj) {
		return obj instanceof Class ? (Class<?>) obj : obj.getClass();
	}

	/**
	 * Calls the matching public method; a Class as obj calls a static one.
	 */
	public static Object invoke(final Object obj, final String name, final Object[] args) {
		// For a Class, only static methods are searched on the first try.
		Method best = find(typeOf(obj), name, args, obj instanceof Class);
		// A Class without such a static method is called as an object: c.getSimpleName()
		final boolean isStatic = null != best && obj instanceof Class;
		if (null == best && obj instanceof Class) best = find(Class.class, name, args, false);
		if (null == best) {
			throw new IllegalArgumentException("no method: " + typeOf(obj).getName() + "." + name + "/" + args.length);
		}
		try {
			// A static method gets null as its receiver.
			return accessible(best).invoke(isStatic ? null : obj, convertAll(best, args));
		} catch (InvocationTargetException e) {
			// The exception thrown inside the method is rethrown unwrapped, even when it is a
			// checked one.
			throw Reflection.<RuntimeException>sneaky(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Method find(final Class<?> type, final String name, final Object[] args, final boolean isStatic) {
		Method best = null;
		int bestScore = -1;
		for (Method m: type.getMethods()) {
			if (!name.equals(m.getName()) || isStatic != Modifier.isStatic(m.getModifiers())) continue;
			final int score = score(m, args);
			// A strict comparison means that on a tie the method found first is kept.
			if (bestScore < score) {
				best = m;
				bestScore = score;
			}
		}
		return best;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Throwable> T sneaky(final Throwable e) throws T {
		throw (T) e;
	}

	/**
	 * A public method of a class that is not public is called through a public type that has it.
	 */
	private static Method accessible(final Method m) {
		if (Modifier.isPublic(m.getDeclaringClass().getModifiers())) return m;
		// Walks up the superclasses, trying each one's public interfaces and then its public
		// superclass for the same signature.
		for (Class<?> c = m.getDeclaringClass(); null != c; c = c.getSuperclass()) {
			for (Class<?> t: c.getInterfaces()) {
				try {
					if (Modifier.isPublic(t.getModifiers())) return t.getMethod(m.getName(), m.getParameterTypes());
				} catch (NoSuchMethodException e) {
					// not in this type
				}
			}
			final Class<?> s = c.getSuperclass();
			try {
				if (null != s && Modifier.isPublic(s.getModifiers())) return s.getMethod(m.getName(), m.getParameterTypes());
			} catch (NoSuchMethodException e) {
				// not in this type
			}
		}
		// With no public type found, the method is returned as it is.
		return m;
	}

	/**
	 * @return how well the arguments fit the parameters, -1 when they do not.
	 */
	private static int score(final Method m, final Object[] args) {
		final Class<?>[] types = m.getParameterTypes();
		final int n = types.length;
		final boolean varargs = m.isVarArgs();
		// A varargs method needs at least n - 1 arguments; any other needs exactly n.
		if (varargs ? args.length < n - 1 : args.length != n) return -1;
		// A fixed-arity method starts one point higher, so it wins over a varargs method with the
		// same argument fits.
		int score = varargs ? 0 : 1;
		for (int i = 0; args.length > i; i++) {
			// Arguments from the last parameter onward are checked against the varargs component
			// type.
			final Class<?> t = varargs && i >= n - 1 ? types[n - 1].getComponentType() : types[i];
			final int s = fit(t, args[i]);
			if (0 > s) return -1;
			score += s;
		}
		return score;
	}

	private static int fit(final Class<?> type, final Object x) {
		final Class<?> t = wrap(type);
		// null fits any reference type with a low score, and no primitive type.
		if (null == x) return type.isPrimitive() ? -1 : 1;
		// A number is judged by its plain value: a fraction fits double and float before int and long.
		final Object v = x instanceof Number ? NumHelper.normalise((Number) x) : x;
		// An exact type scores 4, whether it matches the value as given or its normalised form.
		if (t == x.getClass() || t == v.getClass()) return 4;
		// A script function is Runnable and Callable; as Callable its result comes back.
		if (x instanceof Callable && Callable.class == t) return 4;
		// A subtype or an implemented interface scores 3.
		if (t.isInstance(x)) return 3;
		// Text always scores 2 here; a Double value scores 1 unless the parameter is Float.
		if (Number.class.isAssignableFrom(t) && (x instanceof Number || x instanceof CharSequence)) return v instanceof Double && Float.class != t ? 1 : 2;
		// Any value can become text, so String and CharSequence accept everything at the lowest
		// score.
		if (String.class == t || CharSequence.class == t) return 1;
		return -1;
	}

	private static Class<?> wrap(final Class<?> t) {
		if (!t.isPrimitive()) return t;
		if (int.class == t) return Integer.class;
		if (long.class == t) return Long.class;
		if (double.class == t) return Double.class;
		if (float.class == t) return Float.class;
		if (short.class == t) return Short.class;
		if (byte.class == t) return Byte.class;
		if (char.class == t) return Character.class;
		if (boolean.class == t) return Boolean.class;
		return Void.class;
	}

	private static Object[] convertAll(final Method m, final Object[] args) {
		final Class<?>[] types = m.getParameterTypes();
		final int n = types.length;
		// One slot for each parameter; surplus arguments only occur with varargs.
		final Object[] rs = new Object[n];
		for (int i = 0; n > i; i++) {
			if (m.isVarArgs() && n - 1 == i) {
				// The rest of the arguments are packed into the varargs array.
				final Class<?> c = types[i].getComponentType();
				// args.length - i may be 0, which gives an empty array.
				final Object arr = Array.newInstance(c, args.length - i);
				for (int k = i; args.length > k; k++) Array.set(arr, k - i, convert(c, args[k]));
				rs[i] = arr;
			} else rs[i] = convert(types[i], args[i]);
		}
		return rs;
	}

	private static Object convert(final Class<?> type, final Object x) {
		final Class<?> t = wrap(type);
		// Numbers are never returned as they are here, even when they are already instances of t.
		if (null == x || (t.isInstance(x) && !(x instanceof Number))) return x;
		if (Integer.class == t) return NumHelper.intValue(x);
		// Long goes through double, so values above 2^53 lose precision.
		if (Long.class == t) return (long) NumHelper.doubleValue(x);
		if (Double.class == t) return NumHelper.doubleValue(x);
		if (Float.class == t) return (float) NumHelper.doubleValue(x);
		// Short and Byte are cast from int and wrap around: 300 as a byte gives 44.
		if (Short.class == t) return (short) NumHelper.intValue(x);
		if (Byte.class == t) return (byte) NumHelper.intValue(x);
		if (String.class == t || CharSequence.class == t) return RunHelper.toString(null, x);
		return x instanceof Number && (Object.class == t || Number.class == t) ? NumHelper.normalise((Number) x) : x;
	}
}
