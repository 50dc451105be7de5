package plus.variable;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import plus.concurrent.AtomicMap;
import plus.concurrent.AtomicNumber;
import plus.eval.EvalVar;
import plus.util.NumHelper;

/**
 * Singleton variable store: one global map shared by all threads, plus per-thread closure and
 * local maps, each with a stack of saved copies where index 0 holds the most recent.
 */
public final class Frame {

    /**
     * Shared by every thread; lookups fall back to it when a name is found in neither the thread's
     * local map nor its closure map.
     */
    public static final AtomicMap GLOBALS = new AtomicMap();
    private static final String EMPTY_VALUE = null;

    /**
     * Closure variables are those inherited from enclosing scopes; the two stacks hold copies
     * pushed by _startLocal and popped by _endLocal, so those calls must come in pairs.
     */
    private static final ThreadLocal<AtomicMap> CLOSURE = ThreadLocal.withInitial(AtomicMap::new);
    private static final ThreadLocal<AtomicMap> LOCAL = ThreadLocal.withInitial(AtomicMap::new);
    private static final ThreadLocal<ArrayList<AtomicMap>> CLOSURESTACK = ThreadLocal.withInitial(ArrayList::new);
    private static final ThreadLocal<ArrayList<AtomicMap>> LOCALSTACK = ThreadLocal.withInitial(ArrayList::new);

    /**
     * Both locks belong to the singleton, so they serialize calls across all threads; the get/put
     * pair and the ref-var pair use separate locks and do not block each other.
     */
    private final ReentrantLock varLock = new ReentrantLock();
    private final ReentrantLock refVarLock = new ReentrantLock();
    private Frame() {}
    private static final Frame singleton = new Frame();

    public static Frame getInstance() {
        return singleton;
    }

    /**
     * Returns the first map, in argument order, that holds the name, else the fallback; e.g. with
     * "a" only in closure, find("a", GLOBALS, local, closure) returns closure, and with "a"
     * nowhere it returns GLOBALS.
     */
    private static AtomicMap find(String name, AtomicMap undefined, AtomicMap... container) {
        for (AtomicMap map: container) {
            if (map.containsKey(name)) return map;
        }
        return undefined;
    }

    /**
     * A missing or non-map value is replaced by a new empty AtomicMap, so a scalar with the same
     * name is overwritten.
     */
    private static Map<?, ?> getArray(String name, AtomicMap frame) {
        Object x = frame.get(name);
        if (x instanceof Map) return (Map<?, ?>) x;

        AtomicMap arr = new AtomicMap();
        frame.put(name, arr);
        return arr;
    }

    @SuppressWarnings("unchecked")
    private static void updateStack(String name, Object x) {
        if (null == x) throw new NullPointerException(name);

        for (AtomicMap map: LOCALSTACK.get()) {
            if (null != map.replace(name, x)) break;
        }

        for (AtomicMap map: CLOSURESTACK.get()) {
            if (null != map.replace(name, x)) break;
        }
    }

    /**
     * With two numbers, a plain stored number is swapped in place for an AtomicNumber once, then
     * the op runs on it and its result is returned; otherwise only "=" is allowed, so "+=" on a
     * string throws.
     */
    private static Object calculate(AtomicMap frame, Object index, String op, Object value) {
        String k = (String) frame.arrayKey(index);
        Object x = frame.get(k);

        if ((x instanceof Number) && (value instanceof Number)) {
            if (!(x instanceof AtomicNumber)) {
                x = EvalVar._cloneAtom(x);
                frame.put(k, x);
            }

            return ((AtomicNumber)x).calculate(op, value);
        }
        if ("=".equals(op)) {
            frame.put(k, value);
            return value;
        }
        throw new IllegalArgumentException(x + " " + op + " " + value);
    }

    public static Object _putLocalVar(String name, Object value) {
        LOCAL.get().put(name, value);
        return value;
    }

    public static AtomicMap _cloneLocalContext() {
        return new AtomicMap(LOCAL.get());
    }

    /**
     * Copies the snapshots back into the existing maps, so references held elsewhere stay valid;
     * an unmatched call throws IndexOutOfBoundsException from remove(0) on an empty list.
     */
    public static void _endLocal() {
        AtomicMap closure = CLOSURE.get();
        closure.clear();
        closure.putAll(
            CLOSURESTACK.get().remove(0));

        AtomicMap local = LOCAL.get();
        local.clear();
        local.putAll(LOCALSTACK.get().remove(0));
    }

    /**
     * Discards every scope and snapshot for this thread, including any left unbalanced.
     */
    public static void _startBlockContext() {
        CLOSURE.get().clear();
        CLOSURESTACK.get().clear();

        LOCAL.get().clear();
        LOCALSTACK.get().clear();
    }

    public static void _startNewContext(AtomicMap context) {
        CLOSURE.get().putAll(context);
    }

    /**
     * The closure copy is saved before the locals are merged in, so _endLocal restores the closure
     * without them; inside the new scope the caller's locals are read as closure variables.
     */
    public static void _startLocal() {
        AtomicMap closure = CLOSURE.get();
        CLOSURESTACK.get().add(0, new AtomicMap(closure));

        AtomicMap local = LOCAL.get();
        closure.putAll(local);
        LOCALSTACK.get().add(0, new AtomicMap(local));

        local.clear();
    }

    public Map<?, ?> _allocArray(String name) {
        // Order is local, then closure, else globals; the fallback means the result is never null.
        AtomicMap frame = find(name, GLOBALS, LOCAL.get(), CLOSURE.get());
        assert (null != frame);
        return getArray(name, frame);
    }

    public void _allocLocalArray(String name, String oldkey) {
        // With oldkey, the new local shares the same map object as oldkey's array rather than a
        // copy.
        Map<?, ?> arr = (null != oldkey) ? _allocArray(oldkey) : new AtomicMap();
        LOCAL.get().put(name, arr);
    }

    public Object _getAt(String name, Object index) {
        varLock.lock();
        try {
            Object x = null;
            // Searches local, then closure, then globals; an unknown name yields null.
            AtomicMap frame = find(name, null, LOCAL.get(), CLOSURE.get(), GLOBALS);
            if (null != frame) {
                x = frame.getAt(name);

                if (null != index) {
                    if (x instanceof Object[]) {
                        Object[] arr = (Object[]) x;
                        int ix = NumHelper.intValue(index);
                        // Out-of-range reads return EMPTY_VALUE; e.g. length 3 and index 5 give
                        // null.
                        x = ((arr.length > ix) ? arr[ix] : EMPTY_VALUE);
                    } else {
                        if (!(x instanceof AtomicMap)) {
                            // A non-map value is replaced by an empty array here, so reading an
                            // element can create one.
                            x = _allocArray(name);
                        }
                        Map<?, ?> arr = (Map<?, ?>) x;
                        if (arr.containsKey(index)) {
                            x = arr.get(index);
                        } else {
                            // For a missing index, the name "$" returns EMPTY_VALUE directly;
                            // every other name falls through to arr.get(index).
                            x = ("$".equals(name)) ? EMPTY_VALUE : arr.get(index);
                        }
                    }
                }
            }
            return x;
        } finally {
            varLock.unlock();
        }
    }

    public Object _putAt(String op, String name, Object index, Object value) {
        varLock.lock();
        try {
            AtomicMap closure = CLOSURE.get();
            AtomicMap frame = find(name, GLOBALS, LOCAL.get(), closure);
            if (null == frame) {
                throw new IllegalStateException("NoSuchVariableException: " + name);
            }

            Object x;
            if (null != index) {
                Object arr = frame.getAt(name);
                if (!(arr instanceof AtomicMap)) arr = _allocArray(name);
                x = calculate((AtomicMap) arr, index, op, value);
            } else {
                // Plain "=" on a name the found map lacks stores it directly; any other case goes
                // through calculate.
                if ("=".equals(op) && !frame.containsKey(name)) {
                    frame.put(name, value);
                    x = value;
                } else {
                    x = calculate(frame, name, op, value);
                }
            }

            // Writes to closure variables are mirrored into the saved copies.
            if (closure == frame) {
                assert (null != x);
                updateStack(name, x);
            }
            return x;
        } finally {
            varLock.unlock();
        }
    }

    public Object _getRefVar(String name, Object index) {
        refVarLock.lock();
        try {
            AtomicMap closure = CLOSURE.get();
            // Unlike _getAt, locals are skipped: only the closure and globals are searched, and a
            // missing name throws.
            AtomicMap frame = find(name, null, closure, GLOBALS);
            if (null == frame) {
                throw new IllegalStateException("NoSuchVariableException: " + name);
            }

            Object x;
            if (null != index) {
                Map<?, ?> arr = getArray(name, frame);
                x = arr.get(index);
            } else {
                x = frame.getAt(name);
            }
            return x;
        } finally {
            refVarLock.unlock();
        }
    }

    @SuppressWarnings({ "unchecked", "boxing" })
    public Object _putRefVar(String name, Object index, Object value) {
        refVarLock.lock();
        try {
            AtomicMap closure = CLOSURE.get();
            AtomicMap frame = find(name, null, closure, GLOBALS);
            if (null == frame) {
                throw new IllegalStateException("NoSuchVariableException: " + name);
            }

            Object x;
            if (null != index) {
                Map<Object, Object> arr = (Map<Object, Object>) getArray(name, frame);
                // Returns the previous value from Map.put, not the new one as _putAt does.
                x = arr.put(index, value);
            } else {
                x = frame.put(name, value);
                if (closure == frame) {
                    updateStack(name, value);
                }
            }
            return x;
        } finally {
            refVarLock.unlock();
        }
    }

    public void _remove(String name, Object index) {
        // Without an index the array is emptied, but the name stays bound; if the name held no
        // array, one is created first.
        Map<?, ?> arr = _allocArray(name);
        if (null != index) {
            arr.remove(index);
        } else {
            arr.clear();
        }
    }
}
