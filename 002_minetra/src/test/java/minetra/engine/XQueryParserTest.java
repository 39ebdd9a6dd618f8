package minetra.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.Test;

/**
 * Queries compiled as PersistentNode.executeXQuery compiles them (XQueryExecutable: parser, optimizer
 * passes, tree walker), stopping where evaluation would need a stored context node.
 */
public class XQueryParserTest {

    private static XQueryExecutable prepare(String query) {
        return new XQueryExecutable(query, null, (DocumentNode) null, (MinetraXQueryPolicyIf) null);
    }

    private static Object body(String query) throws Exception {
        // body is private to QueryModule, so it is read by reflection.
        Field body = QueryModule.class.getDeclaredField("body");
        body.setAccessible(true);
        return body.get(prepare(query).compiledQuery);
    }

    private static String compile(String query) throws Exception {
        return shape(body(query));
    }

    /** The expression tree as class names, with literal values and the library functions called. */
    private static String shape(Object e) throws IllegalAccessException {
        List<String> parts = new ArrayList<String>();
        // Walks up to Object so that fields declared in superclasses are shown as well.
        for (Class<?> c = e.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Static fields belong to the class, not to this node of the tree.
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                Object v = f.get(e);
                // Fields of other types, such as flags, slot addresses and lists, are left out, so
                // trees that differ only there give the same shape.
                if (v instanceof Expression) parts.add(shape(v));
                else if (v instanceof Expression[]) for (Object x : (Object[]) v) parts.add(shape(x));
                else if (v instanceof XQueryValue || v instanceof String) parts.add(String.valueOf(v));
                else if (v instanceof FunctionDefinition) parts.add(v.getClass().getSimpleName());
            }
        }
        String name = e.getClass().getSimpleName();
        // The field values print as a list: a node with only the value 7 gives
        // "IntegerExpression[7]"; a node with none gives its bare class name.
        return parts.isEmpty() ? name : name + parts;
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not at its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static String error(String query) {
        // fail throws, so the null return below is never reached.
        try {
            prepare(query);
        } catch (MinetraXQueryException e) {
            return e.getMessage();
        }
        fail("compiled: " + query);
        return null;
    }

    @Test
    public void benchmarkQueryCompilesToForOverDescendantFactsWithWhere() throws Exception {
        // for $x in ./descendant::fact (the two steps of '//' joined; the context documents are their own roots) return if (where) then $x;
        // the descendant path is a step tree for the index planner; the path and for variables are read from the query's variable slots
        assertEquals("ForLetClause[StepQueryExpr, "
                + "WhereClause[ComparisonExpr[ForLetClause[NodeTest[NodeAxis[MultiVarExpression]], AttributeAxis[MultiVarExpression]], "
                + "StringConstant[Customers]], MultiVarExpression]]",
                compile("for $x in //fact where $x/dimension/@dim-id = 'Customers' return $x"));
    }

    @Test
    public void arithmeticOnLiteralsFoldsByPrecedenceAndAssociativity() throws Exception {
        // * before +: 1 + (2 * 3) = 7.
        assertEquals("IntegerExpression[7]", compile("1 + 2 * 3"));
        // (10 - 4) - 3 = 3; right association would give 9.
        assertEquals("IntegerExpression[3]", compile("10 - 4 - 3"));
        // idiv and mod truncate towards zero
        assertEquals("IntegerExpression[-3]", compile("-7 idiv 2"));
        // The result keeps the dividend's sign: -7 - (-2 * 3) = -1.
        assertEquals("IntegerExpression[-1]", compile("-7 mod 3"));
        // div is left for run time, under the subtraction it binds tighter than
        assertEquals("ArithmeticExpr[FunctionCall[IntegerExpression[6], AtomizeFunction], FunctionCall[ArithmeticExpr["
                + "FunctionCall[IntegerExpression[4], AtomizeFunction], FunctionCall[IntegerExpression[2], AtomizeFunction]], AtomizeFunction]]",
                compile("2 * 3 - 4 div 2"));
        // division by zero is a dynamic error, so it is not folded
        assertTrue(compile("1 idiv 0").startsWith("ArithmeticExpr["));
    }

    @Test
    public void comparisonsAndConditionsOnLiteralsFold() throws Exception {
        // fn:true() is a TrueFunction
        assertEquals("FunctionCall[TrueFunction]", compile("2 = 2.0"));
        // The false left operand decides the and, although the path //x cannot be folded.
        assertEquals("FunctionCall[FalseFunction]", compile("1 = 2 and //x"));
        // 0.0 has the effective boolean value false, so only the else branch remains.
        assertEquals("StringConstant[b]", compile("if (0.0) then 'a' else 'b'"));
        // string comparisons depend on the collation
        assertEquals("ComparisonExpr[StringConstant[a], StringConstant[a]]", compile("'a' = 'a'"));
    }

    @Test
    public void literalOperandsOfTheWrongTypeAreStaticErrors() throws Exception {
        String description = "XPTY0004: a value does not match a type";
        assertTrue(error("'a' + 1").contains(description));
        assertTrue(error("-'a'").contains(description));
        // an operand that may be empty makes the sum empty at run time instead
        assertTrue(compile("'a' + ()").startsWith("ArithmeticExpr["));
        assertTrue(error("1 < 'a'").contains("Cannot compare an xs:string with a numeric value"));
        assertTrue(error("1 +").contains("XPST0003"));
        assertTrue(error("declare variable $a := 1; declare variable $a := 2; $a").contains("XQST0049"));
    }

    @Test
    public void aPredicateJoinsTheDescendantStepsUnlessItIsPositional() throws Exception {
        // exists(@a) is not positional, so //fact becomes one descendant step over the context
        // documents.
        assertEquals("ForLetClause[ContextDocumentsExpr, FilterExpression["
                + "NodeTest[NodeAxis[MultiVarExpression]], ExistsEmptyPlan[AttributeAxis[MultiVarExpression]]]]",
                compile("//fact[exists(@a)]"));
        // //fact[1] is the first fact child of each node, not the first fact of the document
        assertEquals("ForLetClause[ForLetClause[ContextDocumentsExpr, NodeAxis[MultiVarExpression]], "
                + "FilterExpression[NodeTest[NodeAxis[MultiVarExpression]], IntegerExpression[1]]]",
                compile("//fact[1]"));
    }

    @Test
    public void notAndFunctionsOfTheContextItemCompileInPredicates() throws Exception {
        assertEquals("ForLetClause[ContextDocumentsExpr, FilterExpression[NodeTest[NodeAxis[MultiVarExpression]], XQueryNotExpression[ComparisonExpr["
                + "FunctionCall[MultiVarExpression, NameFunction], StringConstant[x]]]]]",
                compile("//fact[not(name() = 'x')]"));
    }

    @Test
    public void prologVariablesAreReadByTheirIndexAndExternalOnesAreListed() throws Exception {
        Object ref = body("declare variable $a := for $x in (1, 2) return $x; declare variable $b := $a; for $i in (1, 2) return $b");
        // $b's value is a reference to $a, not a copy of $a's expression.
        assertEquals("ForLetClause[SequenceExpression[IntegerExpression[1], IntegerExpression[2]], VariableReferenceExpr]", shape(ref));
        // $b is the second global variable, whatever slots the variables of $a's value take
        assertEquals(1, VariableReferenceExpr.getAddress((VariableReferenceExpr) ((ForLetClause) ref).rightOperand));
        // The external variable is listed by its name, without the $.
        assertEquals(Collections.singletonList(new QName("e")),
                prepare("declare variable $e as xs:integer external; $e").getExternalVariableNames());
    }

    @Test
    public void typeswitchValidateAndTheFullTextAndMetadataFunctionsCompileToTheirExpressions() throws Exception {
        // a case variable takes a slot of its own (after $x); the default is the last case
        Object typeswitch = ((ForLetClause) body("for $x in (1, 2) return typeswitch ($x) case $i as xs:integer return $i "
                + "case element() return 1 default return 2")).rightOperand;
        StringBuilder cases = new StringBuilder();
        for (Object c : (List<?>) field(typeswitch, "cases")) {
            cases.append(((TypeSwitchCase) c).getVarAddress() + " " + shape(((TypeSwitchCase) c).getExpr()) + "; ");
        }
        // Slot 1 follows $x in slot 0; -1 marks a case that binds no variable, the default
        // included.
        assertEquals("1 MultiVarExpression; -1 IntegerExpression[1]; -1 IntegerExpression[2]; ", cases.toString());
        // A typeswitch needs at least one case before its default.
        assertTrue(error("typeswitch (1) default return 2").contains("XPST0003"));
        assertEquals("ValidateExpression[ElementConstructor[a, EmptySequenceExpr]]", compile("validate { <a/> }"));
        // lax leaves the strict flag false.
        assertEquals(false, field(body("validate lax { <a/> }"), "strict"));
        assertEquals("FullTextSearchExpr[StringConstant[a b], StringConstant[a]]", compile("minetra:fts('a b', 'a')"));
        assertEquals("MetadataAxis[ContextNodeStep, StringConstant[k]]", compile("minetra:metadata(., 'k')"));
        assertEquals("ContextDocumentsExpr", compile("minetra:input()"));
    }

    @Test
    public void updateExpressionsMakeTheQueryUpdatingWhileCopyModifyAppliesItsOwn() throws Exception {
        assertEquals("DeleteExpression[ElementConstructor[a, EmptySequenceExpr]]", compile("delete node <a/>"));
        // A single delete makes the whole compiled query updating.
        assertTrue(prepare("delete node <a/>").compiledQuery.isModifying());
        String kinds = "";
        for (String where : new String[] {"before", "after", "as first into", "as last into", "into"}) {
            kinds += field(body("insert node <b/> " + where + " <a/>"), "type");
        }
        // before is 0, after 1, as first into 2, as last into 3; plain into takes the same kind as
        // as last into.
        assertEquals("01233", kinds);
        assertEquals(true, field(body("replace value of node <a/> with 'x'"), "replaceValue"));
        String copy = "copy $c := <a><b/></a> modify delete node $c/b return $c";
        assertEquals("ForLetClause[TransformCopyExpression[ElementConstructor[a, ElementConstructor[b, EmptySequenceExpr]]], "
                + "ApplyModifications[DeleteExpression[NodeTest[NodeAxis[MultiVarExpression]]], MultiVarExpression]]", compile(copy));
        // copy-modify changes only its own copies, so the query as a whole does not update.
        assertFalse(prepare(copy).compiledQuery.isModifying());
        // revalidation after the updates: QueryModule's modes 2 strict, 1 lax, 0 skip
        assertEquals(1, field(prepare("declare revalidation lax; delete node <a/>").compiledQuery, "validation"));
    }
}
