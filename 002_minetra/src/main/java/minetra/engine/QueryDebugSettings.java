/*
 * Holds query option values as a chain of Setting nodes that callers push and later restore, plus
 * a shared debug output stream. Option names map to small integer type codes through a static
 * table, and names not in it are ignored. Lookups walk from a Setting toward its parents, so the
 * most recently pushed value of a type wins, and defaults added by setOption sit behind the root
 * sentinel. Debug text printed before setDebugStream is buffered in memory and replayed into the
 * stream once it is set.
 */
package minetra.engine;

import com.minetra.query.interfaces.MinetraPreparedQueryIf;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Query debugging settings for debug stream location, etc
 */
public class QueryDebugSettings {

    /**
     * Filled once in the static block and shared by every instance; codes 1 to 9 are the keys that
     * getValue and getDebugOutput look up.
     */
    private static final Map<ExpandedQName, Integer> typeCodes = new HashMap<>();

    private ByteArrayOutputStream debugBuffer = new ByteArrayOutputStream();
    private PrintStream debugStream = new PrintStream(debugBuffer);

    public static final ExpandedQName queryPlanDebug = new ExpandedQName(MinetraPreparedQueryIf.MINETRA_QUERYPLAN_DEBUG);
    public static final ExpandedQName pathExprDebug = new ExpandedQName(MinetraPreparedQueryIf.MINETRA_PATHEXPR_DEBUG);
    public static final ExpandedQName indexDebug = new ExpandedQName(MinetraPreparedQueryIf.MINETRA_INDEX_DEBUG);
    public static final ExpandedQName ignoreIndexes = new ExpandedQName(MinetraPreparedQueryIf.MINETRA_IGNORE_INDEXES);
    public static final ExpandedQName ftsAnalyzerClass = new ExpandedQName(MinetraPreparedQueryIf.MINETRA_FTS_ANALYZER_CLASS);
    public static final ExpandedQName implicitTimezone = new ExpandedQName(MinetraPreparedQueryIf.IMPLICIT_TIMEZONE);
    public static final ExpandedQName maxTailRecursionDepth = new ExpandedQName(MinetraPreparedQueryIf.MINETRA_MAX_TAIL_RECURSION_DEPTH);
    public static final ExpandedQName ftsImplicitConjunction = new ExpandedQName(MinetraPreparedQueryIf.MINETRA_FTS_IMPLICIT_CONJUNCTION);
    public static final ExpandedQName returnBlobs = new ExpandedQName("minetra", "http://www.x-hive.com/2001/08/xquery-functions", "return-blobs");

    /**
     * Root sentinel with type -1 and no value; pushed settings chain in front of it, and defaults
     * from setOption chain behind it.
     */
    public Setting currentSetting = new Setting(-1, null, null);

    public QueryDebugSettings() {
    }

    public Setting getCurrentSetting() {
        return currentSetting;
    }

    /**
     * Inserts the option just behind the root, ahead of earlier defaults. It acts as a default: every pushed setting
     * shadows it, and it outlives restoreSetting.
     */
    public void setOption(ExpandedQName name, String value) {
        Integer type = typeCodes.get(name);
        if (type == null) {
            return; // Ignore unknown settings
        }
        Setting sett = new Setting(type, value, null);
        Setting tmp = currentSetting;
        // Walks to the sentinel. Example: after pushOption(A) the chain is A, root; setOption(B)
        // gives A, root, B, and a later setOption(C) gives A, root, C, B.
        while (tmp.parent != null && tmp.type != -1) {
            tmp = tmp.parent;
        }
        sett.parent = tmp.parent;
        tmp.parent = sett;
    }

    public void setDebugStream(PrintStream stream) {
        debugStream = stream;
        // Only the buffer created at construction holds deferred output; once a stream is set,
        // later prints go straight to it and the new buffer stays empty.
        if (debugBuffer.size() > 0) {
            debugStream.print(debugBuffer.toString());
            debugBuffer = new ByteArrayOutputStream();
        }
    }

    public void pushOption(ExpandedQName name, String value) {
        Integer type = typeCodes.get(name);
        if (type == null) {
            return; // Ignore unknown settings
        }
        // To undo, pass the Setting returned by getCurrentSetting before the push to
        // restoreSetting.
        currentSetting = new Setting(type, value, currentSetting);
    }

    public void restoreSetting(Setting old) {
        currentSetting = old;
    }

    public class Setting {

        private int type;
        private String value;
        private Setting parent;

        public Setting(int aType, String aValue, Setting aParent) {
            super();
            type = aType;
            value = aValue;
            parent = aParent;
        }

        public String getValue(int aType) {
            Setting current = this;
            // Stops at the nearest node of that type, so a pushed null value still ends the search
            // and yields null.
            while (current != null && current.type != aType) {
                current = current.parent;
            }

            if (current == null) {
                return null;
            }
            return current.value;
        }

        public String getTimezone() {
            String tz = getValue(6);
            if (tz == null) {
                // The default is NOT UTC, but the current machine's local timezone settings!
                int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;  // Millis to seconds
                tz = new DayTimeDuration(0, 0, 0, offset, 0).toString();
            }

            return tz;
        }

        public PrintStream getDebugOutput(int purpose) {
            // Purposes 1 to 3 are the codes of the query plan, path expression and index debug
            // options. Any nonempty value enables output, and the enclosing instance's debugStream
            // is returned as it stands at call time.
            switch (purpose) {
                case 1:
                case 2:
                case 3:
                    String outstr = getValue(purpose);
                    if (outstr == null || "".equals(outstr)) {
                        return null;
                    }
                    return debugStream;
                default:
                    return null;
            }
        }
    }

    static {
        typeCodes.put(queryPlanDebug, 1);
        typeCodes.put(pathExprDebug, 2);
        typeCodes.put(indexDebug, 3);
        typeCodes.put(ftsAnalyzerClass, 4);
        typeCodes.put(returnBlobs, 5);
        typeCodes.put(implicitTimezone, 6);
        typeCodes.put(maxTailRecursionDepth, 7);
        typeCodes.put(ignoreIndexes, 8);
        typeCodes.put(ftsImplicitConjunction, 9);
    }
}
