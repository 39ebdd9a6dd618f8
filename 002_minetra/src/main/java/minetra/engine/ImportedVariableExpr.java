/*
 * Reads a global variable declared by another module, finding the declaring module by its
 * namespace and reading the variable's items lazily in order.
 */
package minetra.engine;

public class ImportedVariableExpr extends Expression {
	public final int varAddress;
	
	/**
	 * The module namespace of the module that declares
	 * the variable.
	 */
	public final String importedNamespace;
	
	public ImportedVariableExpr(
		SourceInfo info,
		String importedNS,
		int varAddr)
	{
		super(info);
		varAddress=varAddr;
		importedNamespace=importedNS;
	}

	@Override
	public ResultSequence createResult(
		QueryContext context,
		boolean	ordered) 
	{
		return new ImportedVarRes(context);
	}

	@Override
	public SequenceType getType() {
		return SequenceType.ITEM_STAR;
	}
	
	class ImportedVarRes extends ResultSequence {
		private final LazyVariable sequence;
		private int position;
		
		public ImportedVarRes(QueryContext context) {
			super(ImportedVariableExpr.this.info,context);
			// Resolved at creation, so each result sequence fetches the declaration from the
			// module bound to importedNamespace in this context.
			QueryContext declaringModule = context.getModule(importedNamespace);
			sequence = declaringModule.getVariableDeclaration(varAddress);		
		}

		@Override
		public XQueryValue getNext() {
			// Position starts at 0 and advances by one on each call.
			return sequence.getItem(position++);
		}

		@Override
		public int getProperties() {
			return sequence.getProperties();
		}
	}
}
