/*
 * Implements the XQuery cast expression for one atomized operand item, casting it either to a type
 * known by a built-in type code or to an atomic simple type from a schema. The constructor decides
 * which path applies: when AbstractAtomicValue.lookupTypeCode gives 0, the target is resolved
 * through the SchemaResolver. createResult then calls castValue or castToSchemaType. The static
 * castValue and castToSchemaType also serve callers outside this class; both report failures as
 * XQuery errors carrying FORG0001, XPTY0004 or XPST0051.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.error.xquery.MinetraXQueryUnsupportedException;

import org.apache.xerces.impl.dv.InvalidDatatypeValueException;
import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.TypeInfo;

public class CastExpression extends UnaryExpression
{
    public CastExpression( SourceInfo si, ExpandedQName type, XQueryNamespaceContext.Scope scope, SchemaResolver sr, Expression operand, boolean isq )
    {
        super( si, operand );
        // Casting to a QName from a string-like value is allowed only when the operand is a string
        // literal. castValue and castToSchemaType enforce this through m_qnameAllowed.
        m_qnameAllowed = operand instanceof StringConstant;
        m_targetType = type;
        m_isQuestion = isq;
        m_targetPrimitiveTypeCode = AbstractAtomicValue.lookupTypeCode( type );
        // Runs before the schema lookup, so the two abstract codes are rejected even though they
        // are nonzero.
        checkCastTarget( m_targetPrimitiveTypeCode, si );
        // Code 0 means the name is not a built-in atomic type. The name must then resolve to a
        // schema simple type whose variety is atomic, and each failing check raises XPST0051 at
        // parse time.
        if( m_targetPrimitiveTypeCode == 0 )
        {
            // may be a schematype
            XSTypeDefinition st = sr.getTypeDefinition(type);
            if( st == null )
                throw new MinetraXQueryParseException( si, "XPST0051", "Cannot find the schema type " + type);
            if( st.getTypeCategory() != XSTypeDefinition.SIMPLE_TYPE )
                throw new MinetraXQueryParseException( si, "XPST0051", "Target type in cast expr is not a simple type" );
            m_targetSchemaType = (XSSimpleType)st;
            if( m_targetSchemaType.getVariety() != XSSimpleType.VARIETY_ATOMIC )
                throw new MinetraXQueryParseException( si, "XPST0051", "Target type in cast expr is not an atomic type" );
        }
        else
            m_targetSchemaType = null;
        m_scope = scope;
    }

    /**
     * Convenience overload that always forbids casting string-like values to a QName.
     */
    static public XQueryValue castValue( XQueryValue val, short tgtType, XQueryNamespaceContext.Scope scope, SourceInfo si )
    {
        return castValue( val, tgtType, scope, si, false );
    }
    /**
     * Each case tests the source type code ty. An accepted source returns the converted value. A
     * rejected one breaks out of the switch and reaches the final XPTY0004 throw. A conversion
     * that throws NumberFormatException becomes FORG0001 instead. For example, casting a 347-coded
     * value whose text does not parse to the 305 target fails in asInteger and reports FORG0001.
     */
    static public XQueryValue castValue( XQueryValue val, short tgtType, XQueryNamespaceContext.Scope scope, SourceInfo si, boolean isQNameAllowed )
    {
        short ty = val.getTypeCode();
        try
        {
            switch( tgtType )
            {
                // Target 301 produces an AtomicBooleanValue through asBoolean, for any source
                // accepted by isCastableSource.
                case 301:
                    if( isCastableSource( ty ) )
                        return AtomicBooleanValue.valueOf( val.asBoolean() );
                    break;

                case 302:
                    if( isCastableSource( ty ) )
                        return new FloatValue( val.asFloat() );
                    break;

                case 303:
                // Code 450 is handled exactly like 303, so both produce a DoubleAtomicValue.
                case 450:

                    if( isCastableSource( ty ) )
                        return new DoubleAtomicValue( val.asDouble() );
                    break;

                case 304:
                    if( isCastableSource( ty ) )
                        return new DecimalValue( val.asDecimal() );

                    break;

                case 305:

                    if( isCastableSource( ty ) )
                        return new IntegerValue( val.asInteger() );
                    break;

                // These targets build an IntegerValue from the source's string form, tagged with
                // the requested code. The IntegerValue constructor is then left to apply that
                // subtype's limits.
                case 306:
                case 307:
                case 308:
                case 309:
                case 310:
                case 311:
                case 312:
                case 313:
                case 314:
                case 315:
                case 316:
                case 317:

                    if( isCastableSource( ty ) )
                        return new IntegerValue( val.asString(), tgtType );
                    break;

                // These string-derived targets and 347 below accept every source type without a
                // check, wrapping asString with the target code.
                case 318:
                case 319:
                case 320:
                case 321:
                case 322:
                case 323:
                case 324:
                case 325:
                case 326:
                case 327:
                case 328:
                case 329:
                case 330:

                    return new StringValue( val.asString(), tgtType );

                // Only sources 347, 349, 318 or 331 yield an AnyUriValue. Any other source breaks
                // to XPTY0004.
                case 331:
                    if( ty == 347 || ty == 349 || ty == 318 || ty == 331 )
                        return new AnyUriValue( val.asString() );
                    break;

                // A 332 source is returned through getQNameValue. A string-like source (318 or
                // 347) is parsed only when QNames are allowed and a namespace scope exists, and
                // otherwise raises XPTY0004 at once instead of breaking.
                case 332:
                    if( ty == 332 )
                        return val.getQNameValue( scope );
                    else if( ty == 318 || ty == 347 )
                    {
                        if( isQNameAllowed && scope != null )
                        {
                            QNameValue res = val.getQNameValue( scope );
                            // When the parsed name has an empty prefix, it is rebuilt from the URI
                            // that scope maps to the empty prefix, keeping the local name.
                            if( res.getPrefix().length() == 0 )
                                // need to explicitely handle default namespace
                                res = QNameValue.create( scope.resolvePrefix( "" ), res.getLocalName() );
                            return res;
                        }
                        else
                            throw new MinetraXQueryTypeException( si, "XPTY0004", "Dynamic casting to xs:QName is not allowed." );
                    }
                    break;

                // The 334 and 335 targets convert between HexBinary and HexBinaryValue. The value
                // is parsed from a string, copied from the other binary class's byte array, or
                // returned unchanged when it already has the target code.
                case 334:
                    if( ty == 347 || ty == 318 )
                        return new HexBinary( val.asString() );
                    else if( ty == 335 )
                        return new HexBinary( ((HexBinaryValue)val).getByteArray() );
                    else if( ty == 334 )
                        return val;
                    break;

                case 335:
                    if( ty == 347 || ty == 318 )
                        return new HexBinaryValue( val.asString() );
                    else if( ty == 334 )
                        return new HexBinaryValue( ((HexBinary)val).getByteArray() );
                    else if( ty == 335 )
                        return val;
                    break;

                // The duration targets accept the string-like and untyped codes plus the duration
                // family (336, 345, 346). The date/time targets accept the string-like codes, 337
                // and their own code, and several also accept 339.
                case 336:
                    if( ty == 347 || ty == 349 || ty == 318 || ty == 336 || ty == 345 || ty == 346 )
                        return val.getDurationValue();
                    break;

                case 337:
                    if( ty == 347 || ty == 349 || ty == 318 || ty == 337 || ty == 339 )
                        return val.getDateTimeValue();
                    break;

                case 338:
                    if( ty == 347 || ty == 349 || ty == 318 || ty == 337 || ty == 338 )
                        return val.getTimeValue();
                    break;

                case 339:
                    if( ty == 347 || ty == 349 || ty == 318 || ty == 337 || ty == 339 )
                        return val.getDateValue();
                    break;

                case 340:
                    if( ty == 347 || ty == 349 || ty == 318 || ty == 337 || ty == 339 || ty == 340 )
                        return val.getGYearMonthValue();
                    break;

                case 341:
                    if( ty == 347 || ty == 349 || ty == 318 || ty == 337 || ty == 339 || ty == 341 )
                        return val.getGYearValue();
                    break;

                case 342:
                    if( ty == 347 || ty == 349 || ty == 318 || ty == 337 || ty == 339 || ty == 342 )
                        return val.getGMonthDayValue();
                    break;

                case 343:
                    if( ty == 347 || ty == 349 || ty == 318 || ty == 337 || ty == 339 || ty == 343 )
                        return val.getGDayValue();
                    break;

                case 344:
                    if( ty == 347 || ty == 349 || ty == 318 || ty == 337 || ty == 339 || ty == 344 )
                        return val.getGMonthValue();
                    break;

                case 345:
                    if( ty == 347 || ty == 349 || ty == 318 || ty == 336 || ty == 346 || ty == 345 )
                        return val.getYearMonthDuration();
                    break;

                case 346:
                    if( ty == 347 || ty == 349 || ty == 318 || ty == 336 || ty == 345 || ty == 346 )
                        return val.getDayTimeDuration();
                    break;

                // Every source can be cast to 347 through its string form.
                case 347:
                    return new StringValue( val.asString(), (short) 347 );

                default:
                    // unsupported for now
                    throw new MinetraXQueryUnsupportedException( si, "XPST0051", "unsupported data type in cast " + AbstractAtomicValue.lookupTypeName( tgtType ) );
            }
        }
        catch( NumberFormatException nfe )
        {
            // casting error, cannot cast to
            throw new MinetraXQueryTypeException( si, "FORG0001", "casting error, cannot cast '" + val + "' from " + val.getXQueryTypeName() + " to " + AbstractAtomicValue.lookupTypeName( tgtType ) );
        }
        // casting error, cannot cast to
        throw new MinetraXQueryTypeException( si, "XPTY0004", "casting error, cannot cast '" + val + "' from " + val.getXQueryTypeName() + " to " + AbstractAtomicValue.lookupTypeName( tgtType ) );
    }

    /**
     * Validates the source's string form against the schema type. The validation context arguments
     * are passed as null, so a lexical or facet violation surfaces as FORG0001 together with the
     * validator's message. The built-in kind of the schema type then selects the value class and,
     * for derived string and integer kinds, the explicit type code.
     */
    static public XQueryValue castToSchemaType( XQueryValue origVal, XSSimpleType tgtType, XQueryNamespaceContext.Scope scope, SourceInfo si, boolean isQNameAllowed )
    {
        final String val = origVal.asString();
        try
        {
            // Validation runs first, so every constructor below receives a string that the schema
            // type has already accepted.
            tgtType.validate( val, null, null );
            TypeInfo xti = new SchemaTypeInfo( tgtType );
            switch( tgtType.getBuiltInKind() )
            {
                case ( XSConstants.STRING_DT ):
                    return new StringValue( xti, val );
                case ( XSConstants.BOOLEAN_DT ):
                    return new AtomicBooleanValue( xti, val );
                case ( XSConstants.DECIMAL_DT ):
                    return new DecimalValue( xti, val );
                case ( XSConstants.FLOAT_DT ):
                    return new FloatValue( xti, val );
                case ( XSConstants.DOUBLE_DT ):
                    return new DoubleAtomicValue( xti, val );
                case ( XSConstants.DURATION_DT ):
                    return new DateTimeValue( xti, val );
                case ( XSConstants.DATETIME_DT ):
                    return new DurationValue( xti, val );
                case ( XSConstants.TIME_DT ):
                    return new TimeValue( xti, val );
                case ( XSConstants.DATE_DT ):
                    return new DateValue( xti, val );
                case ( XSConstants.GYEARMONTH_DT ):
                    return new GYearMonthValue( xti, val );
                case ( XSConstants.GYEAR_DT ):
                    return new GYearValue( xti, val );
                case ( XSConstants.GMONTHDAY_DT ):
                    return new GMonthDayValue( xti, val );
                case ( XSConstants.GDAY_DT ):
                    return new GDayValue( xti, val );
                case ( XSConstants.GMONTH_DT ):
                    return new GMonthValue( xti, val );

                case ( XSConstants.HEXBINARY_DT ):
                    return new HexBinaryValue( xti, val );
                case ( XSConstants.BASE64BINARY_DT ):
                    return new HexBinary( xti, val );

                case ( XSConstants.ANYURI_DT ):
                    return new AnyUriValue( xti, val );
                case ( XSConstants.QNAME_DT ):
                    // A schema QName target follows the same literal-only rule as castValue and
                    // reports FORG0001 when a QName is not allowed.
                    if( isQNameAllowed )
                        return QNameValue.parseTyped( xti, scope, val, true );
                    throw new MinetraXQueryTypeException( si, "FORG0001", "casting error, cannot cast '" + val + "' from " + origVal.getXQueryTypeName() + " to {" + tgtType.getNamespace() + "}" + tgtType.getName() );
                case ( XSConstants.NOTATION_DT ):
                    return new NotationValue( xti, val );

                case ( XSConstants.NORMALIZEDSTRING_DT ):
                    return new StringValue( xti, val, (short)319 );
                case ( XSConstants.TOKEN_DT ):
                    return new StringValue( xti, val, (short)320 );
                case ( XSConstants.LANGUAGE_DT ):
                    return new StringValue( xti, val, (short)321 );
                case ( XSConstants.NMTOKEN_DT ):
                    return new StringValue( xti, val, (short)329 );
                case ( XSConstants.NAME_DT ):
                    return new StringValue( xti, val, (short)322 );
                case ( XSConstants.NCNAME_DT ):
                    return new StringValue( xti, val, (short)323 );
                case ( XSConstants.ID_DT ):
                    return new StringValue( xti, val, (short)324 );
                case ( XSConstants.IDREF_DT ):
                    return new StringValue( xti, val, (short)325 );
                case ( XSConstants.ENTITY_DT ):
                    return new StringValue( xti, val, (short)327 );

                case ( XSConstants.INTEGER_DT ):
                    return new IntegerValue( xti, val );
                case ( XSConstants.NONPOSITIVEINTEGER_DT ):
                    return new IntegerValue( xti, val, (short)316 );
                case ( XSConstants.NEGATIVEINTEGER_DT ):
                    return new IntegerValue( xti, val, (short)317 );
                case ( XSConstants.LONG_DT ):
                    return new IntegerValue( xti, val, (short)306 );
                case ( XSConstants.INT_DT ):
                    return new IntegerValue( xti, val, (short)307 );
                case ( XSConstants.SHORT_DT ):
                    return new IntegerValue( xti, val, (short)308 );
                case ( XSConstants.BYTE_DT ):
                    return new IntegerValue( xti, val, (short)309 );
                case ( XSConstants.NONNEGATIVEINTEGER_DT ):
                    return new IntegerValue( xti, val, (short)310 );
                case ( XSConstants.UNSIGNEDLONG_DT ):
                    return new IntegerValue( xti, val, (short)311 );
                case ( XSConstants.UNSIGNEDINT_DT ):
                    return new IntegerValue( xti, val, (short)312 );
                case ( XSConstants.UNSIGNEDSHORT_DT ):
                    return new IntegerValue( xti, val, (short)313 );
                case ( XSConstants.UNSIGNEDBYTE_DT ):
                    return new IntegerValue( xti, val, (short)314 );
                case ( XSConstants.POSITIVEINTEGER_DT ):
                    return new IntegerValue( xti, val, (short)315 );
                default:
                    throw new MinetraXQueryInternalException( si, "unrecognized base type in cast expr" );
            }
        }
        catch( InvalidDatatypeValueException dve )
        {
            throw new MinetraXQueryTypeException( si, "FORG0001", "casting error, cannot cast '" + val + "' from " + origVal.getXQueryTypeName() + " to {" + tgtType.getNamespace() + "}" + tgtType.getName() + ": " + dve.getMessage() );
        }
    }

    /**
     * Atomizes the operand and reads at most two items. Zero items give an empty result only for
     * the '?' form and otherwise XPTY0004. Two or more items always give XPTY0004. Exactly one
     * item is cast on the path chosen in the constructor.
     */
    @Override
    public ResultSequence createResult( QueryContext ec, boolean ordered )
    {
        ResultSequence res = operand.createResult( ec, ordered ).atomize();
        XQueryValue val = res.getNext();
        if( val == null )
        { // cast of an empty sequence
            if( m_isQuestion )
                return new ConstantValueResult( info, null );
            else
                throw new MinetraXQueryTypeException( info, "XPTY0004", "casting error, cannot cast the empty sequence to " + m_targetType
                                                                + " (did you forget to supply a '?'?)." );
        }
        // Reading a second item is enough to reject longer sequences, and the rest is never
        // consumed.
        if( res.getNext() != null )
            throw new MinetraXQueryTypeException( info, "XPTY0004", "Found more than one value in a cast expr" );
        XQueryValue newVal;
        if( m_targetPrimitiveTypeCode == 0 )
            newVal = castToSchemaType( val, m_targetSchemaType, m_scope, info, m_qnameAllowed );
        else
            newVal = castValue( val, m_targetPrimitiveTypeCode, m_scope, info, m_qnameAllowed );
        return new ConstantValueResult( info, newVal );
    }

    /**
     * Reports the static result type, an atomic type whose occurrence argument depends on
     * m_isQuestion. Type code 350 is used only when the stored code equals -1.
     */
    @Override
    public SequenceType getType()
    {
        if( m_targetPrimitiveTypeCode != -1 )
            return SequenceType.ofAtomicType( m_targetPrimitiveTypeCode, m_isQuestion ? (short)3 : (short)0 );
        else
            return SequenceType.ofAtomicType( (short)350, m_isQuestion ? (short)3 : (short)0 );
    }


    /**
     * Rejects the two codes that the error messages name as abstract types, with XPST0080. Any
     * other code passes without a check.
     */
    static public void checkCastTarget( short tyCode, SourceInfo si )
    {
        if( tyCode == 333 )
            throw new MinetraXQueryTypeException( si, "XPST0080", "xs:NOTATION may not be used in cast expressions, it is an abstract type" );
        if( tyCode == 348 )
            throw new MinetraXQueryTypeException( si, "XPST0080", "xs:anyAtomicType may not be used in cast expressions, it is an abstract type" );
    }

    /**
     * Accepts the listed codes and the two ranges 306-317 and 319-330. For example, 310 passes
     * through the first range, while 331, 332 and 348 fall outside every range and return false.
     */
    static private boolean isCastableSource( short ty )
    {
        // numeric, boolean, string and untyped sources
        switch( ty )
        {
            case 301:
            case 302:
            case 303:
            case 304:
            case 305:
            case 318:
            case 347:
            case 349:
                return true;
            default:
                return ( ty >= 306 && ty <= 317 ) || ( ty >= 319 && ty <= 330 );
        }
    }

    /**
     * Set only when the operand is a StringConstant, and passed to both cast paths as
     * isQNameAllowed.
     */
    private final boolean m_qnameAllowed;
    /**
     * Namespace scope captured at parse time and used to resolve QName prefixes, including the
     * empty prefix.
     */
    private final XQueryNamespaceContext.Scope m_scope;
    /**
     * The target name as written, kept for the empty-sequence error message.
     */
    private final ExpandedQName m_targetType;
    /**
     * Code from AbstractAtomicValue.lookupTypeCode; when it is 0, m_targetSchemaType holds the target
     * instead.
     */
    private final short m_targetPrimitiveTypeCode; // 0 if a schema type is used
    /**
     * True for the '?' form, which turns an empty operand into an empty result instead of an
     * error.
     */
    private final boolean m_isQuestion;
    /**
     * Non-null exactly when m_targetPrimitiveTypeCode is 0, and then always an atomic simple type.
     */
    private final XSSimpleType m_targetSchemaType;
}
