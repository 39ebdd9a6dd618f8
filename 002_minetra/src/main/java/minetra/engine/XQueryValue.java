/*
 * Declares what every XQuery value offers, whether node or atomic, on top of MinetraXQueryValueIf.
 * Navigation methods lead to the parent, first and last child, siblings and owning document. Type
 * and kind queries come back as short codes. Typed accessors return numeric, calendar, duration,
 * URI, QName, notation and untyped forms. Arithmetic methods take a SourceInfo and the other
 * operand and return a new XQueryValue.
 */
package minetra.engine;

import com.ibm.icu.text.Collator;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import org.w3c.dom.TypeInfo;

/**
 * This internal interface is implemented by classes that represent
 * values in XQuery.
 */
public interface XQueryValue extends MinetraXQueryValueIf {
  XQueryValue parentNode();

  XQueryValue firstChildNode();

  XQueryValue lastChildNode();

  XQueryValue nextSiblingNode();

  XQueryValue previousSiblingNode();

  XQueryValue ownerDocumentNode();

  NameBase getNameTable();

  /**
   * Type and kind are both reported as short codes; isKind tests a value against one kind code.
   */
  short getTypeCode();

  short getKind();

  TypeInfo getSchemaTypeInfo();

  boolean isKind(short kind);

  NumericValue getNumericValue();

  CalendarValue getCalendarValue();

  DateTimeValue getDateTimeValue();

  DateValue getDateValue();

  TimeValue getTimeValue();

  GDayValue getGDayValue();

  GMonthDayValue getGMonthDayValue();

  GMonthValue getGMonthValue();

  GYearMonthValue getGYearMonthValue();

  GYearValue getGYearValue();

  DurationValue getDurationValue();

  YearMonthDuration getYearMonthDuration();

  DayTimeDuration getDayTimeDuration();

  AnyUriValue getAnyUriValue();

  /**
   * Both QName accessors take an XQueryNamespaceContext scope, so the result can depend on the
   * namespaces in that scope.
   */
  QNameValue getQNameValue(XQueryNamespaceContext.Scope scope);

  QNameValue getElementQNameValue(XQueryNamespaceContext.Scope scope);

  NotationValue getNotationValue();

  BinaryValue getUntypedAtomicValue();

  String asString();

  /**
   * String ordering is delegated to the ICU Collator passed in, and the result is an int.
   */
  int compareWithCollator(XQueryValue object, Collator comparator);

  XQueryValue add(SourceInfo source, XQueryValue value);

  XQueryValue subtract(SourceInfo source, XQueryValue value);

  XQueryValue multiply(SourceInfo source, XQueryValue value);

  XQueryValue divide(SourceInfo source, XQueryValue value);

  XQueryValue typedModulo(SourceInfo source, XQueryValue value);

  XQueryValue integerDivide(SourceInfo source, XQueryValue value);

  boolean isNumber();

  NumericValue toNumericValue();

  java.lang.Object getAtomizedValue();

  PersistentNode asPersistentNode();

  String getXQueryTypeName();

  String getDebugString();

  /**
   * The operator and the other type are short codes, the same kind of code that getTypeCode
   * returns.
   */
  boolean isComparableWith(final short operator, final short otherType);
}
