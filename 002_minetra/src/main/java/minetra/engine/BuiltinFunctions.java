/*
 * Builds a static table, once at class initialization, that maps each qualified function name to
 * one FunctionDefinition instance. The table covers operator names built with opName, standard
 * function names built with fnName, and engine extension and update names built with minetraName.
 * Lookups go through find, which returns the registered definition only if its checkNargs accepts
 * the requested argument count, and through hasFunction, which answers the same question as a
 * boolean. Many entries reuse one parameterized class, such as ComparisonOperator or
 * NumericOperator, and differ only in the small codes passed to its constructor. Every caller that
 * looks up a given name receives the same stored instance.
 */
package minetra.engine;

import java.util.HashMap;

/**
 * Collection of the fixed set of builtin functions.
 *
 */
public final class BuiltinFunctions {
    /**
     * The constructor is private and not called inside the class, so the class serves only its
     * static table and the two static lookup methods.
     */
    private BuiltinFunctions() {
    }

    /**
     * Lookups depend on ExpandedQName's equals and hashCode. Several local names appear under more
     * than one builder: subtract-dateTimes-yielding-dayTimeDuration under opName and fnName, and
     * replace, remove and insert-before under fnName and minetraName. These stay separate entries
     * only while the builders yield unequal keys, because a HashMap put with an equal key replaces
     * the earlier value.
     */
    private static HashMap<ExpandedQName, FunctionDefinition> functions = new HashMap<>();

    static {
        // XPath/Schema builtin operators
        functions.put(XQueryNamespaceContext.opName("anyURI-equal"), new ComparisonOperator((short) 0, (short) 331));
        // For ComparisonOperator the first argument picks the test: 0 for equal, 1 for greater-than,
        // 2 for less-than, as the names in this table show. The second is a type code shared by
        // every operator of one family, for example 450 for all numeric comparisons and
        // arithmetic, and 337 for all dateTime comparisons.
        functions.put(XQueryNamespaceContext.opName("base64Binary-equal"), new ComparisonOperator((short) 0, (short) 334));
        // The three boolean entries share type code 301 and differ only in the test code, so each
        // family of comparisons is told apart by its second argument alone.
        functions.put(XQueryNamespaceContext.opName("boolean-equal"), new ComparisonOperator((short) 0, (short) 301));
        functions.put(XQueryNamespaceContext.opName("boolean-greater-than"), new ComparisonOperator((short) 1, (short) 301));
        functions.put(XQueryNamespaceContext.opName("boolean-less-than"), new ComparisonOperator((short) 2, (short) 301));
        // op:concatenate is backed by the general SequenceFunction, with no dedicated
        // concatenation class.
        functions.put(XQueryNamespaceContext.opName("concatenate"), new SequenceFunction());
        // anyURI, base64Binary, hexBinary, NOTATION and QName get only an equal entry, each with
        // its own type code from 331 to 335, so less-than or greater-than on them finds nothing in
        // this table.
        functions.put(XQueryNamespaceContext.opName("hexBinary-equal"), new ComparisonOperator((short) 0, (short) 335));
        // node-after and node-before each have their own class and take no constructor codes,
        // unlike the comparison entries around them.
        functions.put(XQueryNamespaceContext.opName("node-after"), new NodeAfterFunction());
        functions.put(XQueryNamespaceContext.opName("node-before"), new NodeBeforeFunction());
        // union, except and intersect are three separate classes, each registered with no codes
        // passed in.
        functions.put(XQueryNamespaceContext.opName("union"), new UnionFunction());
        functions.put(XQueryNamespaceContext.opName("except"), new ExceptFunctionFactory());
        functions.put(XQueryNamespaceContext.opName("intersect"), new IntersectFunction());
        functions.put(XQueryNamespaceContext.opName("is-same-node"), new IsSameNodeFunction());
        functions.put(XQueryNamespaceContext.opName("NOTATION-equal"), new ComparisonOperator((short) 0, (short) 333));
        functions.put(XQueryNamespaceContext.opName("QName-equal"), new ComparisonOperator((short) 0, (short) 332));
        // NumericOperator's first argument selects the operation, as the names here show: 0 add, 1
        // subtract, 2 multiply, 3 divide, 4 integer-divide, 5 mod. All six numeric entries pass
        // the shared numeric type code 450.
        functions.put(XQueryNamespaceContext.opName("numeric-add"), new NumericOperator((short) 0, (short) 450));
        functions.put(XQueryNamespaceContext.opName("numeric-subtract"), new NumericOperator((short) 1, (short) 450));
        functions.put(XQueryNamespaceContext.opName("numeric-multiply"), new NumericOperator((short) 2, (short) 450));
        functions.put(XQueryNamespaceContext.opName("numeric-divide"), new NumericOperator((short) 3, (short) 450));
        functions.put(XQueryNamespaceContext.opName("numeric-integer-divide"), new NumericOperator((short) 4, (short) 450));
        functions.put(XQueryNamespaceContext.opName("numeric-mod"), new NumericOperator((short) 5, (short) 450));
        // Unary plus and unary minus are not NumericOperator codes: plus is registered as
        // IdentityFunction and minus as NegateFunction.
        functions.put(XQueryNamespaceContext.opName("numeric-unary-plus"), new IdentityFunction());
        functions.put(XQueryNamespaceContext.opName("numeric-unary-minus"), new NegateFunction());
        functions.put(XQueryNamespaceContext.opName("numeric-equal"), new ComparisonOperator((short) 0, (short) 450));
        functions.put(XQueryNamespaceContext.opName("numeric-greater-than"), new ComparisonOperator((short) 1, (short) 450));
        functions.put(XQueryNamespaceContext.opName("numeric-less-than"), new ComparisonOperator((short) 2, (short) 450));
        // op:to, the range operator, is backed by ToSequenceFunction.
        functions.put(XQueryNamespaceContext.opName("to"), new ToSequenceFunction());
        // duration-equal uses type code 336, which differs from the 345 and 346 of the two
        // duration subtypes below, and it has no less-than or greater-than entry.
        functions.put(XQueryNamespaceContext.opName("duration-equal"), new ComparisonOperator((short) 0, (short) 336));
        // yearMonthDuration entries use type code 345 and dayTimeDuration entries use 346. The
        // same two codes reappear in the NumericOperator entries for adding and subtracting
        // durations.
        functions.put(XQueryNamespaceContext.opName("yearMonthDuration-equal"), new ComparisonOperator((short) 0, (short) 345));
        functions.put(XQueryNamespaceContext.opName("yearMonthDuration-less-than"), new ComparisonOperator((short) 2, (short) 345));
        functions.put(XQueryNamespaceContext.opName("yearMonthDuration-greater-than"), new ComparisonOperator((short) 1, (short) 345));
        functions.put(XQueryNamespaceContext.opName("dayTimeDuration-equal"), new ComparisonOperator((short) 0, (short) 346));
        functions.put(XQueryNamespaceContext.opName("dayTimeDuration-less-than"), new ComparisonOperator((short) 2, (short) 346));
        functions.put(XQueryNamespaceContext.opName("dayTimeDuration-greater-than"), new ComparisonOperator((short) 1, (short) 346));
        // dateTime, date and time each have equal, less-than and greater-than entries, with codes
        // 337, 339 and 338. The adjust-to-timezone functions further down reuse these same three
        // codes.
        functions.put(XQueryNamespaceContext.opName("dateTime-equal"), new ComparisonOperator((short) 0, (short) 337));
        functions.put(XQueryNamespaceContext.opName("dateTime-less-than"), new ComparisonOperator((short) 2, (short) 337));
        functions.put(XQueryNamespaceContext.opName("dateTime-greater-than"), new ComparisonOperator((short) 1, (short) 337));
        functions.put(XQueryNamespaceContext.opName("date-equal"), new ComparisonOperator((short) 0, (short) 339));
        functions.put(XQueryNamespaceContext.opName("date-less-than"), new ComparisonOperator((short) 2, (short) 339));
        functions.put(XQueryNamespaceContext.opName("date-greater-than"), new ComparisonOperator((short) 1, (short) 339));
        // Both dateTime subtractions are registered again under fnName near the end of the fn
        // block, each time with a separate new instance.
        functions.put(XQueryNamespaceContext.opName("subtract-dateTimes-yielding-yearMonthDuration"), new MonthsBetweenFunction());
        functions.put(XQueryNamespaceContext.opName("subtract-dateTimes-yielding-dayTimeDuration"), new SubtractDateTimes());
        functions.put(XQueryNamespaceContext.opName("time-equal"), new ComparisonOperator((short) 0, (short) 338));
        functions.put(XQueryNamespaceContext.opName("time-less-than"), new ComparisonOperator((short) 2, (short) 338));
        functions.put(XQueryNamespaceContext.opName("time-greater-than"), new ComparisonOperator((short) 1, (short) 338));
        // The gYearMonth, gYear, gMonthDay, gMonth and gDay types only have equal entries, each
        // with its own code from 340 to 344.
        functions.put(XQueryNamespaceContext.opName("gYearMonth-equal"), new ComparisonOperator((short) 0, (short) 340));
        functions.put(XQueryNamespaceContext.opName("gYear-equal"), new ComparisonOperator((short) 0, (short) 341));
        functions.put(XQueryNamespaceContext.opName("gMonthDay-equal"), new ComparisonOperator((short) 0, (short) 342));
        functions.put(XQueryNamespaceContext.opName("gMonth-equal"), new ComparisonOperator((short) 0, (short) 344));
        functions.put(XQueryNamespaceContext.opName("gDay-equal"), new ComparisonOperator((short) 0, (short) 343));
        // Duration addition and subtraction reuse NumericOperator with operation codes 0 and 1 and
        // the duration type code. Multiplying or dividing a duration uses dedicated classes
        // instead.
        functions.put(XQueryNamespaceContext.opName("add-yearMonthDurations"), new NumericOperator((short) 0, (short) 345));
        functions.put(XQueryNamespaceContext.opName("subtract-yearMonthDurations"), new NumericOperator((short) 1, (short) 345));
        functions.put(XQueryNamespaceContext.opName("multiply-yearMonthDuration"), new MultiplyYearMonthDuration());
        functions.put(XQueryNamespaceContext.opName("divide-yearMonthDuration"), new DivideYearMonthDuration());
        functions.put(XQueryNamespaceContext.opName("add-dayTimeDurations"), new NumericOperator((short) 0, (short) 346));
        functions.put(XQueryNamespaceContext.opName("subtract-dayTimeDurations"), new NumericOperator((short) 1, (short) 346));
        functions.put(XQueryNamespaceContext.opName("multiply-dayTimeDuration"), new MultiplyDayTimeDuration());
        functions.put(XQueryNamespaceContext.opName("divide-dayTimeDuration"), new DivideDayTimeDuration());
        // subtract-dates and subtract-dates-yielding-dayTimeDuration map to two separate
        // SubtractDates instances, so the names share a class but not an object.
        functions.put(XQueryNamespaceContext.opName("subtract-dates"), new SubtractDates());
        functions.put(XQueryNamespaceContext.opName("subtract-dates-yielding-dayTimeDuration"), new SubtractDates());
        // SubtractTimes accepts exactly two arguments, so find returns null for this name with any
        // other count.
        functions.put(XQueryNamespaceContext.opName("subtract-times"), new SubtractTimes());
        // Each duration-to-date, duration-to-dateTime and duration-to-time combination has its own
        // class; no constructor code selects between them.
        functions.put(XQueryNamespaceContext.opName("add-yearMonthDuration-to-dateTime"), new AddYearMonthToDateTime());
        functions.put(XQueryNamespaceContext.opName("add-dayTimeDuration-to-dateTime"), new AddDayTimeToDateTime());
        functions.put(XQueryNamespaceContext.opName("subtract-yearMonthDuration-from-dateTime"), new SubtractYearMonthFromDateTime());
        functions.put(XQueryNamespaceContext.opName("subtract-dayTimeDuration-from-dateTime"), new SubtractDayTimeFromDateTime());
        functions.put(XQueryNamespaceContext.opName("add-yearMonthDuration-to-date"), new AddYearMonthToDate());
        functions.put(XQueryNamespaceContext.opName("add-dayTimeDuration-to-date"), new AddDayTimeToDate());
        functions.put(XQueryNamespaceContext.opName("subtract-yearMonthDuration-from-date"), new SubtractYearMonthFromDate());
        functions.put(XQueryNamespaceContext.opName("subtract-dayTimeDuration-from-date"), new SubtractDayTimeFromDate());
        functions.put(XQueryNamespaceContext.opName("add-dayTimeDuration-to-time"), new AddDayTimeToTime());
        functions.put(XQueryNamespaceContext.opName("subtract-dayTimeDuration-from-time"), new SubtractDayTimeFromTime());


        // XPath/Schema builtin functions
        functions.put(XQueryNamespaceContext.fnName("abs"), new NumericFunction((short) 0));
        // AggregateFunction's flag is true for avg and false for sum, as the sum entry further
        // down shows.
        functions.put(XQueryNamespaceContext.fnName("avg"), new AggregateFunction(true));
        functions.put(XQueryNamespaceContext.fnName("boolean"), new BooleanFunction());

        functions.put(XQueryNamespaceContext.fnName("base-uri"), new NodeBaseUriFunction());
        // NumericFunction's code selects the operation, as the names it is registered under show:
        // 0 abs, 1 floor, 2 ceiling, 3 round, 4 round-half-to-even.
        functions.put(XQueryNamespaceContext.fnName("ceiling"), new NumericFunction((short) 2));
        functions.put(XQueryNamespaceContext.fnName("codepoints-to-string"), new CodepointsToStringFunction());
        functions.put(XQueryNamespaceContext.fnName("codepoint-equal"), new StringEqualsFunction());
        // DocumentLoader's flag is false for collection and true for both doc and document, so doc
        // and document get separate but identically configured instances.
        functions.put(XQueryNamespaceContext.fnName("collection"), new DocumentLoader(false));
        functions.put(XQueryNamespaceContext.fnName("compare"), new CompareStringsFunction());
        functions.put(XQueryNamespaceContext.fnName("concat"), new ConcatFunction());
        functions.put(XQueryNamespaceContext.fnName("contains"), new ContainsFunction());
        functions.put(XQueryNamespaceContext.fnName("copy"), new ImportNodeFunction());
        functions.put(XQueryNamespaceContext.fnName("count"), new CountFunction());
        functions.put(XQueryNamespaceContext.fnName("data"), new AtomizeFunction());
        functions.put(XQueryNamespaceContext.fnName("dateTime"), new DateTimeFunction());
        functions.put(XQueryNamespaceContext.fnName("deep-equal"), new DeepEqualFunction());
        functions.put(XQueryNamespaceContext.fnName("default-collation"), new DefaultCollationFunction());
        functions.put(XQueryNamespaceContext.fnName("distinct-nodes"), new DistinctNodesFunction());
        functions.put(XQueryNamespaceContext.fnName("distinct-values"), new DistinctValuesFunction());
        functions.put(XQueryNamespaceContext.fnName("doc"), new DocumentLoader(true));
        // doc-available has its own class and does not go through DocumentLoader.
        functions.put(XQueryNamespaceContext.fnName("doc-available"), new DocumentAvailable());
        functions.put(XQueryNamespaceContext.fnName("document"), new DocumentLoader(true));
        functions.put(XQueryNamespaceContext.fnName("document-uri"), new DocumentUriFunction());
        functions.put(XQueryNamespaceContext.fnName("ends-with"), new StringEndsWithFunction());
        functions.put(XQueryNamespaceContext.fnName("error"), new ErrorFunction());
        // UriConversionFunction's flag is false for encode-for-uri and true for iri-to-uri, while
        // escape-uri and escape-html-uri have classes of their own.
        functions.put(XQueryNamespaceContext.fnName("encode-for-uri"), new UriConversionFunction(false));
        functions.put(XQueryNamespaceContext.fnName("escape-uri"), new EscapeUriFunction());
        functions.put(XQueryNamespaceContext.fnName("escape-html-uri"), new EscapeHtmlUriFunction());
        functions.put(XQueryNamespaceContext.fnName("exactly-one"), new ExactlyOneFunction());
        functions.put(XQueryNamespaceContext.fnName("QName"), new QNameFunction());
        functions.put(XQueryNamespaceContext.fnName("false"), new FalseFunction());
        functions.put(XQueryNamespaceContext.fnName("floor"), new NumericFunction((short) 1));
        functions.put(XQueryNamespaceContext.fnName("iri-to-uri"), new UriConversionFunction(true));
        functions.put(XQueryNamespaceContext.fnName("local-name-from-QName"), new LocalNameFromQNameFunction());
        functions.put(XQueryNamespaceContext.fnName("namespace-uri-from-QName"), new NamespaceUriFromQNameFunction());
        functions.put(XQueryNamespaceContext.fnName("namespace-uri-for-prefix"), new NamespaceUriForPrefixFunction());
        functions.put(XQueryNamespaceContext.fnName("id"), new IdFunction());
        functions.put(XQueryNamespaceContext.fnName("idref"), new IdRefFunction());
        functions.put(XQueryNamespaceContext.fnName("implicit-timezone"), new ImplicitTimezoneFunction());
        functions.put(XQueryNamespaceContext.fnName("index-of"), new IndexOfFunction());
        functions.put(XQueryNamespaceContext.fnName("in-scope-prefixes"), new InScopePrefixesFunction());
        functions.put(XQueryNamespaceContext.fnName("insert-before"), new InsertBeforeFunction());
        functions.put(XQueryNamespaceContext.fnName("item-at"), new ItemAtFunction());
        functions.put(XQueryNamespaceContext.fnName("lang"), new XQueryLangFunction());
        functions.put(XQueryNamespaceContext.fnName("local-name"), new XQueryLocalNameFunction());
        functions.put(XQueryNamespaceContext.fnName("lower-case"), new LowerCaseFunction());
        functions.put(XQueryNamespaceContext.fnName("matches"), new MatchesFunction());
        // MinMaxFunction's flag is true for min and false for max.
        functions.put(XQueryNamespaceContext.fnName("max"), new MinMaxFunction(false));
        functions.put(XQueryNamespaceContext.fnName("min"), new MinMaxFunction(true));
        functions.put(XQueryNamespaceContext.fnName("name"), new NameFunction());
        functions.put(XQueryNamespaceContext.fnName("namespace-uri"), new NodeNamespaceUriFunction());
        functions.put(XQueryNamespaceContext.fnName("nilled"), new NilledFunction());
        functions.put(XQueryNamespaceContext.fnName("node-kind"), new NodeKindFunction());
        functions.put(XQueryNamespaceContext.fnName("node-name"), new NodeNameFunction());
        functions.put(XQueryNamespaceContext.fnName("normalize-space"), new NormalizeSpaceFunction());
        functions.put(XQueryNamespaceContext.fnName("normalize-unicode"), new NormalizeUnicodeFunction());
        functions.put(XQueryNamespaceContext.fnName("number"), new NumberFunction());
        functions.put(XQueryNamespaceContext.fnName("one-or-more"), new OneOrMoreFunction());
        functions.put(XQueryNamespaceContext.fnName("prefix-from-QName"), new NamespacePrefixFunction());
        functions.put(XQueryNamespaceContext.fnName("remove"), new RemoveFunction());
        functions.put(XQueryNamespaceContext.fnName("replace"), new RegexReplace());
        functions.put(XQueryNamespaceContext.fnName("resolve-QName"), new ResolveQNameFunction());
        functions.put(XQueryNamespaceContext.fnName("resolve-uri"), new ResolveUriFunction());
        functions.put(XQueryNamespaceContext.fnName("reverse"), new ReverseFunction());
        functions.put(XQueryNamespaceContext.fnName("root"), new RootFunction());
        functions.put(XQueryNamespaceContext.fnName("round"), new NumericFunction((short) 3));
        functions.put(XQueryNamespaceContext.fnName("round-half-to-even"), new NumericFunction((short) 4));
        // sequence-node-identical is backed by SequenceEqualFunction, so the class name does not
        // match the fn name.
        functions.put(XQueryNamespaceContext.fnName("sequence-node-identical"), new SequenceEqualFunction());
        functions.put(XQueryNamespaceContext.fnName("starts-with"), new StartsWithFunction());
        functions.put(XQueryNamespaceContext.fnName("static-base-uri"), new StaticBaseUriFunction());
        functions.put(XQueryNamespaceContext.fnName("string"), new StringFunction());
        functions.put(XQueryNamespaceContext.fnName("string-join"), new StringJoinFunction());
        functions.put(XQueryNamespaceContext.fnName("string-length"), new StringLengthFunction());
        functions.put(XQueryNamespaceContext.fnName("string-pad"), new StringPadFunction());
        functions.put(XQueryNamespaceContext.fnName("string-to-codepoints"), new StringToCodePoints());
        functions.put(XQueryNamespaceContext.fnName("subsequence"), new SubsequenceFunction());
        functions.put(XQueryNamespaceContext.fnName("substring"), new SubstringFunction());
        functions.put(XQueryNamespaceContext.fnName("substring-after"), new CollatingSubstringAfterFunction());
        functions.put(XQueryNamespaceContext.fnName("substring-before"), new StringBeforeFunction());
        functions.put(XQueryNamespaceContext.fnName("sum"), new AggregateFunction(false));
        functions.put(XQueryNamespaceContext.fnName("tokenize"), new TokenizeFunction());
        functions.put(XQueryNamespaceContext.fnName("trace"), new TraceFunction());
        functions.put(XQueryNamespaceContext.fnName("translate"), new TranslateFunction());
        functions.put(XQueryNamespaceContext.fnName("true"), new TrueFunction());
        functions.put(XQueryNamespaceContext.fnName("zero-or-one"), new ZeroOrOneFunction());

        functions.put(XQueryNamespaceContext.fnName("upper-case"), new UpperCaseFunction());

        // current-dateTime, current-date and current-time each get their own class with no shared
        // code.
        functions.put(XQueryNamespaceContext.fnName("current-dateTime"), new CurrentDateTimeFunction());
        functions.put(XQueryNamespaceContext.fnName("current-date"), new CurrentDateFunction());
        functions.put(XQueryNamespaceContext.fnName("current-time"), new CurrentTimeFunction());


        functions.put(XQueryNamespaceContext.fnName("years-from-duration"), new YearsFromDurationFunction());
        functions.put(XQueryNamespaceContext.fnName("months-from-duration"), new MonthsFromDurationFunction());
        functions.put(XQueryNamespaceContext.fnName("days-from-duration"), new DaysFromDurationFunction());
        functions.put(XQueryNamespaceContext.fnName("hours-from-duration"), new HoursFromDurationFunction());
        functions.put(XQueryNamespaceContext.fnName("minutes-from-duration"), new MinutesFromDurationFunction());
        functions.put(XQueryNamespaceContext.fnName("seconds-from-duration"), new SecondsFromDurationFunction());

        functions.put(XQueryNamespaceContext.fnName("year-from-dateTime"), new YearFromDateTimeFunction());
        // Class names do not follow one pattern in this group. Month, seconds and timezone use
        // MonthFunction, SecondsFunction and TimezoneFunction, while the year, day, hours and
        // minutes extractors name dateTime. Find the class through its entry here, not by guessing
        // from the fn name.
        functions.put(XQueryNamespaceContext.fnName("month-from-dateTime"), new MonthFunction());
        functions.put(XQueryNamespaceContext.fnName("day-from-dateTime"), new DayFromDateTimeFunction());
        functions.put(XQueryNamespaceContext.fnName("hours-from-dateTime"), new HoursFromDateTimeFunction());
        functions.put(XQueryNamespaceContext.fnName("minutes-from-dateTime"), new MinutesFromDateTimeFunction());
        functions.put(XQueryNamespaceContext.fnName("seconds-from-dateTime"), new SecondsFunction());
        functions.put(XQueryNamespaceContext.fnName("timezone-from-dateTime"), new TimezoneFunction());

        // year-from-date uses YearFunction and day-from-date uses DayOfMonthFunction, again not
        // named after the fn names.
        functions.put(XQueryNamespaceContext.fnName("year-from-date"), new YearFunction());
        functions.put(XQueryNamespaceContext.fnName("month-from-date"), new MonthOfDateFunction());
        functions.put(XQueryNamespaceContext.fnName("day-from-date"), new DayOfMonthFunction());
        functions.put(XQueryNamespaceContext.fnName("timezone-from-date"), new TimezoneFromDateFunction());

        // hours-from-time maps to HourFunction, while minutes and seconds use FromTime classes.
        functions.put(XQueryNamespaceContext.fnName("hours-from-time"), new HourFunction());
        functions.put(XQueryNamespaceContext.fnName("minutes-from-time"), new MinutesFromTimeFunction());
        functions.put(XQueryNamespaceContext.fnName("seconds-from-time"), new SecondsFromTimeFunction());
        functions.put(XQueryNamespaceContext.fnName("timezone-from-time"), new TimezoneFromTimeFunction());

        // These repeat the two op subtractions under fnName, with fresh instances of
        // MonthsBetweenFunction and SubtractDateTimes.
        functions.put(XQueryNamespaceContext.fnName("subtract-dateTimes-yielding-yearMonthDuration"), new MonthsBetweenFunction());
        functions.put(XQueryNamespaceContext.fnName("subtract-dateTimes-yielding-dayTimeDuration"), new SubtractDateTimes());

        // AdjustToTimezoneFunction takes the type code of its input: 339 for date, 337 for
        // dateTime and 338 for time, the same codes the matching comparison entries use.
        functions.put(XQueryNamespaceContext.fnName("adjust-date-to-timezone"), new AdjustToTimezoneFunction((short) 339));
        functions.put(XQueryNamespaceContext.fnName("adjust-dateTime-to-timezone"), new AdjustToTimezoneFunction((short) 337));
        functions.put(XQueryNamespaceContext.fnName("adjust-time-to-timezone"), new AdjustToTimezoneFunction((short) 338));

        functions.put(XQueryNamespaceContext.fnName("put"), new PutFunction());

        // Engine-specific extension functions
        functions.put(XQueryNamespaceContext.minetraName("document-name"), new DocumentNameFunction());
        functions.put(XQueryNamespaceContext.minetraName("parse"), new ParseXmlFunction());
        functions.put(XQueryNamespaceContext.minetraName("evaluate"), new EvaluateFunction());
        functions.put(XQueryNamespaceContext.minetraName("if-absent"), new IfAbsentFunction());
        functions.put(XQueryNamespaceContext.minetraName("if-empty"), new IfEmptyFunction());
        functions.put(XQueryNamespaceContext.minetraName("force"), new ForceFunction());
        functions.put(XQueryNamespaceContext.minetraName("get-nodes-by-key"), new GetNodesByKeyFunction());
        functions.put(XQueryNamespaceContext.minetraName("java"), new JavaCallFunction());
        // version, version-property and version-ids each have their own class.
        functions.put(XQueryNamespaceContext.minetraName("version"), new VersionChildFunction());
        functions.put(XQueryNamespaceContext.minetraName("version-property"), new VersionPropertyFunction());
        functions.put(XQueryNamespaceContext.minetraName("version-ids"), new VersionIdsFunction());

        functions.put(XQueryNamespaceContext.minetraName("debug-out"), new DebugFunction());
        functions.put(XQueryNamespaceContext.minetraName("create-library"), new CreateLibraryFunction());


        // Update expressions
        functions.put(XQueryNamespaceContext.minetraName("insert-after"), new InsertNodesFunction((short) 1));
        // InsertNodesFunction position codes: 0 before, 1 after, 2 into-as-first, 3 into and
        // into-as-last. insert-into therefore behaves exactly like insert-into-as-last.
        functions.put(XQueryNamespaceContext.minetraName("insert-before"), new InsertNodesFunction((short) 0));
        // insert-document does not use InsertNodesFunction; it maps to CreateDocumentFunction.
        functions.put(XQueryNamespaceContext.minetraName("insert-document"), new CreateDocumentFunction());
        functions.put(XQueryNamespaceContext.minetraName("insert-into"), new InsertNodesFunction((short) 3));
        functions.put(XQueryNamespaceContext.minetraName("insert-into-as-last"), new InsertNodesFunction((short) 3));
        // insert-into-as-first is the only entry with position code 2.
        functions.put(XQueryNamespaceContext.minetraName("insert-into-as-first"), new InsertNodesFunction((short) 2));
        functions.put(XQueryNamespaceContext.minetraName("rename-to"), new RenameFunction());
        // remove and delete are two names for one behavior, each with its own RemoveNodes
        // instance.
        functions.put(XQueryNamespaceContext.minetraName("remove"), new RemoveNodes());
        functions.put(XQueryNamespaceContext.minetraName("delete"), new RemoveNodes());
        functions.put(XQueryNamespaceContext.minetraName("remove-library"), new RemoveLibraryFunction());
        // replace and replace-value-of here are update entries under minetraName. The fn replace
        // entry above maps to RegexReplace instead.
        functions.put(XQueryNamespaceContext.minetraName("replace"), new ReplaceFunction());
        functions.put(XQueryNamespaceContext.minetraName("replace-value-of"), new ReplaceValueFunction());
    }

    /**
     * Returns the definition registered under name only if its checkNargs accepts nargs, and null
     * otherwise. An unknown name and a known name with an unsupported count both give null, so the
     * result cannot tell them apart. Example: opName("subtract-times") with 2 returns the
     * SubtractTimes instance, and with 3 returns null, since its checkNargs accepts only 2.
     */
    public static FunctionDefinition find(ExpandedQName name, int nargs) {
        FunctionDefinition res = functions.get(name);
        if (res != null) {
            // A registered name can still be rejected here when checkNargs refuses the count, and
            // control then falls through to the null return.
            if (res.checkNargs(nargs)) {
                return res;
            }
        }
        return null;
    }

    /**
     * Gives the same answer as testing find with the same arguments against null, without handing
     * out the definition.
     */
    public static boolean hasFunction(ExpandedQName qname, int nargs) {
        FunctionDefinition func = functions.get(qname);
        if (func != null) {
            return func.checkNargs(nargs);
        } else {
            return false;
        }
    }
}
