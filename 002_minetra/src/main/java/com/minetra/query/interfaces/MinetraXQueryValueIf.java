package com.minetra.query.interfaces;

import com.minetra.dom.interfaces.MinetraNodeIf;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * An item returned from the XPath expression.
 * An instance of an XPath sequence item is either a node or an atomic item.
 * This result class also provides a uniform "asString" method which converts atomic values to Strings,
 * and a "asDouble" method which converts atomic values to doubles.
 */
public interface MinetraXQueryValueIf {

    /**
     *  For xs:boolean.
     * @see #asBoolean
     */
    short BOOLEAN = 301;
    /**
     * For xs:float.
     * @see #asFloat
     */
    short FLOAT = 302;
    /**
     * For xs:double.
     * @see #asDouble
     */
    short DOUBLE = 303;
    /**
     * For xs:decimal.
     * @see #asDecimal
     */
    short DECIMAL = 304;
    /**
     * For xs:integer.
     * @see #asInteger
     */
    short INTEGER = 305;
    /**
     * For xs:long.
     * @see #asLong
     */
    short LONG = 306;
    /**
     * For xs:int.
     * @see #asInt
     */
    short INT = 307;
    /**
     * For xs:short.
     * @see #asInt
     */
    short SHORT = 308;
    /**
     * For xs:byte.
     * @see #asInt
     */
    short BYTE = 309;
    /**
     * For xs:nonNegativeInteger.
     * @see #asInteger
     */
    short NON_NEGATIVE_INTEGER = 310;
    /**
     * For xs:unsignedLong.
     * @see #asLong
     */
    short UNSIGNED_LONG = 311;
    /**
     * For xs:unsignedInt.
     * @see #asLong
     */
    short UNSIGNED_INT = 312;
    /**
     * For xs:unsignedShort.
     * @see #asInt
     */
    short UNSIGNED_SHORT = 313;
    /**
     * For xs:unsignedByte.
     * @see #asInt
     */
    short UNSIGNED_BYTE = 314;
    /**
     * For xs:positiveInteger.
     * @see #asInteger
     */
    short POSITIVE_INTEGER = 315;
    /**
     * For xs:nonPositiveInteger.
     * @see #asInteger
     */
    short NON_POSITIVE_INTEGER = 316;
    /**
     * For xs:negativeInteger.
     * @see #asInteger
     */
    short NEGATIVE_INTEGER = 317;
    /**
     * For xs:string (String).
     * @see #asString
     */
    short STRING = 318;
    /**
     * For xs:normalizedString (String).
     * @see #asString
     */
    short NORMALIZED_STRING = 319;
    /**
     * For xs:token (String).
     * @see #asString
     */
    short TOKEN = 320;
    /**
     * For xs:language (String).
     * @see #asString
     */
    short LANGUAGE = 321;
    /**
     * For xs:Name (String).
     * @see #asString
     */
    short NAME = 322;
    /**
     * For xs:NCName (String).
     * @see #asString
     */
    short NCNAME = 323;
    /**
     * For xs:ID (String).
     * @see #asString
     */
    short ID = 324;
    /**
     * For xs:IDREF (String).
     * @see #asString
     */
    short IDREF = 325;
    /**
     * For xs:IDREFS (String).
     * @see #asString
     */
    short IDREFS = 326;
    /**
     * For xs:ENTITY (String).
     * @see #asString
     */
    short ENTITY = 327;
    /**
     * For xs:ENTITIES (String).
     * @see #asString
     */
    short ENTITIES = 328;
    /**
     * For xs:NMTOKEN (String).
     * @see #asString
     */
    short NMTOKEN = 329;
    /**
     * For xs:NMTOKENS (String).
     * @see #asString
     */
    short NMTOKENS = 330;
    /**
     * For xs:anyURI (String).
     * @see #asString
     */
    short ANY_URI = 331;
    /**
     * For xs:QName (String).
     * @see #asString
     */
    short QNAME = 332;
    /**
     * For xs:NOTATION (String).
     * @see #asString
     */
    short NOTATION = 333;
    /**
     * For xs:base64Binary (String).
     * @see #asString
     */
    short BASE64_BINARY = 334;
    /**
     * For xs:hexBinary (String).
     * @see #asString
     */
    short HEX_BINARY = 335;
    /**
     * For xs:duration (String).
     * @see #asString
     */
    short DURATION = 336;
    /**
     * For xs:dateTime (String).
     * @see #asString
     */
    short DATE_TIME = 337;
    /**
     * For xs:time (String).
     * @see #asString
     */
    short TIME = 338;
    /**
     * For xs:date (String).
     * @see #asString
     */
    short DATE = 339;
    /**
     * For xs:gYearMonth (String).
     * @see #asString
     */
    short G_YEAR_MONTH = 340;
    /**
     * For xs:gYear (String).
     * @see #asString
     */
    short G_YEAR = 341;
    /**
     * For xs:gMonthDay (String).
     * @see #asString
     */
    short G_MONTH_DAY = 342;
    /**
     * For xs:gDay (String).
     * @see #asString
     */
    short G_DAY = 343;
    /**
     * For xs:gMonth (String).
     * @see #asString
     */
    short G_MONTH = 344;
    /**
     * For xs:yearMonthDuration (String).
     * @see #asString
     */
    short YEAR_MONTH_DURATION = 345;
    /**
     * For xs:dayTimeDuration (String).
     * @see #asString
     */
    short DAY_TIME_DURATION = 346;
    /**
     * For xs:untypedAtomic (String).
     * @see #asString
     */
    short UNTYPED_ATOMIC = 347;
    /**
     * For anyAtomicType (String).
     * @see #asString
     */
    short ANY_ATOMIC_TYPE = 348;
    /**
     * For an anySimpleType (String).
     * @see #asString
     */
    short ANY_SIMPLE_TYPE = 349;
    /**
     * For an anyType (String).
     * @see #asString
     */
    short ANY_TYPE = 350;
    /**
     * For xs:untyped (String).
     * @see #asString
     */
    short UNTYPED = 351;

    short getNodeType();

    /**
     * @return true if this item is a node.
     */
    boolean isNode();

    /**
     * @return this item as a node
     */
    MinetraNodeIf asNode();

    /**
     * @return the boolean-value of the item if it is
     *  a Boolean.
     * @see #getNodeType
     * @see #BOOLEAN
     */
    boolean asBoolean();

    /**
     * @return the float-value of the item if it is
     *  a Float.
     * @see #getNodeType
     * @see #FLOAT
     */
    float asFloat();

    /**
     * @return the double-value of the item if it is
     *  a Double.
     * @see #getNodeType
     * @see #DOUBLE
     */
    double asDouble();

    /**
     * @return the decimal-value of the item if it is
     *  a BigDecimal.
     * @see #getNodeType
     * @see #DECIMAL
     */
    BigDecimal asDecimal();

    /**
     * @return the integer-value of the item if it is
     *  a BigInteger.
     * @see #getNodeType
     * @see #INTEGER
     * @see #POSITIVE_INTEGER
     * @see #NON_POSITIVE_INTEGER
     * @see #NEGATIVE_INTEGER
     */
    BigInteger asInteger();

    /**
     * @return the long-value of the item if it is
     *  a long.
     * @see #getNodeType
     * @see #LONG
     * @see #UNSIGNED_LONG
     */
    long asLong();

    /**
     * @return the int-value of the item if it is
     *  an integer.
     * @see #getNodeType
     * @see #INT
     * @see #SHORT
     * @see #BYTE
     * @see #NON_NEGATIVE_INTEGER
     * @see #UNSIGNED_INT
     * @see #UNSIGNED_SHORT
     * @see #UNSIGNED_BYTE
     */
    int asInt();

    /**
     * @return the String-value of the item if it is
     *  a String or some XML-schema string-like datatype.
     * @see #getNodeType
     * @see #BOOLEAN
     * @see #DOUBLE
     */
    String asString();
    
    /**
     * If the node is from a schema-validated database, a full and proper type may be available, e.g.
     * xs:unsignedByte. This method returns that type name as a string.
     */
    String getXQueryTypeName();

}
