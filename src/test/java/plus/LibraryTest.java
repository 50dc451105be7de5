/*
 * Calls library classes directly from Java, without starting a script, to check concurrent
 * updates, queue draining and null handling.
 */
package plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import plus.concurrent.AtomicMap;
import plus.concurrent.AtomicNumber;
import plus.concurrent.SimpleQueue;
import plus.variable.DelegateVar;

/**
 * Library classes that no script reaches, called from Java.
 */
public class LibraryTest {
	@Test
	public void atomicNumberKeepsEveryUpdate() throws Exception {
		final AtomicNumber an = new AtomicNumber(0);
		final Thread[] ts = new Thread[4];
		for (int i = 0; ts.length > i; i++) {
			ts[i] = new Thread(() -> {
				// Four threads add 1 each 200000 times; any lost update would leave the total
				// below 800000.
				for (int k = 0; 200000 > k; k++) an.plus(1);
			});
			ts[i].start();
		}
		for (Thread t: ts) t.join();
		assertEquals("800000", an.toString());
	}

	@Test
	public void queueIsDrainedAfterCloseAndWaitedOn() throws Exception {
		final SimpleQueue q = new SimpleQueue();
		final Writer w = q.getWriter();
		w.write("a");
		w.write("b");
		w.close();
		assertEquals("a", q.getValue());
		assertEquals("b", q.getValue());
		// Each write is one value; after close and once drained, getValue returns null.
		assertNull(q.getValue());

		final SimpleQueue late = new SimpleQueue();
		new Thread(() -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				// append at once
			}
			late.append("late");
			late.close();
		}).start();
		// getValue waits for the value appended after about 300 ms instead of returning null at
		// once.
		assertEquals("late", late.getValue());
	}

	@Test
	public void mapFromAMapKeepsItsRules() {
		final Map<Object, Object> src = new HashMap<>();
		src.put(1, "a");
		src.put("n", null);
		final AtomicMap m = new AtomicMap(src);
		// The Integer key 1 is found by the text "1", and a key mapped to null stays present.
		assertEquals("a true null", m.get("1") + " " + m.containsKey("n") + " " + m.get("n"));
	}

	@Test
	public void delegateOfNull() {
		final DelegateVar d = new DelegateVar(null);
		// A delegate of null reads as 0, has length 0 and prints as empty text.
		assertEquals("0.0 0 []", d.doubleValue() + " " + d.length() + " [" + d + "]");
	}
}
