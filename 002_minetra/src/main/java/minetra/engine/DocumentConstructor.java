/*
 * Builds a document node from one operand expression. Each evaluation makes a new temporary
 * document in the context's store and runs the operand in ordered mode. The operand's items go
 * through a ContentSequenceIterator that fills that document, and the result holds that single
 * value.
 */
package minetra.engine;

/**
 * A document constructor expression. The result is a document node in a
 * temporary document.
 */
public class DocumentConstructor extends UnaryExpression {

	public DocumentConstructor(SourceInfo info, Expression e1) {
		super(info, e1);
	}

	public ResultSequence createResult(QueryContext context, boolean ordered) {
		return new DocumentConstructorResult(context);
	}

	private class DocumentConstructorResult extends SingleValueIterator {

		public DocumentConstructorResult(QueryContext context) {
			super(DocumentConstructor.this.info, context);
		}

		public XQueryValue getValue() {
			// A new document is created on every getValue call, so two evaluations never put
			// content into the same document.
			DocumentNode doc = context.getStore().createTemporaryDocument();
			// The document URI is set only when the context has a base URI.
			if (context.getBaseURI() != null) {
				doc.setDocumentURI(context.getBaseURI());
			}
			ResultSequence inner = DocumentConstructor.this.operand
					.createResult(context, true);
			ContentSequenceIterator normalizer = new ContentSequenceIterator(DocumentConstructor.this.info, new ResultSequenceIterator(
					inner), doc, true, true, context
					.isPreservingTypes(), inner.lastValueWasUnassigned());
			// buildResult takes the operand's items through the normalizer into doc, and its
			// return value is the constructor's result.
			return normalizer.buildResult();
		}
	}

	public SequenceType getType() {
		// node type 9 is a document node
		return SequenceType.ofNodeType((short) 9, (short) 0);
	}
}
