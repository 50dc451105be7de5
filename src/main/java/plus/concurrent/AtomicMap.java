/*
 * A FutureMap with object keys and values, built empty at capacity 19 or filled from a given map.
 */
package plus.concurrent;

import java.util.Map;

public class AtomicMap extends FutureMap<Object, Object> {
	private static final long serialVersionUID = 1L;
	private static final int initialCapacity = 19;
	
	public AtomicMap() {
		super(initialCapacity);
	}
	
	public AtomicMap(Map<Object, Object> map) {
		super(map);
	}
}
