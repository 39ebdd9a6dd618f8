/*
 * Keeps, for each session, three lists of object ids (types 0 to 2) for nodes that need a release
 * call later. It makes those calls when the session ends or downgrades its locks. Each list is a
 * long array whose live entries are packed at the front and followed by free -1 slots. Adding
 * fills the first free slot or doubles the array, and removing moves the last live entry into the
 * gap. The static methods all go through one shared instance.
 */
package minetra.engine;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

/**
 * Per-session registry of external node positions, by type (0 to 2),
 * released when the session ends or downgrades its locks.
 * Unused slots hold -1.
 */
public final class NodeIndexRegistry extends SessionLocal<long[][]> {
  private static final NodeIndexRegistry INSTANCE = new NodeIndexRegistry();

  /**
   * Creates the session's three-slot outer array on first use; each inner array stays null until
   * something of that type is added.
   */
  private long[][] indexFor(BaseSession session) {
    long[][] externalNodes = getLocal(session);
    if (externalNodes == null) {
      externalNodes = new long[3][];
      setLocal(session, externalNodes);
    }
    return externalNodes;
  }

  private long[][] indexFor(PersistentNode node) {
    BaseSession session = node.getSession();
    return indexFor(session);
  }

  private void addNode(PersistentNode node, int type) {
    long[][] externalNodes = indexFor(node);
    long ps = node.getObjectId();

    if (externalNodes[type] == null) {
      externalNodes[type] = new long[] { ps };
    } else if (externalNodes[type][externalNodes[type].length - 1] == -1) {
      int i = externalNodes[type].length - 1;
      while (i > 0 && externalNodes[type][i - 1] == -1) {
        --i;
      }
      externalNodes[type][i] = ps;
    } else {
      // The array is full, so it is doubled; for example, [7, 8] plus 9 becomes [7, 8, 9, -1].
      int len = externalNodes[type].length;
      long[] n = new long[len * 2];
      System.arraycopy(externalNodes[type], 0, n, 0, len);
      n[len] = ps;
      Arrays.fill(n, len + 1, n.length, -1L);
      externalNodes[type] = n;
    }
  }

  public static void add(PersistentNode node, int type) {
    INSTANCE.addNode(node, type);
  }

  private void removeNode(PersistentNode node, int type) {
    long[][] externalNodes = indexFor(node);
    if (externalNodes[type] == null) return;
    
    long ps = node.getObjectId();
    int i;
    // Linear search; an id that is not listed leaves the array unchanged.
    for (i = 0; i < externalNodes[type].length && externalNodes[type][i] != ps; ++i);
    if (i == externalNodes[type].length)
      return;
    int e;
    // Finds the last live entry and moves it into the removed slot, which keeps live entries
    // contiguous but does not keep their order.
    for (e = externalNodes[type].length - 1; externalNodes[type][e] == -1; --e);
    externalNodes[type][i] = externalNodes[type][e];
    externalNodes[type][e] = -1;
  }

  public static void remove(PersistentNode node, int type) {
    INSTANCE.removeNode(node, type);
  }

  private void releaseAll(BaseSession session) {
    long[][] externalNodes = indexFor(session);

    for (int type = 0; type < 3; ++type)
      if (externalNodes[type] != null) {
        for (int i = 0; i < externalNodes[type].length; ++i) {
          long ps = externalNodes[type][i];
          if (ps == -1)
            break;
          // Zero marks an entry that was already released, and each entry is set to zero after its
          // release, so a later pass skips it; the whole list is dropped only after the loop ends.
          if (ps != 0) {
            // Type 0 is an external node, 1 a reference, and 2 a LibraryChildNode container. Each is released
            // with its own call.
            switch (type) {
              case 0: {
                PersistentNode node = PersistentNode.fromPosition(session, ps);
                node.releaseExternal();
                break;
              }
              case 1: {
                PersistentNode node = PersistentNode.fromPosition(session, ps);
                node.releaseReference();
                break;
              }
              case 2: {
                LibraryChildNode container = (LibraryChildNode)PersistentNode.fromPosition(session, ps);
                container.releaseContainer();
                break;
              }
              default: ;
            }
            externalNodes[type][i] = 0;
          }
        }
        externalNodes[type] = null;
      }
  }

  @Override
  public void onDowngradeLocks(BaseSession session, boolean downgradeLocks) {
    releaseAll(session);
  }

  @Override
  public void onSessionEnd(BaseSession session) {
    releaseAll(session);
  }

  public static Iterator<PersistentNode> registeredNodes(final BaseSession session, final int type) {
    // Captures the array as it is at call time, so if a later add doubles it, this iterator keeps
    // reading the old array; iteration stops at the first -1.
    final long[] externalNodes = INSTANCE.indexFor(session)[type];
    if (externalNodes == null) return Collections.<PersistentNode>emptySet().iterator();
    return new ReadOnlyIterator<PersistentNode>() {
      public int index;

      public boolean hasNext() {
        return index < externalNodes.length && externalNodes[index] != -1;
      }

      public PersistentNode next() {
        long ps = externalNodes[index++];
        if (type == 0)
          return PersistentNode.fromPosition(session, ps);
        else
          return PersistentNode.fromPosition(session, ps);
      }
    };
  }
}
