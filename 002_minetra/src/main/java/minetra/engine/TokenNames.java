/*
 * Builds, once at class load, a table of token display names for parser messages. It copies the
 * generated parser's token name array and overwrites chosen slots with either the text a user
 * would type or a short description such as "a string literal". Slots that are not overwritten
 * keep the parser's own names. The table is shared through getTokenNames.
 */
package minetra.engine;

/**
 * A helper class for generated parser.
 */
final public class TokenNames
{
    /**
     * Built during class initialization, so the work runs once and every caller sees the same
     * array.
     */
    private static final String[] NAMES = buildNames();
    
    /**
     * Private, so the class serves only its static table.
     */
    private TokenNames()
    {
    }
    
    private static String[] buildNames()
    {
        // The copy below leaves XQueryParser.tokenNames untouched. Overwriting entries in place
        // would change the array that static field refers to.
        String[] result = XQueryParser.tokenNames;
        // The result has the parser array's length. The highest slot written below is 221, so the
        // parser array needs at least 222 entries, or the indexing throws and class initialization
        // fails.
        String[] values = new String[result.length];
        System.arraycopy(result, 0, values, 0, values.length);
        // The index is the token's position in the parser's tokenNames array, and the assigned
        // text is what a message shows for that token. For example, getTokenNames()[36] yields
        // "=".
        values[4] = "the empty sequence";
        // Several slots share one text: "-" here and in slot 120, "+" in slots 12 and 119, and "<"
        // in slots 105, 164 and 169. A message therefore cannot tell these tokens apart by name
        // alone.
        values[11] = "-";
        values[12] = "+";
        values[14] = "unordered {";
        values[15] = "not(";
        values[16] = "exists(";
        values[17] = "empty(";
        values[19] = "distinct-values(";
        values[20] = "minetra:fts(";
        values[21] = "item()";
        values[22] = "minetra:metadata(";
        // Some slots name a kind of input rather than literal text, so the message reads as a
        // phrase instead of a symbol.
        values[31] = "an NCName";
        values[32] = "copy";
        values[33] = ";";
        values[34] = "module namespace";
        values[35] = "a qualified name (QName)";
        values[36] = "=";
        values[37] = "a string literal";
        values[38] = "xquery version";
        values[39] = "encoding";
        values[40] = "declare option";
        values[41] = "declare base-uri";
        values[42] = "declare ordering";
        values[43] = "ordered";
        values[44] = "unordered";
        values[45] = "declare copy-namespaces";
        values[46] = "preserve";
        values[47] = "no-preserve";
        values[48] = ",";
        values[49] = "inherit";
        values[50] = "no-inherit";
        values[51] = "declare default empty-order";
        values[52] = "empty greatest";
        values[53] = "empty least";
        values[54] = "declare revalidation strict";
        values[55] = "declare revalidation lax";
        values[56] = "declare revalidation skip";
        values[57] = "import schema";
        values[58]  = "namespace";
        values[59]  = "default element";
        values[60]  = "at followed by a string literal";
        values[61] = "import module";
        values[62] = "declare variable";
        values[63] = ":=";
        values[64]  = "external";
        values[65]  = "validation-lax";
        values[66]  = "validation strict";
        values[67]  = "validation skip";
        values[68]  = "{";
        values[69]  = "}";
        values[70]  = "for $";
        values[71]  = "at";
        values[72]  = "$";
        values[73]  = "in";
        values[74]  = "let $";
        values[75]  = "where";
        values[76]  = "stable";
        values[77]  = "order by";
        values[78]  = "ascending";
        values[79]  = "descending";
        values[80]  = "ascending if";
        values[81]  = "(";
        values[82]  = ")";
        values[83]  = "collation";
        values[84]  = "return";
        values[85]  = "some $";
        values[86]  = "every $";
        values[87]  = "satisfies";
        values[88]  = "as first into";
        values[89]  = "as last into";
        values[90]  = "into";
        values[91]  = "after";
        values[92]  = "before";
        values[93]  = "as";
        values[94]  = "with";
        values[95]  = "modify";
        values[96]  = "typeswitch";
        values[97]  = "default";
        values[98]  = "case";
        values[99]  = "if (";
        values[100] = "then";
        values[101] = "else";
        values[102] = "or";
        values[103] = "and";
        values[104] = "!=";
        values[105] = "<";
        values[106] = "<=";
        values[107] = ">";
        values[108] = ">=";
        values[109] = "eq";
        values[110] = "ne";
        values[111] = "lt";
        values[112] = "le";
        values[113] = "gt";
        values[114] = "ge";
        values[115] = "is";
        values[116] = "<<";
        values[117] = ">>";
        values[118] = "to";
        values[119] = "+";
        values[120] = "-";
        values[121] = "*";
        values[122] = "div";
        values[123] = "idiv";
        values[124] = "mod";
        values[125] = "|";
        values[126] = "union";
        values[127] = "intersect";
        values[128] = "except";
        values[129] = "instance of";
        values[130] = "treat as";
        values[131] = "castable as";
        values[132] = "cast as";
        values[133] = "extension expression key";
        values[134] = "extension expression content";
        values[135] = "/";
        values[136] = "//";
        values[137] = "[";
        values[138] = "]";
        values[139] = ".";
        values[140] = "..";
        values[141] = "@";
        values[142] = "attribute::";
        values[143] = "self::";
        values[144] = "child::";
        values[145] = "descendant::";
        values[146] = "descendant-or-self::";
        values[147] = "parent::";
        values[148] = "ancestor::";
        values[149] = "ancestor-or-self::";
        values[150] = "following::";
        values[151] = "following-sibling::";
        values[152] = "preceding::";
        values[153] = "preceding-sibling::";
        values[154] = "*";
        values[155] = "processing-instruction()";
        // Slots 174 and 175 share one double quote, and slots 176 and 177 share one single quote.
        values[156] = "comment()";
        values[157] = "text()";
        values[158] = "node()";
        values[159] = "variable name";
        values[160] = "ordered";
        values[161] = "validate";
        values[162] = "validate strict";
        values[163] = "validate lax";
        values[164] = "<";
        values[165] = "element QName";
        values[166] = "/>";
        values[167] = ">";
        values[168] = "boundary whitespace";
        values[169] = "<";
        values[170] = "whitespace";
        values[171] = ">";
        values[172] = "element content";
        values[173] = "=";
        values[174] = "\"";
        values[175] = "\"";
        values[176] = "'";
        values[177] = "'";
        values[178] = "attribute content";
        values[179] = "<![CDATA[";
        values[180] = "CDATA content";
        // The concatenation yields the string "]]>".
        values[181] = "]]"+">";
        values[182] = "<!--";
        values[183] = "XML comment content";
        values[184] = "-->";
        values[185] = "<?";
        values[186] = "a processing instruction target";
        values[187] = "processing instruction contents";
        values[188] = "?>";
        values[189] = "element QName {";
        values[190] = "element { ";
        values[191] = "attribute QName {";
        values[192] = "attribute {";
        values[193] = "document {";
        values[194] = "text {";
        values[195] = "processing-instruction target {";
        values[196] = "processing-instruction {";
        values[197] = "comment {";
        values[198] = "an integer literal";
        values[199] = "a decimal literal";
        values[200] = "a double literal";
        values[201] = "a function name";
        values[202] = "declare namespace";
        values[203] = "default function";
        values[204] = "default collation";
        values[205] = "?";
        values[206] = "empty-sequence()";
        values[207] = "item()";
        values[208] = "document()";
        values[209] = "element()";
        values[210] = "attribute()";
        values[211] = "declare boundary-space";
        values[212] = "strip";
        values[213] = "declare construction";
        values[214] = "declare function";
        values[215] = "copy $";
        values[216] = "declare updating function";
        values[217] = "delete nodes";
        values[218] = "insert nodes";
        values[219] = "rename node";
        values[220] = "replace node";
        values[221] = "replace value of node";
        return values;
    }
    
    /**
     * Returns the shared array itself, not a copy, so any write by a caller changes the names for
     * every later caller.
     */
    public static String[] getTokenNames()
    {
        return NAMES;
    }
}
