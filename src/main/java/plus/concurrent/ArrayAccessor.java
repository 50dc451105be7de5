package plus.concurrent;

/**
 * Indexed access, as the script's VAR[index].
 */
public interface ArrayAccessor<K, V> {
	/**
	 * The index stays an Object; each implementation converts it itself.
	 */
	V getAt(Object index);

	void putAt(Object index, V value);
}
