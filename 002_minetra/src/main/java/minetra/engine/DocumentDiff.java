package minetra.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Produce a diff-list (in the form of one or more XUpdate expressions) describing the
 * difference between an old document and a new document. When the old document is
 * updated with the diff-list, the result is equal to the new document.
 */
public class DocumentDiff {

    private final DocumentNode oldDocument;

    /**
     * A single matcher serves every comparison: both the hash check and the LCS inside MyersDiff.
     */
    private final DigestHasher matcher = new DigestHasher();

    /**
     * Constructor.
     *
     * @param oldDocument the document we wish to diff, i.e. change.
     */
    public DocumentDiff(DocumentNode oldDocument) {
        this.oldDocument = oldDocument;
    }

    private void reportChanges(UpdateRecorder diffHandler, Map<? extends PersistentNode, ? extends PersistentNode> nodes) {
        // Reused for every pair and cleared at the start of each, so each pair's changes are
        // reported separately.
        ArrayList<PersistentNode> unmatchedSourceNodes = new ArrayList<PersistentNode>();
        ArrayList<PersistentNode> unmatchedTargetNodes = new ArrayList<PersistentNode>();
        
        for (Map.Entry<? extends PersistentNode, ? extends PersistentNode> entry : nodes.entrySet()) {
            PersistentNode sourceNode = entry.getKey();
            PersistentNode targetNode = entry.getValue();
            unmatchedSourceNodes.clear();
            unmatchedTargetNodes.clear();
            matchNodes(sourceNode, targetNode, unmatchedSourceNodes, unmatchedTargetNodes);
            // Taken before any replacement for this pair is recorded, so moves refer to the source
            // node's position as it was.
            PersistentNode sourcePrev = sourceNode.getPreviousSibling();
            PersistentNode sourceParent = sourceNode.getParent();

            // Replacements are recorded from the last collected node back to the first.
            for (int i = unmatchedSourceNodes.size() - 1; i >= 0; i--) {
                diffHandler.replaceWithCopy(unmatchedSourceNodes.get(i));
            }

            // Each unmatched target node is recorded as a move relative to the source node, its
            // previous sibling and its parent.
            for (int i = 0; i < unmatchedTargetNodes.size(); i++) {
                diffHandler.recordMove(unmatchedTargetNodes.get(i), sourceNode, sourcePrev, sourceParent, targetNode);
            }
        }
    }

    /**
     * Returns a list of XUpdate expressions reflecting the differences between the given document
     * <code>newDocument</code> and the old document as specified in the constructor.
     *
     * @param newDocument    the new, changed document
     *
     * @return the XUpdateQuery with the changes
     */
    public XUpdateQuery diffDocument(DocumentNode newDocument) {
        // The whole document is diffed as one pair; diff also accepts several root pairs at once.
        Map<? extends PersistentNode, ? extends PersistentNode> nodes = Collections.singletonMap(this.oldDocument, newDocument);
        return diff(nodes);
    }

    public XUpdateQuery diff(Map<? extends PersistentNode, ? extends PersistentNode> nodes) {
        UpdateRecorder xupdateDiffHandler = new UpdateRecorder(this.oldDocument);
        reportChanges(xupdateDiffHandler, nodes);
        return xupdateDiffHandler.getChangeList();
    }

    /*
     * If the matcher rejects the two nodes, both are reported as unmatched.
     * Otherwise the children are compared with a bounded LCS; children on both sides of the LCS
     * are matched recursively and the remaining ones are reported as unmatched.
     */
    private void matchNodes(PersistentNode sourceNode, PersistentNode targetNode, ArrayList<PersistentNode> unmatchedSourceNodes,
            ArrayList<PersistentNode> unmatchedTargetNodes) {
        if (matcher.hashesEqual(sourceNode, targetNode)) {
            ArrayList<PersistentNode> sourceLCSList = new ArrayList<PersistentNode>();
            ArrayList<PersistentNode> targetLCSList = new ArrayList<PersistentNode>();
            ArrayList<PersistentNode> sourceChildren = nodeList(sourceNode);
            ArrayList<PersistentNode> targetChildren = nodeList(targetNode);
            // The LCS is unbounded only at document level; below it, computeDiff gets a limit of
            // 10. When it returns false, the node pair is reported unmatched as a whole.
            int lcsLimit = sourceNode.getNodeType() == Node.DOCUMENT_NODE ? Integer.MAX_VALUE : 10;
            if (MyersDiff.computeDiff(sourceChildren, targetChildren, sourceLCSList, targetLCSList, matcher, lcsLimit)) {
                PersistentNode sourceNodeIterator = sourceNode.getFirstChild();
                PersistentNode targetNodeIterator = targetNode.getFirstChild();
                while (sourceNodeIterator != null || targetNodeIterator != null) {
                    // A null iterator is in neither list, and the walk goes on until both child
                    // lists are exhausted.
                    boolean sourceNodeChange = sourceLCSList.contains(sourceNodeIterator);
                    boolean targetNodeChange = targetLCSList.contains(targetNodeIterator);

                    if (!sourceNodeChange && !targetNodeChange) {
                        sourceNodeIterator = sourceNodeIterator.getNextSibling();
                        targetNodeIterator = targetNodeIterator.getNextSibling();
                    } else if (!sourceNodeChange && targetNodeChange) {
                        unmatchedTargetNodes.add(targetNodeIterator);
                        targetNodeIterator = targetNodeIterator.getNextSibling();
                    } else if (sourceNodeChange && !targetNodeChange) {
                        unmatchedSourceNodes.add(sourceNodeIterator);
                        sourceNodeIterator = sourceNodeIterator.getNextSibling();
                    } else {
                        // Recursion appends to the same lists, so they collect unmatched nodes
                        // from the whole subtree.
                        matchNodes(sourceNodeIterator, targetNodeIterator, unmatchedSourceNodes, unmatchedTargetNodes);
                        sourceNodeIterator = sourceNodeIterator.getNextSibling();
                        targetNodeIterator = targetNodeIterator.getNextSibling();
                    }
                }
            } else {
                unmatchedSourceNodes.add(sourceNode);
                unmatchedTargetNodes.add(targetNode);
            }

        } else {
            // Nodes whose hashes differ are not descended into; the whole pair is reported.
            unmatchedSourceNodes.add(sourceNode);
            unmatchedTargetNodes.add(targetNode);
        }
    }

    private ArrayList<PersistentNode> nodeList(PersistentNode node) {
        ArrayList<PersistentNode> list = new ArrayList<PersistentNode>();
        PersistentNode pointer = node.getFirstChild();
        while (pointer != null) {
            list.add(pointer);
            pointer = pointer.getNextSibling();
        }
        return list;
    }

}
