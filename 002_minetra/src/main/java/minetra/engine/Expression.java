package minetra.engine;

/**
 * An expression keeps its source info so results and errors can point back to the query text.
 */
public abstract class Expression {

  // source information of this expression
  public final SourceInfo info;

  public Expression(SourceInfo info) {
    this.info = info;
  }

  /**
   * Returns the debug settings of this expression's source.
   *
   * @return the settings
   */
  public QueryDebugSettings.Setting getSettings() {
    // This calls through the final info field, so info must not be null.
    return info.getSettings();
  }

  /**
   * Creates the result sequence of this expression.
   *
   * @param context The execution context
   * @param ordered whether the result is requested in order
   */
  public abstract ResultSequence createResult(
    QueryContext context,
    boolean ordered
  );

  /**
   * Returns the type of this expression.
   *
   * @return the SequenceType of this expression.
   */
  public abstract SequenceType getType();

  /**
   * Returns the source information about this expression.
   *
   * @return the SourceInfo instance for this expression.
   */
  public final SourceInfo getInfo() {
    return info;
  }
}
