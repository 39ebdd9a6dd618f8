/*
 * Evaluates the source of a transform expression and checks that it is a sequence of nodes. It
 * wraps that sequence so that reading it yields the one node, imported into the document returned
 * by the context's getCollectionRegistry. The static type and the sequence properties are taken
 * from the input unchanged.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;

public class TransformCopyExpression extends Expression {

  private final Expression input;

  public TransformCopyExpression(SourceInfo info, Expression input) {
    super(info);

    this.input = input;
  }

  @Override
  public ResultSequence createResult(QueryContext context, boolean ordered) {
    ResultSequence source = input.createResult(context, ordered);
    // The checked sequence replaces source, and CopyResult reads only through it.
    source = source.assertType(info, "input to transform expression", SequenceType.NODE_STAR, false);

    return new CopyResult(info, context, source);
  }

  @Override
  public SequenceType getType() {
    return input.getType();
  }

  // --------------------------------------------------
  // class CopyResult
  // --------------------------------------------------

  private final class CopyResult extends ResultSequence {

    private final ResultSequence source;
    private final DocumentNode document;
    private boolean copied;

    public CopyResult(SourceInfo info, QueryContext context, ResultSequence source) {
      super(info, context);
      this.source = source;
      this.document = context.getCollectionRegistry();
    }

    @Override
    public XQueryValue getNext() {
      // Exactly one node is accepted: it is read, then a second read must return null. After the
      // copy the sequence ends.
      if (copied) {
        // After the copy, copied keeps every further read at null without touching source again.
        return null;
      }
      XQueryValue val = source.getNext();
      // Empty input and a second node both fall through to the XUTY0013 error; a node is copied
      // only when the source ends right after it.
      if (val != null) {
        PersistentNode node = val.asPersistentNode();
        if (source.getNext() == null) {
          copied = true;
          return document.importNode(node, true);
        }
      }
      throw new MinetraXQueryErrorException(TransformCopyExpression.this.info, "XUTY0013", "In a transform expression, a source expression must return a single node.");
    }

    // Properties of the output sequence are taken from the input sequence.

    @Override
    public int getProperties() {
      return source.getProperties();
    }

    @Override
    public boolean lastValueWasUnassigned() {
      return true;
    }
  }
}
