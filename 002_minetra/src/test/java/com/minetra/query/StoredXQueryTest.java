package com.minetra.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.Before;
import org.junit.Test;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.query.interfaces.DefaultMinetraXQueryPolicy;
import com.minetra.query.interfaces.MinetraPreparedQueryIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import minetra.engine.BehindTheCheck;
import minetra.engine.PersistentNode;
import minetra.engine.QueryContext;
import minetra.engine.Updatable;

/** XQuery over documents stored in a library, as the database's Administrator behind the licence check. */
public class StoredXQueryTest extends BehindTheCheck {

    static final String PEOPLE = "<people><person id='p1' age='20'><name>Ann</name><price>1.5</price></person>"
            + "<person id='p2' age='18'><name>Bob</name><price>2</price></person>"
            + "<person id='p3' age='31'><name>Cy</name><price>3</price></person></people>";
    static final String SHOP = "<shop><item><name>pen</name><price>4</price></item></shop>";

    MinetraLibraryIf root;

    @Before
    public void storePeopleAndShop() throws Exception {
        root = session.getDatabase().getRoot();
        store(root, "people.xml", PEOPLE);
        store(root, "shop.xml", SHOP).getMetadata().put("owner", "ann");
        session.commit();
        session.begin();
        root = session.getDatabase().getRoot();
    }

    static List<String> items(Iterable<? extends MinetraXQueryValueIf> result) {
        List<String> items = new ArrayList<String>();
        for (MinetraXQueryValueIf v : result)
            items.add(v.isNode() ? v.asNode().toXml() : v.asString());
        return items;
    }

    List<String> q(MinetraNodeIf context, String query) {
        return items(context.executeXQuery(query));
    }

    static List<String> list(String... items) {
        return Arrays.asList(items);
    }

    @Test
    public void queriesOnALibraryADocumentAndANode() {
        MinetraDocumentIf people = (MinetraDocumentIf) root.get("people.xml");
        assertEquals(list("Ann,Bob,Cy,pen"), q(root, "string-join(//name, ',')"));
        assertEquals(list("Bob"), q(root, "//person[2]/name/string()"));
        assertEquals(list("p1", "p3"), q(root, "//person[@age > 19]/@id/string()"));
        assertEquals(list("10.5"), q(root, "sum(//price)"));
        assertEquals(list("10"), q(root, "count(doc('people.xml')//*)"));
        assertEquals(list("Cy", "Bob", "Ann"),
                q(people, "for $p in /people/person where $p/@age > 10 order by $p/name descending return $p/name/string()"));
        assertEquals(list("Cy"), q((MinetraNodeIf) people.getDocumentElement(), "//person[@id = 'p3']/name/string()"));
        MinetraNodeIf bob = (MinetraNodeIf) people.getDocumentElement().getChildNodes().item(1);
        assertEquals(list("person", "p2", "Bob", "3", "people", "2"),
                q(bob, "name(.), string(@id), name/string(), count(//person), name(root(.)/*), count(ancestor::node())"));
        assertEquals(list("<r n=\"3\"><name>Ann</name></r>"), q(root, "<r n='{count(//person)}'>{//person[1]/name}</r>"));
    }

    @Test
    public void preparedQueryRunsTwiceWithItsExternalVariable() {
        MinetraPreparedQueryIf prepared = session.getXQueryCompiler()
                .prepareQuery("declare variable $id external; //person[@id = $id]/name/string()");
        assertEquals(Collections.singletonList(new QName("id")), prepared.getExternalVariableNames());
        MinetraXQueryQueryIf query = prepared.createQuery(root);
        query.setVariable("id", "p1");
        assertEquals(list("Ann"), items(query.execute()));
        query = prepared.createQuery(root);
        query.setVariable("id", "p3");
        assertEquals(list("Cy"), items(query.execute()));
    }

    @Test
    public void updatesAndCopyModifyAreCommittedAndReadBack() {
        q(root, "insert node <person id='p4' age='40'><name>Dee</name></person> into doc('people.xml')/people");
        q(root, "delete node //person[@id = 'p2']");
        q(root, "replace value of node //person[@id = 'p1']/@age with '21'");
        q(root, "rename node doc('shop.xml')/shop/item as article");
        assertEquals(list("<person id=\"p3\" age=\"20\"><name>Zed</name></person>"),
                q(root, "copy $c := //person[@id = 'p3'] modify (replace value of node $c/name with 'Zed', "
                        + "delete node $c/price, replace value of node $c/@age with '20') return $c"));
        session.commit();

        session.begin();
        root = session.getDatabase().getRoot();
        assertEquals(list("p1:21:Ann", "p3:31:Cy", "p4:40:Dee"), q(root, "//person/concat(@id, ':', @age, ':', name)"));
        assertEquals(list("article"), q(root, "name(/shop/*)"));
    }

    @Test
    public void javaExtensionFunctionsAndTheirOverloads() {
        assertEquals(list("ff"), q(root, "import module namespace i = 'java:java.lang.Integer'; i:toHexString(255)"));
        // Math.max(int, int) is the one overload taking two xs:int; (double, double) for doubles
        assertEquals(list("7"), q(root, "import module namespace m = 'java:java.lang.Math'; m:max(xs:int(3), xs:int(7))"));
        assertEquals(list("2.5"), q(root, "import module namespace m = 'java:java.lang.Math'; m:max(2.5e0, 1e0)"));
    }

    @Test
    public void javaValuesOfExternalVariablesKeepFractionAndSign() throws Exception {
        MinetraPreparedQueryIf prepared = session.getXQueryCompiler()
                .prepareQuery("declare variable $v external; string($v)");
        javax.xml.datatype.DatatypeFactory types = javax.xml.datatype.DatatypeFactory.newInstance();
        MinetraXQueryQueryIf query = prepared.createQuery(root);
        query.setVariable("v", types.newXMLGregorianCalendar("2002-03-07T10:00:00.5Z"));
        assertEquals(list("2002-03-07T10:00:00.5Z"), items(query.execute()));
        query = prepared.createQuery(root);
        query.setVariable("v", types.newDurationDayTime(false, 1, 2, 0, 0));
        assertEquals(list("-P1DT2H"), items(query.execute()));
    }

    @Test
    public void externalLocalFunctionIsSetAndCalled() {
        MinetraXQueryQueryIf query = session.getXQueryCompiler()
                .prepareQuery("declare function local:twice($x) external; local:twice(//person[3]/@age)").createQuery(root);
        query.setFunction("twice", args -> new Object[] { args[0].next().asInt() * 2 });
        assertTrue(query.isFunctionSet("twice"));
        assertEquals(list("62"), items(query.execute()));
    }

    String code(String query) {
        try {
            q(root, query);
        } catch (MinetraXQueryException e) {
            return e.getClass().getSimpleName() + " " + e.getW3CCode() + " " + e.getMessage();
        }
        fail(query);
        return null;
    }

    @Test
    public void syntaxAndTypeErrorsGiveTheEnginesCodes() {
        String syntax = code("for $x in (1, 2) retrun $x");
        assertTrue(syntax, syntax.startsWith(MinetraXQueryParseException.class.getSimpleName() + " XPST0003"));
        String type = code("'a' + 1");
        assertTrue(type, type.startsWith("MinetraXQueryTypeException XPTY0004"));
        // a path's root() over a non-node names the function in its message
        type = code("(1)[//name]");
        assertTrue(type, type.startsWith("MinetraXQueryTypeException XPTY0004")
                && type.contains("Illegal type in parameter 1 to {http://www.w3.org/2005/xpath-functions}root"));
    }

    @Test
    public void emptyAndExistsTellWhetherTheOperandHasItems() {
        assertEquals(list("true", "false", "true", "false"), q(root, "empty(//nothing), empty(//person), exists(//person), exists(())"));
        assertEquals(list("p1", "p2", "p3"), q(root, "//person[exists(name)]/@id/string()"));
    }

    @Test
    public void floorRoundsDownAndCeilingUp() {
        assertEquals(list("1", "2", "-3", "-2"), q(root, "floor(//person[1]/price), ceiling(//person[1]/price), floor(-2.5), ceiling(-2.5)"));
    }

    @Test
    public void roundHalfToEvenToHundredsRoundsOnce() {
        assertEquals(list("2300"), q(root, "round-half-to-even(2250.5e0, -2)"));
    }

    @Test
    public void minAndMaxOfNoItemsAreEmpty() {
        assertEquals(list("0", "0", "18"), q(root, "count(max(//person/@height)), count(min(())), min(//person/@age)"));
    }

    @Test
    public void subtractingDateTimesLeavesTheOperandsInTheirZone() {
        assertEquals(list("PT1H", "2020-01-01T10:00:00+02:00"), q(root,
                "let $a := xs:dateTime('2020-01-01T10:00:00+02:00') let $b := xs:dateTime('2020-01-01T07:00:00Z') "
                + "return ($a - $b, string($a))"));
    }

    @Test
    public void prefixesResolveInAStoredElementsScope() throws Exception {
        store(root, "ns.xml", "<o:order xmlns:o='urn:o' xmlns='urn:d'><line xmlns:o='urn:x'/><o:note xmlns=''/></o:order>");
        assertEquals(list("urn:o", "urn:d", "urn:x", "0", "urn:o"), q(root, "namespace-uri-for-prefix('o', /*:order), "
                + "namespace-uri-for-prefix('', /*:order), namespace-uri-for-prefix('o', //*:line), "
                + "count(namespace-uri-for-prefix('', //*:note)), namespace-uri-from-QName(resolve-QName('o:a', //*:note))"));
    }

    @Test
    public void escapedBracesOpenAnAttributeValue() {
        assertEquals(list("<a b=\"{3}\"/>"), q(root, "<a b='{{{count(//person)}}}'/>"));
    }

    @Test
    public void positionalPredicatesAndOrderByBothWays() {
        assertEquals(list("Cy", "Ann"), q(root, "//person[last()]/name/string(), //person[position() = 1]/name/string()"));
        assertEquals(list("1", "2", "3", "4", "5"), q(root, "for $i in (3, 1, 5, 2, 4) order by $i return $i"));
        assertEquals(list("5", "4", "3", "2", "1"), q(root, "for $i in (3, 1, 5, 2, 4) order by $i descending return $i"));
        // untyped attribute values order as strings
        assertEquals(list("Bob", "Ann", "Cy"), q(root, "for $p in //person order by $p/@age return $p/name/string()"));
        assertEquals(list("ann", "ann"), q(root, "minetra:metadata(doc('shop.xml')), minetra:metadata(doc('shop.xml'), 'owner')"));
    }

    @Test
    public void computedProcessingInstructionsTakeEachIterationsTargetAndContent() {
        assertEquals(list("<?a a?>", "<?b b?>"), q(root, "for $t in ('a', 'b') return processing-instruction {$t} {$t}"));
    }

    @Test
    public void replacingTheRootByTwoElementsFailsAndLeavesTheDocument() {
        String error = code("replace node doc('shop.xml')/shop with (<a/>, <b/>)");
        assertTrue(error, error.contains("XPTY0004"));
        assertEquals(list("shop"), q(root, "doc('shop.xml')/*/name()"));
    }

    @Test
    public void documentConstructorTurnedFragmentKeepsEveryChild() {
        assertEquals(list("3"), q(root, "count(document { comment {'c'}, <a/>, <b/> }/node())"));
    }

    @Test
    public void translateKeepsTheFirstMappingOfARepeatedCharacter() {
        assertEquals(list("xbcx"), q(root, "translate('abca', 'aa', 'xy')"));
    }

    @Test
    public void crlfInsideKeywordsAndAxesSwallowsNothing() {
        assertEquals(list("1", "2"), q(root, "for $i in (2, 1) order\r\nby$i return $i"));
        assertEquals(list("Ann"), q(root, "//person[1]/child\r\n::name/string()"));
        assertEquals(list("3"), q(root, "count(//person/element\r\n(name))"));
    }

    @Test
    public void rootedPathStartingWithAKindTest() {
        assertEquals(list("Ann"), q((MinetraNodeIf) root.get("people.xml"), "/element(people)/person[1]/name/string()"));
    }

    @Test
    public void processingInstructionWithoutContentIsEmpty() {
        assertEquals(list("", "pi"), q(root, "string(<?pi?>), name(<?pi?>)"));
    }

    @Test
    public void qNameWithALocalPartStartingWithADigitIsRefused() {
        String error = code("QName('urn:x', 'a:1b')");
        assertTrue(error, error.contains("FOCA0002"));
    }

    @Test
    public void subtractingAYearMonthDurationLeavesTheRightOperand() {
        assertEquals(list("P1Y1M", "P1M"), q(root,
                "let $d := xs:yearMonthDuration('P1Y2M') let $e := xs:yearMonthDuration('P1M') return ($d - $e, string($e))"));
    }

    @Test
    public void aYearMonthDurationHasNoParentOrAncestors() {
        for (String axis : list("..", "ancestor::node()", "ancestor-or-self::node()")) {
            String error = code("xs:yearMonthDuration('P1Y')/" + axis);
            assertTrue(error, error.contains("XPTY0019"));
        }
    }

    @Test
    public void setFunctionsGiveNodesInOrderOnce() {
        assertEquals(list("1", "1"), q(root,
                "count(op:except((//person[1], //person[1]), ())), count(op:intersect((//person[1], //person[1]), (//person[1], //person[1])))"));
        assertEquals(list("p1", "p3"), q(root, "for $p in op:except((//person[3], //person[1]), ()) return string($p/@id)"));
    }

    @Test
    public void codepointCollationComparesByCodePoint() {
        // 'a' (97) is after 'B' (66) in code point order
        assertEquals(list("1"), q(root, "compare('a', 'B', 'http://www.w3.org/2005/xpath-functions/collation/codepoint')"));
    }

    QueryContext context() {
        return new QueryContext((PersistentNode) root, null, null, 0, null, null, Collections.emptyList(), null, null,
                false, false, new DefaultMinetraXQueryPolicy(true), null, null, 0);
    }

    @Test
    public void aModulesPendingUpdateIsListedOnceHoweverOftenTheUpdatesAreAskedFor() {
        QueryContext main = context(), module = context();
        main.registerModule("urn:m", module);
        module.addModification(new Updatable() {
            public java.util.Collection<PersistentNode> getNodes() { return Collections.emptyList(); }
            public void apply() { }
        }, null);
        main.getModifications();
        assertEquals(1, main.getModifications().size());
    }

    @Test
    public void gDaysInDifferentZonesCompareAsInstantsOfDecember1972() {
        // ---02+12:00 and ---01-12:00 are both 1972-12-01T12:00Z; ---01+05:00 is 1972-11-30T19:00Z
        assertEquals(list("true", "false"), q(root,
                "xs:gDay('---02+12:00') eq xs:gDay('---01-12:00'), xs:gDay('---01+05:00') eq xs:gDay('---01Z')"));
    }
}
