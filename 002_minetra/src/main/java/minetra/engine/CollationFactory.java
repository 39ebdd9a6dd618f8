package minetra.engine;

import com.ibm.icu.text.Collator;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Utility class for generating collator objects and parsing/converting string
 * representations of atomic values. This class maintains a cache of collator
 * objects.
 */
public final class CollationFactory {
    private static final DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
    private static final DecimalFormat doubleFormat;
    private static final DecimalFormat floatFormat;
    private static final DecimalFormat decimalFormat;
    private static final Pattern languagePattern;
    private static final Map<String, Collator> collators = new ConcurrentHashMap<String, Collator>(16, 0.75f, 1);

    static {
        symbols.setInfinity("INF");
        symbols.setNaN("NaN");
        doubleFormat = new DecimalFormat("0.0#################E0", symbols);
        floatFormat = new DecimalFormat("0.0#######E0#", symbols);
        decimalFormat = new DecimalFormat("0.######################", symbols);
        languagePattern = Pattern.compile("[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*");
    }

    private CollationFactory() {
    }

    /**
     * Parse a boolean. Whitespace is trimmed.
     * @param v the string to be parsed as a boolean
     */
    public static boolean parseBoolean(String v) {
        String inval = v.trim();
        if (inval.equalsIgnoreCase("TRUE") || inval.equals("1")) {
            return true;
        }
        else {
            if (inval.equalsIgnoreCase("FALSE") || inval.equals("0")) {
                return false;
            }
            else {
                throw new MinetraXQueryTypeException(null , "FORG0001", "\"" + inval + "\" is not a boolean");
            }
        }
    }

    /**
     * Parse a float.
     * @param v the string to be parsed as a float
     */
    public static float parseFloat(String v) {
        if ("INF".equals(v)) {
            return Float.POSITIVE_INFINITY;
        }
        else {
            if ("-INF".equals(v)) {
                return Float.NEGATIVE_INFINITY;
            }
            else {
                if ("NaN".equals(v)) {
                    return Float.NaN;
                }
            }
        }
        try {
            return Float.parseFloat(v);
        }
        catch (Exception e) {
            throw new MinetraXQueryTypeException(null , "FORG0001", "\"" + v + "\" is not a float");
        }
    }

    /**
     * Parse a double.
     * @param v the string to be parsed as a double
     */
    public static double parseDouble(String v) {
        if ("INF".equals(v)) {
            return Double.POSITIVE_INFINITY;
        }
        else {
            if ("-INF".equals(v)) {
                return Double.NEGATIVE_INFINITY;
            }
            else {
                if ("NaN".equals(v)) {
                    return Double.NaN;
                }
            }
        }
        try {
            return Double.parseDouble(v);
        }
        catch (Exception e) {
            throw new MinetraXQueryTypeException(null , "FORG0001", "\"" + v + "\" is not a double");
        }
    }

    /**
     * Parse a decimal.
     * @param v the string to be parsed as a decimal
     */
    public static BigDecimal parseDecimal(String v) {
        if (v.indexOf('E') != -1 || v.indexOf('e') != -1) {
            throw new MinetraXQueryTypeException(null , "FORG0001", "\"" + v + "\" is not a decimal (may not contain exponent)");
        }
        try {
            return new BigDecimal(v.trim());
        }
        catch (NumberFormatException nfe) {
            throw new MinetraXQueryTypeException(null , "FORG0001", "\"" + v + "\" is not a decimal");
        }
    }

    /**
     * Reduce the number of trailing zeros of the given decimal value.
     * @param dec the decimal value to be stripped
     */
    public static BigDecimal stripTrailingZeros(BigDecimal dec) {
        // A decimal is always of the form U * 10^(-s), where U is an unscaled
        // integer and s the scale.
        int scale = dec.scale();
        BigInteger unscldv = dec.unscaledValue();
        int scaleReduct = 0;
        // Reduce scale as long as the decimal U is dividable by 10, without
        // rest.
        while (scaleReduct < scale && unscldv.mod(BigInteger.TEN).equals(BigInteger.ZERO)) {
            unscldv = unscldv.divide(BigInteger.TEN);
            scaleReduct++;
        }
        // Reconstruct a new decimal value
        if (scaleReduct != 0) {
            return dec.setScale(scale - scaleReduct);
        }
        return dec;
    }

    /**
     * Parse a bigInteger
     * @param v the string to be parsed as a bigInteger
     */
    public static BigInteger parseInteger(String v) {
        try {
            return new BigInteger(v.trim());
        }
        catch (NumberFormatException e) {
            throw new MinetraXQueryTypeException(null , "FORG0001", "\"" + v + "\" is not an integer");
        }
    }

    /**
     * Parse a nonNegativeInteger
     * @param v the string to be parsed as a nonNegativeInteger
     */
    public static BigInteger parseNonNegativeInteger(String v) {
        try {
            BigInteger bi = new BigInteger(v.trim());
            if (bi.compareTo(new BigInteger("0")) >= 0) {
                return bi;
            }
            else {
                return null;
            }
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Parse a negativeInteger
     * @param v the string to be parsed as a negativeInteger
     */
    public static BigInteger parseNegativeInteger(String v) {
        try {
            BigInteger bi = new BigInteger(v.trim());
            if (bi.compareTo(new BigInteger("0")) < 0) {
                return bi;
            }
            else {
                return null;
            }
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Parse a nonPositiveInteger
     * @param v the string to be parsed as a nonPositiveInteger
     */
    public static BigInteger parseNonPositiveInteger(String v) {
        try {
            BigInteger bi = new BigInteger(v.trim());
            if (bi.compareTo(new BigInteger("0")) <= 0) {
                return bi;
            }
            else {
                return null;
            }
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Parse a positiveInteger
     * @param v the string to be parsed as a positiveInteger
     */
    public static BigInteger parsePositiveInteger(String v) {
        try {
            BigInteger bi = new BigInteger(v.trim());
            if (bi.compareTo(new BigInteger("0")) > 0) {
                return bi;
            }
            else {
                return null;
            }
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Parse a long
     * @param v the string to be parsed as a long
     */
    public static long parseLong(String v) {
        try {
            return Long.parseLong(v.trim());
        }
        catch (NumberFormatException e) {
            throw new MinetraXQueryTypeException(null , "FORG0001", "\"" + v + "\" is not a long");
        }
    }

    /**
     * Parse an unsignedLong
     * @param v the string to be parsed as an unsignedLong
     */
    public static BigInteger parseUnsignedLong(String v) {
        checkUnsigned(v , "Long");
        try {
            BigInteger bi = new BigInteger(v.trim());
            if (bi.compareTo(BigInteger.ZERO) < 0) {
                return null;
            }
            if (bi.compareTo(new BigInteger("18446744073709551615")) == 1) {
                return null;
            }
            return bi;
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Parse an int
     * @param v the string to be parsed as an int
     */
    public static int parseInt(String v) {
        try {
            return Integer.parseInt(v.trim());
        }
        catch (NumberFormatException e) {
            throw new MinetraXQueryTypeException(null , "FORG0001", "\"" + v + "\" is not an int");
        }
    }

    /**
     * Parse an unsignedInt
     * @param v the string to be parsed as an unsignedInt
     */
    public static BigInteger parseUnsignedInt(String v) {
        checkUnsigned(v , "Int");
        try {
            BigInteger bi = new BigInteger(v.trim());
            if ((bi.compareTo(new BigInteger("0")) < 0) || (bi.compareTo(new BigInteger("4294967295")) > 0)) {
                throw new MinetraXQueryTypeException(null , "FORG0001", "\"" + v + "\" is not an unsignedInt");
            }
            return bi;
        }
        catch (NumberFormatException e) {
            throw new MinetraXQueryTypeException(null , "FORG0001", "\"" + v + "\" is not an unsignedInt");
        }
    }

    /**
     * Parse a short
     * @param v the string to be parsed as a short
     */
    public static int parseShort(String v) {
        try {
            return Short.parseShort(v.trim());
        }
        catch (NumberFormatException e) {
            throw new MinetraXQueryTypeException(null , "FORG0001", "\"" + v + "\" is not a short");
        }
    }

    /**
     * Parse an unsignedShort
     * @param v the string to be parsed as an unsignedShort
     */
    public static int parseUnsignedShort(String v) {
        checkUnsigned(v , "Short");
        try {
            // There is no parseUnsignedShort and 'normal' parseShort
            // function won't do, as it does some checking on the range, so have
            // to parse to Integer first.
            int i = Integer.parseInt(v.trim());
            if ((i < 0) || (i > 65535)) {
                throw new MinetraXQueryTypeException(null , "FORG0001", "\"" + v + "\" is not an unsignedShort");
            }
            return i;
        }
        catch (NumberFormatException e) {
            throw new MinetraXQueryTypeException(null , "FORG0001", "\"" + v + "\" is not an unsignedShort");
        }
    }

    /**
     * Parse a byte
     * @param v the string to be parsed as a byte
     */
    public static int parseByte(String v) {
        try {
            return Byte.parseByte(v.trim());
        }
        catch (NumberFormatException e) {
            throw new MinetraXQueryTypeException(null , "FORG0001", "\"" + v + "\" is not a byte");
        }
    }

    /**
     * Parse an unsignedByte
     * @param v the string to be parsed as an unsignedByte
     */
    public static int parseUnsignedByte(String v) {
        checkUnsigned(v , "Byte");
        try {
            int i = Integer.parseInt(v.trim());
            if ((i < 0) || (i > 255)) {
                throw new MinetraXQueryTypeException(null , "FORG0001", "\"" + v + "\" is not an unsignedByte");
            }
            return i;
        }
        catch (NumberFormatException e) {
            throw new MinetraXQueryTypeException(null , "FORG0001", "\"" + v + "\" is not an unsignedByte");
        }
    }

    /**
     * Check, for the given string, that it does not contain any tabs,
     * carriage returns or newlines.
     * @param s the string to be checked
     */
    public static String normalizeString(String s) {
        if (s.indexOf('\r') >= 0 || s.indexOf('\n') >= 0 || s.indexOf('\t') >= 0) {
            throw new MinetraXQueryTypeException(null , "FORG0001", "\"" + s + "\" is not a normalizedString");
        }
        return s;
    }

    /**
     * Check, for the given string, that it is indeed a token. A token is a
     * string without leading or trailing spaces, tabs or newlines, and without
     * internal sequences of two or more spaces.
     * @param s the string to be checked
     */
    public static String validateToken(String s) {
        if (s.length() == 0) {
            return s;
        }
        if (s.indexOf('\n') >= 0 || s.indexOf('\t') >= 0 || s.charAt(0) == ' ' || s.charAt(s.length() - 1) == ' ' || s.indexOf("  ") >= 0) {
            throw new MinetraXQueryTypeException(null , "FORG0001", "\"" + s + "\" is not a token");
        }
        return s;
    }

    /**
     * Check, for the given string, that it is indeed a language tag.
     * @param s the string to be checked
     */
    public static String validateLanguage(String s) {
        if (!languagePattern.matcher(s).matches()) {
            throw new MinetraXQueryTypeException(null , "FORG0001", "\"" + s + "\" is not a language");
        }
        return s;
    }

    /**
     * Check, for the given string, that it is indeed a nmToken
     * @param s the string to be checked
     */
    public static String validateNmToken(String s) {
        if (!XmlNameChecks.isValidNmtoken(s , true)) {
            throw new MinetraXQueryTypeException(null , "FORG0001", "\"" + s + "\" is not an nmToken");
        }
        return s;
    }

    public static String checkNmTokenChars(String s , MinetraXQueryCompilerIf.XMLVersion xmlVersion) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c != ' ') && !XQueryLexer.isNameChar(c , xmlVersion)) {
                throw new MinetraXQueryTypeException(null , "FORG0001", "\"" + s + "\" is not an nmToken");
            }
        }
        return s;
    }

    /**
     * Check, for the given string, that it is indeed a name
     * @param s the string to be checked
     */
    public static String validateName(String s) {
        if (!XmlNameChecks.isValidName(s , true)) {
            throw new MinetraXQueryTypeException(null , "FORG0001", "\"" + s + "\" is not a name");
        }
        return s;
    }

    /**
     * Check, for the given string, that it is indeed a ncName
     * @param s the string to be checked
     */
    public static String validateNcName(String s) {
        if (XmlNameChecks.isValidNCName(s , true)) {
            return s;
        }
        throw new MinetraXQueryTypeException(null , "FORG0001", "\"" + s + "\" is not an ncName");
    }

    /**
     * Check, for the given string, that it is indeed a ID
     * @param s the string to be checked
     */
    public static String validateId(String s) {
        if (XmlNameChecks.isValidNCName(s , true)) {
            return s;
        }
        throw new MinetraXQueryTypeException(null , "FORG0001", "\"" + s + "\" is not an ID");
    }

    /**
     * Check, for the given string, that it is indeed a IDRef
     * @param s the string to be checked
     */
    public static String validateIdRef(String s) {
        if (XmlNameChecks.isValidNCName(s , true)) {
            return s;
        }
        throw new MinetraXQueryTypeException(null , "FORG0001", "\"" + s + "\" is not an IDRef");
    }

    /**
     * Check, for the given string, that it is indeed a IDRefs
     * @param s the string to be checked
     */
    public static String validateIdRefs(String s , MinetraXQueryCompilerIf.XMLVersion xmlVersion) {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if ((!XQueryLexer.isNameStartChar(c , xmlVersion)) || (c == ':')) {
                throw new MinetraXQueryTypeException(null , "FORG0001", "\"" + s + "\" is not an IDRefs");
            }
            // start of the next space separated part, or the end when there is none
            int next = s.length();
            for (int j = i + 1; j < s.length(); j++) {
                c = s.charAt(j);
                if (XQueryLexer.isNameChar(c , xmlVersion) || (c == ' ')) {
                    if (c == ' ') {
                        next = j + 1;
                        break;
                    }
                }
                else {
                    throw new MinetraXQueryTypeException(null , "FORG0001", "\"" + s + "\" is not an IDRefs");
                }
            }
            i = next;
        }
        return s;
    }

    /**
     * Check, for the given string, that it is indeed an entity
     * @param s the string to be checked
     */
    public static String validateEntity(String s) {
        if (XmlNameChecks.isValidNCName(s , true)) {
            return s;
        }
        throw new MinetraXQueryTypeException(null , "FORG0001", "\"" + s + "\" is not an entity");
    }

    /**
     * Check, for the given string, that it is indeed a entities
     * @param s the string to be checked
     */
    public static String validateEntities(String s , MinetraXQueryCompilerIf.XMLVersion xmlVersion) {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if ((!XQueryLexer.isNameStartChar(c , xmlVersion)) || (c == ':')) {
                throw new MinetraXQueryTypeException(null , "FORG0001", "\"" + s + "\" is not an entities");
            }
            // start of the next space separated part, or the end when there is none
            int next = s.length();
            for (int j = i + 1; j < s.length(); j++) {
                c = s.charAt(j);
                if (XQueryLexer.isNameChar(c , xmlVersion) || (c == ' ')) {
                    if (c == ' ') {
                        next = j + 1;
                        break;
                    }
                }
                else {
                    throw new MinetraXQueryTypeException(null , "FORG0001", "\"" + s + "\" is not an entities");
                }
            }
            i = next;
        }
        return s;
    }

    /**
     * Return a collator, based on the given URI value, which is interpreted
     * according to the XQuery specification.
     * @param info text segment information object
     * @param uri the URI value
     * @param context the evaluation context
     * @return the collator to be used for string comparisons
     */
    public static Collator getCollatorForUri(SourceInfo info, XQueryValue uri, QueryContext context) {
        if (uri == null) {
            return context.getBaseContext().getCollator();
        }
        else {
            if (uri.getNodeType() != 318 && uri.getNodeType() != 331) {
                throw new MinetraXQueryTypeException(info , "XPTY0004", "Collations have to be of type xs:anyURI");
            }
        }
        // The "name" of this collation may exist in this system, may refer to
        // a codepoint collation, or may refer to an unknown collation.
        String collation = uri.asString();
        return getCollatorByName(info , collation , context);
    }

    public static Collator getCollatorByName(SourceInfo info, String collation, QueryContext context) {
        if (collation == null) {
            return context.getBaseContext().getCollator();
        }
        else {
            if ("http://www.w3.org/2005/xpath-functions/collation/codepoint".equals(collation)) {
                return null;
            }
        }
        // We have a string-based collation. Firstly, see if it exists in our
        // cache.
        int slash = collation.indexOf('/');
        String justCollation = null;
        if (slash == -1) {
            justCollation = collation;
            collation = collation + "/3";
        }
        Collator coll = collators.get(collation);
        if (coll != null) {
            return coll;
        }
        // Otherwise, we have to construct the collator. Determine
        // strength/level
        // to set and resolve the collation part to a locale.
        int strength;
        if (slash == -1) {
            strength = Collator.TERTIARY;
        }
        else {
            String s = collation.substring(slash + 1);
            if (s.equals("1")) {
                strength = Collator.PRIMARY;
            }
            else {
                if (s.equals("2")) {
                    strength = Collator.SECONDARY;
                }
                else {
                    if (s.equals("3")) {
                        strength = Collator.TERTIARY;
                    }
                    else {
                        if (s.equals("4")) {
                            strength = Collator.IDENTICAL;
                        }
                        else {
                            throw new MinetraXQueryErrorException(info , "FOCH0002", "Illegal strength parameter in collation \"" + collation + '\"');
                        }
                    }
                }
            }
            justCollation = collation.substring(0, slash);
        }
        // Search the locale
        Locale locale = null;
        Locale[] available = Locale.getAvailableLocales();
        for (int i = 0; i < available.length; i++) {
            if (justCollation.equals(available[i].toString())) {
                locale = available[i];
                break;
            }
        }
        if (locale == null) {
            throw new MinetraXQueryErrorException(info , "FOCH0002", "Unknown collation \"" + justCollation + '\"');
        }
        // We found a valid locale, create the collator with the given strength
        coll = Collator.getInstance(locale);
        coll.setStrength(strength);
        // Store it in our cache
        collators.put(collation, coll);
        return coll;
    }

    /**
     * Convert a float to a string according to the rules of the XPath 2.0
     * specification.
     * @param f the float to be converted
     * @return a string representation of the float
     */
    public static String floatToString(float f) {
        float abs = Math.abs(f);
        if ((abs >= 1e-3f) && (abs < 1e7f)) {
            synchronized (floatFormat) {
                return floatFormat.format(f);
            }
        }
        // Outside this range Java's own notation is used
        return Float.toString(f);
    }

    /**
     * Convert a double to a string according to the rules of the XPath 2.0
     * specification.
     * @param d the double to be converted
     * @return a string representation of the double
     */
    public static String doubleToString(double d) {
        double abs = Math.abs(d);
        if ((abs >= 1e-3f) && (abs < 1e7d)) {
            synchronized (doubleFormat) {
                return doubleFormat.format(d);
            }
        }
        return Double.toString(d);
    }

    /**
     * Convert a decimal to a string according to the rules of the XPath 2.0
     * specification.
     * @param dec the decimal to be converted
     * @return a string representation of the decimal
     */
    public static String decimalToString(BigDecimal dec) {
        synchronized (decimalFormat) {
            return decimalFormat.format(dec);
        }
    }

    /**
     * Checks whether the given string is a valid unsigned number. Only works
     * for checking whether the &ge; 0, not the actual range.
     * @param v the given string
     * @param type the type descriptor of this string
     */
    private static void checkUnsigned(String v, String type) {
        // Reject an empty string or a negative number
        if ((v.length() != 0) && v.charAt(0) != '-') {
            return;
        }
        throw new MinetraXQueryTypeException(null , "FORG0001", "\"" + v + "\" is not an unsigned" + type);
    }
}
