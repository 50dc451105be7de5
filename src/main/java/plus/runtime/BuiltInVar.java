/*
 * Holds the runtime's built-in variables, and each constant stores one kind of value chosen by its
 * constructor. Numbers live in an AtomicNumber, text and other objects in a volatile field, and
 * arrays in an ArrayAccessor. get, put and calculate branch on that kind. getAt and putAt send a
 * non-null index to the array and a null index to the single value. The static block builds the
 * name lookup, copies the process environment into ENVIRON, and makes _$ share the record of $.
 */
package plus.runtime;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import plus.concurrent.ArrayAccessor;
import plus.concurrent.AtomicNumber;
import plus.concurrent.FutureMap;
import plus.util.NumHelper;

/**
 * plus.runtime.BuiltInVar
 */
public enum BuiltInVar implements ArrayAccessor<Object, Object> {
  _$(new plus.concurrent.Record()),
  $(new plus.concurrent.Record()),
  ENVIRON(new FutureMap()),
  ARGV(new plus.concurrent.Record()),
  ARGC,
  ARGIND,
  CONVFMT("%.6g"),
  ERRNO(""),
  FIELDWIDTHS(""),
  FILENAME(""),
  FNR,
  FS(" "),
  IGNORECASE,
  NF,
  NR,
  OFMT("%.6g"),
  OFS(" "),
  ORS("\n"),
  PROCINFO(new FutureMap()),
  RESULT(""),
  RLENGTH,
  RS("\n"),
  RSTART,
  RT(""),
  SUBSEP("\034");

  /**
   * Sized to the number of constants, and filled once in the static block; forName returns null
   * for any other name.
   */
  private static final Map<String, BuiltInVar> REVERSE_MAP = new HashMap<>(BuiltInVar.values().length);

  static {
    for (BuiltInVar x : BuiltInVar.values()) {
      REVERSE_MAP.put(x.name(), x);
    }
    /*
     * initialization
     */
    for (Map.Entry<String, String> x : System.getenv().entrySet()) {
      // Backslashes in environment values become forward slashes before storing, so a value a\b is
      // kept as a/b.
      ENVIRON.putAt(x.getKey(), x.getValue().replace('\\', '/'));
    }
    // After this, _$ and $ hold the same record object, so a write through either name is seen
    // through the other.
    _$.arr = $.arr;
  }

  private static final int NumberType = 0;
  private static final int StringType = 1;
  private static final int ObjectType = 2;
  private static final int ArrayType = 3;
  private final int type;
  private final boolean enableAlias;
  private final AtomicNumber atom = new AtomicNumber();
  private transient ArrayAccessor<Object, Object> arr;
  private volatile Object obj;

  BuiltInVar() {
    this.enableAlias = true;
    this.type = NumberType;
  }

  BuiltInVar(ArrayAccessor<Object, Object> x) {
    this.enableAlias = false;
    this.type = ArrayType;
    this.arr = x;
  }

  BuiltInVar(Object x) {
    this.enableAlias = true;
    // A String argument makes a text variable, whose put turns any value into text; other
    // arguments keep values as given.
    this.type = x instanceof String ? StringType : ObjectType;
    this.obj = x;
  }

  @Nullable
  public static BuiltInVar forName(String name) {
    return REVERSE_MAP.get(name);
  }

  /**
   * returns the alias of a built-in variable name
   *
   * <pre>
   * getAlias("var1") -> "var1"
   * getAlias("NR") -> "$NR"
   * getAlias("ARGV") -> "ARGV"
   *
   * getAlias("$") -> "_$"
   * </pre>
   *
   * @param name variable name
   * @return alias variable name
   */
  public static String getAlias(String name) {
    final BuiltInVar var = BuiltInVar.forName(name);
    if (null != var) {
      if ("$".equals(name)) {
        return _$.name();
      }
      // Only constants made by the no-argument or Object constructors get the '$' prefix; the
      // array-backed ones (ARGV, ENVIRON, PROCINFO, $, _$) keep their names.
      return var.enableAlias ? '$' + name : name;
    }
    return name;
  }

  public Object get() {
    Object o;
    switch (this.type) {
      case NumberType:
        o = Integer.valueOf(this.atom.intValue());
        break;
      case ArrayType:
        o = this.arr;
        break;
      default:
        o = this.obj;
        break;
    }
    return o;
  }

  @SuppressWarnings("unchecked")
  public void put(Object value) {
    switch (this.type) {
      case NumberType:
        // The value is stored through doubleValue, but get and intValue read it back through the
        // atom's intValue.
        this.atom.setAtom(NumHelper.doubleValue(value));
        break;
      case StringType:
        this.obj = RunHelper.toString(null, value);
        break;
      case ArrayType:
        // An array variable falls through, so obj is set to the same value too; a value that is
        // not an ArrayAccessor fails this cast.
        this.arr = (ArrayAccessor<Object, Object>) value;
      //$FALL-THROUGH$
      default:
        this.obj = value;
        break;
    }
  }

  public Object calculate(String op, Object right) {
    if (this.type == NumberType) {
      // Only numeric variables apply the operator; the other kinds ignore op, store right through
      // put and return it.
      return this.atom.calculate(op, right);
    }
    this.put(right);
    return right;
  }

  @Override
  public Object getAt(Object index) {
    if (null != index) {
      // A non-null index addresses an element of the backing array; a null index reads the whole
      // value through get.
      return this.arr.getAt(index);
    }
    return this.get();
  }

  @Override
  public void putAt(Object index, Object value) {
    if (null != index) {
      this.arr.putAt(index, value);
    } else {
      this.put(value);
    }
  }

  public int intValue() {
    return this.atom.intValue();
  }

  @Override
  public String toString() {
    return this.get().toString();
  }

}
