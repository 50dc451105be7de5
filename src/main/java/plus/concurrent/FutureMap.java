package plus.concurrent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plus.runtime.RunHelper;

/** Concurrent map that stores null values as a placeholder. */
public class FutureMap<K, V> extends ConcurrentHashMap<K, Object> implements ArrayAccessor<K, Object> {
	private static final long serialVersionUID = 1L;
	private static final int initialCapacity = 19;
	
	/**
	 * ConcurrentHashMap rejects null values, so null is stored as Nil and turned back into null on
	 * get and remove.
	 */
	private enum Null { Nil }
	private Object nilToNull(Object value) {
		return (Null.Nil == value)? null: value;
	}
	
	public FutureMap() {
		super(initialCapacity);
	}
	
	public FutureMap(int capacity) {
		super(capacity);
	}
	
	public FutureMap(Map<K, V> map) {
		super(initialCapacity);
		// Each entry goes through put, so keys become their string form and null is stored as Nil.
		map.forEach(this::put);
	}
	
	@Override
	public final Object get(Object key) {
		return nilToNull(super.get(arrayKey(key)));
	}
	
	@Override
	public final Object put(@NotNull K key, @Nullable Object value) {
		// A null passed to put is stored as Nil, so get returns null but containsKey still reports
		// the key.
		Object x = (value != null)? value: Null.Nil;
		return super.put(arrayKey(key), x);
	}
	
	@Override
	public final boolean containsKey(Object key) {
		// ConcurrentHashMap.containsKey asks get, which turns Nil into null; the stored value is asked.
		return null != super.get(arrayKey(key));
	}
	
	@Override
	public final Object remove(@NotNull Object key) {
		return nilToNull(super.remove(arrayKey(key)));
	}
	
	@Override
	public Object getAt(Object key) {
		return get(key);
	}
	@Override
	public void putAt(Object key, Object value) {
		put(arrayKey(key), value);
	}
	
	/**
	 * @param key name or hascode or symbol or number
	 */
	public K arrayKey(Object key) {
		// By default every key is turned into its string form, so 1 and "1" name the same entry.
		return (K) RunHelper.toString(null, key);
	}
}
