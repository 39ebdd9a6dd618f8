package minetra.engine;

import java.util.HashMap;

/**
 * Collection of the fixed set of builtin functions.
 *
 */
public final class BuiltinFunctions {
    /**
     * Holds only static members; the private constructor keeps the class from being instantiated.
     */
    private BuiltinFunctions() {
    }

    /**
     * The key is the qualified name alone, so each name has one factory for all arities, and each
     * factory judges the argument count through checkNargs. The map is filled only in the static
     * initializer below, and this class only reads it afterwards. A second put with an equal name
     * silently replaces the first, so each name, namespace included, must be registered once.
     */
    private static HashMap<QualifiedName2, FunctionDefinition> functions = new HashMap<>();

    static {
        // XPath/Schema builtin operators
        functions.put(NamespaceContext2.opName("anyURI-equal"), new ValueComparison2((short) 0, (short) 331));
        // For ValueComparison2 the first argument picks the test: 0 for equal, 1 for greater-than,
        // 2 for less-than, as the names in this table show. The second is a type code shared by
        // every operator of one family, for example 450 for all numeric comparisons and
        // arithmetic, and 337 for all dateTime comparisons.
        functions.put(NamespaceContext2.opName("base64Binary-equal"), new ValueComparison2((short) 0, (short) 334));
        functions.put(NamespaceContext2.opName("boolean-equal"), new ValueComparison2((short) 0, (short) 301));
        functions.put(NamespaceContext2.opName("boolean-greater-than"), new ValueComparison2((short) 1, (short) 301));
        functions.put(NamespaceContext2.opName("boolean-less-than"), new ValueComparison2((short) 2, (short) 301));
        functions.put(NamespaceContext2.opName("concatenate"), new SequenceFunction());
        functions.put(NamespaceContext2.opName("hexBinary-equal"), new ValueComparison2((short) 0, (short) 335));
        functions.put(NamespaceContext2.opName("node-after"), new GreaterThan());
        functions.put(NamespaceContext2.opName("node-before"), new LessThanFunction());
        functions.put(NamespaceContext2.opName("union"), new UnionFunction());
        functions.put(NamespaceContext2.opName("except"), new ExceptFunctionFactory());
        functions.put(NamespaceContext2.opName("intersect"), new IntersectFunction());
        functions.put(NamespaceContext2.opName("is-same-node"), new EqualOperation());
        functions.put(NamespaceContext2.opName("NOTATION-equal"), new ValueComparison2((short) 0, (short) 333));
        functions.put(NamespaceContext2.opName("QName-equal"), new ValueComparison2((short) 0, (short) 332));
        // NumericOperator takes the operation first: 0 add, 1 subtract, 2 multiply, 3 divide, 4
        // integer-divide, 5 mod. The same 0 and 1 codes with 345 or 346 give the duration
        // additions and subtractions further down.
        functions.put(NamespaceContext2.opName("numeric-add"), new NumericOperator((short) 0, (short) 450));
        functions.put(NamespaceContext2.opName("numeric-subtract"), new NumericOperator((short) 1, (short) 450));
        functions.put(NamespaceContext2.opName("numeric-multiply"), new NumericOperator((short) 2, (short) 450));
        functions.put(NamespaceContext2.opName("numeric-divide"), new NumericOperator((short) 3, (short) 450));
        functions.put(NamespaceContext2.opName("numeric-integer-divide"), new NumericOperator((short) 4, (short) 450));
        functions.put(NamespaceContext2.opName("numeric-mod"), new NumericOperator((short) 5, (short) 450));
        functions.put(NamespaceContext2.opName("numeric-unary-plus"), new IdentityFunction());
        functions.put(NamespaceContext2.opName("numeric-unary-minus"), new NegateFunction());
        functions.put(NamespaceContext2.opName("numeric-equal"), new ValueComparison2((short) 0, (short) 450));
        functions.put(NamespaceContext2.opName("numeric-greater-than"), new ValueComparison2((short) 1, (short) 450));
        functions.put(NamespaceContext2.opName("numeric-less-than"), new ValueComparison2((short) 2, (short) 450));
        functions.put(NamespaceContext2.opName("to"), new ToSequenceFunction());
        functions.put(NamespaceContext2.opName("duration-equal"), new ValueComparison2((short) 0, (short) 336));
        functions.put(NamespaceContext2.opName("yearMonthDuration-equal"), new ValueComparison2((short) 0, (short) 345));
        functions.put(NamespaceContext2.opName("yearMonthDuration-less-than"), new ValueComparison2((short) 2, (short) 345));
        functions.put(NamespaceContext2.opName("yearMonthDuration-greater-than"), new ValueComparison2((short) 1, (short) 345));
        functions.put(NamespaceContext2.opName("dayTimeDuration-equal"), new ValueComparison2((short) 0, (short) 346));
        functions.put(NamespaceContext2.opName("dayTimeDuration-less-than"), new ValueComparison2((short) 2, (short) 346));
        functions.put(NamespaceContext2.opName("dayTimeDuration-greater-than"), new ValueComparison2((short) 1, (short) 346));
        functions.put(NamespaceContext2.opName("dateTime-equal"), new ValueComparison2((short) 0, (short) 337));
        functions.put(NamespaceContext2.opName("dateTime-less-than"), new ValueComparison2((short) 2, (short) 337));
        functions.put(NamespaceContext2.opName("dateTime-greater-than"), new ValueComparison2((short) 1, (short) 337));
        functions.put(NamespaceContext2.opName("date-equal"), new ValueComparison2((short) 0, (short) 339));
        functions.put(NamespaceContext2.opName("date-less-than"), new ValueComparison2((short) 2, (short) 339));
        functions.put(NamespaceContext2.opName("date-greater-than"), new ValueComparison2((short) 1, (short) 339));
        // These two names are registered again under the fn namespace further down, with the same
        // factory classes. Change both places together.
        functions.put(NamespaceContext2.opName("subtract-dateTimes-yielding-yearMonthDuration"), new MonthsBetweenFunction());
        functions.put(NamespaceContext2.opName("subtract-dateTimes-yielding-dayTimeDuration"), new NodeSameFunction());
        functions.put(NamespaceContext2.opName("time-equal"), new ValueComparison2((short) 0, (short) 338));
        functions.put(NamespaceContext2.opName("time-less-than"), new ValueComparison2((short) 2, (short) 338));
        functions.put(NamespaceContext2.opName("time-greater-than"), new ValueComparison2((short) 1, (short) 338));
        functions.put(NamespaceContext2.opName("gYearMonth-equal"), new ValueComparison2((short) 0, (short) 340));
        functions.put(NamespaceContext2.opName("gYear-equal"), new ValueComparison2((short) 0, (short) 341));
        functions.put(NamespaceContext2.opName("gMonthDay-equal"), new ValueComparison2((short) 0, (short) 342));
        functions.put(NamespaceContext2.opName("gMonth-equal"), new ValueComparison2((short) 0, (short) 344));
        functions.put(NamespaceContext2.opName("gDay-equal"), new ValueComparison2((short) 0, (short) 343));
        // Duration addition and subtraction reuse NumericOperator, with the type code of the
        // matching duration comparisons.
        functions.put(NamespaceContext2.opName("add-yearMonthDurations"), new NumericOperator((short) 0, (short) 345));
        functions.put(NamespaceContext2.opName("subtract-yearMonthDurations"), new NumericOperator((short) 1, (short) 345));
        functions.put(NamespaceContext2.opName("multiply-yearMonthDuration"), new ComparisonFunction());
        functions.put(NamespaceContext2.opName("divide-yearMonthDuration"), new DivideYearMonthDuration());
        functions.put(NamespaceContext2.opName("add-dayTimeDurations"), new NumericOperator((short) 0, (short) 346));
        functions.put(NamespaceContext2.opName("subtract-dayTimeDurations"), new NumericOperator((short) 1, (short) 346));
        functions.put(NamespaceContext2.opName("multiply-dayTimeDuration"), new BinaryFunction());
        functions.put(NamespaceContext2.opName("divide-dayTimeDuration"), new DivideDayTimeDuration());
        // Both subtract-dates names get their own instance of one factory class, so they behave
        // alike.
        functions.put(NamespaceContext2.opName("subtract-dates"), new BinaryValueFunction());
        functions.put(NamespaceContext2.opName("subtract-dates-yielding-dayTimeDuration"), new BinaryValueFunction());
        functions.put(NamespaceContext2.opName("subtract-times"), new SubtractTimes());
        functions.put(NamespaceContext2.opName("add-yearMonthDuration-to-dateTime"), new BinaryNodeOperator());
        functions.put(NamespaceContext2.opName("add-dayTimeDuration-to-dateTime"), new AddDayTimeToDateTime());
        functions.put(NamespaceContext2.opName("subtract-yearMonthDuration-from-dateTime"), new DateTimeArithmeticFunction());
        functions.put(NamespaceContext2.opName("subtract-dayTimeDuration-from-dateTime"), new SubtractDayTimeFromDateTime());
        functions.put(NamespaceContext2.opName("add-yearMonthDuration-to-date"), new AddYearMonthToDate());
        functions.put(NamespaceContext2.opName("add-dayTimeDuration-to-date"), new AddDayTimeToDate());
        functions.put(NamespaceContext2.opName("subtract-yearMonthDuration-from-date"), new BinaryItemFunction());
        functions.put(NamespaceContext2.opName("subtract-dayTimeDuration-from-date"), new SubtractDayTimeFromDate());
        functions.put(NamespaceContext2.opName("add-dayTimeDuration-to-time"), new BinaryOperatorFunction());
        functions.put(NamespaceContext2.opName("subtract-dayTimeDuration-from-time"), new PairFunction());


        // XPath/Schema builtin functions
        functions.put(NamespaceContext2.fnName("abs"), new NumericFunction((short) 0));
        // AggregateFunction(true) serves avg and AggregateFunction(false) serves sum.
        functions.put(NamespaceContext2.fnName("avg"), new AggregateFunction(true));
        functions.put(NamespaceContext2.fnName("boolean"), new BooleanFunction());

        functions.put(NamespaceContext2.fnName("base-uri"), new NodeBaseUriFunction());
        // NumericFunction takes the rounding mode: 0 abs, 1 floor, 2 ceiling, 3 round, 4
        // round-half-to-even, matching the registrations in this block.
        functions.put(NamespaceContext2.fnName("ceiling"), new NumericFunction((short) 2));
        functions.put(NamespaceContext2.fnName("codepoints-to-string"), new CodepointsToStringFunction());
        functions.put(NamespaceContext2.fnName("codepoint-equal"), new StringEqualsFunction());
        // collection, doc and document all use DocumentLoader. The flag is false only for
        // collection, so doc and document are two names for the same behaviour.
        functions.put(NamespaceContext2.fnName("collection"), new DocumentLoader(false));
        functions.put(NamespaceContext2.fnName("compare"), new CompareStringsFunction());
        functions.put(NamespaceContext2.fnName("concat"), new ConcatFunction());
        functions.put(NamespaceContext2.fnName("contains"), new ContainsFunction());
        functions.put(NamespaceContext2.fnName("copy"), new ImportNodeFunction());
        functions.put(NamespaceContext2.fnName("count"), new CountFunction());
        functions.put(NamespaceContext2.fnName("data"), new AtomizeFunction());
        functions.put(NamespaceContext2.fnName("dateTime"), new DateTimeFunction());
        functions.put(NamespaceContext2.fnName("deep-equal"), new DeepEqualFunction());
        functions.put(NamespaceContext2.fnName("default-collation"), new DefaultCollationFunction());
        functions.put(NamespaceContext2.fnName("distinct-nodes"), new DistinctNodesFunction());
        functions.put(NamespaceContext2.fnName("distinct-values"), new DistinctValuesFunction());
        functions.put(NamespaceContext2.fnName("doc"), new DocumentLoader(true));
        functions.put(NamespaceContext2.fnName("doc-available"), new DocumentAvailable());
        functions.put(NamespaceContext2.fnName("document"), new DocumentLoader(true));
        functions.put(NamespaceContext2.fnName("document-uri"), new DocumentUriFunction());
        functions.put(NamespaceContext2.fnName("ends-with"), new StringEndsWithFunction());
        functions.put(NamespaceContext2.fnName("error"), new ErrorFunction());
        // UriConversionFunction is built with false for encode-for-uri and with true for
        // iri-to-uri.
        functions.put(NamespaceContext2.fnName("encode-for-uri"), new UriConversionFunction(false));
        functions.put(NamespaceContext2.fnName("escape-uri"), new EncodeForUriFunction());
        functions.put(NamespaceContext2.fnName("escape-html-uri"), new EscapeHtmlUriFunction());
        functions.put(NamespaceContext2.fnName("exactly-one"), new ExactlyOneFunction());
        functions.put(NamespaceContext2.fnName("QName"), new QNameFunction());
        functions.put(NamespaceContext2.fnName("false"), new FalseFunction());
        functions.put(NamespaceContext2.fnName("floor"), new NumericFunction((short) 1));
        functions.put(NamespaceContext2.fnName("iri-to-uri"), new UriConversionFunction(true));
        functions.put(NamespaceContext2.fnName("local-name-from-QName"), new LocalNameFromQNameFunction());
        functions.put(NamespaceContext2.fnName("namespace-uri-from-QName"), new NodeUriFunction());
        functions.put(NamespaceContext2.fnName("namespace-uri-for-prefix"), new NamespaceUriFunction());
        functions.put(NamespaceContext2.fnName("id"), new IdFunction());
        functions.put(NamespaceContext2.fnName("idref"), new IdRefFunction());
        functions.put(NamespaceContext2.fnName("implicit-timezone"), new ImplicitTimezoneFunction());
        functions.put(NamespaceContext2.fnName("index-of"), new IndexOfFunction());
        functions.put(NamespaceContext2.fnName("in-scope-prefixes"), new InScopePrefixesFunction());
        functions.put(NamespaceContext2.fnName("insert-before"), new InsertBeforeFunction());
        functions.put(NamespaceContext2.fnName("item-at"), new ItemAtFunction());
        functions.put(NamespaceContext2.fnName("lang"), new XQueryLangFunction());
        functions.put(NamespaceContext2.fnName("local-name"), new XQueryLocalNameFunction());
        functions.put(NamespaceContext2.fnName("lower-case"), new LowerCaseFunction());
        functions.put(NamespaceContext2.fnName("matches"), new MatchesFunction());
        // MinMaxFunction takes true for min and false for max.
        functions.put(NamespaceContext2.fnName("max"), new MinMaxFunction(false));
        functions.put(NamespaceContext2.fnName("min"), new MinMaxFunction(true));
        functions.put(NamespaceContext2.fnName("name"), new NodeNameFunction2());
        functions.put(NamespaceContext2.fnName("namespace-uri"), new NodeNamespaceUriFunction());
        functions.put(NamespaceContext2.fnName("nilled"), new NilledFunction());
        functions.put(NamespaceContext2.fnName("node-kind"), new NodeKindFunction());
        functions.put(NamespaceContext2.fnName("node-name"), new NodeNameFunction());
        functions.put(NamespaceContext2.fnName("normalize-space"), new NormalizeSpaceFunction());
        functions.put(NamespaceContext2.fnName("normalize-unicode"), new NormalizeUnicodeFunction());
        functions.put(NamespaceContext2.fnName("number"), new NumberFunction());
        functions.put(NamespaceContext2.fnName("one-or-more"), new OneOrMoreFunction());
        functions.put(NamespaceContext2.fnName("prefix-from-QName"), new NamespacePrefixFunction());
        functions.put(NamespaceContext2.fnName("remove"), new RemoveFunction());
        functions.put(NamespaceContext2.fnName("replace"), new RegexReplace());
        functions.put(NamespaceContext2.fnName("resolve-QName"), new ResolveQNameFunction());
        functions.put(NamespaceContext2.fnName("resolve-uri"), new ResolveUriFunction());
        functions.put(NamespaceContext2.fnName("reverse"), new ReverseFunction());
        functions.put(NamespaceContext2.fnName("root"), new RootFunction());
        functions.put(NamespaceContext2.fnName("round"), new NumericFunction((short) 3));
        functions.put(NamespaceContext2.fnName("round-half-to-even"), new NumericFunction((short) 4));
        functions.put(NamespaceContext2.fnName("sequence-node-identical"), new SequenceEqualFunction());
        functions.put(NamespaceContext2.fnName("starts-with"), new StartsWithFunction());
        functions.put(NamespaceContext2.fnName("static-base-uri"), new BaseUriFunction());
        functions.put(NamespaceContext2.fnName("string"), new StringFunction());
        functions.put(NamespaceContext2.fnName("string-join"), new StringJoinFunction());
        functions.put(NamespaceContext2.fnName("string-length"), new StringLengthFunction());
        functions.put(NamespaceContext2.fnName("string-pad"), new StringPadFunction());
        functions.put(NamespaceContext2.fnName("string-to-codepoints"), new StringToCodePoints());
        functions.put(NamespaceContext2.fnName("subsequence"), new SubsequenceFunction());
        functions.put(NamespaceContext2.fnName("substring"), new SubstringFunction());
        functions.put(NamespaceContext2.fnName("substring-after"), new SubstringAfterFunction2());
        functions.put(NamespaceContext2.fnName("substring-before"), new StringBeforeFunction());
        functions.put(NamespaceContext2.fnName("sum"), new AggregateFunction(false));
        functions.put(NamespaceContext2.fnName("tokenize"), new TokenizeFunction());
        functions.put(NamespaceContext2.fnName("trace"), new TraceFunction());
        functions.put(NamespaceContext2.fnName("translate"), new TranslateFunction());
        functions.put(NamespaceContext2.fnName("true"), new ZeroArgFunction());
        functions.put(NamespaceContext2.fnName("zero-or-one"), new ZeroOrOneFunction());

        functions.put(NamespaceContext2.fnName("upper-case"), new UpperCaseFunction());

        functions.put(NamespaceContext2.fnName("current-dateTime"), new CurrentDateTimeFunction());
        functions.put(NamespaceContext2.fnName("current-date"), new CurrentDateFunction());
        functions.put(NamespaceContext2.fnName("current-time"), new CurrentTimestamp());


        functions.put(NamespaceContext2.fnName("years-from-duration"), new YearFromDateFunction());
        functions.put(NamespaceContext2.fnName("months-from-duration"), new MonthFromDateFunction());
        functions.put(NamespaceContext2.fnName("days-from-duration"), new DayFunction());
        functions.put(NamespaceContext2.fnName("hours-from-duration"), new HoursFunction());
        functions.put(NamespaceContext2.fnName("minutes-from-duration"), new MinuteFunction());
        functions.put(NamespaceContext2.fnName("seconds-from-duration"), new EpochSecondsFunction());

        functions.put(NamespaceContext2.fnName("year-from-dateTime"), new YearFromDateFunction2());
        functions.put(NamespaceContext2.fnName("month-from-dateTime"), new MonthFunction());
        functions.put(NamespaceContext2.fnName("day-from-dateTime"), new DayOfDate());
        functions.put(NamespaceContext2.fnName("hours-from-dateTime"), new HoursFromDateTimeFunction());
        functions.put(NamespaceContext2.fnName("minutes-from-dateTime"), new MinutesFromDateTimeFunction());
        functions.put(NamespaceContext2.fnName("seconds-from-dateTime"), new SecondsFunction());
        functions.put(NamespaceContext2.fnName("timezone-from-dateTime"), new TimezoneFunction());

        functions.put(NamespaceContext2.fnName("year-from-date"), new YearFunction());
        functions.put(NamespaceContext2.fnName("month-from-date"), new MonthOfDateFunction());
        functions.put(NamespaceContext2.fnName("day-from-date"), new DayOfMonthFunction());
        functions.put(NamespaceContext2.fnName("timezone-from-date"), new MinutesToTime());

        functions.put(NamespaceContext2.fnName("hours-from-time"), new HourFunction());
        functions.put(NamespaceContext2.fnName("minutes-from-time"), new MinutesFromTimeFunction());
        functions.put(NamespaceContext2.fnName("seconds-from-time"), new FractionalSecondsFunction());
        functions.put(NamespaceContext2.fnName("timezone-from-time"), new TimeFromDurationFunction());

        // These use the same factory classes as the op entries of the same names above, so both
        // names resolve alike in either namespace.
        functions.put(NamespaceContext2.fnName("subtract-dateTimes-yielding-yearMonthDuration"), new MonthsBetweenFunction());
        functions.put(NamespaceContext2.fnName("subtract-dateTimes-yielding-dayTimeDuration"), new NodeSameFunction());

        // These type codes are the ones the date, dateTime and time comparison operators above use
        // (339, 337 and 338).
        functions.put(NamespaceContext2.fnName("adjust-date-to-timezone"), new AdjustToTimezoneFunction((short) 339));
        functions.put(NamespaceContext2.fnName("adjust-dateTime-to-timezone"), new AdjustToTimezoneFunction((short) 337));
        functions.put(NamespaceContext2.fnName("adjust-time-to-timezone"), new AdjustToTimezoneFunction((short) 338));

        functions.put(NamespaceContext2.fnName("put"), new PutFunction());

        // Engine-specific extension functions
        functions.put(NamespaceContext2.minetraName("document-name"), new DocumentNameFunction());
        // Extension names may repeat fn names such as remove, replace and insert-before. The
        // namespace keeps the map keys distinct.
        functions.put(NamespaceContext2.minetraName("parse"), new ParseXmlFunction());
        functions.put(NamespaceContext2.minetraName("evaluate"), new EvaluateFunction());
        functions.put(NamespaceContext2.minetraName("if-absent"), new DefaultIfEmptyFunction());
        functions.put(NamespaceContext2.minetraName("if-empty"), new CoalesceFunction());
        functions.put(NamespaceContext2.minetraName("force"), new ForceFunction());
        functions.put(NamespaceContext2.minetraName("get-nodes-by-key"), new GetNodesByKeyFunction());
        functions.put(NamespaceContext2.minetraName("java"), new JavaCallFunction());
        functions.put(NamespaceContext2.minetraName("version"), new VersionChildFunction());
        functions.put(NamespaceContext2.minetraName("version-property"), new VersionPropertyFunction());
        functions.put(NamespaceContext2.minetraName("version-ids"), new VersionIdsFunction());

        functions.put(NamespaceContext2.minetraName("debug-out"), new DebugFunction());
        functions.put(NamespaceContext2.minetraName("create-library"), new CreateLibraryFunction());


        // Update expressions
        functions.put(NamespaceContext2.minetraName("insert-after"), new InsertExpression((short) 1));
        // InsertExpression position codes: 0 before, 1 after, 2 into-as-first, 3 into and
        // into-as-last. insert-into therefore behaves exactly like insert-into-as-last.
        functions.put(NamespaceContext2.minetraName("insert-before"), new InsertExpression((short) 0));
        functions.put(NamespaceContext2.minetraName("insert-document"), new CreateDocumentFunction());
        functions.put(NamespaceContext2.minetraName("insert-into"), new InsertExpression((short) 3));
        functions.put(NamespaceContext2.minetraName("insert-into-as-last"), new InsertExpression((short) 3));
        functions.put(NamespaceContext2.minetraName("insert-into-as-first"), new InsertExpression((short) 2));
        functions.put(NamespaceContext2.minetraName("rename-to"), new RenameFunction());
        // remove and delete are two names for one node-removal factory class.
        functions.put(NamespaceContext2.minetraName("remove"), new RemoveNodes());
        functions.put(NamespaceContext2.minetraName("delete"), new RemoveNodes());
        functions.put(NamespaceContext2.minetraName("remove-library"), new RemoveLibraryFunction());
        functions.put(NamespaceContext2.minetraName("replace"), new ReplaceFunction());
        functions.put(NamespaceContext2.minetraName("replace-value-of"), new ReplaceValueFunction());
    }

    /**
     * Returns the factory only if the name is registered and its checkNargs accepts nargs. An
     * unknown name and a rejected argument count both give null, so a caller cannot tell them
     * apart here. Example: a factory accepting only 2 is returned for nargs 2, and null is
     * returned for nargs 1.
     */
    public static FunctionDefinition find(QualifiedName2 name, int nargs) {
        FunctionDefinition res = functions.get(name);
        if (res != null) {
            if (res.checkNargs(nargs)) {
                return res;
            }
        }
        return null;
    }

    /**
     * This is the same test as find without handing out the factory. Keep the two in agreement, or
     * a name could be reported present and then not be found.
     */
    public static boolean hasFunction(QualifiedName2 qname, int nargs) {
        FunctionDefinition func = functions.get(qname);
        if (func != null) {
            return func.checkNargs(nargs);
        } else {
            return false;
        }
    }
}
