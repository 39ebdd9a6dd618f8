/*
 * Holds a user-declared function after compilation. Its name, ordered parameter names and flags
 * are fixed at construction, while the body expression, variable count, parameter types and return
 * type are filled in later through setters. Two instances are equal when their name and arity
 * match, so functions that differ only by arity stay distinct in hashed collections.
 */
package minetra.engine;

import java.util.LinkedHashSet;

public class CompiledFunction {
  private final SourceInfo info;
  private final ExpandedQName name;
  private final int argCount;
  private final boolean updating;
  private Expression expression;

  public CompiledFunction(SourceInfo info, ExpandedQName name, LinkedHashSet<ExpandedQName> args, boolean updating, boolean external, boolean imported) {
    this.info = info;
    this.name = name;
    this.args = args;
    // The arity is taken once from the set's size at construction, so a later change to the set
    // does not update it.
    this.argCount = args.size();
    this.updating = updating;
    this.external = external;
    this.imported = imported;
  }

  public ExpandedQName getName() {
    return name;
  }

  public LinkedHashSet<ExpandedQName> getArgs() {
    return args;
  }

  public int getArgCount() {
    return argCount;
  }

  public Expression getExpression() {
    return expression;
  }

  private int numVars;

  public int getNumVars() {
    return numVars;
  }

  public void setNumVars(int numVars) {
    this.numVars = numVars;
  }

  private SequenceType[] signature;
  private SequenceType returnType;
  private final boolean external;
  private final boolean imported;

  public SequenceType[] getSignature() {
    return signature;
  }

  public void setSignature(SequenceType[] signature) {
    this.signature = signature;
  }

  public SequenceType getReturnType() {
    return returnType;
  }

  public void setReturnType(SequenceType returnType) {
    this.returnType = returnType;
  }

  @Override
  public boolean equals(Object obj) {
    if(obj instanceof CompiledFunction) {
      CompiledFunction other = (CompiledFunction) obj;
      // Only name and arity take part here; the updating and external flags and the parameter
      // names are ignored, in step with hashCode below.
      return other.argCount == argCount && other.name.equals(name);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return name.hashCode() + argCount;
  }

  public boolean isUpdating() {
    return updating;
  }

  public boolean isExternal() {
    return external;
  }

  public void setExpression(Expression expression) {
    this.expression = expression;
  }

  public SourceInfo getInfo() {
    return info;
  }

  private final LinkedHashSet<ExpandedQName> args;

}
