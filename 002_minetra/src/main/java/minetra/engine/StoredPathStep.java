/*
 * Persists a tree of PathStep specs as a chain of stored records and rebuilds the tree from them.
 * build flattens the tree in post-order, so every linked spec comes before the spec that refers to
 * it, and stores each link as an index into that order, with 0 for none. copyChain walks the chain
 * in the same order and resolves each index against the steps it has already created. It returns
 * the last step it creates, which is the root.
 */
package minetra.engine;

import java.util.ArrayList;

/**
 * Stored form of a tree of node specs, kept as a linked chain.
 */
public final class StoredPathStep extends PathSpecRecord {
  /**
   * Create node.
   * Use build().
   */
  public StoredPathStep(Page page, int offset) {
    super(page, offset);
  }

  /** Adds the spec after its linked specs, unless it is listed already. */
  private static void collectSpecs(ArrayList<PathStep> nodes, PathStep spec) {
    // Skipping specs that are already listed handles specs reached through more than one link and
    // keeps the walk from repeating them.
    if (spec == null || nodes.contains(spec)) {
      return;
    }

    collectSpecs(nodes, spec.getFirstChildValue());
    collectSpecs(nodes, spec.getNextSiblingValue());

    collectSpecs(nodes, spec.getFirstChildStep());
    collectSpecs(nodes, spec.getNextSiblingStep());

    // Each spec is added after all of its links; for example, A with first child B gives [null, B,
    // A].
    nodes.add(spec);
  }

  /**
   * Store the spec tree as a linked chain of StoredPathStep.
   * 
   * @return first node of the chain
   */
  public static StoredPathStep build(ContainerNode owner, PathStep spec) {
    // Collect all; index 0 stands for null.
    ArrayList<PathStep> nodes = new ArrayList<PathStep>();
    // Slot 0 holds null so that indexOf(null) returns 0 for a missing link.
    nodes.add(null);
    collectSpecs(nodes, spec);

    // Copy all.
    StoredPathStep prev = null, head = null;
    final int n = nodes.size() - 1;
    for (int i = 1; i <= n; i++) {
      final PathStep cs = nodes.get(i);
      final boolean descendant = cs.isDescendant();
      final boolean selfaxis = cs.isSelfAxis();
      final boolean attribute = cs.isAttribute();
      final boolean metadata = cs.isMetadata();
      final int firstChildValue = nodes.indexOf(cs.getFirstChildValue());
      final int nextSiblingValue = nodes.indexOf(cs.getNextSiblingValue());
      final int firstChildStep = nodes.indexOf(cs.getFirstChildStep());
      final int nextSiblingStep = nodes.indexOf(cs.getNextSiblingStep());
      // Counts the records after this one, so the first record's value plus one is the chain
      // length that copyChain reads back.
      final int numNextInStorage = n - i;
      final int type = cs.getType();
      final String uri = cs.getUri();
      final String localname = cs.getLocalName();
      final int cardinality = cs.getCardinality();

      StoredPathStep node = create(owner,
        descendant, selfaxis, attribute, metadata, firstChildValue, nextSiblingValue, firstChildStep, nextSiblingStep,
        numNextInStorage, type, cardinality,
        uri, localname);

      FtSpecBase ftSpecBase = cs.getFullTextInfo();
      if (ftSpecBase != null) {
        StoredFullTextInfo ftSpec = StoredFullTextInfo.allocateWithAnalyzer(owner, ftSpecBase.getFullTextOptions(), ftSpecBase.getAnalyzerClassName());
        node.setFullTextInfo(ftSpec);
      }

      // The returned head is the first spec in post-order, whose four links are all null, not the
      // root of the tree.
      if (prev == null) {
        head = node;
      } else {
        prev.setNextInStorage(node);
      }
      prev = node;
    }
    return head;
  }

  /**
   * Copy chain of StoredPathStep to AbstractPathStep.
   * 
   * @return root node
   */
  public static <T extends AbstractPathStep<T>> T copyChain(StoredPathStep p, NodeFactory<T> cf) {
    final int n = p.getNumNextInStorage() + 1;
    ArrayList<T> steps = new ArrayList<T>(n);
    T head = null;
    do {
      // steps receives the previous iteration's result, so steps[i] is the node built from record
      // i and steps[0] stays null; for the chain [B, A], A's child index 1 resolves to B.
      steps.add(head);

      final boolean descendant = p.isDescendant();
      final boolean selfaxis = p.isSelfAxis();
      final boolean attribute = p.isAttribute();
      final boolean metadata = p.isMetadata();

      final T firstChildValue = steps.get(p.getFirstChildValue());
      final T nextSiblingValue = steps.get(p.getNextSiblingValue());

      final T firstChildStep = steps.get(p.getFirstChildStep());
      final T nextSiblingStep = steps.get(p.getNextSiblingStep());

      final int type = p.getType();
      final String uri = p.getURI();
      final String localname = p.getLocalname();
      final int cardinality = p.getCardinality();

      StoredFullTextInfo ftSpec = p.getFullTextInfo();
      FtSpecBase ftSpecBase = null;
      if (ftSpec != null) {
        ftSpecBase = new FtSpecBase(ftSpec.getIntValue(), ftSpec.getAnalyzerClassName());
      }

      head = cf.create(descendant, selfaxis, attribute, metadata,
        firstChildValue, nextSiblingValue, firstChildStep, nextSiblingStep,
        type, uri, localname, cardinality, ftSpecBase);

      p = p.getNextInStorage();
    } while (p != null);
    assert steps.size() == n;
    return head;
  }

  /**
   * Deletes only this record and its full-text info, not the records linked after it in the chain.
   */
  public void release() {
    StoredFullTextInfo ftSpec = getFullTextInfo();
    if (ftSpec != null) {
      ftSpec.deleteObject();
    }
    deleteObject();
  }

}
