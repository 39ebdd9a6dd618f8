/*
 * Turns CSV text from an InputStream into DOM elements under the inherited rootElement, one row
 * element per line and one attribute or child element per field, named by column. parseStream
 * picks a line parser for each line: parseEscapedLine when the escape and enclose chars are equal,
 * which tracks quoting by counting escape chars, and parseEnclosedLine otherwise, which uses a
 * small state machine for open and closed enclosures. When headers are included, the first line's
 * cells grow columnNames, and the row element built for that line is then removed. Call the
 * setters first, then loadCSVData once.
 */
package minetra.engine;

import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.MinetraCSVFileLoaderIf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

public class CsvLoader extends XmlDataLoader implements MinetraCSVFileLoaderIf {


    private InputStream input;
    private char separator =',';
    /**
     * Left unset, escape and enclose both hold char zero, so they compare equal and the
     * escaped-line parser is used.
     */
    private char escape;
    private char enclose;
    private boolean headersIncluded = true;


    public CsvLoader(InputStream input) {
        this.input = input;
    }

    /**
     * document and rootElement must be set beforehand; the whole stream is then read with the
     * current settings and closed.
     */
    public void loadCSVData() {
        if( document ==null || rootElement==null ){
            throw new IllegalArgumentException("Target document or element is null");
        }
        parseStream(input,separator,escape,enclose,headersIncluded);
    }


    /**
     * define seperator character for the CSV
     * @param separator
     */
    public void setSeparator(char separator){
        this.separator = separator;
    }

    /**
     * define escape character for the CSV
     * @param escape
     */
    public void setEscape(char escape) {
        this.escape = escape;
    }

    /**
     * Set enclose character for the CSV
     * @param enclose
     */
    public void setEnclose(char enclose) {
        this.enclose = enclose;
    }

    /**
     * Indicates wether the CSV file has headers included.
     * When set, the first line is used to create the DOM element names
     * @param headersIncl set true if headers are included in the CSV
     */
    public void setHeadersIncl(boolean headersIncl) {
        this.headersIncluded = headersIncl;
    }

    /**
     * Each header cell produces a new array one longer than the old one, with the cell last, so
     * the names end up in header order.
     */
    private boolean appendColumnName(String columnValue,int columnNr) {
        String[] columnNames_ = getColumnNames();
        int length = columnNames_ ==null ? 0 : columnNames_.length;
        String[] newNames = new String[length+1];
        for(int t=0;t<length;t++){
            newNames[t]= columnNames_[t];
        }
        newNames[length]= columnValue;
        this.columnNames= newNames;
        return true;
    }

    /**
     * Returns true when the value was used, either as a column name on a header line or as an
     * attribute or child of a column that is not ignored. With ignoreHeader set, header cells go
     * through the data branch, and parseStream removes that row afterwards.
     */
    private boolean addValue(String columnValue,int columnNr,boolean headers,Element elem)  {
        if( headers && !ignoreHeader ) {
            return appendColumnName(columnValue,columnNr);
        }
        else if( !isIgnoredColumn(columnNr)){
            if( isAttributeColumn(columnNr) ){
                elem.setAttribute(getColumnName(columnNr),columnValue);
            }
            else {
                appendText( appendElement(elem, getColumnName(columnNr)), columnValue );
            }
            return true;
        }
        return false;
    }

    /**
     * Puts back literal escape chars for a run of numEsc consecutive escapes: an odd count first
     * drops one, the opening or closing quote, and each remaining pair yields one char. A run that
     * closes an empty field drops a further two. Example: a run of 5 becomes 4 and appends two
     * chars; a closing run of 2 on an empty value becomes 0, so an empty quoted field stays empty.
     */
    private String applyEscapes(String columnValue, int numEsc,
                                char escapeChar, boolean closed) {

        if (closed && columnValue.length() == 0 && numEsc % 2 == 0) {
            numEsc -= 2;
        }

        if (numEsc % 2 != 0) {
            numEsc--;
        }

        if (numEsc > 0) {
            int num = numEsc / 2;
            for (int k = 0; k < num; k++) {
                columnValue = columnValue + escapeChar;
            }
        }

        return columnValue;
    }

    public void parseEnclosedLine(String line,char separatorChar,char escapeChar,char encloseChar ,boolean headersIncl,boolean processHeaders) {

        StringBuilder tokenBuf = new StringBuilder();
        tokenBuf.append(escapeChar);
        tokenBuf.append(encloseChar);
        tokenBuf.append(separatorChar);

        String useTokens = new String(tokenBuf);
        // Because returnDelims is true, each escape, enclose or separator char comes back as its
        // own one-char token that charAt(0) can classify.
        StringTokenizer tokenizer = new StringTokenizer(line, useTokens, true);

        // A row is appended even for a header line; parseStream removes it afterwards.
        Element row = appendElement(rootElement, getRowName());

        // Column numbers start at 1.
        int t = 1;
        boolean enclOpen = false;
        boolean enclClose = false;
        boolean escaped = false;
        boolean enclosed = false;

        String columnValue = "";

        while (tokenizer.hasMoreTokens()) {
            String stringRead = tokenizer.nextToken();

            char firstChar = stringRead.charAt(0);

            // After an escape char, the next enclose or escape char is taken literally; any other
            // token leaves escaped set and falls through to the other branches.
            if (escaped &&
                    (firstChar == encloseChar || firstChar == escapeChar)) {

                columnValue = columnValue + stringRead;
                escaped = false;
                continue;
            } else if (firstChar == escapeChar) {

                escaped = true;
                continue;
            } else if (firstChar == encloseChar) {

                if (!enclosed) {
                    enclosed = true;
                }

                // The first enclose char opens a field and the second closes it. For the line
                // "a,b",c, the comma inside the quotes is kept, a,b goes to column 1 and c to
                // column 2.
                if (enclOpen) {
                    enclOpen = false;
                    enclClose = true;
                    continue;
                } else {
                    enclOpen = true;
                    continue;
                }
            } else if (firstChar == separatorChar) {

                if (enclOpen) {
                    columnValue = columnValue + stringRead;
                } else if (enclClose || !enclosed) {

                    enclClose = false;
                    enclosed = false;

                   addValue(columnValue, t, processHeaders, row);
                    columnValue = "";
                    t++;
                } else {
                    continue;
                }
            } else {
                columnValue = columnValue + stringRead;
            }
        }

        // A field whose enclosure is still open at the end of the line is not added.
        if (enclClose || !enclosed) {
            addValue(columnValue, t, processHeaders, row );
        }
    }



    public void parseEscapedLine(String line, char separatorChar, char escapeChar, boolean headersIncl, boolean processHeaders)  {
        StringBuilder tokenBuf = new StringBuilder();
        tokenBuf.append(escapeChar);
        tokenBuf.append(separatorChar);
        String useTokens = new String(tokenBuf);
        StringTokenizer tokenizer = new StringTokenizer(line, useTokens, true);

        Element row = appendElement(rootElement, getRowName());

        int t = 1;
        // numEsc counts the current run of escape chars and totEsc all escape chars so far on the
        // line; a separator ends a field only while totEsc is even, that is, outside quotes. For
        // the line "a,b",c, the first quote makes totEsc 1 so the comma is kept, and the closing
        // quote makes it 2 so the next comma emits a,b.
        int numEsc = 0;
        int totEsc = 0;

        String columnValue = "";

        while (tokenizer.hasMoreTokens()) {
            String stringRead = tokenizer.nextToken();

            char firstChar = stringRead.charAt(0);

            if (firstChar == escapeChar) {
                numEsc++;
                continue;
            } else if (firstChar == separatorChar) {

                if (numEsc > 0) {
                    columnValue = applyEscapes(columnValue, numEsc, escapeChar,
                            true);
                    totEsc += numEsc;
                }

                if (totEsc % 2 == 0) {

                        addValue(columnValue, t, processHeaders, row);

                    columnValue = "";
                    t++;
                } else {
                    columnValue = columnValue + stringRead;
                }

                numEsc = 0;
                continue;
            } else if (numEsc > 0) {

                columnValue = applyEscapes(columnValue, numEsc, escapeChar,
                        false);
                totEsc += numEsc;
                numEsc = 0;
            }
            columnValue = columnValue + stringRead;
        }

        if (numEsc > 0) {
            columnValue = applyEscapes(columnValue, numEsc, escapeChar, true);
        }

            // The last field is always added, so a line ending in a separator gets an empty last
            // column.
            addValue(columnValue, t, processHeaders, row);

    }

    private void parseStream(InputStream input,  char separatorChar, char escapeChar, char encloseChar, boolean headersIncl)  {

        // ignoreHeader needs a header line to skip, so without one the input is rejected before
        // any reading.
        if (!headersIncl && ignoreHeader) {
            throw new MinetraException(MinetraException.INVALID_INPUT_ERROR);
        }

        try {
            // With no charset given, InputStreamReader decodes using the platform default.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    input));
            try {
                boolean processHeaders = headersIncl;

                String newline;

                while ((newline = reader.readLine()) != null) {

                    if (escapeChar == encloseChar) {
                        parseEscapedLine(newline, separatorChar, escapeChar, headersIncl, processHeaders);
                    } else {
                        parseEnclosedLine(newline, separatorChar, escapeChar, encloseChar, headersIncl, processHeaders);
                    }

                    if (processHeaders) {
                        // Removes the header row by taking rootElement's first child, so this
                        // relies on that row being the first child.
                        rootElement.removeChild(rootElement.getFirstChild());
                        processHeaders = false;
                    }
                }
            } finally {
                // Closed in finally, so the stream is released even when parsing throws.
                reader.close();
            }

        } catch (IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
}
