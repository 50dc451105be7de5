/*
 * An unbounded LinkedBlockingQueue used as a channel between threads. Producers append ints,
 * normalised Numbers or Strings, directly or through the Writer from getWriter. Consumers take
 * items through apply or its typed wrappers. close only sets a flag, so queued items can still be
 * taken, and apply returns null once the queue is closed and empty.
 */
package plus.concurrent;

import java.io.InterruptedIOException;
import java.io.Writer;
import java.nio.channels.Channel;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plus.util.NumHelper;

public final class SimpleQueue extends LinkedBlockingQueue<Object> implements Channel {
	private static final long serialVersionUID = 1L;
	/**
	 * The poll timeout makes apply recheck isOpen at least once a millisecond, so it notices close
	 * even when nothing more is offered.
	 */
	private static final long WAIT_MILLIS = 1L;
	
	private final transient Writer writer;
	/**
	 * Volatile so that a close from another thread is seen by a looping apply.
	 */
	private volatile boolean isClosed;
	
	{
		isClosed = false;
		writer = new TWriter();
	}
	
	public void append(int x) {
		super.offer(Integer.valueOf(x));
	}
	
	public void append(Number x) {
		super.offer(NumHelper.normalise(x));
	}
	
	public void append(String x) {
		super.offer(x);
	}
	
	public <E> E apply() throws InterruptedIOException {
		E rs = null;
		
		try {
			// Waits for an item while the queue is open; returns null once it is closed and drained.
			while (null == rs && isOpen()) {
				rs = (E) super.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt status before converting to InterruptedIOException, so
			// callers further up still see the interrupt.
			Thread.currentThread().interrupt();
			throw new InterruptedIOException(e.getMessage());
		}
		
		return rs;
	}
	
	public double doubleValue() throws InterruptedIOException {
		Object x = apply();
		// On a closed, empty queue the result is Double.MIN_VALUE, the smallest positive double,
		// not a negative value.
		return (null == x)? Double.MIN_VALUE: NumHelper.doubleValue(x);
	}
	
	public @Nullable String getValue() throws InterruptedIOException {
		Object x = apply();
		return (null == x)? null: x.toString();
	}
	
	public int intValue() throws InterruptedIOException {
		Object x = apply();
		return (null == x)? Integer.MIN_VALUE: NumHelper.intValue(x);
	}
	
	public Writer getWriter() {
		return writer;
	}
	
	@Override
	public boolean isOpen() {
		// The queue is open while it is unclosed or still holds items.
		return !isClosed || !super.isEmpty();
	}
	
	@Override
	public void close() {
		// Neither wakes waiting consumers nor clears pending items; consumers see the flag on
		// their next poll timeout.
		isClosed = true;
	}
	
	private class TWriter extends Writer {
		@Override
		public void close() {
			SimpleQueue.this.close();
		}
		@Override
		public void flush() {}
		@Override
		public void write(@NotNull char[] buf, int off, int len) {
			// Each write call becomes one queued String, so item boundaries follow the writer's
			// calls.
			SimpleQueue.this.append(String.valueOf(buf, off, len));
		}
		@Override
		public void write(@NotNull String x) {
			SimpleQueue.this.append(x);
		}
	}
}
