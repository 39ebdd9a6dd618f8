package minetra.engine;

import java.util.BitSet;
import java.util.List;
import java.util.Map;

/**
 * Validates a succession of child names against a matrix of children and states.
 */
public final class ChildSequenceValidator {

  /** states -> childname -> next state */
  private final List<Map<String, Integer>> transitions;

  /** states in which the children list may end */
  private final BitSet finalStates;

  public ChildSequenceValidator(
      List<Map<String, Integer>> transitions, BitSet finalStates) {
    this.transitions = transitions;
    this.finalStates = finalStates;
  }

  /**
   * Validate succession of child nodes
   *
   * @param childNames names of the child nodes
   * @return null if the succession is valid, otherwise an error message
   */
  public String validateChildren(List<String> childNames) {
    // Validation starts in state 0. Each name must have a transition from the current state, or
    // the first offending name is reported.
    int state = 0;
    for (String name : childNames) {
      Map<String, Integer> t = transitions.get(state);
      Integer nextState;
      if (t == null || (nextState = t.get(name)) == null) {
        return "Unexpected child: '" + name + "'";
      }
      state = nextState;
    }
    // The sequence is valid only if it ends in a final state, which also covers an empty child
    // list.
    if (finalStates.get(state)) {
      return null;
    }
    return "More children expected";
  }
}
