package minetra.engine;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * Mutable state: owner, visited set, collected nodes with their positions, and counters.
 */
public final class KeyList {
  /**
   * mark starts at -1; the counters and the flag start at 0 or false.
   */
  public int mark = -1;

  public IndexMatch owner;

  public final BitSet visited = new BitSet();

  public final ArrayList<StepTreeNode> nodes = new ArrayList<StepTreeNode>();
  public StepTreeNode head;

  public final ArrayList<Integer> positions = new ArrayList<Integer>();

  public int count;

  public int depth;
  
  public boolean flag;
}
