package plus.reflect;

import java.util.concurrent.Callable;

/**
 * A script value that Java code can call back: as Runnable, as Callable, or by apply.
 */
public abstract class Listener implements Runnable, Callable<Object> {
	public abstract Object apply(Object... x);

	/**
	 * Fails unless a subclass overrides it; the message carries the simple class name and
	 * "update".
	 */
	public Object update(final Object x) {
		throw new UnsupportedOperationException(getName() + ".update");
	}

	@Override
	public Object call() {
		return apply();
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	public void run() {
		// Runs apply with no arguments and drops its result.
		call();
	}
}
