package minetra.engine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** group the results by grouping key. 
 * 
 * Pass on each grouping key with its associated grouped items to the return expression
 */
public class GroupByExpr extends Expression {
	public final Expression groupieExpr;
	public final Expression groupedExpr;
	public final Expression groupingKeyExpr;
	public final Expression returnExpr;
	
	private ResultSequence	groupieIter;
	private ResultSequence groupingKeyIter;
	private ResultSequence groupedIter;
	
	/**
	 * The slot in the context to put the node currently processed by the return expr.
	 */
	private final int groupieNodeSlot;
	
	/**
	 * The slot in the context under which the grouping key can be found.
	 */
	private final int groupieSlot;
	
	/**
	 * The slot in the context under which the sequence of grouped items can be found.
	 */
	private final int fullGroupedSlot;
	
	public GroupByExpr(
		SourceInfo info,
		Expression groupie,
		Expression grouped,
		Expression dvCall,
		Expression next,
		int groupieNodeAddress,
		int groupieAddress,
		int fullGroupedAddress)
	{
		super(info);
		groupieNodeSlot=groupieNodeAddress;
		groupieSlot=groupieAddress;
		fullGroupedSlot=fullGroupedAddress;
		groupieExpr = groupie;
		groupedExpr = grouped;
		groupingKeyExpr = dvCall;
		returnExpr = next;
	}

	@Override
	public ResultSequence createResult(QueryContext context, boolean ordered)
	{
		// LinkedHashMap keeps groups in the order their keys first appear, and items in each group
		// in arrival order.
		Map<XQueryValue, List<XQueryValue>> groupedValues= new LinkedHashMap<XQueryValue, List<XQueryValue>>();
		ResultSequence groupieIter = groupieExpr.createResult(context, ordered);
		XQueryValue currGroupieNode;
		while((currGroupieNode = groupieIter.getNext())!=null) {
			ValueWrapper singleGroupieNode = new ValueWrapper(currGroupieNode);
			// Each groupie gets a cloned context, so binding its slot does not affect the caller's
			// variables.
			QueryContext newContext = context.cloneContext();
			newContext.setVariable(groupieNodeSlot,singleGroupieNode);
			
			ResultSequence groupingKeyIter = groupingKeyExpr.createResult(newContext, false);
			XQueryValue currAtomizedGroupie;
			// this allows groupby expressions to produce more than one item.
			// if they do, the same node can be present in more than one group.
			while((currAtomizedGroupie = groupingKeyIter.getNext())!=null) {
				// The grouped expression is evaluated again for every key, so an item may be added
				// to several groups.
				ResultSequence groupedIter=	groupedExpr.createResult(newContext, ordered);
				XQueryValue currGrouped;
				while((currGrouped = groupedIter.getNext())!=null) {
					if(groupedValues.containsKey(currAtomizedGroupie)){
						groupedValues.get(currAtomizedGroupie).add(currGrouped);
					}
					else{
						List<XQueryValue> list = new ArrayList<XQueryValue>();
						list.add(currGrouped);
						groupedValues.put(currAtomizedGroupie, list);
					}
				}
			}
		}
		return new GroupByResult(context,ordered,groupedValues);
	}

	class GroupByResult extends ResultSequence {
		private ResultSequence returnIter;
		private Map<XQueryValue, List<XQueryValue>> groups;
		private Iterator<XQueryValue> it;
		private boolean ordered;
		private boolean exhausted;
		private ValueWrapper currentGroupie;
		private ListSequence currentGroupSeq;
		
		public GroupByResult(QueryContext context, boolean ordered, Map<XQueryValue, List<XQueryValue>> groupedValues) {
			super(getOwnInfo(GroupByExpr.this), context);
			this.ordered=ordered;
			groups=groupedValues;
			it=groups.keySet().iterator();
			// Binds the first group up front, which makes getNext valid right away; an empty map
			// marks the result exhausted.
			advanceGroup();
		}
		
		private void advanceGroup() {
			if (it.hasNext()) {
				XQueryValue current = it.next();
				currentGroupie=new ValueWrapper(current);
				QueryContext newContext=context.cloneContext();
				// The return expression sees the key in the groupie slot and the whole group as a
				// list in the full-grouped slot.
				newContext.setVariable(getGroupieSlot(GroupByExpr.this),currentGroupie);
				currentGroupSeq=new ListSequence(groups.get(current));
				newContext.setVariable(getFullGroupedSlot(GroupByExpr.this),currentGroupSeq);
				returnIter=returnExpr.createResult(newContext,ordered); 
			}
			else {
				exhausted=true;
				// References are dropped when iteration ends so the grouped data can be collected.
				groups=null;
				it=null;
			}
		}
		
		@Override
		public XQueryValue getNext() {
			if (!exhausted) {
				XQueryValue val= returnIter.getNext();
				// skip groups whose return expression yields nothing
				while (val==null && it.hasNext()) { 
					advanceGroup();
					val=returnIter.getNext() ;
				}
				return val;
			}
			return null;
		}

		@Override
		public int getProperties() {
			return 0;
		}
	}


	@Override
	public SequenceType getType() {
		SequenceType sub=returnExpr.getType();
		// Cardinality is intersected with 1 from the return expression's type.
		sub=sub.intersectCardinality((short) 1);
		return sub;
	}
	
	public static SourceInfo getOwnInfo(GroupByExpr expr) {
		return expr.info;
	}
	
	public static int getGroupieSlot(GroupByExpr expr) {
		return expr.groupieSlot;
	}
	
	public static int getFullGroupedSlot(GroupByExpr expr) {
		return expr.fullGroupedSlot;
	}
}
