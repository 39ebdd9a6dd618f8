/*
 * Receives content-model events for one declaration and records what the declaration allows. For
 * mixed content it gathers the allowed element names. For element content it builds an expression
 * tree of concatenation, choice and repetition nodes on a stack, with one numbered leaf per name
 * occurrence. It then appends an end-marker leaf, derives followpos sets from the tree, and turns
 * sets of positions into numbered automaton states. startDeclaration must come first, each
 * startSequence must be closed by addSequence, and endDeclaration produces the automaton.
 */
package minetra.engine;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * A content model handler that constructs a {@link ChildSequenceValidator} automaton
 * for element content, and the set of allowed element names for mixed content.
 * <p>
 * The automaton is constructed using the Berry-Sethi algorithm.
 */
public final class ContentModelBuilder implements ContentModelHandler {
	/** Kind of declaration: 1 = empty, 2 = any, 3 = mixed, 4 = element content. */
	private int declKind;
	/**
	 * Names seen in a mixed declaration; a name repeated in the model is stored once.
	 */
	private Set<String> mixedNames;
	/**
	 * Stays null until endDeclaration finishes an element-content declaration.
	 */
	private ChildSequenceValidator automaton;
	/**
	 * Stack of open groups, with the top at the head of the list; new nodes become children of the
	 * top.
	 */
	private LinkedList<SequenceNode> pendingNodes;
	/**
	 * The index of an entry is its leaf position, and a null entry stands for the end marker.
	 */
	private List<String> symbols; // list of element names

	public void startDeclaration(DeclType type) {
		switch (type) {
		case ANY:
			declKind = 2; break;
		case EMPTY:
			declKind = 1; break;
		case MIXED:
			declKind = 3;
			mixedNames = new HashSet<String>();
			break;
		// The root concatenation is pushed here, so every top-level particle and the later end
		// marker become its children.
		case ELEMENT_CONTENT:
			declKind = 4;
			pendingNodes = new LinkedList<SequenceNode>();
			pendingNodes.addFirst(new CatNode());
			symbols = new ArrayList<String>();
			break;
		}
	}

	public void endDeclaration(DeclType type) {
		if (declKind == 4) { // otherwise, no state has been added
			/* We add the special "#" symbol, representing the final state,
			 * e.g. (a | b)+ becomes ((a | b)+ #).
			 */
			this.attachNode(this.newLeaf(null), MultType.ONE); // note, here null symbol means final state #.
			// When every startSequence has been matched by addSequence, only the root
			// concatenation is left on the stack.
			SequenceNode rootNode = this.pendingNodes.removeFirst();
			this.automaton = this.buildAutomaton(rootNode);
		}
	}

	/**
	 * The group is attached to its parent before it is pushed, so its multiplicity wrapper sits in
	 * the parent and later particles land inside the group.
	 */
	public void startSequence(SeqType type, MultType multiplicity, boolean first) {
		SequenceNode node = type == SeqType.CHOICE ? new ChoiceNode() : new CatNode();
		this.attachNode(node, multiplicity);
		this.pendingNodes.addFirst(node);
	}


	public void addSequence(SeqType type, MultType multiplicity) {
		// Closing a group only pops it, because its content was already attached as it arrived.
		this.pendingNodes.removeFirst();
	}

	public void startNamedElement(String name, MultType multiplicity, boolean first) {
		switch (this.declKind) {
		case 3:
			this.mixedNames.add(name);
			break;
		// Only element content builds leaves; for empty and any declarations, names are ignored.
		case 4:
			this.attachNode(this.newLeaf(name), multiplicity);
			break;
		}
	}

	private LeafNode newLeaf(String name) {
		// Each occurrence gets its own position even when names repeat, so (a, a) yields positions
		// 0 and 1, both labelled "a".
		final int pos = this.symbols.size();
		this.symbols.add(name);
		return new LeafNode(pos);
	}


	/**
	 * The wrapper, not the bare node, is added to the parent, so nullable and followpos see the
	 * multiplicity.
	 */
	private void attachNode(Node node, MultType multiplicity) {
		Node top;
		switch (multiplicity) {
		case ONE: top = node; break;
		case ZERO_OR_ONE: top = new QuestionMarkNode(node); break;
		case ONE_OR_MORE: top = new PlusNode(node); break;
		case ZERO_OR_MORE: top = new StarNode(node); break;
		default: top = null;
		}
		SequenceNode last = this.pendingNodes.peek();
		last.addChild(top); // add top to children of node on the top of stack
	}


	private ChildSequenceValidator buildAutomaton(Node rootNode) {
		final BitSet[] followpos = computeFollowpos(rootNode);
		// The end marker is the last leaf added in endDeclaration, so its position is the highest
		// one.
		final int finalState = this.symbols.size() -1; // position of the final "#" symbol

		final Map<BitSet,Integer> states = new HashMap<BitSet, Integer>();
		final ArrayList<Map<String,Integer>> transitions = new ArrayList<Map<String,Integer>>();
		final BitSet finalStates = new BitSet();
		// Example: for the model a, b the root holds leaves a0, b1 and #2. firstPos is {0},
		// followpos[0] is {1} and followpos[1] is {2}. State 0 is {0}, "a" leads to state 1 {1},
		// and "b" leads to state 2 {2}, which is final because it holds position 2.
		BitSet state = rootNode.firstPos();
		assert !state.isEmpty();
		states.put(state, 0);
		// The transitions list is indexed by state number; a null entry means the state has no
		// outgoing transitions yet.
		transitions.add(null);
		if (state.get(finalState)) {
			finalStates.set(0);
		}

		Queue<BitSet> todo = new LinkedList<BitSet>();

		for (;;) {	
			final Map<String,BitSet> nextStates = this.nextStates(state, followpos);
			final int stateNum = states.get(state);

			for (Map.Entry<String, BitSet> entry : nextStates.entrySet()) {

				final BitSet next = entry.getValue();

				// The end marker's followpos stays empty, so the null symbol never gets a
				// transition and only marks states as final.
				if (next.isEmpty()) {
					continue;
				}

				// BitSet equality compares contents, so two routes that reach the same set of
				// positions share one state number.
				Integer nextNum = states.get(next);
				if (nextNum == null) {
					int n = transitions.size();
					nextNum = n;
					states.put(next, nextNum);
					transitions.add(null);
					if (next.get(finalState)) {
						finalStates.set(n); 
					}
					// States are numbered in discovery order and processed breadth-first; poll
					// returns null once every discovered state has been expanded.
					todo.add(next);
				}
				addTransition(transitions, stateNum,
						entry.getKey(), 
						nextNum);
			}
			state = todo.poll();
			if (state == null) {
				break;
			}
		}

		// trim the list of transitions to save memory
		transitions.trimToSize(); 		
		return new ChildSequenceValidator(transitions, finalStates);
	}

	private BitSet[] computeFollowpos(Node rootNode) {
		final int nsymbols = symbols.size();
		final BitSet[] followpos = new BitSet[nsymbols];
		for (int i = 0; i < nsymbols; ++i) {
			followpos[i] = new BitSet();
		}
		rootNode.addFollowPos(followpos);
		return followpos;
	}

	/**
	 * Positions with the same symbol are merged. For example, state {0, 2} where both positions
	 * are "a" gives one entry, "a" mapped to followpos[0] or followpos[2].
	 */
	private Map<String,BitSet> nextStates(BitSet state, BitSet[] followpos) {
		final Map<String,BitSet> nextStates = new HashMap<String, BitSet>();

		for (int n = state.nextSetBit(0); n != -1; n = state.nextSetBit(n + 1)) {
			final String symbol = this.symbols.get(n);
			BitSet next = nextStates.get(symbol);
			if (next == null) {
				next = new BitSet();
				nextStates.put(symbol, next);
			}
			next.or(followpos[n]);
		}
		return nextStates;
	}

	/**
	 * Most states have one successor, so the first transition is stored as an immutable singleton
	 * map. A second symbol copies it into a HashMap before put, which the singleton would reject.
	 */
	private static void addTransition(final List<Map<String, Integer>> transitions, final int stateNum,
			final String symbol, final Integer nextNum) {
		Map<String, Integer> t = transitions.get(stateNum);
		if (t == null) {
			transitions.set(stateNum, Collections.singletonMap(symbol, nextNum));
		} else {
			if (t.size() == 1) {
				// recreate as general Map
				t = new HashMap<String, Integer>(t);
				transitions.set(stateNum, t);
			}
			t.put(symbol, nextNum);
		}
	}

	public int getDeclKind() {
		return this.declKind;
	}

	/**
	 * Null unless the current declaration is mixed.
	 */
	public Set<String> getMixedNames() {
		return this.mixedNames;
	}

	public ChildSequenceValidator getAutomaton() {
		return this.automaton;
	}

	/**
	 * Tree node that supplies the Berry-Sethi quantities: whether it can match nothing, which
	 * positions can come first or last, and which positions follow each position.
	 */
	private abstract static class Node {
		public abstract boolean nullable();

		public final BitSet firstPos() {
			final BitSet result = new BitSet();
			this.addFirstPos(result);
			return result;
		}
		public abstract void addFirstPos(BitSet positions);

		public final BitSet lastPos() {
			final BitSet result = new BitSet();
			this.addLastPos(result);
			return result;
		}
		public abstract void addLastPos(BitSet positions);

		public abstract void addFollowPos(BitSet[] followpos);
	}

	/**
	 * A single position. Its followpos comes only from the enclosing concatenation or repetition,
	 * so it adds nothing itself.
	 */
	private static final class LeafNode extends Node {
		private final int pos;
		public LeafNode(int pos) {
			this.pos = pos;
		}

		@Override
		public boolean nullable() {
			return false;
		}

		@Override
		public void addFirstPos(BitSet set) {
			set.set(pos);
		}

		@Override
		public void addLastPos(BitSet set) {
			set.set(pos);
		}

		@Override
		public void addFollowPos(BitSet[] followpos) {
		}
	}

	private abstract static class SequenceNode extends Node {
		private final List<Node> children;

		private SequenceNode() {
			this.children = new ArrayList<Node>();
		}

		public void addChild(Node child) {
			this.children.add(child);
		}

		public List<Node> getChildren() {
			return this.children;
		}

		@Override
		public void addFollowPos(BitSet[] followpos) {
			for (final Node child : this.children) {
				child.addFollowPos(followpos);
			}
		}	
	}

	/**
	 * Matches when any child matches: nullable if one child is, and its first and last positions
	 * are the union over all children.
	 */
	private static final class ChoiceNode extends SequenceNode {
		@Override
		public boolean nullable() {
			for (final Node child : this.getChildren()) {
				if (child.nullable()) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void addFirstPos(BitSet set) {
			for (final Node child : this.getChildren()) {
				child.addFirstPos(set);
			}
		}

		@Override
		public void addLastPos(BitSet set) {
			for (final Node child : this.getChildren()) {
				child.addLastPos(set);
			}
		}
	}


	/**
	 * Nullable only when every child is; an empty concatenation is therefore nullable.
	 */
	private static final class CatNode extends SequenceNode {
		@Override
		public boolean nullable() {
			for (final Node child : this.getChildren()) {
				if (!child.nullable()) {
					return false;
				}
			}
			return true;
		}


		@Override
		public void addFirstPos(BitSet set) {
			this.collectFirstFrom(set, 0);
		}

		/**
		 * Takes the first positions of child k onward, stopping after the first child that cannot
		 * be empty.
		 */
		private void collectFirstFrom(BitSet set, int k) {
			final List<Node> c = this.getChildren();
			for (int i = k; i < c.size(); ++i) {
				final Node child = c.get(i);
				child.addFirstPos(set);
				if (!child.nullable()) {
					break;
				}
			}
		}

		@Override
		public void addLastPos(BitSet set) {
			final int k = this.getChildren().size();
			this.collectLastFrom(set, k);
		}

		/**
		 * Walks backward from child k-1 and stops after the first child that cannot be empty,
		 * giving the last positions of the prefix before child k.
		 */
		private void collectLastFrom(BitSet set, int k) {
			final List<Node> c = getChildren();
			for (int i = k-1; i >= 0; --i) {
				final Node child = c.get(i);
				child.addLastPos(set);
				if (!child.nullable()) {
					break;
				}
			}
		}

		@Override
		public void addFollowPos(BitSet[] followpos) {
			// Followpos links inside the children are added first; the loop then links each child
			// boundary.
			super.addFollowPos(followpos);

			final List<Node> c = this.getChildren();
			for (int i = 1; i < c.size(); ++i) {
				// The last positions of the children before the i-th child
				// are followed by the first positions from the i-th child on.
				final BitSet prev = new BitSet();
			
				this.collectLastFrom(prev, i);

				if (!prev.isEmpty()) {
					for (int p = prev.nextSetBit(0); p != -1; p = prev.nextSetBit(p+1)) {
						this.collectFirstFrom(followpos[p], i);
					}
				}
			}

		}

	}

	private abstract static class MultNode extends Node {
		private final Node child;

		public MultNode(Node child) {
			this.child = child;
		}

		public final Node getChild() {
			return this.child;
		}

		@Override
		public final void addFirstPos(BitSet set) {
			this.child.addFirstPos(set);
		}

		@Override
		public final void addLastPos(BitSet set) {
			this.child.addLastPos(set);
		}

		@Override
		public void addFollowPos(BitSet[] followpos) {
			this.child.addFollowPos(followpos);
		}	
	}

	/**
	 * Optional: always nullable, and it adds no followpos links of its own.
	 */
	private static final class QuestionMarkNode extends MultNode {
		public QuestionMarkNode(Node child) {
			super(child);
		}

		@Override
		public boolean nullable() {
			return true;
		}
	}

	/**
	 * Repetition: each last position of the body is followed by the body's first positions, which
	 * lets the body run again.
	 */
	private abstract static class ManyNode extends MultNode {
		public ManyNode(Node child) {
			super(child);
		}

		@Override
		public final void addFollowPos(BitSet[] followpos) {
			super.addFollowPos(followpos);

			final BitSet last = this.lastPos();
			if (last.isEmpty()) {
				return;
			}

			for (int l = last.nextSetBit(0); l != -1; l = last.nextSetBit(l+1)) {
				this.addFirstPos(followpos[l]);
			}
		}
	}


	/**
	 * One or more: nullable only when the body is.
	 */
	private static final class PlusNode extends ManyNode {
		public PlusNode(Node child) {
			super(child);
		}

		@Override
		public boolean nullable() {
			return this.getChild().nullable();
		}
	}

	/**
	 * Zero or more: always nullable.
	 */
	private static final class StarNode extends ManyNode {
		public StarNode(Node child) {
			super(child);
		}

		@Override
		public boolean nullable() {
			return true;
		}
	}
}
