package minetra.engine;

import java.io.IOException;

/**
 * Base class for serialization stack elements. During serialization, a linked list of SerializeStacks is kept. For each
 * call to process, a SerializeStack is returned.
 * 
 */
public abstract class SerializeStack {
  /**
   * Fixed at construction, so an element's link in the chain never changes.
   */
  private final SerializeStack next;

  public SerializeStack(SerializeStack next) {
    this.next = next;
  }

  // to get the next stackelement.
  public SerializeStack getNext() {
    return next;
  }

  public abstract SerializeStack process(Serializer ss, SerializeStack element) throws IOException;
}
