/*
 * Represents a hierarchical name as an ordered list of string components that implements the JNDI
 * Name contract. The components live in an array that grows by doubling, and the string form joins
 * them with '/'. Checked add methods pass each component through a character check, while the
 * Unchecked variants skip it, and the path constructors split a '/'-separated string through
 * StringUtils. Instances can be recycled through a per-thread pool: getAnInstance, pclone,
 * getPrefix and getSuffix take from it, and close returns to it. setReadOnly freezes an instance
 * and caches its hash, after which mutators guarded by assertNotReadOnly throw.
 */
package com.torberel.portal.pcd.pl;

import com.torberel.portal.pcd.gl.IPcdName;
import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.util.StringUtils;
import com.torberel.portal.softcache.IMatchable;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Stack;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;

public class PcdName implements IPcdName,IMatchable,Serializable {
 
  private static final long serialVersionUID = 1L;

  private static final String ERROR_MESSAGE =
      "[PcdName] ERROR!! CLOSED INSTANCE IS RE_USED!!";

  /**
   * Hook used by padd, paddAll and addAll(int, Name); by default it applies the static character
   * check, so a subclass can change the rule by overriding it.
   */
  protected void checkNameComponent(String component)
      throws InvalidNameException {
    checkComponent(component);
  }

  /**
   * Validates every component with the static rule directly, not through the overridable
   * checkNameComponent.
   */
  public void checkName(Name name) throws InvalidNameException {
    checkComponents(name);
  }

  /**
   * Accepts only ASCII letters, digits and the characters . _ % ~ - ( ). An empty component passes
   * because the loop never runs. For example "a/b" fails on '/', and "x y" fails on the space.
   * Returns the input unchanged, so a caller can check and use it in one expression.
   */
  protected static String checkComponent(String component)
      throws InvalidNameException {
    int len = component.length();
    for (int i = 0; i < len; i++) {
      char checkChar = component.charAt(i);
      if (
          (checkChar < 'a' || checkChar > 'z')
          && (checkChar < 'A' || checkChar > 'Z')
          && (checkChar < '0' || checkChar > '9')
          && "._%~-()".indexOf(checkChar) < 0) {
        throw new InvalidNameException(
            "Character not allowed: '"
            + checkChar
            + "' in '"
            + component
            + "'");
      }
    }
    return component;
  }

  public static void checkComponents(Name name) throws InvalidNameException {
    // use extra checks to gain speed for frequently used classes
    // without, we would create unnecessary strings!

    if (name instanceof PcdName) {
      // A PcdName is read straight from its array up to the element count, so unused trailing
      // slots are never checked.
      for (int i = 0; i < ((PcdName) name).vSize(); i++) {
        String nextComponent = (String) ((PcdName) name).vElementData[i];
        checkComponent(nextComponent);
      }
    } else {
      // Other Name implementations are walked through their enumeration, which must yield Strings
      // or the cast fails.
      for (Enumeration e = name.getAll(); e.hasMoreElements();) {
        String nextComponent = (String) e.nextElement();
        checkComponent(nextComponent);
      }
    }
  }

  // per-thread pool of reusable instances
  private static ThreadLocal<Stack<PcdName>> instances=new ThreadLocal<Stack<PcdName>>() {
   // Each thread gets its own empty Stack on first access, so the pool itself is never shared
   // between threads.
   @Override
   protected synchronized  Stack<PcdName> initialValue() {
      return new Stack<PcdName>();
    }
  } ; 
  
  /**
   * Upper bound on pooled instances per thread; pushInstance drops any extra instance and leaves
   * it to the garbage collector.
   */
  private final static int MAX_INSTANCE_STACKSIZE=10;
  private final static boolean USE_STACK=true;  
  protected final static boolean FIND_ERRORS=false;

  /**
   * Component storage, with slots from vElementCount to the array length unused. It starts as a
   * String[], but vEnsureCapacityHelper replaces it with an Object[], so readers cast each element
   * to String.
   */
  Object[] vElementData;
  /**
   * Number of used slots in vElementData; the index checks in get and remove use this count rather
   * than the array length.
   */
  protected int vElementCount;
  
  
  
  private static Stack<PcdName>  getStack()
  {
   return instances.get();
  }
  
 protected void findErrors()
  {
    if (vElementData instanceof Exception[]) {
      RuntimeException e = new RuntimeException(ERROR_MESSAGE);
      e.printStackTrace();
      ((Exception) vElementData[0]).printStackTrace();
      throw e;
    }
  }
  
  /**
   * Reuses the most recently pooled instance of the current thread, or creates one with the
   * default capacity when the stack is empty.
   */
  private static  PcdName  popInstance() {
    Stack<PcdName>  stack=getStack();
    if (stack.isEmpty())
      return new PcdName();
    return stack.pop();
  }
  
  /**
   * Clears the instance before pooling so a later popInstance hands out an empty name; if the
   * thread already holds 10 pooled instances, the cleared instance is dropped.
   */
  private static void pushInstance(PcdName aPcdName) {
    aPcdName.vClear();
    Stack<PcdName>  stack=getStack(); 
    if(stack.size()<MAX_INSTANCE_STACKSIZE)
      stack.push(aPcdName);  
  }
  
  
  /**
   * Hand the instance back with close when done; after close it may be handed out again on the
   * same thread, so it must not be used afterwards.
   */
  public static PcdName getAnInstance() {
    return popInstance();
  }
  
  
  /**
   * Once set by setReadOnly it is never reset on this instance; pclone yields a writable copy
   * instead.
   */
  private boolean readOnly = false;
  /**
   * Cached hash, valid only while readOnly is true; mutable instances recompute it on every call.
   */
  private int hashCode;
  protected final static int DEFAULT_SIZE = 10;

  public PcdName() {
    this(DEFAULT_SIZE);

  }
  
  public PcdName(int size) {
    vElementData = new String[size];
  }
  
  /**
   * Parses a '/'-separated path with component checking; an invalid component throws
   * InvalidNameException after the partly built name is cleared.
   */
  public PcdName(String name) throws InvalidNameException {
    this();
    appendUrlInternal(name, true);
  }

  /**
   * Same parse with optional checking, but an InvalidNameException is wrapped in the unchecked
   * PcdRuntimeException.
   */
  public PcdName(String name, boolean check) {
    this();
    try {
      appendUrlInternal(name, check);
    } catch (javax.naming.InvalidNameException e) {
      throw new PcdRuntimeException(e);
    }
  }

 
  public PcdName(Name otherName) throws InvalidNameException {
    this(otherName, 0, true);
  }

  public PcdName(Name otherName, int startIndex) throws InvalidNameException {
    this(otherName, startIndex, true);
  }

  /**
   * The initial capacity is the number of components to copy, so startIndex must not exceed
   * otherName.size(). With checkComponents false the character check is skipped.
   */
  public PcdName(Name otherName, int startIndex, boolean checkComponents)
      throws InvalidNameException {

    this(otherName.size() - startIndex);
    appendOtherNameSuffix(otherName, startIndex, checkComponents);

  }

  /**
   * Skips the first actStartIndex components by consuming them from the enumeration, then appends
   * the rest. For a/b/c with actStartIndex 1 it appends b and c; a start index beyond the size
   * appends nothing.
   */
  public void appendOtherNameSuffix(Name otherName,int actStartIndex,boolean checkComponents) throws InvalidNameException 
  {
    int startIndex=actStartIndex;
    Enumeration componentEnum = otherName.getAll();
    while (componentEnum.hasMoreElements()) {
      if (startIndex > 0) {
        startIndex--;
        componentEnum.nextElement();
      } else {
        String nextComponent = (String) componentEnum.nextElement();
        if (checkComponents) {
          padd(nextComponent);
        } else {
          addUnchecked(nextComponent);
        }
      }
    }
  }


  /**
   * Grows to twice the current capacity, or to minCapacity when doubling is not enough. Capacity
   * 10 needing 11 becomes 20, and capacity 0 needing 1 becomes 1 because doubling zero stays zero.
   * Only the used slots are copied.
   */
  protected void vEnsureCapacityHelper(int minCapacity) {
    int oldCapacity = vElementData.length;
    if (minCapacity > oldCapacity) {
      Object oldData[] = vElementData;
      int newCapacity = (oldCapacity * 2);
      if (newCapacity < minCapacity) {
        newCapacity = minCapacity;
      }
      vElementData = new Object[newCapacity];
      System.arraycopy(oldData, 0, vElementData, 0, vElementCount);
    }
  }

  private int vSize() {
    return vElementCount;
  }

  
  /**
   * Nulls every slot, not just the used ones, so a pooled instance holds no references to old
   * components.
   */
  private synchronized void vClear() {
    for (int i = 0; i < vElementData.length; i++) {
      vElementData[i] = null;
    }
    vElementCount = 0;
  }


  public synchronized PcdName appendUrl(String name, boolean check)
      throws InvalidNameException {
    assertNotReadOnly();
    return appendUrlInternal(name, check);
  }

  
  private final PcdName appendUrlInternal(String name, boolean check)
      throws InvalidNameException {
    try {
      return StringUtils.tokenizeIntoPcdName(this, name, '/', check);
    } catch (InvalidNameException ex) {
      // On failure the whole name is emptied, including components present before this call, not
      // just the partial result.
      vClear();
      throw ex;
    }
  }

  @Override
  public Object clone()
  {
    return pclone();
  }


  public synchronized PcdName pclone()
  {
    // Takes a pooled instance but gives it a new array of the same length, so the copy never
    // shares storage with this name. The copy is always writable and its cached hash is reset,
    // even when this name is read-only.
    PcdName result=popInstance();
    result.vElementData=new Object[this.vElementData.length];
    System.arraycopy(this.vElementData,0,result.vElementData,0,this.vElementCount);
    result.vElementCount=this.vElementCount;
    result.readOnly=false;
    result.hashCode=0;
    return result;
   }

  
  public void close() {
    // A read-only name is logged as a severe error and kept out of the pool, because pushInstance
    // would clear it despite its freeze.
    if (isReadOnly()) {
      RuntimeException re=new RuntimeException("A read-only PcdName instance must not be returned to the pool!");
      Pcd.getInstance().getTrace().severe(Pcd.getInstance().getAdminLocation(),re.getMessage(), re);
      return;
    }
    PcdName.pushInstance(this);
  }

  public Name addAll(Name suffix) throws InvalidNameException {
    return paddAll(suffix);
  }

  public synchronized PcdName paddAll(Name suffix) throws InvalidNameException {
    assertNotReadOnly();

    // check first - we do not want illegal components in the names
    for (int i = 0; i < suffix.size(); i++) {
      checkNameComponent(suffix.get(i));
    }

    for (int i = 0; i < suffix.size(); i++) {
      addUnchecked(suffix.get(i));
    }

    return this;
  }

 
  public synchronized PcdName addAllUnchecked(PcdName suffix) {
    assertNotReadOnly();
    // Reads the suffix array directly and skips the character check.
    for (int i = 0; i < suffix.size(); i++) {
      addUnchecked((String) suffix.vElementData[i]);
    }
    return this;
  }
  
  public Name addAll(int index, Name otherName) throws InvalidNameException {
    // Checks all components first, then inserts them through addAllUnchecked, so the read-only
    // check happens only after validation.
    for (int i = 0; i < otherName.size(); i++) {
      checkNameComponent(otherName.get(i));
    }
    return addAllUnchecked(index, otherName);
  }

 
  public synchronized PcdName addAllUnchecked(int actIndex, Name otherName) {
    assertNotReadOnly();

    int index=actIndex;
    
    // index equal to the size appends at the end.
    if (index < 0 || index > vElementCount) {
      throw new ArrayIndexOutOfBoundsException(index);
    }

    int numNew = otherName.size();
    vEnsureCapacityHelper(vElementCount + numNew);
    // Opens a gap of numNew slots at index by shifting the tail right, then fills the gap in
    // order. Inserting x/y at 1 into a/b/c moves b and c to slots 3 and 4, giving a/x/y/b/c.
    int numMoved = vElementCount - index;
    if (numMoved > 0) {
      System.arraycopy(vElementData, index, vElementData, index + numNew,
          numMoved);
    }

    for (int i = 0; i < numNew; i++) {
      vElementData[index++] = otherName.get(i);
    }
    vElementCount += numNew;
    return this;
  }

  
  public Name add(String comp) throws InvalidNameException {
    return padd(comp);
  }

  public PcdName padd(String comp) throws InvalidNameException {
    checkNameComponent(comp);
    return addUnchecked(comp);
  }

  public Name add(int posn, String comp) throws InvalidNameException {
    return padd(posn, comp);
  }

  public PcdName padd(int posn, String comp) throws InvalidNameException {
    checkNameComponent(comp);
    return addUnchecked(posn, comp);
  }

  
  public PcdName addUnchecked(String comp) {
    return addUnchecked(vElementCount, comp);
  }

 
  public synchronized PcdName addUnchecked(int posn, String comp) {
    assertNotReadOnly();
    // posn may equal the size, which appends; components at posn and after shift right by one.
    if (posn > vElementCount) {
      throw new ArrayIndexOutOfBoundsException(posn + " > " + vElementCount);
    }
    vEnsureCapacityHelper(vElementCount + 1);
    System.arraycopy(vElementData, posn, vElementData, posn + 1, vElementCount
        - posn);
    vElementData[posn] = comp;
    vElementCount++;
    return this;
  }

  public int compareTo(Object obj) {

    // Compares component by component using String ordering; when one name is a prefix of the
    // other, the shorter sorts first. a/b against a/b/c gives 2 - 3 = -1. Throws
    // ClassCastException if obj is not a Name.
    Name other = (Name) obj;
    
    int len1 = size();
    int len2 = other.size();
    int n = Math.min(len1, len2);
    int idx = 0;

    while (n-- != 0) {
      int compare = get(idx).compareTo(other.get(idx));
      if (compare != 0) {
        return compare;
      }
      idx++;
    }
    return len1 - len2;
  }

  @Override
  public boolean equals(Object obj) {
    // Any Name with the same components in the same order is equal, whatever its class.
    return (obj != null && obj instanceof Name && implEquals((Name) obj));
  }

  @Override
  public int hashCode() {
    if (readOnly) {
      return hashCode;
    } else {
      return calculateHashCode();
    }
  }

  private synchronized int calculateHashCode() {
    // Sums the component hashes, so the result ignores order: a/b and b/a hash alike, while equal
    // names still get equal hashes.
    int hash = "".hashCode();
    for (int i = 0; i < vElementCount; i++) {
      String comp = (String) vElementData[i];
      hash += comp.hashCode();
    }
    return hash;
  }

  private boolean implEquals(Name other) {
    if (other.size() != vElementCount) {
      return false;
    }
    
    // This fast path reads the other array directly; the sizes already match, so both loops stay
    // in range.
    if( other instanceof PcdName ) {
      PcdName pOther = (PcdName)other;
      for (int i = 0; i < vElementCount; i++) {
        String my = (String) vElementData[i];
        String his = (String) pOther.vElementData[i];
        if (!my.equals(his)) {
          return false;
        }
      }
    }
    else {
      int i = 0;
      for (Enumeration comps = other.getAll(); comps.hasMoreElements();) {
        String my = (String) vElementData[i++];
        String his = (String) comps.nextElement();
        if (!my.equals(his)) {
          return false;
        }
      }
    }
    return true;
  }

  public Object remove(int posn) {
    assertNotReadOnly();
    if (posn >= vElementCount) {
      throw new ArrayIndexOutOfBoundsException(posn);
    }
    Object oldValue = vElementData[posn];

    // Shifts the components after posn one slot left. Removing index 1 from a/b/c moves c to slot
    // 1 and nulls slot 2.
    int numMoved = vElementCount - posn - 1;
    if (numMoved > 0) {
      System.arraycopy(vElementData, posn + 1, vElementData, posn, numMoved);
    }
    vElementData[--vElementCount] = null; // Let gc do its work

    return oldValue;
  }

  
  public int size() {
    return vElementCount;
  }

  public boolean isEmpty() {
    return (vElementCount == 0);
  }

  public Enumeration<String> getAll() {
    // The enumeration reads the live array and count, so changes made during iteration show
    // through.
    return new Enumeration<String>() {
      int pos = 0;

      public boolean hasMoreElements() {
        return pos < vElementCount;
      }

      public String nextElement() {
        return vElementData[pos++].toString();
      }
    };

  }

  
  public String get(int posn) {
    if (posn >= vElementCount) {
      throw new ArrayIndexOutOfBoundsException(posn);
    }
    return (String)vElementData[posn];
  }

  public String getAtomicName() {
    if (vElementCount > 0)
      return (String) vElementData[vElementCount - 1];
    else
      return "";
  }

  
  public Name getPrefix(int posn) {
    
    // Copies the first posn components into a pooled instance, so getPrefix(2) of a/b/c is a/b;
    // the result can be handed back with close.
    PcdName result = popInstance();
    
    for (int idx = 0; idx < posn; idx++) {
      result.addUnchecked((String ) vElementData[idx]);
    }
    
    return result;
  }

  public PcdName getParentName() {    
    // Returns null for an empty name. A one-component name yields an empty name, and otherwise the
    // result is a writable copy without the last component.
    if(size()==0)
      return null;
    else {    
      PcdName name=pclone();
      name.remove(name.size()-1);      
      return name;
    }
  }

  public Name getSuffix(int posn) {
    // getSuffix(1) of a/b/c is b/c, and posn equal to the size yields an empty name.
    PcdName result = popInstance();

    for (int idx = posn; idx < vElementCount; idx  ++) {
      result.addUnchecked((String) vElementData[idx]);
    }
    
    return result;
  }

  
  public boolean startsWith(Name aName) {
    int len = aName.size();
    // Checking the length first keeps get in range while aName is matched against the leading
    // components.
    if (len > size())
      return false;
    int count = 0;
    for (Enumeration prefix = aName.getAll(); prefix.hasMoreElements();) {
      String my = get(count++);
      String his = (String) prefix.nextElement();
      if (!my.equals(his))
        return false;
    }

    return true;
  }

  
  public boolean endsWith(Name aName) {
    int len = aName.size();
    if (len > size()) {
      return false;
    }
    // Aligns aName with the last components: for a/b/c and b/c, comparison starts at index 3 - 2 =
    // 1.
    int count = vElementCount - len;
    for (Enumeration suffix = aName.getAll(); suffix.hasMoreElements();) {
      String my = get(count++);
      String his = (String) suffix.nextElement();
      if (!my.equals(his)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String toString() {
    // One char per component plus all component lengths covers the separators and also the
    // trailing '/' added for all-empty names.
    int buflen = vElementCount;
    for (int i = 0; i < vElementCount; i++) {
      buflen += ((String) vElementData[i]).length();
    }

    StringBuffer result = new StringBuffer(buflen);
    this.appendToStringBuffer(result);
    return result.toString();

  }

 
  public synchronized StringBuffer appendToStringBuffer(StringBuffer sb) {

    // Components are joined with '/'. If at least one component exists and all are empty, a
    // trailing '/' is added so the result is not blank: one empty component gives "/" and two give
    // "//". An empty name appends nothing.
    boolean compsAllEmpty = true;

    for (int i = 0; i < vElementCount; i++) {
      String comp = (String) vElementData[i];
      if (i != 0) {
        sb.append('/');
      }
      if (comp.length() >= 1) {
        compsAllEmpty = false;
      }
      sb.append(comp);
    }

    if (compsAllEmpty && vElementCount >= 1) {
      sb.append('/');
    }

    return sb;
  }

  public boolean matches(String from, String to) {
    String key = toString();
    
    // Matches only when the string form lies strictly between from and to; a key equal to either
    // bound does not match.
    if(key.compareTo(from) > 0 && key.compareTo(to) < 0) {
      return true;
    }
    
    return false;
  }

  
  public CompositeName getCompositeName() 
  {
    CompositeName result = new CompositeName();
    for (Enumeration componentEnum = getAll(); componentEnum.hasMoreElements();) {
      try {
        result.add((String) componentEnum.nextElement());
      } catch (InvalidNameException ex) {
        // Ok, since we do not check in the first place
      }
    }
    return result;
  }

  
  public synchronized PcdName setReadOnly() {
    // Freezing is one-way; the hash is computed once here and served from the cache afterwards.
    if (!readOnly) {
      readOnly = true;
      hashCode = calculateHashCode();
    }
    return this;
  }
  
 
  public boolean isReadOnly() {
    return readOnly;
  }

  
  protected void assertNotReadOnly() {
    if (readOnly) {
      throw new PlRuntimeException(
          "Trying to modify a read-only PcdName instance!" + this.toString());
    }
  }

}
