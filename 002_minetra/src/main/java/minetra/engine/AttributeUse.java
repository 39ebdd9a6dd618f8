package minetra.engine;

import java.io.Serializable;

/**
 * A wrapper for an attribute field together with its required and prohibited
 * flags.
 */
public final class AttributeUse implements Serializable {
  private final ExecutionPlan field;
  private boolean required;
  /**
   * Only required can change after construction; the field and the prohibited flag are fixed.
   */
  private final boolean prohibited;

  /** Create a new AttributeUse. */
  public AttributeUse(ExecutionPlan field, boolean required, boolean prohibited) {
    this.field = field;
    this.required = required;
    this.prohibited = prohibited;
  }

  /** Return the field. */
  public ExecutionPlan getField() {
    return field;
  }

  /** Is this attribute required? */
  public boolean isRequired() {
    return required;
  }

  /** Sets whether this attribute is required. */
  public void setRequired(boolean required) {
    this.required = required;
  }

  /** Is this attribute prohibited? */
  public boolean isProhibited() {
    return prohibited;
  }
}
