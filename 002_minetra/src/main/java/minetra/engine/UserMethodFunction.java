/*
 * Calls a user-supplied static Java method from an XPath expression. On first evaluation,
 * resolveMethod finds the class bound to the function name in the context and picks a public
 * method of that name. It then checks the method's argument count, return type and static
 * modifier, and records the value type it returns; later evaluations reuse the cached Method. Each
 * evaluation gives the caller's context to every argument expression, converts each result to a
 * Java object by value type, invokes the method reflectively and wraps the return value as the
 * matching XPath value.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class UserMethodFunction extends ContextualExpression {
    
    private String methodName;

    private ExpressionList arguments;

    private ExpressionCursor argumentIterator;
    
    /**
     * Transient, so a deserialized instance starts with null here and resolves the method again on
     * first use.
     */
    private transient Method method;
    
    public UserMethodFunction(String methodName, ExpressionList arg) {
        this.methodName = methodName;
        this.arguments = arg;
        this.argumentIterator = arguments.asSequence();
        
        method = null;
    }
    
    private void resolveMethod() {
        String className = context.getFunctionBinding(methodName);
        
        if (className == null) {
            throw new XPathException(15,"UNBOUND USER SPECIFIED METHOD USED", methodName);
        }
        
        try {
            Class methodClass = getSession().classForName(className);
            
            java.lang.reflect.Method[] methods = methodClass.getMethods();
            
            method = null;
            // There is no break, so among overloads the last public method of that name in
            // getMethods order wins, and getMethods promises no particular order.
            for (int i=0;i<methods.length; i++) {
                if (methodName.equals(methods[i].getName())) {
                    method = methods[i];
                }
            }
            
            if (method == null) {
                throw new XPathException(8,"USER SPECIFIED METHOD NOT FOUND", methodName);
            }
            
            Class[] parameterTypes = method.getParameterTypes();
            
            // Only the count is checked here; parameter types are met only when invoke runs.
            if (arguments.size() != parameterTypes.length) {
                throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", methodName);
            }
            
            // value types: 1 node set, 2 boolean, 3 string, 4 number
            Class c = Boolean.class;
            
            // Return types are compared exactly, so primitive boolean or double, or a class
            // implementing the iterator interface, falls through to the invalid return type error.
            if (method.getReturnType() == c) {
                setType((short) 2);
            } else {
                c = MinetraLocationIteratorIf.class;
                if (method.getReturnType() == c) {
                    setType((short) 1);
                } else {
                    c = Double.class;
                    if (method.getReturnType() == c) {
                        setType((short) 4);
                    } else {
                        c = String.class;
                        if (method.getReturnType() == c) {
                            setType((short) 3);
                        } else  {
                            throw new XPathException(10,"USER SPECIFIED METHOD HAS INVALID RETURN TYPE", methodName);
                        }
                    }
                
                }
                
            }
            
            int modifiers = method.getModifiers();
            
            // invoke is later called with a null target, which works only for a static method.
            if (!Modifier.isStatic(modifiers)) {
                throw new XPathException(11,"USER SPECIFIED METHOD IS NON-STATIC", methodName);
            }
            
        } catch (ClassNotFoundException cnf) {
            throw new XPathException(12,"CLASS FOR USER SPECIFIED METHOD NOT FOUND", "Binding: " + methodName + "to " + className);
        }
    }
    
    @Override
    public AbstractValue evaluateInternal() {
        if (method == null) {
            resolveMethod();
        }
        
        Object[] args = new Object[arguments.size()];
        
        // The same cursor over the argument list serves every evaluation, so it must start from
        // the first argument again.
        argumentIterator.reset();
        
        int index = 0;
        
        try {
            while (argumentIterator.hasMoreElements()) {
                ContextualExpression next = (ContextualExpression) argumentIterator.nextElement();
            
                // Arguments are evaluated with the caller's context node, position and node set,
                // not with a context of their own.
                next.setContext(context, contextNode, position, nodeSet, rootNode);
                
                AbstractValue nextResult = next.evaluateInternal();
                
                // Arguments are passed as Boolean, sorted MinetraLocationIteratorIf, Double or String; a
                // mismatch with the declared parameter types surfaces from invoke as a failure.
                switch (nextResult.getType()) {
                case 2:
                    args[index] = nextResult.getBooleanValue();
                    break;
                case 1:
                    {
                        XPathNodeIterator nodeSet = nextResult.toSequence();
                
                        // The local nodeSet shadows the field, hence this.nodeSet for the caller's
                        // node set.
                        nodeSet.reset(context, contextNode, position, this.nodeSet, rootNode);
                        
                        args[index] = new NodeSetLocationIterator(new SortedNodeSet(nodeSet));
                        
                        
                        break;
                    }
                case 4:
                    args[index] = new Double(nextResult.getNumberValue());
                    break;
                case 3:
                    args[index] = nextResult.getStringValue();
                    break;
                }
                
                // A value type outside the four handled cases leaves its slot null but still
                // advances the index.
                index++;
            }
            
            
            // getType holds the code that resolveMethod set from the return type, so each case
            // casts to the type the method declares.
            switch (getType()) {
            case 1:
                return new NodeSetValue(new IteratorSequence((MinetraLocationIteratorIf)method.invoke(null, args)));
            case 2:
                // A null Boolean or Double return throws NullPointerException on unboxing, which
                // the general catch reports as an execution error.
                Boolean bResult = (Boolean) method.invoke(null, args);
                return new BooleanValue(bResult.booleanValue());
            case 4:
                Double dResult = (Double) method.invoke(null, args);
                
                return new NumberValue(dResult.doubleValue());
            case 3:
                return new XPathString((String) method.invoke(null, args));
            default:
                return null;
            }
            
        } catch (ClassCastException cc) {
            // A ClassCastException from anywhere in the try, including an argument that is not a
            // ContextualExpression, is reported as an invalid argument type.
            throw new XPathException(14,"USER SPECIFIED METHOD HAS AN INVALID ARGUMENT TYPE", methodName);
        } catch (Exception e) {
            // Any other exception, including the InvocationTargetException that wraps one thrown
            // by the user method, is reported as an execution error.
            throw new XPathException(13,"EXCEPTION IN EXECUTION OF USER SPECIFIED METHOD", methodName);
        }
    }
}
