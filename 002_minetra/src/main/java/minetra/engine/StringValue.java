/*
 * Holds a string-derived atomic value together with the type code it was built with, 318 by
 * default. For codes 319 to 330 the text is validated or normalized on construction. Conversions
 * to booleans, numbers, dates, times and durations parse the stored text, through CollationFactory
 * or the target type's string constructor, and build a new object on each call. Against codes 331
 * and 318, values are compared by string order or by a collator.
 */
package minetra.engine;

import com.ibm.icu.text.Collator;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

/**
 * Class that fully implements the xs:string type.
 */
public class StringValue extends AbstractAtomicValue {
  /**
   * Holds the text after the construction-time normalization; it is never null.
   */
  private final String value;
  
  private final short type;

  /**
   * Create a StringValue as xs:string
   */
  public StringValue(TypeInfo typeInfo, String v) {
    // Constructors without a type code use 318, and those without an XML version use XML 1.0.
    this(typeInfo, v, (short) 318);
  }

  public StringValue(String v) {
    this(null, v);
  }

  public StringValue(String v, short t) {
    this(null, v, t);
  }
  
  /**
   * Create a StringValue as the specified type.
   */
  public StringValue(TypeInfo typeInfo, String v, short t) {
    this(typeInfo, v, t, 
      MinetraXQueryCompilerIf.XMLVersion.XML10);
  }

  public StringValue(TypeInfo typeInfo, String text, short typeCode,
    MinetraXQueryCompilerIf.XMLVersion xmlVersion)
  {
    super(typeInfo);
    
    // Null text is stored as an empty string before any of the checks below run.
    if(text==null) {
      text="";
    }
    
    // check input:
    switch(typeCode)
    {
      // Each derived code replaces the text with what CollationFactory returns for it, and the XML
      // version matters only for IDREFS, ENTITIES and NMTOKENS; any other code keeps the text
      // unchanged.
      case 319: // Normalized String
        text=CollationFactory.normalizeString(text);
        break;
        
      case 320:// Token:
        text=CollationFactory.validateToken(text);
        break;

      case 321: // Language
        text=CollationFactory.validateLanguage(text);
        break;

      case 322: // Name
        text=CollationFactory.validateName(text);
        break;

      case 323: // NCName
        text=CollationFactory.validateNcName(text);
        break;

      case 324: // ID
        text=CollationFactory.validateId(text);
        break;

      case 325: // IDREF
        text=CollationFactory.validateIdRef(text);
        break;

      case 326: // IDREFS
        text=CollationFactory.validateIdRefs(text, xmlVersion);
        break;

      case 327: // ENTITY
        text=CollationFactory.validateEntity(text);
        break;

      case 328: // ENTITIES
        text=CollationFactory.validateEntities(text, xmlVersion);
        break;

      case 329: // NMTOKEN
        text=CollationFactory.validateNmToken(text);
        break;

      case 330: // NMTOKENS
        text=CollationFactory.checkNmTokenChars(text, xmlVersion);
        break;
      
      default:
        break;
    }
    
    // The fields are set after the switch, so the stored text is the validated form.
    value=text;
    type = typeCode;
  }

  public short getNodeType() {
    return type;
  }

  @Override
  public String toString() {
    return value;
  }

  /**
   * Always 318, whatever the construction type. getKind and getNodeType return the stored type
   * code instead, so compareWithCollator treats every StringValue as code 318.
   */
  public short getTypeCode() {
    return 318;
  }

  @Override
  public short getKind() {
    return type;
  }

  /**
   * Returns the content as an AnyUriValue.
   * @return AnyUriValue of content
   */
  @Override
  public AnyUriValue getAnyUriValue() {
    // Wraps the stored text as it is, without checking it again.
    return new AnyUriValue(value);
  }

  @Override
  public boolean asBoolean() {
    // Each conversion parses the text again on every call, because nothing is cached.
    return CollationFactory.parseBoolean(value);
  }

  @Override
  public float asFloat() {
    return CollationFactory.parseFloat(value);
  }

  @Override
  public double asDouble() {
    return CollationFactory.parseDouble(value);
  }

  @Override
  public BigDecimal asDecimal() {
    return CollationFactory.parseDecimal(value);
  }

  @Override
  public BigInteger asInteger() {
    return CollationFactory.parseInteger(value);
  }

  @Override
  public long asLong() {
    return CollationFactory.parseLong(value);
  }

  @Override
  public int asInt() {
    return CollationFactory.parseInt(value);
  }

  @Override
  public DateTimeValue getDateTimeValue() {
    // The date, time and duration getters pass the raw text to the target type's constructor,
    // which does the parsing.
    return new DateTimeValue(value);
  }

  @Override
  public DateValue getDateValue() {
    return new DateValue(value);
  }

  @Override
  public TimeValue getTimeValue() {
    return new TimeValue(value);
  }

  @Override
  public GDayValue getGDayValue() {
    return new GDayValue(value);
  }

  @Override
  public GMonthDayValue getGMonthDayValue() {
    return new GMonthDayValue(value);
  }

  @Override
  public GMonthValue getGMonthValue() {
    return new GMonthValue(value);
  }

  @Override
  public GYearMonthValue getGYearMonthValue() {
    return new GYearMonthValue(value);
  }

  @Override
  public GYearValue getGYearValue() {
    return new GYearValue(value);
  }

  @Override
  public DurationValue getDurationValue() {
    return new DurationValue(value);
  }
  
  @Override
  public YearMonthDuration getYearMonthDuration() {
    return new YearMonthDuration(value);
  }

  @Override
  public DayTimeDuration getDayTimeDuration() {
    return new DayTimeDuration(value);
  }

  @Override
  public boolean isComparableWith(short operator, short otherType) {
    // Comparable only with type codes 331 and 318, whatever the operator.
    if(otherType == 331) {
      return true;
    }
    if(otherType == 318) {
      return true;
    }
    
    return false;
  }

  @Override
  public String getDebugString() {
    // Quotes the text and cuts it to ten characters plus "...", so abcdefghijk becomes
    // 'abcdefghi... (xs:string); the type name is xs:string whatever the type code.
    String debugString = "'"+asString()+"'";
    if (debugString.length()>10) {
      debugString = debugString.substring(0,10)+"...";
    }
    return debugString + " ("+getXQueryTypeName()+")";
  }

  /**
   * Compares string values using the collator, or by plain string order when it is null.
   * Other kinds of values are left to the superclass.
   */
  @Override
  public int compareWithCollator(XQueryValue other, Collator collator) {
    short typeCode = other.getTypeCode();
    if (typeCode == 331 || typeCode == 318) {
      int cmp;
      String s1 = asString();
      String s2 = other.asString();
      if (collator == null) {
        // String.compareTo orders by UTF-16 code units and may return any int, so only its sign
        // lines up with the collator's result.
        cmp = s1.compareTo(s2);
      } else {
        cmp = collator.compare(s1, s2);
      }
      return cmp;
    }
    return super.compareWithCollator(other, collator);
  }

  public String getXQueryTypeName() {
    return "xs:string";
  }
}
