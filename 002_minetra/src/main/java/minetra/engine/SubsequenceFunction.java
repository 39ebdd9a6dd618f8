/*
 * Implements subsequence for two or three arguments. With two, it skips items on the source
 * sequence and returns the source itself. With three, it wraps the source in a lazy SublistResult
 * that skips and counts items as getNext is called.
 */
package minetra.engine;

/**
 * Implementation of the fn:subsequence function.
 */
public class SubsequenceFunction extends TypedFunction {
  /**
   * Describes the signature of the function
   */
  private static final SequenceType[] signature = new SequenceType[]{
    SequenceType.ITEM_STAR,
    SequenceType.ofAtomicType ((short) 303),
    SequenceType.ofAtomicType ((short) 303)
  };

  public SubsequenceFunction() {
    super();
  }

  public boolean checkNargs (int nargs) {
    return (nargs == 2) || (nargs == 3);
  }

  public SequenceType getType() {
    return SequenceType.ITEM_STAR;
  }
  
  private static class SublistResult extends ResultSequence {
    private ResultSequence source;
    private int start, length;
    private int initialLength;
    
    public SublistResult (SourceInfo sourceInfo, QueryContext queryContext, ResultSequence[] args) {
      super (sourceInfo, queryContext);
      // Start and length are read from the first item of each argument when the result is built,
      // before any item is pulled from the source.
      start = args[1].getNext().asInt();
      length = args[2].getNext().asInt();
      source = args[0];
      initialLength = length;
    }
    
    @Override
    public XQueryValue getNext() {
      // Runs on every call, but after the first call start is 1, so later calls only count down
      // length; for example, start 0 with length 3 becomes length 2 and yields items 1 and 2.
      if (start < 1) {// positions before 1 shorten the length
        length += start - 1;
        start = 1;
      } else {
        while (start > 1) {
          XQueryValue val = source.getNext();
          if (val == null) {
            return null;
          }
          start--;
        }
      }
      if (length <= 0) {
        return null;
      }
      length--;
      return source.getNext();
    }
    
    @Override
    public int getProperties() {
      // A requested length of one or less returns the fixed value 15; otherwise the source's
      // properties are returned.
      return initialLength <= 1 
        ? 15
        : source.getProperties();
    }
  } 

  @Override
  public ResultSequence callTyped (SourceInfo sourceInfo, QueryContext queryContext, boolean ordered, ResultSequence[] args) {
    if (args.length == 2) {
      ResultSequence res = args[0];
      int index = args[1].getValue().asInt();
      // Skips index - 1 items, so index 3 skips two and an index of 1 or less skips none; running
      // out early returns a ConstantValueResult holding null.
      for (int currentPos=1;currentPos<index;currentPos++) {
        XQueryValue value = res.getNext();
        if (value == null) {
          return new ConstantValueResult(sourceInfo, null); 
        }
      }
      return res;
    }
    ResultSequence res = new SublistResult(sourceInfo,queryContext,args);
    return res;
  }

  @Override
  public SequenceType[] getTypes (int nargs) {
    return signature;
  }

}
