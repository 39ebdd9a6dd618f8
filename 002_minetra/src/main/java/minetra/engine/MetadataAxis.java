package minetra.engine;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.Iterator;

/**
 * Expression yielding the metadata values of the library children selected by the first operand. The second operand
 * gives the metadata key; without a key all metadata values are returned.
 */
public class MetadataAxis extends BinaryExpression {
	public MetadataAxis(SourceInfo info, Expression e1, Expression e2) {
		super(info, e1, e2);
	}
	@Override
	public ResultSequence createResult(QueryContext context, boolean ordered) {
		return new MetadataResult(context);
	}

	@Override
	public SequenceType getType() {
		return SequenceType.ofAtomicType((short) 347, (short) 1);
	}
	public static SourceInfo getInfo(MetadataAxis x) {
		return x.info;
	}
	public static Expression getFirstOperand(MetadataAxis x) {
		return x.leftOperand;
	}
	public static Expression getSecondOperand(MetadataAxis x) {
		return x.rightOperand;
	}
	private class MetadataResult extends ResultSequence {
		private ResultSequence sourceIter, keyExpr;
		private String key;
		private Iterator<String> metadataValues;
		public MetadataResult(QueryContext context) {
			super(MetadataAxis.getInfo(MetadataAxis.this), context);
			sourceIter = MetadataAxis.getFirstOperand(MetadataAxis.this).createResult(context, true);
			keyExpr = MetadataAxis.getSecondOperand(MetadataAxis.this).createResult(context, false);
			// The key is evaluated once, when the result is created, so it is the same for every
			// library child.
			XQueryValue keyvalue = keyExpr.getValue();
			// An empty key sequence means all metadata values are returned.
			key = keyvalue == null ? null : keyvalue.asString();
			metadataValues = null;
		}
		/**
		 * @see ResultSequence#getNext()
		 */
		@Override
		public XQueryValue getNext() {
			if(key == null) {
				// No metadata key specified.
				while(true) {
					// Move on to the next library child if we've finished the old one.
					while(metadataValues == null || !metadataValues.hasNext()) {
						XQueryValue v;
						do {
							v = sourceIter.getNext();
							if(v == null) {
								return null;
							}
						} while(!(v instanceof MinetraLibraryChildIf));
						MinetraLibraryChildIf lc = (MinetraLibraryChildIf) v;
						metadataValues = lc.getMetadata().values().iterator();
					}
					String value = metadataValues.next();
					// Null values are skipped rather than returned as items.
					if(value == null) {
						continue;
					}
					return new BinaryValue(value);
				}
			}
			else {
				// A specified metadata key.
				while(true) {
					XQueryValue v;
					do {
						v = sourceIter.getNext();
						if(v == null) {
							return null;
						}
					} while(!(v instanceof MinetraLibraryChildIf));
					MinetraLibraryChildIf lc = (MinetraLibraryChildIf) v;
					String value = lc.getMetadata().get(key);
					// A library child without the key adds nothing to the result.
					if(value == null) {
						continue;
					}
					return new BinaryValue(value);
				}
			}
		}
		/**
		 * @see ResultSequence#getProperties()
		 */
		@Override
		public int getProperties() {
			return 0;
		}
	}
}
